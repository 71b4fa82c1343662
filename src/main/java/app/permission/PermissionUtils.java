package app.permission;

import java.util.ArrayList;

public final class PermissionUtils {
    /** True when permission is among the denied ones. */
    public static boolean isDenied(ArrayList<String> deniedPermissions, String permission) {
        return deniedPermissions != null && deniedPermissions.contains(permission);
    }
}
