/*
 * Netty Recycler pool for TorveNoServiceNotification objects. Every instance it creates is handed
 * the recycler handle, which ties that object back to this pool for reuse.
 */
package app.torveno;

import com.draronex.diagnostic.fwcom.servicedriver.torveno.TorveNoServiceNotification;

import io.netty.util.Recycler;

public final class TorveNoNotificationRecycler extends Recycler {
    public TorveNoNotificationRecycler() {
    }

    @Override
    public final Object newObject(Recycler.Handle recyclerHandle) {
        TorveNoServiceNotification octopusServiceNotification = new TorveNoServiceNotification();
        octopusServiceNotification.recyclerHandle = recyclerHandle;
        return octopusServiceNotification;
    }
}
