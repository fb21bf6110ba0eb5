/*
 * Stand-in for the analytics library, which is not rebuilt: it logs each event it is given.
 */
package com.dotools.umlibrary;

import android.content.Context;
import android.util.Log;

public class UMPostUtils {

    public static final UMPostUtils INSTANCE = new UMPostUtils();
    private static final String TAG = "UMPostUtils";

    public void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public void onActivityResume(Context context) {
        Log.i(TAG, "onActivityResume " + context.getClass().getSimpleName());
    }

    public void onActivityPause(Context context) {
        Log.i(TAG, "onActivityPause " + context.getClass().getSimpleName());
    }
}
