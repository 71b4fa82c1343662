/*
 * Netty Recycler that creates a fresh NativeMessage when the pool is empty, storing its handle so
 * it can be returned later.
 */
package diagnostic.service;

import com.draronex.diagnostic.davm.NativeMessage;

import io.netty.util.Recycler;

public final class NativeMessagePool extends Recycler{
    @Override
    public final Object newObject(Handle handle) {
        NativeMessage message = new NativeMessage();
        message.recyclerHandle = handle;
        return message;
    }

}
