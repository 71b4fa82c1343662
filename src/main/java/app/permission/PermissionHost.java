package app.permission;

import android.content.Intent;

/** A screen that can start a permission or settings activity for a result. */
public interface PermissionHost {
    void startActivityForResult(Intent intent, int requestCode);
}
