package app.permission;

import java.util.ArrayList;

/** Result of a runtime permission request: all granted, or the list of denied permissions. */
public interface PermissionCallback {
    void onPermissionResult(boolean permissionDenied);

    void onPermissionDenied(ArrayList list, boolean permissionDenied);
}
