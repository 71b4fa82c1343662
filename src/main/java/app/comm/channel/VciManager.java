/*
 * Tracks the active diagnostic channel and relays detection, removal, switch and firmware progress
 * events to registered DeviceListeners. The constructor registers this manager as a callback of a
 * new PackageLoader and hands that loader to MyExport, and onStop detaches the callback. Every
 * relay loops over listeners under listenerLock, skips null entries and prints any exception, so
 * one listener's failure does not reach the others. Within this class, only switchDevice sets
 * currentDevice to a channel, and a detection result resets it to null.
 */
package app.comm.channel;

import android.content.Context;

import app.comm.PackageLoader;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import service.BaseDatabaseService;
import vci.detect.DetectListener;
import vci.detect.DetectResult;
import vci.detect.VciChannel;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VciManager extends BaseDatabaseService
        implements DetectListener, DiagnosisNativeCallback {

    /**
     * Raw list read as DeviceListener entries. Code that changes it should hold listenerLock,
     * which every relay loop holds while iterating.
     */
    public final ArrayList listeners;

    public final Object listenerLock;

    public final Context context;

    public VciChannel currentDevice;

    public final PackageLoader environment;

    public int lastMode;

    public String serialNumber;

    public String deviceName;

    /**
     * Lifecycle code: 1 after construction, 3 after onStart and 5 after onStop.
     */
    public int state;

    public static VciManager instance;

    public VciManager(Context context) {
        super(3);
        this.context = context;
        DeviceCompat.isVciDevice(context);
        state = 1;
        listeners = new ArrayList();
        listenerLock = new Object();
        environment = new PackageLoader(context);
        environment.addCallback(this);
        MyExport.setEnvironment(environment);

        new AtomicBoolean(false);
        MyExport.shareSetAppName(DeviceCompat.getModel(context));
    }

    @Override
    public final void onStop() {
        state = 5;
        environment.removeCallback(this);
    }

    @Override
    public final void onStart() {
        state = 3;
    }

    @Override
    public final void onDetectionResult(VciChannel device, DetectResult result) {
        synchronized (listenerLock) {
            for (DeviceListener listener : (ArrayList<DeviceListener>) listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onDeviceReady(device, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // After listeners get onDeviceReady, the current device is cleared, so a later
        // switchDevice to the same channel is not treated as a no-op.
        currentDevice = null;
    }

    @Override
    public final void onDetectionCleared(VciChannel device) {
        notifyDeviceRemoved(device);
    }

    public final void notifyDeviceRemoved(VciChannel device) {
        synchronized (listenerLock) {
            for (DeviceListener listener : (ArrayList<DeviceListener>)listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onDeviceRemoved(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final boolean switchDevice(final VciChannel device,
                                   boolean activateIfInactivated) {
        // Switching to the current device returns true without any notification, including null
        // when nothing is current. Otherwise a null, stopped or inactive channel returns false and
        // changes nothing.
        if (currentDevice == device) {
            return true;
        } else if (device != null
                && device.running.get()
                && device.isRunning(activateIfInactivated)) {
            // Listeners first get onDeviceRemoved for the incoming channel. Then the fields are
            // swapped and this manager subscribes to the new channel.
            notifyDeviceRemoved(device);
            final VciChannel prevDevice = currentDevice;
            currentDevice = device;
            device.addListener(this);
            // Only USB and tty channels update lastMode and serialNumber. Other channel types keep the
            // previous values.
            if (device instanceof UsbChannel) {
                final UsbChannel usb = (UsbChannel) device;
                lastMode = usb.vciType;
                serialNumber = usb.vciSerial;
            } else if (device instanceof app.comm.channel.VciChannel) {
                final app.comm.channel.VciChannel tty = (app.comm.channel.VciChannel) device;
                lastMode = tty.vciType;
                serialNumber = tty.vciSerial;
            }
            // The channel is reset after lastMode and serialNumber are copied from it.
            // onDeviceSwitched is sent only when a previous channel existed, and that channel also
            // loses this listener.
            device.onReset();
            if (null != prevDevice) {
                prevDevice.removeListener(this);
                synchronized (listenerLock) {
                    for (DeviceListener listener : (ArrayList<DeviceListener>) listeners) {
                        if (listener == null) {
                            continue;
                        }
                        try {
                            listener.onDeviceSwitched(prevDevice, device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onNativeMessagePrepared() {

    }

    @Override
    public final void onCloseDynamicLibraryCompleted() {

    }

    /**
     * Progress is passed to listeners unchanged, under the same lock and error handling as the
     * other relays.
     */
    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        synchronized (listenerLock) {
            for (DeviceListener listener : (ArrayList<DeviceListener>) listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onZooFirmwareUpgradeProgressChanged(progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        synchronized (listenerLock) {
            for (DeviceListener listener : (ArrayList<DeviceListener>) listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onVCIFirmwareUpgradeProgressChanged(progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
