package app.pelnezo;

import com.draronex.diagnostic.framework.RecordCache;

/**
 * Record cache that holds client records stored by their handle.
 */
public final class DavmClientContainer extends RecordCache {
    public DavmClientContainer() {
        super(0);
    }
}
