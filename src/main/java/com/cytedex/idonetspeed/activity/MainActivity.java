/*
 * Runs a network speed test screen that shows the connection type and then measures delay,
 * download speed and upload speed, saving the result as a history record. A click reaches
 * onViewClicked, which may first show a mobile-data dialog and ask for storage permissions on
 * Android 6.0 and later, then posts START_TEST to mHandler. From there the handler chains the
 * phases by message code: START_TEST, START_DOWNLOAD, DOWNLOAD_FINISH, START_UPLOAD and
 * UPLOAD_FINISH, with NET_DOWNLOAD and NET_UPLOAD carrying live speeds in KB/s. The download saves
 * a file to external storage that upload() then posts, while the timer task samples nowB once a
 * second to get the upload speed. A connectivity receiver refreshes the label and download url
 * when the connection changes.
 */
package com.cytedex.idonetspeed.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dotools.umlibrary.UMPostUtils;
import com.cytedex.idonetspeed.R;
import com.cytedex.idonetspeed.listener.ProgressListener;
import com.cytedex.idonetspeed.listener.impl.UIProgressListener;
import com.cytedex.idonetspeed.litepal.HistoryPal;
import com.cytedex.idonetspeed.utils.Constant;
import com.cytedex.idonetspeed.utils.NetUtils;
import com.cytedex.idonetspeed.utils.NetWorkSpeedUtils;
import com.cytedex.idonetspeed.utils.OKHttpUtils;
import com.cytedex.idonetspeed.view.CircleProgress;
import com.cytedex.idonetspeed.view.RemindDialog;
import com.tools.permissions.library.DOPermissions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements DOPermissions.DOPermissionsCallbacks {

    /**
     * Last connection code set by setNetStateTxt, one of the NETWORK_ values. It is static, so all
     * instances share it, and it is read on the start click and when saving history.
     */
    public static int NET;
    /**
     * 断网状态
     */
    public static final int NETWORK_NONE = 0;
    /**
     * wifi连接
     */
    public static final int NETWORK_WIFI = 1;
    /**
     * 手机网络数据连接类型
     */
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_MOBILE = 5;

    /**
     * Upload endpoint, read from the idonetspeed.upload system property, with a fixed default when
     * that property is unset.
     */
    private static final String POST_FILE_URL = System.getProperty("idonetspeed.upload", "http://203.0.113.10:35001");
    @BindView(R.id.title_txt)
    TextView titleTxt;
    @BindView(R.id.title_line)
    TextView titleLine;
    @BindView(R.id.delay_title_txt)
    TextView delayTitleTxt;
    @BindView(R.id.delay_txt)
    TextView delayTxt;
    @BindView(R.id.download_title_txt)
    TextView downloadTitleTxt;
    @BindView(R.id.download_txt)
    TextView downloadTxt;
    @BindView(R.id.upload_title_txt)
    TextView uploadTitleTxt;
    @BindView(R.id.upload_txt)
    TextView uploadTxt;
    @BindView(R.id.wave_progress_bar)
    CircleProgress waveProgressBar;
    @BindView(R.id.start_img)
    ImageView startImg;
    @BindView(R.id.start_test_txt)
    TextView startTestTxt;
    @BindView(R.id.start_testkb_txt)
    TextView startTestkbTxt;
    @BindView(R.id.restart_speed)
    TextView restartSpeed;
    @BindView(R.id.about_img)
    ImageView aboutImg;
    @BindView(R.id.start_state_txt)
    TextView startStateTxt;
    @BindView(R.id.net_state_txt)
    TextView netStateTxt;
    /**
     * Download source chosen per connection type by setNetStateTxt; NETWORK_NONE leaves whatever
     * value was there before, which is null if no connection has been seen yet.
     */
    private String url;
    /**
     * Storage permissions requested before a test, since the download is saved to external storage
     * and uploaded back from there.
     */
    private String[] pers = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

    };

    /**
     * Message codes for mHandler, listed in phase order; NET_DOWNLOAD and NET_UPLOAD carry a KB/s
     * number as a string in obj.
     */
    private static final int START_TEST = 0;
    private static final int START_DOWNLOAD = 1;
    private static final int START_UPLOAD = 2;
    public static final int DOWNLOAD_FINISH = 3;
    private static final int UPLOAD_FINISH = 4;
    private static final int ERR = 5;
    private static final int NET_DOWNLOAD = 100;
    private static final int NET_UPLOAD = 101;
    /**
     * Created in onCreate, then shared by the download helper and the upload sampling task, and
     * cancelled in onDestroy.
     */
    Timer timer;
    private String dirPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * initUploadFile builds the same external storage path, so the upload sends the file that this
     * download saved.
     */
    private String fileName = "ooi.apk";


    /**
     * Built with the no-argument Handler while the activity is being constructed, so messages are
     * handled on that thread's looper and each case updates views directly.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_TEST:
                    startTestkbTxt.setText("KB/s");
                    restartSpeed.setVisibility(View.GONE);
                    // Posting queues the download phase, so the visibility change below runs
                    // before START_DOWNLOAD is handled.
                    mHandler.sendEmptyMessage(START_DOWNLOAD);
                    startTestTxt.setVisibility(View.INVISIBLE);
                    break;
                case START_DOWNLOAD:
                    // The delay text is filled in just before the download helper is created and
                    // started with the current url, timer and this handler.
                    delayTxt.setText(NetUtils.getDelay() + " ms");
                    startTestkbTxt.setVisibility(View.VISIBLE);
                    NetWorkSpeedUtils netWorkSpeedUtils = new NetWorkSpeedUtils(MainActivity.this, mHandler, timer);
                    netWorkSpeedUtils.getNetSpeedDL(url, dirPath, fileName);
                    netWorkSpeedUtils.startShowNetSpeed();
                    startStateTxt.setText(getResources().getString(R.string.state_download));
                    break;
                case NET_DOWNLOAD:
                    // Speeds arrive in KB/s. Above 1024 the gauge switches to a 0–30 scale in M/s,
                    // so obj "2048" shows 2.0M/s and sets the gauge to 2.0; at 1024 or below the
                    // gauge spans 0–1024 KB/s.
                    if (Float.parseFloat(msg.obj.toString()) > 1024) {
                        waveProgressBar.setMaxValue(30);
                        DecimalFormat df = new DecimalFormat("0.0");
                        downloadTxt.setText(df.format(Float.parseFloat(msg.obj.toString()) / 1024) + "M/s");
                        waveProgressBar.setValue(Float.parseFloat(msg.obj.toString()) / 1024);
                        startTestkbTxt.setText("M/s");
                    } else {
                        waveProgressBar.setMaxValue(1024);
                        DecimalFormat df = new DecimalFormat("0.0");
                        downloadTxt.setText(df.format(Float.parseFloat(msg.obj.toString())) + "KB/s");
                        waveProgressBar.setValue(Float.parseFloat(msg.obj.toString()));
                        startTestkbTxt.setText("KB/s");
                    }
                    break;
                case DOWNLOAD_FINISH:
                    startStateTxt.setText(getResources().getString(R.string.state_upload));
                    // Starts the upload phase and discards download speed updates still queued, so
                    // a late one cannot overwrite the gauge during upload.
                    mHandler.sendEmptyMessage(START_UPLOAD);
                    mHandler.removeMessages(NET_DOWNLOAD);
                    break;
                case START_UPLOAD:
                    upload();
                    startUpLoadSpeed();
                    break;
                case NET_UPLOAD:
                    // Same scaling as NET_DOWNLOAD, applied to the whole-KB values the timer task
                    // sends each second.
                    if (Float.parseFloat(msg.obj.toString()) > 1024) {
                        waveProgressBar.setMaxValue(30);
                        DecimalFormat df = new DecimalFormat("0.0");
                        uploadTxt.setText(df.format(Float.parseFloat(msg.obj.toString()) / 1024) + "M/s");
                        waveProgressBar.setValue(Float.parseFloat(msg.obj.toString()) / 1024);
                        startTestkbTxt.setText("M/s");

                    } else {
                        waveProgressBar.setMaxValue(1024);
                        waveProgressBar.setValue(Float.parseFloat(msg.obj.toString()));
                        uploadTxt.setText(msg.obj.toString() + "KB/s");
                        startTestkbTxt.setText("KB/s");
                    }
                    break;
                case UPLOAD_FINISH:
                    restartSpeed.setVisibility(View.VISIBLE);
                    startStateTxt.setText(getResources().getString(R.string.state_finish));
                    startImg.setVisibility(View.VISIBLE);
                    startTestTxt.setText("您的网速相当于：");
                    setTestkbTxt();
                    startTestTxt.setVisibility(View.VISIBLE);
                    // Stops the one-second upload sampling before the result is stored, so no
                    // NET_UPLOAD follows the finish state.
                    task.cancel();
                    saveHistory();
                    break;
                case ERR:
                    Toast.makeText(MainActivity.this, "测速中断，请重新尝试", Toast.LENGTH_SHORT).show();
                    restartSpeed.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Builds a record from the delay and upload text on screen, the connection code, the peak
     * download value in Constant.NET_DOWNLOAD_BIG_VALUE and today's date as yyyy/MM/dd, then
     * persists it with save().
     */
    private void saveHistory() {
        HistoryPal historyPal = new HistoryPal();
        historyPal.setDelay(delayTxt.getText().toString());
        historyPal.setWifiID(NET);
        historyPal.setDownNet(Constant.NET_DOWNLOAD_BIG_VALUE + "");
        historyPal.setUpLoad(uploadTxt.getText().toString());
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        historyPal.setTime(df.format(new Date()));
        historyPal.save();
    }

    private void setTestkbTxt() {
        // Converts the peak download in KB/s to a broadband rating by dividing by 128 and rounding
        // up. For example, 1000 KB/s gives ceil(7.8125) = 8.0, shown as 8.0M.
        startTestkbTxt.setText(Math.ceil(Constant.NET_DOWNLOAD_BIG_VALUE / 128.0F) + "M" + " 宽带");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must follow setContentView so the layout ids exist, and timer must exist before
        // any test message reaches the handler.
        ButterKnife.bind(this);
        timer = new Timer();
        setNetStateTxt();
        initReceiver();

    }

    /**
     * Maps the state from NetUtils to the label, NET and url. Wi-Fi and 4G share one download
     * file, while 2G, 3G and generic mobile share another, and an unlisted state changes nothing.
     */
    private void setNetStateTxt() {
        switch (NetUtils.getNetworkState(this)) {
            case NETWORK_NONE:
                netStateTxt.setText("无网络连接");
                NET = NETWORK_NONE;
                break;
            case NETWORK_WIFI:
                netStateTxt.setText(NetUtils.getConnectWifi(this));
                NET = NETWORK_WIFI;
                url = Constant.FILE_HOST + "/upload/20190516/8417abacfbbcab7df285c5bc7fd88add.wav";
                break;
            case NETWORK_2G:
                netStateTxt.setText("移动数据 ： 2G");
                NET = NETWORK_2G;
                url = Constant.FILE_HOST + "/upload/20181024/8c7dd922ad47494fc02c388e12c00eac";
                break;
            case NETWORK_3G:
                netStateTxt.setText("移动数据 ： 3G");
                NET = NETWORK_3G;
                url = Constant.FILE_HOST + "/upload/20181024/8c7dd922ad47494fc02c388e12c00eac";
                break;
            case NETWORK_4G:
                netStateTxt.setText("移动数据 ： 4G");
                NET = NETWORK_4G;
                url = Constant.FILE_HOST + "/upload/20190516/8417abacfbbcab7df285c5bc7fd88add.wav";
                break;
            case NETWORK_MOBILE:
                netStateTxt.setText("移动数据");
                NET = NETWORK_MOBILE;
                url = Constant.FILE_HOST + "/upload/20181024/8c7dd922ad47494fc02c388e12c00eac";
                break;
        }
    }

    @OnClick({R.id.start_img, R.id.restart_speed, R.id.about_img})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.start_img:
                // Wi-Fi starts at once, and any other connected type starts only from the dialog's
                // onYes. With no network nothing starts, but the click is still reported.
                if (NET == NETWORK_WIFI) {
                    startTest();
                }
                if (NET != NETWORK_WIFI && NET != NETWORK_NONE) {
                    RemindDialog dialog = new RemindDialog(this);
                    dialog.setRemindDialogListener(new RemindDialog.RemindDialogListener() {
                        @Override
                        public void onYes() {
                            startTest();
                        }
                    });
                    dialog.show();
                }
                UMPostUtils.INSTANCE.onEvent(this, "start_test");

                break;
            case R.id.restart_speed:
                // Restart skips the permission request and the mobile-data dialog and goes
                // straight to START_TEST.
                startImg.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(START_TEST);

                UMPostUtils.INSTANCE.onEvent(this, "retest_click");

                break;
            case R.id.about_img:
                UMPostUtils.INSTANCE.onEvent(this, "setting_clcik");
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;
        }
    }

    private void startTest() {
        //判断版本信息
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DOPermissions.getInstance().getPermissions(MainActivity.this, "运行程序需要权限", 11, pers);
        } else {
            mHandler.sendEmptyMessage(START_TEST);
            startImg.setVisibility(View.GONE);
            startStateTxt.setText(getResources().getString(R.string.state_delay));
        }
    }

    /**
     * Uploads the file the download phase saved. Upload progress is only stored in nowB here, and
     * the timer task turns it into a speed.
     */
    private void upload() {
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long currentBytes, long contentLength, boolean done) {
            }
        };
        // onUIProgress stores the bytes sent so far in nowB for the sampling task. onUIFinish
        // posts UPLOAD_FINISH and shows the peak download value.
        UIProgressListener uiProgressListener = new UIProgressListener() {
            @Override
            public void onUIProgress(long currentBytes, long contentLength, boolean done) {
                nowB = (int) currentBytes;
                Log.e("joker", "onUIProgress------> " + contentLength);
            }

            @Override
            public void onUIStart(long currentBytes, long contentLength, boolean done) {
                super.onUIStart(currentBytes, contentLength, done);

            }

            @Override
            public void onUIFinish(long currentBytes, long contentLength, boolean done) {
                super.onUIFinish(currentBytes, contentLength, done);
                mHandler.sendEmptyMessage(UPLOAD_FINISH);
                downloadTxt.setText(Constant.NET_DOWNLOAD_BIG_VALUE + "KB/s");
            }
        };
        // On failure, sampling stops and ERR is posted from the main thread. On success, the body
        // is read for logging and sampling stops.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("joker", "error------> " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        task.cancel();
                        mHandler.sendEmptyMessage(ERR);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("joker", "success---->" + response.body().string());
                task.cancel();

            }
        };
        // Posts the single file listed by initUploadFile to POST_FILE_URL with the progress and
        // result callbacks above.
        OKHttpUtils.doPostRequest(POST_FILE_URL, initUploadFile(), uiProgressListener, callback);

    }

    private List<String> initUploadFile() {
        List<String> fileList = new ArrayList<>();
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + "ooi.apk";
        fileList.add(filePath);
        return fileList;
    }

    /**
     * If TimerTask's private state field is found, it is set to 0 and the task is scheduled after
     * 3 s. Otherwise it is scheduled after 1 s and an IllegalStateException from scheduling is
     * swallowed. Both paths repeat every second.
     */
    public void startUpLoadSpeed() {
        Field field = null;
        try {
            field = TimerTask.class.getDeclaredField("state");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (field != null) {
            field.setAccessible(true);
            try {
                // reset the cancelled task so it can be scheduled again
                field.set(task, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            timer.schedule(task, 3000, 1 * 1000);
        } else {
            try {
                timer.schedule(task, 1000, 1 * 1000);

            } catch (IllegalStateException e) {
            }
        }


    }

    /**
     * Byte counters for upload sampling: nowB is written by the progress listener, and lastB holds
     * the value seen on the previous tick.
     */
    long lastB = 0;
    long nowB = 0;
    long total = 10 * 1024 * 1024;
    /**
     * Each tick sends the bytes uploaded since the last tick as whole KB. For example, nowB
     * 3145728 after lastB 2097152 sends "1024". A tick with no new bytes sends nothing but still
     * moves lastB to nowB.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            final Message message = mHandler.obtainMessage();
            message.what = NET_UPLOAD;
            message.obj = String.valueOf((nowB - lastB) / 1024);

            if (nowB - lastB > 0) {
                mHandler.sendMessage(message);
            }

            lastB = nowB;

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        UMPostUtils.INSTANCE.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMPostUtils.INSTANCE.onActivityPause(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 设置权限请求结果
        DOPermissions.getInstance().setRequestPermission(this, requestCode, permissions, grantResults);

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        //权限开启成功
        if (DOPermissions.getInstance().hasPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mHandler.sendEmptyMessage(START_TEST);
            startImg.setVisibility(View.GONE);
            startStateTxt.setText(getResources().getString(R.string.state_delay));

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        //权限开启失败
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the shared timer also ends the upload sampling task, and the receiver
        // registered in onCreate is released once.
        timer.cancel();
        timer = null;
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
    }

    private void initReceiver() {
        // Registers for ethernet, connectivity and Wi-Fi actions, although onReceive acts only on
        // CONNECTIVITY_ACTION.
        IntentFilter intentFilter = new IntentFilter();
        // 监听以太网网络状态改变
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        // 监听标准网络状态改变
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听无线网络状态改变
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(netReceiver, intentFilter);
    }

    BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes the label, NET and url, so the next test uses the current connection.
            if (intent.getAction()
                    .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                setNetStateTxt();
            }
        }
    };
}
