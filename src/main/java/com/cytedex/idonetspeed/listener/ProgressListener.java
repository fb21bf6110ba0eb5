/*
 * Callback for transfer progress: bytes handled so far, the total length, and whether the transfer
 * has finished.
 */
package com.cytedex.idonetspeed.listener;

public interface ProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done);
}
