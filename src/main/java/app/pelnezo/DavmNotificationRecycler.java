/*
 * Netty Recycler pool for DummyDAVMNotification objects; each new instance keeps the recycler
 * handle it was created with, so the object can later be returned to this pool.
 */
package app.pelnezo;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import io.netty.util.Recycler;

public final class DavmNotificationRecycler extends Recycler {
    public DavmNotificationRecycler() {
    }

    @Override
    public final Object newObject(Recycler.Handle recyclerHandle) {
        DummyDAVMNotification dummyDAVMNotification = new DummyDAVMNotification();
        dummyDAVMNotification.recyclerHandle = recyclerHandle;
        return dummyDAVMNotification;
    }
}
