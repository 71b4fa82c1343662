package app.permission;

import androidx.fragment.app.Fragment;

/** Asks for runtime permissions on behalf of a fragment, which receives the results. */
public final class PermissionRequester {
    public Fragment fragment;

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }
}
