/*
 * Adapts one of three transports to the ChannelReader routing framework, chosen by kind: 0 for
 * Bluetooth, 1 for a file, and any other value for HTTP. onWrite reads route parameters into the
 * host and arg fields, and createChannel later builds the channel from them, so onWrite must run
 * first for the channel to be configured. Only kind 1 reads and decodes data here. decodeData
 * turns a Base64 data parameter into a pooled buffer, and onRead reads from the open channel and
 * dispatches what it receives.
 */
package channel;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import app.ota.ChannelReader;
import app.ota.OtaUpdateTask;
import app.ota.RouteContext;
import app.ota.RouteUrl;

import com.draronex.diagnostic.rpc.channels.BluetoothChannel;
import com.draronex.diagnostic.rpc.channels.Channel;
import com.draronex.diagnostic.rpc.channels.FileChannel2;
import com.draronex.diagnostic.rpc.channels.HttpChannel;

import bluetooth.BleVciHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import patch.PatchManager;

import service.BaseDatabaseService;

public final class DeviceChannel extends ChannelReader {
    public final int kind;
    /**
     * Its meaning depends on kind: the BleVciHelper for kind 0, the cached FileChannel2 for kind
     * 1, and the decoded URL string otherwise.
     */
    public Object host;
    /**
     * Set by onWrite: the chosen BluetoothDevice for kind 0, the file path for kind 1, and the
     * HTTP method otherwise.
     */
    public Object arg;

    public DeviceChannel(boolean i, String NAME, PooledByteBufAllocator alloc, BaseDatabaseService mount, int kind) {
        super(i, NAME, alloc, mount);
        this.kind = kind;
    }

    @Override
    public final Channel createChannel() {
        switch (kind) {
            case 0:
                BluetoothDevice device = (BluetoothDevice)this.arg;
                // With no device chosen, the system Bluetooth settings screen is opened and no
                // channel is returned.
                if (device == null) {
                    BleVciHelper helper = (BleVciHelper)this.host;
                    Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    intent.setFlags(276824064);
                    helper.context.startActivity(intent);
                    return null;
                }

                BluetoothChannel channel = new BluetoothChannel();
                channel.device = device;
                channel.socket = null;
                return channel;
            case 1:
                // The file channel is created once and cached in host. Later calls return it even
                // after a new path is written, and return null while no path has been given.
                if ((FileChannel2)this.host == null && !TextUtils.isEmpty((String)this.arg)) {
                    FileChannel2 fileChannel = new FileChannel2();
                    String path = (String)this.arg;
                    fileChannel.file = new File(path);
                    this.host = fileChannel;
                }
                return (FileChannel2)this.host;
            default:
                // A new HttpChannel is built on every call from the latest url and method.
                String url = (String)this.host;
                HttpChannel channel2 = new HttpChannel();
                channel2.url = url;
                channel2.method = (String)this.arg;
                return channel2;
        }
    }

    @Override
    public final boolean onRead(RouteContext kv) {
        switch (kind) {
            case 0:
                return false;
            case 1:
                String sizeParam = kv.url.getParam("size");
                int readCount = 0;
                int size = 0;
                try {
                    size = Integer.valueOf(sizeParam);
                } catch (Exception e) {
                }
                OtaUpdateTask ctx = context;
                // 8 KB when no size was requested
                int capacity = size <= 0 ? 8192 : size;
                ByteBuf buffer = ((PooledByteBufAllocator)ctx.secondary).buffer(capacity);
                ChannelReader reader = (ChannelReader)ctx.owner;
                Channel channel = reader.channel;
                // If the channel is not open, readCount stays 0, so nothing is dispatched and the
                // reader keeps running.
                if (channel.opened.get()) {
                    try {
                        readCount = channel.readInto(buffer);
                    } catch (IOException e) {
                        // An IOException also closes the channel, while any other exception leaves
                        // it open; both set readCount to -1.
                        channel.close();
                        readCount = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        readCount = -1;
                    }
                }
                if (readCount > 0) {
                    ctx.dispatchMessage(buffer);
                }
                // Drops the reference count to zero, so the pooled buffer is freed in every case,
                // including after dispatch.
                buffer.release(buffer.refCnt());
                // A failed read stops the reader, but only if it is still running.
                if (readCount < 0 && reader.running.get()) {
                    reader.stop();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void releaseBuffer(Object buffer) {
        switch (kind) {
            case 1:
                if (buffer != null) {
                    ((ByteBuf)buffer).release();
                }
                return;
            default:
                super.releaseBuffer(buffer);
        }

    }

    @Override
    public ByteBuf decodeData(RouteUrl kv) {
        switch (kind) {
            case 1:
                String data = kv.getParam("data");
                if (!TextUtils.isEmpty(data)) {
                    // Base64.decode throws IllegalArgumentException on malformed input; the buffer
                    // is sized to exactly the decoded bytes.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    int length = bytes.length;
                    ByteBuf buffer = this.allocator.buffer(length);
                    buffer.writeBytes(bytes);
                    return buffer;
                }

                return null;

            default:
                return super.decodeData(kv);
        }
    }

    @Override
    public final void onWrite(RouteContext kv) {
        switch (kind) {
            case 0:
                RouteUrl params = kv.url;
                String name = params.getParam("name");
                String mac = params.getParam("mac");
                boolean noName = TextUtils.isEmpty(name);
                boolean noMac = TextUtils.isEmpty(mac);
                // With neither name nor mac, the helper's connected device is used. A name alone
                // searches by name, and a mac, when given, is used and any name is ignored.
                if (noName && noMac) {
                    this.arg = ((BleVciHelper)this.host).connectedDevice;
                    return;
                }

                if (noMac) {
                    PatchManager filter = new PatchManager();
                    filter.host = name;
                    this.arg = BleVciHelper.findDevice(filter);
                    return;
                }

                this.arg = BleVciHelper.findDevice(mac);
                return;
            case 1:
                this.arg = kv.url.getParam("path");
                return;

            default:
                params = kv.url;
                String target = params.getParam("url");
                String method = params.getParam("method");
                // An empty method keeps the previous method, and an empty url keeps the previous
                // host.
                if (!TextUtils.isEmpty(method)) {
                    this.arg = method;
                }

                if (!TextUtils.isEmpty(target)) {
                    try {
                        // Every Java platform must support UTF-8, so the catch below keeps the
                        // still-encoded url only as a fallback.
                        target = URLDecoder.decode(target, "UTF-8");
                        this.host = target;
                        return;
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        this.host = target;
                        return;
                    }
                }

                return;
        }
    }
}
