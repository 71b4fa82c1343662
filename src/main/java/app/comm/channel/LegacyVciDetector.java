/*
 * Builds and caches the serial and Bluetooth channels used for device detection, and reacts when
 * any channel reports a result. createTtyChannel and createBtChannel each keep one channel in a
 * field, start or probe it, and register this detector as its listener. onDetectionResult tells
 * every ChannelListener that the channel is gone, then detaches the channel and clears the
 * Bluetooth or USB field. Port paths and addresses come from PortResolver and the settings store.
 */
package app.comm.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.SettingsStore;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

import vci.detect.ChannelListener;
import vci.detect.DetectListener;
import vci.detect.DetectResult;
import vci.detect.VciDetector;

import java.util.ArrayList;

public final class LegacyVciDetector extends VciDetector
        implements DetectListener {
    public BluetoothVciChannel bluetoothVci;
    public UsbChannel usbVci;
    public VciChannel serialVci;

    /**
     * Must be set before either factory method runs, because both read profiles from it without a
     * null check.
     */
    public SettingsStore settings;

    public LegacyVciDetector(String tag) {
        super(tag);
    }

    @Override
    public final void onDetectionResult(vci.detect.VciChannel device,
                                  DetectResult result) {
        final int usedType = device.type;
        synchronized (listenerLock) {
            // Each listener gets the shared channel set and the reporting channel's type. An
            // exception from one listener is printed and the rest still run.
            for (ChannelListener listener : (ArrayList<ChannelListener>) listeners) {
                try {
                    listener.onChannelRemoved(channels, usedType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The Bluetooth channel is dropped, so createBtChannel builds a new one. Detection
        // restarts at once if the detector is running and detection is not paused.
        if (device instanceof BluetoothVciChannel) {
            device.removeListener(this);
            bluetoothVci = null;
            if (running.get()
                    && !paused.get()) {
                Log.d("VCIDetector", "system detect bt available," +
                        "detect it if vci...");
                detectNow();
            }
        } else if (device instanceof UsbChannel) {
            device.removeListener(this);
            usbVci = null;
        }  else if (device instanceof VciChannel) {
            // serialVci is not cleared. createTtyChannel adds the listener only when it builds a
            // new channel, so the reused object stays detached.
            device.removeListener(this);
        }
    }

    @Override
    public final void onDetectionCleared(vci.detect.VciChannel device) {

    }

    @Override
    public final VciChannel createTtyChannel() {
        if (serialVci == null) {
            // A custom port in the model profile wins. Otherwise the path comes from device mode
            // and screen type, and no path means no channel.
            String portPath = settings.getModelProfile().getCustomSerialPort();
            if (TextUtils.isEmpty(portPath)) {
                portPath = PortResolver.findSerialPortPath(context);
                if (TextUtils.isEmpty(portPath)) {
                    return null;
                }
            }
            Log.d("LegacyVCIDetector", ">>>>>>>>>>doTtyDetect:" + portPath);
            if (TextUtils.isEmpty(portPath)) {
                return null;
            } else {
                final VciChannel serialVci = new VciChannel(context);
                serialVci.name = portPath;
                this.serialVci = serialVci;

                final Boolean powerOn = ApplicationProfileStore.getApplicationProfile(settings.context,
                        false).getModelProfile().getSupportRebootVic();
                // powerOn changes only when the profile defines SupportRebootVic. The stored
                // SupportRebootVci preference then decides, and the profile value is its default.
                if (null != powerOn) {
                    final SettingsDispatcher dispatcher = SettingsDispatcher.getInstance();
                    final String prefsName = (String) dispatcher.prefsName;
                    serialVci.powerOn = ((Context) dispatcher.context)
                            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            .getBoolean("SupportRebootVci", powerOn);
                }

                serialVci.vciIntegrated = ApplicationProfileStore.getApplicationProfile(settings.context,
                        false).getModelProfile().getVciIntegrated();

                serialVci.addListener(this);
            }
        }

        // A running channel is probed again after the MyExport comm type is set to tty. A stopped
        // channel is started instead, and either failure returns null.
        if (serialVci.running.get()) {
            MyExport.setComm(MyExport.COMM_TYPE_TTY);
            if (serialVci.detectVci()) {
                return serialVci;
            } else {
                return null;
            }
        } else {
            return serialVci.start() ? serialVci : null;
        }

    }

    @Override
    public final BluetoothVciChannel createBtChannel() {
        String mac = null;

        if (bluetoothVci != null) {
            // The address is resolved on every call, so a change of saved device is noticed.
            mac = PortResolver.findBluetoothMac(settings);
            if (!TextUtils.isEmpty(mac))
                try {
                    // For a new address, a running channel is stopped and replaced, while an idle
                    // one is only renamed and then started below.
                    if (!mac.equals(bluetoothVci.name)) {
                        if (bluetoothVci.running.get()) {
                            bluetoothVci.stop();
                            bluetoothVci = null;
                            bluetoothVci = new BluetoothVciChannel(context, mac);
                            bluetoothVci.addListener(this);
                        } else {
                            bluetoothVci.name = mac;
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
        } else {
            mac = PortResolver.findBluetoothMac(settings);
            if (TextUtils.isEmpty(mac)) {
                return null;
            }
            bluetoothVci = new BluetoothVciChannel(context, mac);
            final Boolean bleVCI = settings.getModelProfile().getBleVCI();
            // A null BLE flag counts as false.
            BluetoothComm.supportBle(bleVCI == null? false : bleVCI);
        }

        // An empty address returns null but keeps any cached channel for the next call.
        if (bluetoothVci == null || TextUtils.isEmpty(mac)) {
            return null;
        } else if (bluetoothVci.running.get()) {
            return bluetoothVci;
        } else {
            // Only a stopped channel is registered and started here. A running one is returned as
            // is, and a failed start gives null.
            bluetoothVci.addListener(this);
            return bluetoothVci.start() ? bluetoothVci : null;
        }
    }
}
