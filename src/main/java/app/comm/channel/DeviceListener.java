/*
 * Callback contract for device events: firmware upgrade progress for two targets, and a channel
 * becoming ready, being removed or being replaced by another.
 */
package app.comm.channel;

import vci.detect.DetectResult;

public interface DeviceListener {

    void onVCIFirmwareUpgradeProgressChanged(int percent);

    void onZooFirmwareUpgradeProgressChanged(int percent);

    void onDeviceReady(vci.detect.VciChannel device, DetectResult result);

    void onDeviceRemoved(vci.detect.VciChannel device);

    void onDeviceSwitched(vci.detect.VciChannel prevDevice,
                          vci.detect.VciChannel currDevice);

}
