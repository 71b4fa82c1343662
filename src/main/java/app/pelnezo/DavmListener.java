/*
 * Callback that receives a DAVM notification together with an extra string.
 */
package app.pelnezo;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

public interface DavmListener {
    void onNotification(DummyDAVMNotification dummyDAVMNotification, String str);
}
