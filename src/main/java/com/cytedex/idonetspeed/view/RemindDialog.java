/*
 * Confirmation dialog built from dialog_remind, acting as the click listener for both of its
 * buttons. A click dismisses first, then calls onYes on the registered listener only for the yes
 * button, so a listener must be set before yes is tapped.
 */
package com.cytedex.idonetspeed.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cytedex.idonetspeed.R;

/**
 * Asks before a test that uses mobile data; yes calls onYes, either button closes it.
 */
public class RemindDialog extends Dialog implements View.OnClickListener {

    private RemindDialogListener listener;

    public RemindDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_remind);
        findViewById(R.id.remind_yes).setOnClickListener(this);
        findViewById(R.id.remind_no).setOnClickListener(this);
    }

    public void setRemindDialogListener(RemindDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (view.getId() == R.id.remind_yes) {
            listener.onYes();
        }
    }

    public interface RemindDialogListener {
        void onYes();
    }
}
