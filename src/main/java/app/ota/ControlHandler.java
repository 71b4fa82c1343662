/*
 * Channel handler that also takes control data for an OtaUpdateTask through onControl.
 */
package app.ota;

public interface ControlHandler extends ChannelHandler {
    public void onControl(OtaUpdateTask context, Object data);
}
