/*
 * Serial-port transport for the ChannelReader framework. onWrite records the device path and baud
 * rate from route parameters, and createChannel builds the serial connection from them once and
 * caches it. Outgoing data arrives as a Base64 data parameter, which decodeData turns into a
 * pooled buffer.
 */
package channel;

import android.text.TextUtils;
import android.util.Base64;

import app.ota.ChannelReader;
import app.ota.RouteContext;
import app.ota.RouteUrl;

import com.draronex.diagnostic.rpc.channels.Channel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import service.BaseDatabaseService;

public final class SerialChannel extends ChannelReader {
    public String devicePath;
    public int baudRate;

    public com.draronex.diagnostic.rpc.channels.SerialChannel connection;

    public SerialChannel(boolean i, String NAME, PooledByteBufAllocator alloc, BaseDatabaseService mount) {
        super(i, NAME, alloc, mount);
    }

    @Override
    public final Channel createChannel() {
        // The connection is built once; after that, any path or rate that onWrite records is
        // ignored here.
        if (connection == null && !TextUtils.isEmpty(this.devicePath)) {
            int i = this.baudRate;
            // rates below 9600 baud are not accepted
            if (i < 9600) {
                return this.connection;
            }
            connection = new com.draronex.diagnostic.rpc.channels.SerialChannel();
            connection.baudRate = i;
            connection.devicePath = this.devicePath;
        }
        return this.connection;
    }

    @Override
    public final boolean onRead(RouteContext kv) {
        // Returns true without reading anything.
        return true;
    }

    @Override
    public final void releaseBuffer(Object buffer) {

        if (buffer != null) {
            ((ByteBuf) buffer).release();
        }
    }

    @Override
    public final ByteBuf decodeData(RouteUrl kv) {
        String data = kv.getParam("data");
        if (!TextUtils.isEmpty(data)) {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            int length = bytes.length;
            ByteBuf buffer = this.allocator.buffer(length);
            buffer.writeBytes(bytes);
            return buffer;
        } else {

            return null;
        }
    }

    @Override
    public final void onWrite(RouteContext kv) {
        RouteUrl params = kv.url;
        this.devicePath = params.getParam("dev");
        // A bare device name is placed under /dev, so dev=ttyS1 becomes /dev/ttyS1; a value
        // containing a slash is used as given.
        if (!TextUtils.isEmpty(this.devicePath) && this.devicePath.indexOf("/") < 0) {
            this.devicePath = "/dev/" + this.devicePath;
        }

        // 115200 applies when rate is absent or is not a valid integer.
        this.baudRate = 115200;
        String rate = params.getParam("rate");
        if (!TextUtils.isEmpty(rate)) {
            try {
                this.baudRate = Integer.valueOf(rate);
            } catch (Exception e) {
                e.printStackTrace();
                this.baudRate = 115200;
            }
        }

    }
}
