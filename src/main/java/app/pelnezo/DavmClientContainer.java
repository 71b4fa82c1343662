/*
 * Record cache that DavmServiceBase uses to look clients up by handle; its create hook returns a
 * fresh ClientRecord stamped with the requested handle.
 */
package app.pelnezo;

import com.draronex.diagnostic.framework.RecordCache;
import com.draronex.diagnostic.framework.ServiceTag;

public final class DavmClientContainer extends RecordCache {
    public DavmClientContainer() {
        super(0);
    }

    /**
     * A new client record under this handle.
     */
    @Override
    public final ServiceTag create(long handle) {
        ClientRecord record = new ClientRecord();
        record.handle = handle;
        return record;
    }
}
