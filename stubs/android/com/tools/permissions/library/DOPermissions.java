/*
 * Stand-in for the runtime permission library (not served), handing on to the support library;
 * the asking activity gets the answers as its DOPermissionsCallbacks.
 */
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton that asks ContextCompat about each permission and either reports them all as granted
 * straight away or asks the system. setRequestPermission splits the system's answers into granted
 * and denied lists, granted first. The activity must implement DOPermissionsCallbacks, since it is
 * cast to that type.
 */
public class DOPermissions {

    private static final DOPermissions INSTANCE = new DOPermissions();

    public static DOPermissions getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void getPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        if (hasPermission(activity, perms)) {
            ((DOPermissionsCallbacks) activity).onPermissionsGranted(requestCode, Arrays.asList(perms));
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    public void setRequestPermission(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        DOPermissionsCallbacks callbacks = (DOPermissionsCallbacks) activity;
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    public interface DOPermissionsCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
