/*
 * Per-client record that DavmServiceBase stores under a handle, with the client's listener in
 * payload.
 */
package app.pelnezo;

import com.draronex.diagnostic.framework.ServiceTag;
import com.draronex.diagnostic.framework.SessionState;

public final class ClientRecord extends SessionState implements ServiceTag {
    public ClientRecord() {
    }
}
