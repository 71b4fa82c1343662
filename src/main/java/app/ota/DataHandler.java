/*
 * Channel handler that takes data for an OtaUpdateTask; HandlerChain.nextEntry returns only these.
 */
package app.ota;

public interface DataHandler extends ChannelHandler {
    public void onData(OtaUpdateTask context, Object data);
}
