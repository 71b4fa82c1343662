package app.echo;

import service.BaseDatabaseService;
import app.echo2.LoggingEchoHandler;
import app.echo2.PassThroughHandler;
import app.ota.HandlerChain;
import bluetooth.BleVciHelper;
import channel.DeviceChannel;
import channel.SerialChannel;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.HashMap;

/**
 * Initialize echo channel and echo chain all in here
 */
public final class ChannelSetup extends BaseDatabaseService{
    /**
     * channel group type
     */
    public final int type;

    /**
     * build a channel handle
     * @param type channel type
     */
    public ChannelSetup(final int type){
        super(1);
        this.type = type;
    }


    /**
     * register channel
     * @param channels we want to store the channel in here.
     */
    @Override
    public void registerChannels(final HashMap channels) {
        // These keys must match the router names ChannelGroup creates for the same type: "file"
        // for Echo, and "tty", "bt" and "http" for any other type.
        switch (type){
            case ChannelGroup.Echo:{
                channels.put("file", new DeviceChannel(false, "file", PooledByteBufAllocator.DEFAULT, this, 1));
                break;
            }
            default: {
                // All host channels share one pooled allocator.
                final PooledByteBufAllocator byteBufAllocator = PooledByteBufAllocator.DEFAULT;
                channels.put("tty", new SerialChannel(true, "tty", byteBufAllocator, this));
                DeviceChannel deviceChannel = new DeviceChannel(true, "bt", byteBufAllocator, this, 0);
                // The helper is read once, at registration time.
                deviceChannel.host = BleVciHelper.instance;
                channels.put("bt", deviceChannel);
                DeviceChannel httpChannel = new DeviceChannel(true, "http", byteBufAllocator, this, 2);
                httpChannel.arg = "GET";
                httpChannel.host = "http://www.device-vendor.example";
                channels.put("http", httpChannel);
            }
        }
    }

    /**
     * handler chain, for the data and control handler.
     * @param p the chain that receives the handlers
     */
    @Override
    public void addHandlers(final HandlerChain p) {
        // Mirrors registerChannels. Any type but Echo gets the pass-through handler and then the
        // logging handler, added in this order.
        switch (type){
            case ChannelGroup.Echo:{
                p.addEntry(new FileEchoHandler());
                break;
            }
            default: {
                p.addEntry(new PassThroughHandler());
                p.addEntry(new LoggingEchoHandler());
            }
        }
    }
}
