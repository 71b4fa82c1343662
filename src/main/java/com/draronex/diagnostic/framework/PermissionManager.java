package com.draronex.diagnostic.framework;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The permissions of one request still waiting for an answer, and the listener their outcome goes
 * to. A result of 0 means denied; 1 (all granted after a second pass) and 2 (granted) both mean
 * granted.
 */
public final class PermissionManager {
    public final ArrayList<String> pendingPermissions = new ArrayList<>();
    public PermissionResultListener listener;
    public int requestCode;

    /**
     * Reports every pending permission with the same grant result. Nothing is reported without a
     * listener or once the activity is finishing.
     */
    public void applyResult(Activity activity, int result) {
        if (listener == null || activity == null || activity.isFinishing()) {
            return;
        }
        String[] permissions = pendingPermissions.toArray(new String[0]);
        int[] grantResults = new int[permissions.length];
        Arrays.fill(grantResults, result == 0 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        listener.onRequestPermissionsResultCompleted(requestCode, permissions, grantResults);
    }
}
