/*
 * Callback receiving a finished permission request's code, permissions and grant results.
 */
package com.draronex.diagnostic.framework;

public interface PermissionResultListener {
    void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
}
