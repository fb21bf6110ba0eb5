/*
 * Measures download speed from two threads. getNetSpeedDL streams a file to disk on an OkHttp
 * worker, adding each chunk to readBytes. startShowNetSpeed's TimerTask samples readBytes once a
 * second and posts the difference to the Handler. The two sides share readBytes, done and failed,
 * which are volatile because different threads write and read them. The peak goes into
 * Constant.NET_DOWNLOAD_BIG_VALUE, which the constructor zeroes. A run needs both calls, and the
 * task cancels itself once the download completes or fails.
 */
package com.cytedex.idonetspeed.utils;

import android.content.Context;
import android.os.Handler;

import com.cytedex.idonetspeed.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file and reports, once a second on the given Timer, the KB read in that second.
 */
public class NetWorkSpeedUtils {

    /**
     * Message what code for a per-second speed update; obj is the KB/s value as a String.
     */
    private static final int NET_DOWNLOAD = 100;
    /**
     * Message what code sent on any download failure.
     */
    private static final int ERR = 5;

    private Handler handler;
    private Timer timer;
    private volatile long readBytes;
    /**
     * Touched only by the timer thread, holding readBytes as of the previous tick.
     */
    private long lastBytes;
    private volatile boolean done;
    private volatile boolean failed;

    public NetWorkSpeedUtils(Context context, Handler handler, Timer timer) {
        this.handler = handler;
        this.timer = timer;
        // Zeroed here so a peak from an earlier run is not carried into this one.
        Constant.NET_DOWNLOAD_BIG_VALUE = 0;
    }

    /**
     * Downloads url into dirPath/fileName off the main thread; a failure sends ERR.
     */
    public void getNetSpeedDL(String url, final String dirPath, final String fileName) {
        OKHttpUtils.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed = true;
                handler.sendEmptyMessage(ERR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                    // A non-2xx reply is thrown into the catch below, so HTTP errors take the same
                    // ERR path as network errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        // += on a volatile is not atomic, but only this callback thread writes
                        // readBytes; the timer only reads it.
                        readBytes += count;
                    }
                    // Set only after the stream reaches -1, so a body cut off midway ends in the
                    // catch instead.
                    done = true;
                } catch (IOException e) {
                    // Called directly, so stream and file errors produce the same failed flag and
                    // ERR message as a failed request.
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * Each second sends NET_DOWNLOAD with that second's KB/s and keeps the highest in Constant;
     * at the first tick after the file is complete it stops and sends DOWNLOAD_FINISH.
     */
    public void startShowNetSpeed() {
        // Both the first run and the repeat period are 1000 ms, so the first sample covers the
        // first second.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked before sampling, so the last partial second is never reported. A failure
                // cancels silently because ERR was already sent.
                if (failed || done) {
                    cancel();
                    if (done) {
                        handler.sendEmptyMessage(MainActivity.DOWNLOAD_FINISH);
                    }
                    return;
                }
                long now = readBytes;
                // Integer division by 1024: 2,200,000 bytes in one second gives 2148 KB/s.
                long speed = (now - lastBytes) / 1024;
                lastBytes = now;
                // Keeps the highest per-second value of the run for other code to read after the
                // download.
                Constant.NET_DOWNLOAD_BIG_VALUE = Math.max(Constant.NET_DOWNLOAD_BIG_VALUE, speed);
                handler.obtainMessage(NET_DOWNLOAD, String.valueOf(speed)).sendToTarget();
            }
        }, 1000, 1000);
    }
}
