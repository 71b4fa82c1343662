/*
 * Declares the attach and detach callbacks every channel handler implements, each given the
 * OtaUpdateTask.
 */
package app.ota;

public interface ChannelHandler {

    public void attach(OtaUpdateTask context);

    public void detach(OtaUpdateTask context);
}
