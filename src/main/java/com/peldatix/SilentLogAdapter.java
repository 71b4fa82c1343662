package com.peldatix;

import com.orhanobut.logger.AndroidLogAdapter;

/** Log adapter that suppresses all output. */
public final class SilentLogAdapter extends AndroidLogAdapter {
    /**
     * Always false, so every message is dropped whatever its priority or tag.
     */
    @Override
    public boolean isLoggable(int i, String str) {
        return false;
    }
}
