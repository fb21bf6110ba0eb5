/*
 * Binds the views of MainActivity's layout into the activity's fields and wires three clickable
 * views to its onViewClicked, then undoes all of it on unbind. bind only creates an InnerUnbinder,
 * and its constructor does every lookup against source through the Finder. That object keeps the
 * target and the three clicked views so unbind can clear the fields, detach the listeners and drop
 * its own references. Each binding can be released once, because a second unbind finds target null
 * and throws.
 */
package com.cytedex.idonetspeed.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.cytedex.idonetspeed.R;
import com.cytedex.idonetspeed.view.CircleProgress;

public class MainActivity$$ViewBinder<T extends com.cytedex.idonetspeed.activity.MainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends com.cytedex.idonetspeed.activity.MainActivity> implements Unbinder {
    protected T target;

    /**
     * The view found for start_img, kept only so unbind can remove its click listener after the
     * target's fields are cleared.
     */
    private View startImgView;

    private View restartSpeedView;

    private View aboutImgView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Each required lookup makes the Finder fail if the id is not in source or has the wrong
      // type, and the quoted description names the field in that failure.
      target.titleTxt = finder.findRequiredViewAsType(source, R.id.title_txt, "field 'titleTxt'", TextView.class);
      target.titleLine = finder.findRequiredViewAsType(source, R.id.title_line, "field 'titleLine'", TextView.class);
      target.delayTitleTxt = finder.findRequiredViewAsType(source, R.id.delay_title_txt, "field 'delayTitleTxt'", TextView.class);
      target.delayTxt = finder.findRequiredViewAsType(source, R.id.delay_txt, "field 'delayTxt'", TextView.class);
      target.downloadTitleTxt = finder.findRequiredViewAsType(source, R.id.download_title_txt, "field 'downloadTitleTxt'", TextView.class);
      target.downloadTxt = finder.findRequiredViewAsType(source, R.id.download_txt, "field 'downloadTxt'", TextView.class);
      target.uploadTitleTxt = finder.findRequiredViewAsType(source, R.id.upload_title_txt, "field 'uploadTitleTxt'", TextView.class);
      target.uploadTxt = finder.findRequiredViewAsType(source, R.id.upload_txt, "field 'uploadTxt'", TextView.class);
      target.waveProgressBar = finder.findRequiredViewAsType(source, R.id.wave_progress_bar, "field 'waveProgressBar'", CircleProgress.class);
      // A clickable view is found once, then cast into the field and given a listener, so its
      // description names both the field and the method.
      view = finder.findRequiredView(source, R.id.start_img, "field 'startImg' and method 'onViewClicked'");
      target.startImg = finder.castView(view, R.id.start_img, "field 'startImg'");
      startImgView = view;
      // The debouncing listener drops a repeat click that arrives before the first one has been
      // released, so a quick double tap calls onViewClicked once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.startTestTxt = finder.findRequiredViewAsType(source, R.id.start_test_txt, "field 'startTestTxt'", TextView.class);
      target.startTestkbTxt = finder.findRequiredViewAsType(source, R.id.start_testkb_txt, "field 'startTestkbTxt'", TextView.class);
      view = finder.findRequiredView(source, R.id.restart_speed, "field 'restartSpeed' and method 'onViewClicked'");
      target.restartSpeed = finder.castView(view, R.id.restart_speed, "field 'restartSpeed'");
      restartSpeedView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.about_img, "field 'aboutImg' and method 'onViewClicked'");
      target.aboutImg = finder.castView(view, R.id.about_img, "field 'aboutImg'");
      aboutImgView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.startStateTxt = finder.findRequiredViewAsType(source, R.id.start_state_txt, "field 'startStateTxt'", TextView.class);
      target.netStateTxt = finder.findRequiredViewAsType(source, R.id.net_state_txt, "field 'netStateTxt'", TextView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A null target marks a binding already released, so a second unbind stops here instead of
      // touching cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.titleTxt = null;
      target.titleLine = null;
      target.delayTitleTxt = null;
      target.delayTxt = null;
      target.downloadTitleTxt = null;
      target.downloadTxt = null;
      target.uploadTitleTxt = null;
      target.uploadTxt = null;
      target.waveProgressBar = null;
      target.startImg = null;
      target.startTestTxt = null;
      target.startTestkbTxt = null;
      target.restartSpeed = null;
      target.aboutImg = null;
      target.startStateTxt = null;
      target.netStateTxt = null;

      // Listeners are removed through the stored views because the target's fields were nulled
      // just above.
      startImgView.setOnClickListener(null);
      startImgView = null;
      restartSpeedView.setOnClickListener(null);
      restartSpeedView = null;
      aboutImgView.setOnClickListener(null);
      aboutImgView = null;

      this.target = null;
    }
  }
}
