/*
 * Moves progress reports from whatever thread calls onProgress onto the main thread, where
 * subclasses may touch views. Each report becomes one Runnable posted to a main-looper Handler, so
 * reports run in the order they were made. The started flag makes onUIStart fire on the first
 * report this instance ever handles. A report with done set triggers onUIProgress and then
 * onUIFinish in the same Runnable.
 */
package com.cytedex.idonetspeed.listener.impl;

import android.os.Handler;
import android.os.Looper;

import com.cytedex.idonetspeed.listener.ProgressListener;

/**
 * Hands each progress report to the main thread: onUIStart once at the first, onUIProgress at
 * each, onUIFinish when done.
 */
public abstract class UIProgressListener implements ProgressListener {

    /**
     * Bound to the main looper, so posted work runs on the UI thread even when the caller is an
     * OkHttp writer thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside posted Runnables, all on the main thread, so it needs no
     * synchronization; it is never reset.
     */
    private boolean started;

    @Override
    public void onProgress(final long currentBytes, final long contentLength, final boolean done) {
        // The parameters are final so the anonymous Runnable can capture this report's values.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    started = true;
                    onUIStart(currentBytes, contentLength, done);
                }
                onUIProgress(currentBytes, contentLength, done);
                if (done) {
                    onUIFinish(currentBytes, contentLength, done);
                }
            }
        });
    }

    public abstract void onUIProgress(long currentBytes, long contentLength, boolean done);

    public void onUIStart(long currentBytes, long contentLength, boolean done) {
    }

    public void onUIFinish(long currentBytes, long contentLength, boolean done) {
    }
}
