/*
 * Routes Android system broadcasts to one of the helper objects listed on target, choosing the
 * branch from the integer fixed at construction and casting target to the type that branch
 * expects. Each branch first filters on the intent action and reads the extras it needs, each with
 * its own default. It then updates fields on the target, posts a Handler message, starts a thread,
 * or passes the event to the target's listener collection. kind never changes after construction,
 * but target is a public mutable field that must hold the matching object before any relevant
 * broadcast is delivered.
 */
package app.receiver;

import app.hotspot.BackgroundTask;

import vci.detect.VciDetector;

import wifi.WifiWorker;

import app.diag.InstallEvent;
import app.diag.UsbCopyInstaller;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;

import app.download2.NetworkContext;

import app.hotspot.BroadcastReceiverTask;
import app.usb.UsbDeviceProvider;
import app.util.DeviceUtils;
import log.Logger2;
import app.packages.PackageListener;
import R.StringHelper;
import util.DeviceAddress;
import scan.DiscoveryScanner;
import bluetooth.BleVciHelper;
import bluetooth.BluetoothHolder;
import app.peripheral.manager.BleConnection;
import app.mireza.PackageRegistry;
import app.mireza.PackageStatus;
import app.bluetooth3.A2dpHelper;
import app.bluetooth3.HfpProfileManager;
import app.bluetooth3.BluetoothConnectionListener;
import app.bluetooth3.BluetoothDeviceListener;
import com.draronex.appcore.diagnosis.DiagnosisUtils;

/**
 * Because kind is final, one instance serves exactly one behaviour, and a separate instance is
 * needed for each kind. onReceive runs on the thread chosen at registration, which is the main
 * thread by default, so the branches hand longer work to threads or Handlers instead of doing it
 * inline.
 */
public final class BroadcastDispatcher extends BroadcastReceiver {
    // Selects which of the receiver behaviours in onReceive is used.
    public final int kind;
    /**
     * Object the selected branch acts on: kind 0 BroadcastReceiverTask, 1 DiscoveryScanner, 2
     * UsbDeviceProvider, 3 VciDetector, 4 WifiWorker, 5 PackageRegistry, 6 BleVciHelper, 7
     * BluetoothHolder, 8 BleConnection, 9 UsbCopyInstaller, 10 NetworkContext, 11 A2dpHelper, and
     * any other value HfpProfileManager. A mismatched type throws ClassCastException on the first
     * matching broadcast.
     */
    public Object target;

    /**
     * Leaves target null, so target must be assigned before the receiver gets traffic. Kinds 5 and
     * 9 tolerate a null target by skipping their work. The other branches dereference it and throw
     * NullPointerException once they reach an action they act on.
     */
    public BroadcastDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice bluetoothDevice;
        int action = kind;
        // Only the pairing-request branch of the default case reads this. There, a variant number
        // outside 0 to 6 leaves this label in the log line.
        String variantName = "UNKNOWN";
        switch (action) {
            case 0:
                String stateAction = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(stateAction)) {
                    // Both extras default to -1, so a missing value shows up in the log as -1
                    // rather than as a real adapter state.
                    int intExtra2 = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int intExtra3 = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    Locale locale = Locale.US;
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    sb.append(stateAction);
                    sb.append("] ");
                    sb.append(intExtra3);
                    sb.append(" -> ");
                    // For an adapter going from on to off, the builder holds
                    // "[android.bluetooth.adapter.action.STATE_CHANGED] 12 -> ", where 12 is
                    // STATE_ON, and appendLog receives it together with 10, the STATE_OFF value.
                    DiagnosisUtils.appendLog(sb, intExtra2);
                    // When the adapter turns off while the processor reports itself enabled,
                    // BackgroundTask (kind 1) runs on a new thread so onReceive does not block.
                    if (intExtra2 == BluetoothAdapter.STATE_OFF && ((BroadcastReceiverTask) this.target).isEnabled()) {
                        // The dispatcher passes itself to BackgroundTask together with 1. Each
                        // qualifying STATE_OFF broadcast starts a separate thread, and nothing
                        // here waits for or tracks that thread.
                        new Thread(new BackgroundTask(this, 1)).start();
                        return;
                    }
                    return;
                }
                return;
            // Actions fall into three groups. FOUND and CLASS_CHANGED skip this block and reach
            // the lookup after it. NAME_CHANGED and UUID reach the lookup inside it. Discovery
            // start and finish become onDiscoveryState calls with 2 and 3. Any other action
            // returns.
            case 1:
                DiscoveryScanner discoveryScanner = (DiscoveryScanner) this.target;
                String scanAction = intent.getAction();
                if (!BluetoothDevice.ACTION_FOUND.equals(scanAction) && !BluetoothDevice.ACTION_CLASS_CHANGED.equals(scanAction)) {
                    if (!BluetoothDevice.ACTION_NAME_CHANGED.equals(scanAction) && !BluetoothDevice.ACTION_UUID.equals(scanAction)) {
                        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(scanAction)) {
                            discoveryScanner.onDiscoveryState(2);
                            return;
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(scanAction)) {
                            discoveryScanner.onDiscoveryState(3);
                            return;
                        } else {
                            return;
                        }
                    }
                    BluetoothDevice bluetoothDevice2 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    // Name and UUID updates use 0 as the RSSI default, unlike the Short.MIN_VALUE
                    // default that found devices get below.
                    short shortExtra = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    if (bluetoothDevice2 != null) {
                        discoveryScanner.getClass();
                        // These updates are forwarded only while state equals 2, the same number
                        // this branch passes to onDiscoveryState when discovery starts. Outside
                        // that state they are dropped, and a null device is dropped in every
                        // state.
                        if (discoveryScanner.state == 2) {
                            discoveryScanner.onDeviceFound(bluetoothDevice2, shortExtra, null);
                            return;
                        }
                        return;
                    }
                    discoveryScanner.getClass();
                    return;
                }
                BluetoothDevice bluetoothDevice3 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                // Found and class-change events are forwarded whatever the scanner state is. A
                // missing RSSI extra arrives as Short.MIN_VALUE, which is -32768.
                short shortExtra2 = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (bluetoothDevice3 != null) {
                    discoveryScanner.getClass();
                    discoveryScanner.onDeviceFound(bluetoothDevice3, shortExtra2, null);
                    return;
                }
                discoveryScanner.getClass();
                return;
            // Turns USB attach, detach and permission-reply broadcasts into messages on the
            // provider's Handler. Only the what values 100 and 101 are ever sent; every other
            // value is discarded.
            case 2:
                Message message = null;
                UsbDeviceProvider usbDeviceProvider = (UsbDeviceProvider) this.target;
                String usbAction = intent.getAction();
                // "device" is the key UsbManager uses for EXTRA_DEVICE, so this is the device the
                // broadcast refers to.
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                try {
                    Log.d("UsbDeviceProvider", "action:" + usbAction);
                    // The device filter runs before the action is examined. A rejected device is
                    // therefore ignored for every action, including permission replies and
                    // detaches.
                    if (!usbDeviceProvider.isAllowedDevice(usbDevice)) {
                        Log.d("UsbDeviceProvider", "设备不符合规则........");
                        return;
                    }
                    // If the filter or obtaining the message throws, the exception is printed and
                    // message stays null. The null check below then drops the broadcast without
                    // sending anything.
                    message = usbDeviceProvider.getHandler().obtainMessage();
                    message.obj = usbDevice;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (message != null) {
                    // This is the reply to the permission request made in the attach path below.
                    // "permission" is the UsbManager EXTRA_PERMISSION_GRANTED key. A missing extra
                    // counts as denied and yields 101.
                    if (usbAction.equals("com.peldatix.usb.USB_PERMISSION")) {
                        Log.d("UsbDeviceProvider", "usb device permission.");
                        if (intent.getBooleanExtra("permission", false)) {
                            message.what = 100;
                        } else {
                            message.what = 101;
                        }
                    } else {
                        if (usbAction.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                            Log.d("UsbDeviceProvider", "usb device attached.");
                            // An attached device that already has permission is reported at once
                            // as 100. Otherwise a permission request is issued, this broadcast
                            // yields -1, and the report is left to the permission-reply path
                            // above.
                            if (usbDeviceProvider.usbManager.hasPermission(usbDevice)) {
                                Log.d("UsbDeviceProvider", "    usb device has permission.");
                                message.what = 100;
                            } else {
                                Log.d("UsbDeviceProvider", "    usb device request permission...");
                                Intent permissionIntent = new Intent("com.peldatix.usb.USB_PERMISSION");
                                // Setting the package limits the reply broadcast to receivers in
                                // this app's own package.
                                permissionIntent.setPackage(usbDeviceProvider.context.getPackageName());
                                // From API 31 a PendingIntent must declare its mutability.
                                // FLAG_MUTABLE lets the system add the device and permission
                                // extras that the reply path reads. Below API 31 no flag is
                                // passed.
                                PendingIntent broadcast = PendingIntent.getBroadcast(usbDeviceProvider.context, 0, permissionIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                                usbDeviceProvider.usbManager.requestPermission(usbDevice, broadcast);
                                message.what = -1;
                            }
                        } else if (usbAction.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                            Log.d("UsbDeviceProvider", "usb device detached.");
                            message.what = 101;
                        } else {
                            message.what = -1;
                        }
                    }
                    // Only 100 and 101 pass this test. An attach with permission already held is
                    // sent as 100, and a detach is sent as 101. An attach that had to request
                    // permission, or any other action, produces -1 and is not sent.
                    if (message.what >= 100) {
                        try {
                            usbDeviceProvider.getHandler().sendMessage(message);
                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                String aclAction = intent.getAction();
                // An ACL connection from any Bluetooth device triggers detectNow, but only while
                // the running flag is set and the paused flag is clear. Other actions, and these
                // actions in other detector states, are ignored.
                if (aclAction.equals(BluetoothDevice.ACTION_ACL_CONNECTED) && ((VciDetector) this.target).running.get() && !((VciDetector) this.target).paused.get()) {
                    Log.d("VCIDetector", "system detect bt available,detect it if vci...");
                    ((VciDetector) this.target).detectNow();
                    return;
                }
                return;
            case 4:
                // The two action checks are separate ifs rather than if/else. A state change
                // becomes what 1 with the new state in arg1, using 0 when the "wifi_state" extra
                // is missing. Available scan results become what 2 with no arguments.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int intExtra4 = intent.getIntExtra("wifi_state", 0);
                    Message obtainMessage = ((WifiWorker) this.target).handler.obtainMessage(1);
                    obtainMessage.arg1 = intExtra4;
                    ((WifiWorker) this.target).handler.sendMessage(obtainMessage);
                }
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    ((WifiWorker) this.target).handler.sendMessage(((WifiWorker) this.target).handler.obtainMessage(2));
                    return;
                }
                return;
            case 5:
                PackageRegistry packageRegistry = (PackageRegistry) this.target;
                // A null registry drops the event. The package name is the scheme-specific part of
                // the data URI, so "package:com.example.app" yields "com.example.app".
                if (packageRegistry != null) {
                    String schemeSpecificPart = intent.getData().getSchemeSpecificPart();
                    String packageAction = intent.getAction();
                    PackageStatus packageStatus = new PackageStatus();
                    packageStatus.setPackageName(schemeSpecificPart);
                    // Any action other than the five listed leaves setState uncalled, but the
                    // status is still delivered to every listener.
                    if ("android.intent.action.PACKAGE_ADDED".equals(packageAction)) {
                        packageStatus.setState("PACKAGE_ADDED");
                    } else if ("android.intent.action.PACKAGE_REMOVED".equals(packageAction)) {
                        packageStatus.setState("PACKAGE_REMOVED");
                    } else if ("android.intent.action.PACKAGE_REPLACED".equals(packageAction)) {
                        packageStatus.setState("PACKAGE_REPLACED");
                    } else if ("android.intent.action.PACKAGE_CHANGED".equals(packageAction)) {
                        packageStatus.setState("PACKAGE_CHANGED");
                    } else if ("android.intent.action.PACKAGE_RESTARTED".equals(packageAction)) {
                        packageStatus.setState("PACKAGE_RESTARTED");
                    }
                    try {
                        Iterator it = packageRegistry.listeners.iterator();
                        while (it.hasNext()) {
                            // Each listener call has its own try block. An exception from one
                            // listener is swallowed, and the remaining listeners still receive the
                            // same PackageStatus object. The outer catch only covers failures of
                            // the iteration itself.
                            try {
                                ((PackageListener) it.next()).onPackageEvent(packageStatus);
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            case 6:
                BleVciHelper bleVciHelper = (BleVciHelper) this.target;
                String bleAction = intent.getAction();
                int bleEvent;
                // Maps the three handled actions to 0, 1 and 2 and everything else to -1, which
                // returns without touching connectedDevice. Every write below happens while
                // holding the helper's own monitor.
                switch (bleAction) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        bleEvent = 0;
                        break;
                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                        bleEvent = 1;
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        bleEvent = 2;
                        break;
                    default:
                        bleEvent = -1;
                        break;
                }
                if (bleEvent == 0) {
                    // The default 0 never equals STATE_OFF (10), so a broadcast missing the state
                    // extra keeps the current device.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
                        synchronized (bleVciHelper) {
                            bleVciHelper.connectedDevice = null;
                        }
                    }
                    return;
                } else if (bleEvent == 1) {
                    // The default 0 is the value of STATE_DISCONNECTED, so a broadcast without
                    // this extra clears connectedDevice exactly as a real disconnect does.
                    int intExtra5 = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    // The connecting and disconnecting states leave connectedDevice unchanged.
                    if (intExtra5 != BluetoothAdapter.STATE_DISCONNECTED) {
                        if (intExtra5 == BluetoothAdapter.STATE_CONNECTED) {
                            BluetoothDevice bluetoothDevice4 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            synchronized (bleVciHelper) {
                                // The device is taken straight from the extra, so a connected
                                // broadcast that lacks the extra stores null.
                                bleVciHelper.connectedDevice = bluetoothDevice4;
                            }
                            return;
                        }
                        return;
                    }
                    synchronized (bleVciHelper) {
                        bleVciHelper.connectedDevice = null;
                    }
                    return;
                } else if (bleEvent == 2) {
                    // Any ACL disconnect clears the field, whichever device actually disconnected.
                    synchronized (bleVciHelper) {
                        bleVciHelper.connectedDevice = null;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                String holderAction = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(holderAction)) {
                    BluetoothDevice bluetoothDevice5 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Discovery results are deduplicated by address. The first FOUND for an
                    // address records it, and later broadcasts for that address stop at the
                    // contains check while the address stays in seenAddresses. Because the address
                    // is recorded before the filter runs, a device the filter rejects, or any
                    // device while filter is null, is also never examined again.
                    if (bluetoothDevice5 != null && !((BluetoothHolder) this.target).seenAddresses.contains(bluetoothDevice5.getAddress())) {
                        ((BluetoothHolder) this.target).seenAddresses.add(bluetoothDevice5.getAddress());
                        if (((BluetoothHolder) this.target).filter != null && ((BluetoothHolder) this.target).filter.accept(bluetoothDevice5)) {
                            Log.d("c", "found bluetooth device with prefix match: " + bluetoothDevice5.getAddress() + " " + bluetoothDevice5.getName());
                            // Only unbonded matching devices go to the handler as what 0; bonded
                            // ones are only logged.
                            if (bluetoothDevice5.getBondState() == BluetoothDevice.BOND_NONE) {
                                // what 0 carries the found BluetoothDevice in obj.
                                Message obtainMessage2 = ((BluetoothHolder) this.target).handler.obtainMessage(0);
                                obtainMessage2.obj = bluetoothDevice5;
                                ((BluetoothHolder) this.target).handler.sendMessage(obtainMessage2);
                                return;
                            }
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("device [");
                            sb2.append(bluetoothDevice5.getName());
                            sb2.append(" ");
                            sb2.append(bluetoothDevice5.getAddress());
                            sb2.append("] is already bonded");
                            Log.w("c", sb2.toString());
                            return;
                        }
                        return;
                    }
                    return;
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(holderAction)) {
                    BluetoothDevice bluetoothDevice6 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    int intExtra6 = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    // The intermediate bonding state is not reported. A missing extra defaults to
                    // BOND_NONE and is reported as a failure.
                    if (intExtra6 == BluetoothDevice.BOND_BONDED || intExtra6 == BluetoothDevice.BOND_NONE) {
                        // what 1 carries the final bond state in arg1 but no device. A successful
                        // bond gives 12 (BOND_BONDED), and a failure or unbond gives 10
                        // (BOND_NONE).
                        Message obtainMessage3 = ((BluetoothHolder) this.target).handler.obtainMessage(1);
                        obtainMessage3.arg1 = intExtra6;
                        if (intExtra6 == BluetoothDevice.BOND_BONDED) {
                            Log.d("c", "device bound success " + bluetoothDevice6.getAddress());
                        } else {
                            Log.d("c", "device bound fail " + bluetoothDevice6.getAddress());
                        }
                        ((BluetoothHolder) this.target).handler.sendMessage(obtainMessage3);
                        return;
                    }
                    return;
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(holderAction) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    Log.d("c", "bluetooth disabled");
                    Message obtainMessage4 = ((BluetoothHolder) this.target).handler.obtainMessage(2);
                    obtainMessage4.arg1 = BluetoothAdapter.STATE_OFF;
                    ((BluetoothHolder) this.target).handler.sendMessage(obtainMessage4);
                    return;
                } else {
                    return;
                }
            case 8:
                // UUID results for a null device, or for a device the connection reports as
                // inactive, stop at this condition and wake nobody.
                if (BluetoothDevice.ACTION_UUID.equals(intent.getAction()) && (bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")) != null && !((BleConnection) this.target).isInactiveDevice(bluetoothDevice)) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("ACTION_UUID：");
                    sb3.append(DeviceAddress.formatDevice(bluetoothDevice));
                    Logger2.assertLogIf(sb3.toString(), true);
                    // notifyAll must run while holding lock's monitor, or it throws
                    // IllegalMonitorStateException. Threads waiting on lock are woken when UUIDs
                    // arrive for the connection's own device (not an inactive one).
                    synchronized (((BleConnection) this.target).lock) {
                        ((BleConnection) this.target).lock.notifyAll();
                    }
                    return;
                }
                return;
            case 9:
                String mediaAction = intent.getAction();
                if ("android.intent.action.MEDIA_MOUNTED".equals(mediaAction)) {
                    // The data URI names the mounted volume and is handed to scheduleDetect.
                    Uri data = intent.getData();
                    Log.d("CopyInstaller", "postMediaMounted:" + data.toString());
                    if (((UsbCopyInstaller) this.target) != null) {
                        ((UsbCopyInstaller) this.target).scheduleDetect(data);
                    }
                } else if ("android.intent.action.MEDIA_UNMOUNTED".equals(mediaAction)) {
                    // An unmount only turns keep-screen-on off. The data URI is read and then
                    // discarded.
                    intent.getData();
                    if (((UsbCopyInstaller) this.target) != null) {
                        ((UsbCopyInstaller) this.target).setKeepScreenOn(false);
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(mediaAction)) {
                    UsbDevice usbDevice2 = (UsbDevice) intent.getParcelableExtra("device");
                    if (((UsbCopyInstaller) this.target) != null) {
                        ((UsbCopyInstaller) this.target).setKeepScreenOn(true);
                        Log.d("CopyInstaller", "usb device attached!");
                        // On any USB attach, with an installer present, the screen is kept on and
                        // a broadcast with this custom action is sent. No package or component is
                        // set, so any receiver registered for that action can receive it.
                        Intent killIntent = new Intent();
                        killIntent.setAction("com.draronex.action.KILLESFP");
                        ((UsbCopyInstaller) this.target).context.sendBroadcast(killIntent);
                        // Only the first interface is checked. If its class is
                        // USB_CLASS_MASS_STORAGE (8), what 2 is scheduled on the installer's
                        // handler 4000 ms later, so an attach at t=0 is acted on at about t=4 s. A
                        // failure while getting the handler is printed and ignored.
                        if (usbDevice2.getInterfaceCount() > 0) {
                            UsbInterface usbInterface = usbDevice2.getInterface(0);
                            Log.d("CopyInstaller", usbDevice2.getDeviceName() + ":" + usbInterface.getInterfaceClass());
                            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                                try {
                                    Log.d("CopyInstaller", "usb device is u disk!");
                                    Handler handler = ((UsbCopyInstaller) this.target).getHandler();
                                    handler.sendMessageDelayed(handler.obtainMessage(2), 4000L);
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                }
                            }
                        }
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(mediaAction)) {
                    // Every detach with an installer present sets skipNextResult, whether or not a
                    // copy is running.
                    UsbDevice usbDevice3 = (UsbDevice) intent.getParcelableExtra("device");
                    if (((UsbCopyInstaller) this.target) != null) {
                        ((UsbCopyInstaller) this.target).skipNextResult = true;
                        // When a copy is in progress and appCore exists, a COPY_DETACHED_STOP
                        // event with errorCode -1 is posted. Then busy is cleared and
                        // keep-screen-on is turned off. An idle installer only gets the
                        // skipNextResult flag.
                        if (((UsbCopyInstaller) this.target).busy.get()) {
                            InstallEvent installEvent = new InstallEvent();
                            installEvent.errorCode = -1;
                            installEvent.action = "COPY_DETACHED_STOP";
                            if (((UsbCopyInstaller) this.target).appCore != null) {
                                ((UsbCopyInstaller) this.target).appCore.postEvent(installEvent);
                            }
                            ((UsbCopyInstaller) this.target).busy.set(false);
                            ((UsbCopyInstaller) this.target).setKeepScreenOn(false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 10:
                // Nothing happens while available is false. networkType holds the last reported
                // connection type, with -1 meaning none. Starting at -1, a connected Wi-Fi network
                // (type 1) calls onNetworkAvailable and stores 1. A later connected mobile network
                // (type 0) calls onNetworkUnavailable, then onNetworkAvailable, and stores 0.
                // Losing the active network entirely calls onNetworkUnavailable and stores -1.
                if (((NetworkContext) this.target).available) {
                    String networkAction = intent.getAction();
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(networkAction)) {
                        NetworkInfo activeNetworkInfo = ((NetworkContext) this.target).connectivityManager.getActiveNetworkInfo();
                        if (activeNetworkInfo != null) {
                            int type = activeNetworkInfo.getType();
                            if (((NetworkContext) this.target).networkType == -1) {
                                // With settings null, networkType is left unchanged, so the same
                                // transition is detected again on the next broadcast.
                                if (activeNetworkInfo.isConnected() && ((NetworkContext) this.target).settings != null) {
                                    ((NetworkContext) this.target).settings.onNetworkAvailable();
                                    ((NetworkContext) this.target).networkType = type;
                                }
                                return;
                            } else if (type != ((NetworkContext) this.target).networkType) {
                                if (activeNetworkInfo.isConnected() && ((NetworkContext) this.target).settings != null) {
                                    ((NetworkContext) this.target).settings.onNetworkUnavailable();
                                    ((NetworkContext) this.target).networkType = -1;
                                    ((NetworkContext) this.target).settings.onNetworkAvailable();
                                    ((NetworkContext) this.target).networkType = type;
                                    return;
                                }
                                return;
                            } else if (!activeNetworkInfo.isConnected() && ((NetworkContext) this.target).settings != null) {
                                ((NetworkContext) this.target).settings.onNetworkUnavailable();
                                ((NetworkContext) this.target).networkType = -1;
                                return;
                            } else {
                                return;
                            }
                        } else if (((NetworkContext) this.target).settings != null) {
                            ((NetworkContext) this.target).settings.onNetworkUnavailable();
                            ((NetworkContext) this.target).networkType = -1;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // Maps five profile actions to 0 to 4, and any other action returns. In each handled
            // case a null device returns early. With logging on, the transition is written as
            // previous->new, using -1 for a missing state.
            case 11:
                String profileAction = intent.getAction();
                int profileEvent;
                switch (profileAction) {
                    case "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED":
                        profileEvent = 0;
                        break;
                    case "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED":
                        profileEvent = 1;
                        break;
                    case "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED":
                        profileEvent = 2;
                        break;
                    case "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED":
                        profileEvent = 3;
                        break;
                    case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED":
                        profileEvent = 4;
                        break;
                    default:
                        profileEvent = -1;
                        break;
                }
                if (profileEvent == 0) {
                    BluetoothDevice bluetoothDevice7 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice7 != null) {
                        int intExtra7 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        int intExtra8 = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                        if (((A2dpHelper) this.target).logging) {
                            Logger2.verbose(DeviceAddress.formatAddress(bluetoothDevice7.getAddress()) + ": action=" + profileAction + ", state: " + intExtra8 + "->" + intExtra7);
                        }
                        // A null or empty callback collection is reported through assertLogIf with
                        // false, and the branch returns.
                        if (((A2dpHelper) this.target).callbacks == null || ((A2dpHelper) this.target).callbacks.size() <= 0) {
                            Logger2.assertLogIf("no callback registered", false);
                            return;
                        }
                        for (BluetoothDeviceListener callback : ((A2dpHelper) this.target).callbacks) {
                            callback.getClass();
                        }
                        return;
                    }
                    return;
                } else if (profileEvent == 1) {
                    BluetoothDevice bluetoothDevice8 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    int intExtra9 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int intExtra10 = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    if (bluetoothDevice8 != null) {
                        if (((A2dpHelper) this.target).logging) {
                            Logger2.verbose(DeviceAddress.formatAddress(bluetoothDevice8.getAddress()) + ": action=" + profileAction + ", state: " + intExtra10 + "->" + intExtra9);
                        }
                        if (((A2dpHelper) this.target).callbacks == null || ((A2dpHelper) this.target).callbacks.size() <= 0) {
                            Logger2.assertLogIf("no callback registered", false);
                            return;
                        }
                        for (BluetoothDeviceListener callback2 : ((A2dpHelper) this.target).callbacks) {
                            callback2.getClass();
                        }
                        return;
                    }
                    return;
                } else if (profileEvent == 2) {
                    BluetoothDevice bluetoothDevice9 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    int intExtra11 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int intExtra12 = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    if (bluetoothDevice9 != null) {
                        if (((A2dpHelper) this.target).logging) {
                            Logger2.verbose(DeviceAddress.formatAddress(bluetoothDevice9.getAddress()) + ": action=" + profileAction + ", state: " + intExtra12 + "->" + intExtra11);
                        }
                        if (((A2dpHelper) this.target).callbacks == null || ((A2dpHelper) this.target).callbacks.size() <= 0) {
                            Logger2.assertLogIf("no callback registered", false);
                            return;
                        }
                        for (BluetoothDeviceListener callback3 : ((A2dpHelper) this.target).callbacks) {
                            callback3.getClass();
                        }
                        return;
                    }
                    return;
                } else if (profileEvent == 3) {
                    BluetoothDevice bluetoothDevice10 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    int intExtra13 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int intExtra14 = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    if (bluetoothDevice10 != null) {
                        if (((A2dpHelper) this.target).logging) {
                            StringBuilder newBuilderFour = StringHelper.newBuilderFour("action=", profileAction, ", device:", DeviceAddress.formatAddress(bluetoothDevice10.getAddress()), ", state: ");
                            newBuilderFour.append(intExtra14);
                            newBuilderFour.append("->");
                            newBuilderFour.append(intExtra13);
                            Logger2.verbose(newBuilderFour.toString());
                        }
                        if (((A2dpHelper) this.target).callbacks == null || ((A2dpHelper) this.target).callbacks.size() <= 0) {
                            Logger2.assertLogIf("no callback registered", false);
                            return;
                        }
                        for (BluetoothDeviceListener callback4 : ((A2dpHelper) this.target).callbacks) {
                            // Every headset connection-state change is passed to onDeviceLost with
                            // the new EXTRA_STATE value. For a change from 0 to 2, each listener
                            // receives 2, the STATE_CONNECTED value.
                            callback4.onDeviceLost(bluetoothDevice10, intExtra13);
                        }
                        return;
                    }
                    return;
                } else if (profileEvent == 4) {
                    BluetoothDevice bluetoothDevice11 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    int intExtra15 = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int intExtra16 = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    if (bluetoothDevice11 != null) {
                        if (((A2dpHelper) this.target).logging) {
                            Logger2.verbose(DeviceAddress.formatAddress(bluetoothDevice11.getAddress()) + ": action=" + profileAction + ", state: " + intExtra16 + "->" + intExtra15);
                        }
                        if (((A2dpHelper) this.target).callbacks == null || ((A2dpHelper) this.target).callbacks.size() <= 0) {
                            Logger2.assertLogIf("no callback registered", false);
                            return;
                        }
                        for (BluetoothDeviceListener callback5 : ((A2dpHelper) this.target).callbacks) {
                            // Every A2DP connection change is passed to onDeviceFound with the new
                            // state. A missing state extra arrives as -1.
                            callback5.onDeviceFound(bluetoothDevice11, intExtra15);
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                // Reached for any kind outside 0 to 11, including negative values, with target
                // treated as HfpProfileManager. Each sub-branch re-reads the action, and the
                // device-based ones drop the event when no device is present.
                String hfpAction = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    int intExtra17 = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int intExtra18 = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    Locale locale2 = Locale.US;
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("action=");
                    sb4.append(eventAction);
                    sb4.append(", state: ");
                    sb4.append(intExtra18);
                    sb4.append("->");
                    sb4.append(intExtra17);
                    // Whether this line is written depends on the manager's logging flag. The
                    // receiver-count line below is gated on the same flag.
                    Logger2.verboseIf(sb4.toString(), ((HfpProfileManager) this.target).logging);
                    if (((HfpProfileManager) this.target).callbacks != null) {
                        Logger2.assertLogIf("dispatch to " + ((HfpProfileManager) this.target).callbacks.size() + " receivers", ((HfpProfileManager) this.target).logging);
                        for (BluetoothConnectionListener onStateChanged : ((HfpProfileManager) this.target).callbacks) {
                            // Listeners receive only the new adapter state, and the previous state
                            // appears only in the log. Going from STATE_ON to STATE_TURNING_OFF
                            // logs 12->13 and calls onStateChanged(13) on each listener.
                            onStateChanged.onStateChanged(intExtra17);
                        }
                    } else {
                        Logger2.assertLogIf("no callback registered", false);
                    }
                } else if ("android.bluetooth.adapter.action.BLE_ACL_CONNECTED".equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    // In this branch and the next three, the device comes from
                    // DeviceUtils.getBluetoothDevice, and a null result skips all work. The
                    // address and action are logged through assertLog only when logging is set.
                    BluetoothDevice bluetoothDevice16 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice16 != null) {
                        if (((HfpProfileManager) this.target).logging) {
                            Logger2.assertLog(DeviceAddress.formatAddress(bluetoothDevice16.getAddress()) + ": action=" + eventAction);
                        }
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener listener : ((HfpProfileManager) this.target).callbacks) {
                                listener.getClass();
                            }
                        }
                    }
                } else if ("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED".equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    BluetoothDevice bluetoothDevice17 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice17 != null) {
                        if (((HfpProfileManager) this.target).logging) {
                            Logger2.assertLog(DeviceAddress.formatAddress(bluetoothDevice17.getAddress()) + ": action=" + eventAction);
                        }
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener listener : ((HfpProfileManager) this.target).callbacks) {
                                listener.getClass();
                            }
                        }
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    BluetoothDevice bluetoothDevice12 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice12 != null) {
                        if (((HfpProfileManager) this.target).logging) {
                            Logger2.assertLog(DeviceAddress.formatAddress(bluetoothDevice12.getAddress()) + ": action=" + eventAction);
                        }
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener listener : ((HfpProfileManager) this.target).callbacks) {
                                listener.getClass();
                            }
                        }
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    BluetoothDevice bluetoothDevice13 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice13 != null) {
                        if (((HfpProfileManager) this.target).logging) {
                            Logger2.assertLog(DeviceAddress.formatAddress(bluetoothDevice13.getAddress()) + ": action=" + eventAction);
                        }
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener listener : ((HfpProfileManager) this.target).callbacks) {
                                listener.getClass();
                            }
                        }
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    BluetoothDevice bluetoothDevice14 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    if (bluetoothDevice14 != null) {
                        // A missing variant extra defaults to 0 and is therefore logged as
                        // PAIRING_VARIANT_PIN. Variant 2 logs
                        // "android.bluetooth.device.extra.PAIRING_VARIANT>>
                        // PAIRING_VARIANT_PASSKEY_CONFIRMATION (2)". A value of 7 or above keeps
                        // the UNKNOWN label. The label is only built when logging is on.
                        int intExtra19 = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
                        if (((HfpProfileManager) this.target).logging) {
                            Logger2.assertLog(DeviceAddress.formatAddress(bluetoothDevice14.getAddress()) + ": action=" + eventAction);
                            StringBuilder sb5 = new StringBuilder();
                            sb5.append(BluetoothDevice.EXTRA_PAIRING_VARIANT);
                            sb5.append(">> ");
                            switch (intExtra19) {
                                case 0:
                                    variantName = "PAIRING_VARIANT_PIN";
                                    break;
                                case 1:
                                    variantName = "PAIRING_VARIANT_PASSKEY";
                                    break;
                                case 2:
                                    variantName = "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
                                    break;
                                case 3:
                                    variantName = "PAIRING_VARIANT_CONSENT";
                                    break;
                                case 4:
                                    variantName = "PAIRING_VARIANT_DISPLAY_PASSKEY";
                                    break;
                                case 5:
                                    variantName = "PAIRING_VARIANT_DISPLAY_PIN";
                                    break;
                                case 6:
                                    variantName = "PAIRING_VARIANT_OOB_CONSENT";
                                    break;
                            }
                            sb5.append(variantName);
                            sb5.append(" (");
                            sb5.append(intExtra19);
                            sb5.append(")");
                            Logger2.assertLog(sb5.toString());
                        }
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener listener : ((HfpProfileManager) this.target).callbacks) {
                                listener.getClass();
                            }
                        }
                        // An already bonded device is only logged here.
                        if (bluetoothDevice14.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Logger2.verbose("device already bonded: ".concat(DeviceAddress.formatAddress(bluetoothDevice14.getAddress())));
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(hfpAction)) {
                    ((HfpProfileManager) this.target).getClass();
                    String eventAction = intent.getAction();
                    BluetoothDevice bluetoothDevice15 = (BluetoothDevice) DeviceUtils.getBluetoothDevice(intent);
                    // A missing previous state or reason shows as -1 and a missing new state as
                    // Integer.MIN_VALUE. Every transition reaches onDeviceBonded with the new
                    // state: 10->11 passes 11 and 11->12 passes 12. This log line is written
                    // whatever the logging flag says.
                    int intExtra20 = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    int intExtra21 = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    int intExtra22 = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
                    if (bluetoothDevice15 != null) {
                        Locale locale3 = Locale.US;
                        StringBuilder sb6 = new StringBuilder();
                        sb6.append(DeviceAddress.formatAddress(bluetoothDevice15.getAddress()));
                        sb6.append(": action=");
                        sb6.append(eventAction);
                        sb6.append(", bondState:");
                        sb6.append(intExtra20);
                        sb6.append("->");
                        sb6.append(intExtra21);
                        sb6.append(", reason=");
                        sb6.append(intExtra22);
                        Logger2.verbose(sb6.toString());
                        if (((HfpProfileManager) this.target).callbacks != null) {
                            for (BluetoothConnectionListener onDeviceBonded : ((HfpProfileManager) this.target).callbacks) {
                                onDeviceBonded.onDeviceBonded(bluetoothDevice15, intExtra21);
                            }
                        }
                    }
                }
                // Every sub-branch of the default case, including an unmatched action, finishes at
                // this single return.
                return;
        }
    }

    /**
     * Assigns target together with kind, so the receiver can be registered straight after
     * construction as long as the object passed matches the type that kind expects.
     */
    public BroadcastDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
