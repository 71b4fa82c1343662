/*
 * Fills Netty's Recycler pool with RPC system-service notifications whenever it has none free to
 * hand out.
 */
package app.rpc;

import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import io.netty.util.Recycler;

public final class NotificationRecycler
  extends Recycler
{
  // Creates a pooled notification bound to its recycler handle
  @Override
  public final Object newObject(Recycler.Handle paramHandle)
  {
    RPCSystemServiceNotification localRPCSystemServiceNotification = new RPCSystemServiceNotification();
    // Netty's Recycler uses this handle to return the object to this pool later.
    localRPCSystemServiceNotification.recyclerHandle = paramHandle;
    return localRPCSystemServiceNotification;
  }
}
