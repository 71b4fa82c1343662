/*
 * Base for a named channel session run as a service. onStart builds a fresh HandlerChain filled by
 * the parent service and wraps it with the pooled allocator in an OtaUpdateTask owned by this
 * reader. It then opens the channel from createChannel and, when autoStart is set, starts a
 * ChannelWorker that reads from it. onStop stops that worker and closes the channel. RequestRouter
 * drives the reader through onWrite, onRead, handleControl and decodeData/releaseBuffer, using the
 * RouteContext it stores in routeContext.
 */
package app.ota;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.rpc.channels.Channel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import service.BaseDatabaseService;

public abstract class ChannelReader extends BaseDatabaseService {

    public final String name;
    public final PooledByteBufAllocator allocator;
    public final BaseDatabaseService parent;
    public OtaUpdateTask context;
    public final boolean autoStart;
    public HandlerChain handlerChain;
    public ChannelWorker worker;
    public Channel channel;
    public RouteContext routeContext;

    public ChannelReader(boolean autostart, String name, PooledByteBufAllocator alloc, BaseDatabaseService parent) {
        super(3);
        this.name = name;
        allocator = alloc;
        this.autoStart = autostart;
        handlerChain = new HandlerChain();
        this.parent = parent;
    }

    public abstract Channel createChannel();

    public abstract boolean onRead(RouteContext context);

    public abstract void onWrite(RouteContext ctx);

    @Override
    public final void onStart() {
        handlerChain = new HandlerChain();
        parent.addHandlers(handlerChain);
        // The task is rebuilt on every start. The read worker later uses task.secondary as its
        // allocator and task.owner as the reader to stop on a failed read.
        OtaUpdateTask context = new OtaUpdateTask();
        context.primary = handlerChain;
        context.secondary = allocator;
        context.owner = this;
        this.context = context;
        channel = createChannel();
        try {
            if (!channel.opened.get()) {
                if (!channel.opened.get()) {
                    // opened is claimed before open() and set back to false if open() throws. A
                    // failed open therefore leaves the channel marked closed, and onStart returns
                    // without a worker and without the listener change.
                    channel.opened.set(true);
                    try {
                        channel.open();
                    } catch (Exception e) {
                        channel.opened.set(false);
                        return;
                    }
                }
                // Without autoStart no worker is created, so nothing started here reads the
                // channel.
                if (autoStart) {
                    ChannelWorker worker = new ChannelWorker("RPCChnReader$1", 0);
                    worker.owner = context;
                    worker.target = channel;
                    worker.items = null;
                    this.worker = worker;
                    worker.start();
                }
                // Paired with registerListener in onStop, which runs only when the channel is
                // still open there.
                this.context.unregisterListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.stop();
        }

    }

    @Override
    public final void onStop() {
        if (worker != null) {
            worker.stop();
        }

        // The channel is closed, and registerListener called, only when the channel is still open;
        // otherwise both are skipped.
        if (channel != null) {
            if (channel.opened.get()) {
                channel.close();
                context.registerListener();
            }
        }
    }

    /** A write to the channel failed while the session ran: the session stops. */
    public void handleWriteFailure() {
        stop();
    }

    /**
     * Returns null when the data parameter is missing or empty. Otherwise it returns a pooled
     * buffer sized exactly to the decoded bytes; for example, data=AAEC gives 3 readable bytes 00
     * 01 02. The caller owns the buffer and must pass it to releaseBuffer.
     */
    public ByteBuf decodeData(RouteUrl route) {
        String data = route.getParam("data");
        if (!TextUtils.isEmpty(data)) {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            ByteBuf buffer = this.allocator.buffer(bytes.length);
            buffer.writeBytes(bytes);
            return buffer;
        }
        return null;
    }

    /**
     * Drops one reference. null is ignored, so this can take decodeData's null result.
     */
    public void releaseBuffer(Object buffer) {
        if (buffer != null) {
            ((ByteBuf) buffer).release();
        }
    }


    /**
     * Only path control with act=close stops the reader; any other request is ignored. The result
     * is always false.
     */
    public final boolean handleControl(RouteContext context) {
        RouteUrl url = context.url;
        if (url.path.equals("control")) {
            String act = url.getParam("act");
            if (!TextUtils.isEmpty(act) && act.equals("close")) {
                this.stop();
            }
        }
        return false;
    }

}
