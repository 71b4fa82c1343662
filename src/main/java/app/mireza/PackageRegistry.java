package app.mireza;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that the package broadcast receiver (BroadcastDispatcher kind 5) hands each
 * PackageStatus to. The list may change while a broadcast is delivered.
 */
public final class PackageRegistry
{
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
