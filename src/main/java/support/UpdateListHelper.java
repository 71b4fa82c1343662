package support;

import android.util.Log;

/**
 * Kept by UpdateListHandler across fetches of the update list; init() runs before the first one.
 */
public final class UpdateListHelper {

    public boolean initialized;

    public final void init() {
        initialized = true;
        Log.d("DiagnosticUpdater", "update list helper ready");
    }
}
