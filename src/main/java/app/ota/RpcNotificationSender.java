package app.ota;

import android.util.Base64;

import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import io.netty.buffer.ByteBuf;

/**
 * Sends what an RPC channel read back to the client session that called it, as an RPC system
 * service notification carrying the bytes in base64.
 */
public final class RpcNotificationSender {
    public static final String SERVICE_NAME = "draronex.rpc.read";

    public DefaultSession session;

    /** A ByteBuf's readable bytes are read out; the buffer stays with its owner (the channel's worker). */
    public void sendBuffer(Object message) {
        byte[] bytes;
        if (message instanceof ByteBuf) {
            bytes = new byte[((ByteBuf) message).readableBytes()];
            ((ByteBuf) message).readBytes(bytes);
        } else if (message instanceof byte[]) {
            bytes = (byte[]) message;
        } else {
            throw new IllegalArgumentException("message type error, must be ByteBuf or byte[]");
        }
        DefaultSession session = this.session;
        if (session == null) {
            return;
        }
        RPCSystemServiceNotification notification = RPCSystemServiceNotification.newInstance();
        notification.setClientId(session.clientId);
        notification.setServiceName(SERVICE_NAME);
        notification.setBase64Data(Base64.encodeToString(bytes, Base64.NO_WRAP));
        session.sender.send(notification);
    }
}
