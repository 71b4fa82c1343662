/*
 * Serves the file channel of an echo group: attach and detach register and unregister the task's
 * listener, inbound data is logged as UTF-8 text and passed on, and control messages are written
 * outbound unchanged.
 */
package app.echo;

import app.ota.ControlHandler;
import app.ota.DataHandler;
import app.ota.OtaUpdateTask;

import android.util.Log;

import io.netty.buffer.ByteBuf;

public final class FileEchoHandler implements DataHandler, ControlHandler {
    @Override
    public void attach(final OtaUpdateTask channel) {
        Log.i("FileEchoHander", "file channel closed.");
        channel.registerListener();
    }

    @Override
    public void detach(final OtaUpdateTask channel) {
        Log.i("FileEchoHander", "file channel opened.");
        channel.unregisterListener();
    }

    @Override
    public void onData(final OtaUpdateTask channel, final Object msg) {
        // The cast sits outside the try, so the message must be a ByteBuf. The indices are marked
        // and reset around the read so the next handler sees the same readable bytes. A buffer
        // with no backing array makes array() throw, which is logged, and the message is still
        // dispatched.
        final ByteBuf byteBuf = (ByteBuf) msg;
        try {
            byteBuf.markReaderIndex();
            byteBuf.markWriterIndex();
            final String receiveMsg = new String(byteBuf.array(), byteBuf.arrayOffset() + byteBuf.readerIndex(), byteBuf.readableBytes(), "UTF-8");
            byteBuf.resetReaderIndex();
            byteBuf.resetWriterIndex();
            Log.i("FileEchoHander", "read data from file:" + receiveMsg);
        }catch (Exception e){
            e.printStackTrace();
        }
        channel.dispatchMessage(msg);
    }

    @Override
    public void onControl(final OtaUpdateTask channel, final Object msg) {
        Log.i("FileEchoHander","write data into file.");
        channel.writeOutbound(msg);
    }
}
