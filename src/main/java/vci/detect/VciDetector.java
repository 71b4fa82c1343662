/*
 * Runs VCI channel discovery as passes on a message handler. postDetect queues a message, and
 * handleMessage runs one pass under GLOBAL_LOCK: it creates tty, bluetooth and optionally type-4
 * channels through the subclass factories and hands each result to updateChannel. updateChannel
 * keeps the shared channels list and tells ChannelListeners about additions and removals. The
 * running, paused, detecting and ttyRequested flags are shared between the handler pass and the
 * one-off detect and wait methods. When no bluetooth channel is found, the handler pass schedules
 * the next pass itself with a growing delay. onStart registers a bluetooth ACL receiver, and
 * onStop stops and clears every channel.
 */
package vci.detect;

import app.comm.channel.BluetoothVciChannel;
import app.comm.channel.LegacyVciDetector;
import app.comm.channel.UsbChannel;
import app.comm.channel.UsbDeviceController;
import app.comm.channel.UsbDeviceManager;
import app.receiver.BroadcastDispatcher;
import usb.serial.UsbDeviceMatcher;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.ralmezo.platform.MyExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VCI detector
 *
 */
public abstract class VciDetector extends HandlerMachine {
    /**
     * Static, so it is shared by every detector instance; handleMessage holds it for a whole pass,
     * so passes of different detectors never overlap.
     */
    public static final Object GLOBAL_LOCK = new Object();
    /**
     * Bit mask checked in handleMessage: 1 enables tty detection, 2 enables bluetooth detection
     * and the ACL receiver, and 4 enables the type-4 pass.
     */
    public int flags;
    /**
     * Guards channels in updateChannel, getActiveChannels and onStop; findChannel takes no lock
     * itself.
     */
    public Object channelLock;
    /**
     * Maps the type codes 1, 2, 4 and 8 used with updateChannel to short names.
     */
    public HashMap typeNames;
    /**
     * Upper bound, in milliseconds, on how long detectNowAndWait spins waiting for a pass to
     * begin.
     */
    private static final long DEFAULT_SAFE_TIME = 1500L;

    public Context context;
    /**
     * Registered channels; updateChannel adds one only when no entry of the same type is present.
     */
    public ArrayList channels;
    /**
     * Reused by getActiveChannels, which refills this same list instance on every call.
     */
    public ArrayList activeChannels;
    /**
     * Guards listeners when adding, removing and notifying them.
     */
    public Object listenerLock;
    /**
     * channel listeners
     */
    public ArrayList listeners;
    /**
     * pause
     */
    public AtomicBoolean paused;
    /**
     * receiver for bluetooth ACL connections
     */
    public BroadcastDispatcher btReceiver;
    /**
     * if detect now
     */
    public AtomicBoolean detecting;
    /**
     * counter for re-detect tty
     */
    public AtomicInteger ttyCounter;
    /**
     * set while a tty or usb detection is requested
     */
    public AtomicBoolean ttyRequested;
    /**
     * set when a tty request was pending while detection was stopped or paused
     */
    public AtomicBoolean ttyPending;

    /**
     * Number of consecutive passes that found no bluetooth channel; it selects the retry delay in
     * handleMessage and is reset on success and in onStart.
     */
    public AtomicInteger btFailCount;

    /**
     * msgSid is passed on to HandlerMachine.
     */
    public VciDetector(String msgSid) {
        super(msgSid);
        // tty passes and bluetooth passes (with the ACL receiver); no type-4 scan.
        flags = 3;
        // Application context, used later to register and unregister the bluetooth receiver.
        context = AppContextProvider.getContext();
        channelLock = new Object();
        listenerLock = new Object();
        typeNames = new HashMap();
        typeNames.put(1, "tty");
        typeNames.put(2, "bt");
        typeNames.put(4, "ble");
        typeNames.put(8, "usb");
        channels = new ArrayList();
        activeChannels = new ArrayList();
        listeners = new ArrayList();
        paused = new AtomicBoolean(false);
        detecting = new AtomicBoolean(false);
        ttyCounter = new AtomicInteger(0);
        ttyRequested = new AtomicBoolean(false);
        ttyPending = new AtomicBoolean(false);
        btFailCount = new AtomicInteger(0);
    }

    /**
     * Subclass factory; a null result means no bluetooth VCI was found, which handleMessage counts
     * as a failed attempt.
     */
    public abstract BluetoothVciChannel createBtChannel();

    /**
     * Subclass factory for a tty channel; a null result makes updateChannel drop any registered
     * tty entry.
     */
    public abstract app.comm.channel.VciChannel createTtyChannel();

    /**
     * A listener that is already registered is not added a second time.
     */
    public final void addChannelListener(ChannelListener listener) {
        synchronized (listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Holds this object's monitor, so concurrent one-off bluetooth requests run one at a time; it
     * returns null when the detector is stopped or the bluetooth bit is clear.
     */
    public final BluetoothVciChannel detectBtOnce() {
        synchronized (this) {
            if (!running.get()) {
                return null;
            }
            Log.d("VCIDetector", "start detect bt once...");
            // Ensures that the one-off creation does not start while a handler pass has detecting
            // set.
            waitForDetecting();
            if (!supportsBluetooth()) {
                return null;
            }
            Log.d("VCIDetector", "do bt vci detect for once request...");
            String msgs = (String) typeNames.get(2);
            BluetoothVciChannel vci = createBtChannel();
            // A null result still goes through updateChannel, which then removes any registered
            // type-2 entry.
            updateChannel(vci, 2);
            return vci;
        }
    }

    public final app.comm.channel.VciChannel detectTtyOnce() {
        // While this flag is set, a concurrent handler pass skips its bluetooth and type-4
        // detection; if that pass finds the detector stopped or paused, it moves the request into
        // ttyPending.
        ttyRequested.set(true);
        String msgs = (String) typeNames.get(1);
        app.comm.channel.VciChannel vci = createTtyChannel();
        ttyRequested.set(false);
        updateChannel(vci, 1);
        return vci;
    }

    /**
     * Returns null at once when a tty or usb request is already in progress. Otherwise the flag is
     * held while a supported USB device is looked up and a type-8 channel is reused or created on
     * the LegacyVciDetector. With attach false, the channel is marked running without start();
     * with attach true, start() is called and a failure leaves the result null. The result, null
     * or not, is passed to updateChannel(…, 8).
     */
    public final UsbChannel detectUsbOnce(boolean attach) {
        if (ttyRequested.get()) {
            return null;
        }
        UsbChannel vci = null;
        ttyRequested.set(true);
        String msgs = (String) typeNames.get(8);
        LegacyVciDetector detector = (LegacyVciDetector) this;
        UsbDeviceController controller = UsbDeviceManager.manager;
        // The device lookup result is cached on the shared controller, so later calls reuse it
        // until the field is cleared.
        if (controller.usbDevice == null) {
            controller.usbDevice = controller.usbHost.findSupportedDevice();
        }
        UsbDevice device = controller.usbDevice;
        if (device == null) {
            Log.e("---->", ">>>>>>>>> The usb not connected  ");
        } else if (UsbDeviceMatcher.isVciDevice(device) || UsbDeviceMatcher.isOtherVciDevice(device)) {
            // reuse a registered usb channel if there is one
            Iterator iterator = detector.channels.iterator();
            VciChannel found;
            // Linear search for the first registered channel of type 8; found is left null when
            // the iterator runs out.
            do {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                found = (VciChannel) iterator.next();
            } while (found.type != 8);
            // Assigns and tests in one step: a registered usb channel is reused, otherwise a new
            // one is created.
            if ((detector.usbVci = (UsbChannel) found) == null) {
                detector.usbVci = new UsbChannel(detector.context);
            }
            detector.usbVci.addListener(detector);
            // A channel that is already running is returned as is, and only the comm type is set.
            if (detector.usbVci.running.get()) {
                MyExport.setComm(MyExport.COMM_TYPE_USB);
                vci = detector.usbVci;
            } else if (!attach) {
                // Sets running directly instead of calling start(), so the channel's onStart hook
                // and start notifications do not run.
                detector.usbVci.running.set(true);
                MyExport.setComm(MyExport.COMM_TYPE_USB);
                vci = detector.usbVci;
            } else if (detector.usbVci.start()) {
                vci = detector.usbVci;
            } else {
                // A failed start clears usbVci, and vci stays null, so updateChannel will remove
                // any type-8 entry.
                detector.usbVci = null;
            }
        } else {
            Log.e("LegacyVCIDetector", "ERROR:detect usb, usb is not vci device...");
        }
        // Cleared before updateChannel, so listener callbacks fired from there see no pending
        // request.
        ttyRequested.set(false);
        updateChannel(vci, 8);
        return vci;
    }

    /**
     * Returns the first channel whose type matches, or null; callers inside updateChannel already
     * hold channelLock.
     */
    public final VciChannel findChannel(int type) {
        for (Object channel : channels) {
            final VciChannel vciChannel = (VciChannel) channel;
            if (vciChannel.type == type) {
                return vciChannel;
            }
        }
        return null;
    }

    /**
     * Copies the running channels into the shared activeChannels list under channelLock; every
     * caller gets the same list object, which the next call overwrites.
     */
    public final ArrayList getActiveChannels() {
        synchronized (channelLock) {
            activeChannels.clear();
            if (this.channels.size() > 0) {
                for (Object channel : channels) {
                    final VciChannel vciChannel = (VciChannel) channel;
                    if (vciChannel.running.get()) {
                        activeChannels.add(vciChannel);
                    }
                }
            }
        }
        return activeChannels;
    }

    /**
     * Removes the listener only if it is registered; otherwise nothing happens.
     */
    public final void removeChannelListener(ChannelListener listener) {
        synchronized (listenerLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Resets the tty counter, the pause flag and the bluetooth failure count before any pass runs;
     * the ACL receiver is registered only when bit 2 of flags is set.
     */
    @Override
    public final void onStart() throws Exception {
        super.onStart();
        ttyCounter.set(0);
        paused.set(false);
        btFailCount.set(0);
        if (supportsBluetooth()) {
            btReceiver = new BroadcastDispatcher(this, 3);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            context.registerReceiver(btReceiver, filter);
        }
    }

    /**
     * Stops every registered channel, which notifies that channel's DetectListeners, and then
     * clears the list without sending onChannelRemoved.
     */
    @Override
    public final void onStop() {
        super.onStop();
        synchronized (channelLock) {
            for (Object channel : channels) {
                VciChannel vciChannel = (VciChannel) channel;
                if (vciChannel != null) {
                    vciChannel.stop();
                }
            }
            channels.clear();
        }
        // Uses the same condition that guarded registration in onStart, plus a null check on
        // btReceiver.
        if (supportsBluetooth() && btReceiver != null) {
            context.unregisterReceiver(btReceiver);
        }
    }

    /**
     * Runs under listenerLock; listeners receive the live channels list, not a copy.
     */
    public final void notifyChannelRemoved(int type) {
        synchronized (listenerLock) {
            for (Object listener : listeners) {
                final ChannelListener lis = (ChannelListener) listener;
                try {
                    lis.onChannelRemoved(channels, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tests bit 2 of flags; with the constructor value 3 this returns true.
     */
    public final boolean supportsBluetooth() {
        return (flags & 2) == 2;
    }

    /**
     * Only sets the flag; a queued pass then does no detection and does not reschedule itself, so
     * passes stop until resumeDetect.
     */
    public final void pauseDetect() {
        if (!running.get()) {
            return;
        }
        paused.set(true);
    }

    /**
     * Spins on detecting without sleeping or a timeout, returning as soon as no pass is in
     * progress.
     */
    public final void waitForDetecting() {
        Log.e("VCIDetector", ">>>>>>>>>>>>>>start waitForDetectingComplete.................");
        while (detecting.get()) {

        }
        Log.e("VCIDetector", ">>>>>>>>>>>>>>end waitForDetectingComplete.................");
    }

    /**
     * A negative delay is clamped to 0, so scheduleDetect(-5) behaves like scheduleDetect(0) and
     * is dropped while a pass is running; nothing is posted when the detector is stopped or
     * paused.
     */
    public final void scheduleDetect(int delayMillis) {
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        if (delayMillis == 0 && detecting.get()) {
            return;
        }
        if (running.get() && !paused.get()) {
            postDetect(delayMillis);
        }
    }

    /**
     * Schedules an immediate detection and waits until it starts.
     */
    public final void detectNow() {
        // Returns at once when a pass is already running, or when the detector is stopped or
        // paused; otherwise it spins until the handler sets detecting.
        if (detecting.get()) {
            return;
        }
        if (!running.get() || paused.get()) {
            return;
        }
        scheduleDetect(0);
        Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");
        while (!detecting.get()) {
        }
        Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
    }

    /**
     * Queues message 1987 on the HandlerMachine handler and returns silently when there is no
     * handler; handleMessage does not check the message code, so any delivered message runs a full
     * pass.
     */
    public final void postDetect(int delayMillis) {
        try {
            Handler handler = getHandlerOrNull();
            if (handler == null) {
                return;
            }
            if (delayMillis < 0) {
                delayMillis = 0;
            }
            handler.sendEmptyMessageDelayed(1987, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules an immediate detection and waits a limited time for it to start.
     */
    public final void detectNowAndWait() {
        // When a pass is already running this returns at once; otherwise it posts only if the
        // detector is running and not paused, and logs the state when it is not.
        if (detecting.get()) {
            return;
        }
        if (detecting.get()) {
            Log.e("VCIDetector", "startDetect>>>>>>>>>>>>>>>detecting=" + detecting.get());
        } else if (!running.get() || paused.get()) {
            Log.e("VCIDetector", "startDetect>>>>>>>>>>>>>>>isRunning=" + running.get() + ",paused=" + paused.get());
        } else {
            postDetect(0);
        }
        Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");
        long startTime = System.currentTimeMillis();
        // Bounded spin: if no pass starts, for example because the detector is stopped, the loop
        // exits after about 1500 ms.
        while (!detecting.get()) {
            if (System.currentTimeMillis() - startTime >= DEFAULT_SAFE_TIME) {
                break;
            }
        }
        Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
    }

    /**
     * Clears the pause and posts a pass 1000 ms later, which restarts the self-scheduling loop.
     */
    public final void resumeDetect() {
        if (!running.get()) {
            return;
        }
        paused.set(false);
        postDetect(1000);
    }

    /**
     * Runs under channelLock in two steps. First, a registered entry of this type that is no
     * longer running is removed and listeners are told. Then a non-null channel is added only when
     * no entry of this type remains, or, for a null channel, any remaining entry is removed even
     * if it is running. Example: if a running type-2 entry exists and a new non-null channel
     * arrives, the old entry stays and the new one is ignored. Listener callbacks run while both
     * channelLock and listenerLock are held.
     */
    public final void updateChannel(app.comm.channel.VciChannel channel, int type) {
        VciChannel old;
        synchronized (channelLock) {
            old = findChannel(type);
            if (old != null) {
                if (!old.running.get()) {
                    Log.d("VCIDetector", "vci channel " + old.name + " is closed,it will be removed.");
                    channels.remove(old);
                    notifyChannelRemoved(type);
                }
            }
            if (channel != null) {
                if (findChannel(type) == null) {
                    Log.d("VCIDetector", "vci channel " + channel.name + " is prepared,it will be added.");
                    channels.add(channel);
                    synchronized (listenerLock) {
                        for (Object listener : listeners) {
                            final ChannelListener lis = (ChannelListener) listener;
                            try {
                                lis.onChannelAdded(channels, type);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (findChannel(type) != null) {
                Log.d("VCIDetector", "vci channel is closed,it will be removed.");
                channels.remove(findChannel(type));
                notifyChannelRemoved(type);
            }
        }
    }

    /**
     * Sets detecting for the whole detection part of the pass, and clears it before the retry
     * delay is chosen.
     */
    @Override
    public final void handleMessage(Message msg) {
        synchronized (GLOBAL_LOCK) {
            detecting.set(true);
            if (running.get() && !paused.get()) {
                if ((flags & 1) == 1) {
                    // The counter starts at 0 and is incremented on passes 1 to 5; the sixth pass
                    // sees 5, creates a tty channel and resets it, so tty detection runs on every
                    // sixth pass.
                    if (ttyCounter.get() >= 5) {
                        Log.d("VCIDetector", "do tty vci detect...");
                        ttyCounter.set(0);
                        String name = (String) typeNames.get(1);
                        app.comm.channel.VciChannel vci = createTtyChannel();
                        updateChannel(vci, 1);
                        Log.d("VCIDetector", "do tty vci detect end...");
                    } else {
                        ttyCounter.incrementAndGet();
                    }
                }
            } else if (ttyRequested.get()) {
                ttyRequested.set(false);
                ttyPending.set(true);
            }
            boolean btAvailable = false;
            if (running.get() && !paused.get() && supportsBluetooth()) {
                // Bluetooth detection is skipped for this pass while a tty or usb request holds
                // ttyRequested.
                if (!ttyRequested.get()) {
                    Log.d("VCIDetector", "do bt vci detect...");
                    String name = (String) typeNames.get(2);
                    BluetoothVciChannel vci = createBtChannel();
                    updateChannel(vci, 2);
                    btAvailable = vci != null;
                    Log.d("VCIDetector", "do bt vci detect end...");
                } else {
                    Log.d("VCIDetector", "there is a tty detect request,bt detect delayed.");
                }
            }
            if (running.get() && !paused.get() && (flags & 4) == 4) {
                if (!ttyRequested.get()) {
                    Log.d("VCIDetector", "do ble vci detect...");
                    String name = (String) typeNames.get(4);
                    // The type-4 pass also calls createBtChannel through the LegacyVciDetector
                    // cast, and its result overwrites btAvailable.
                    BluetoothVciChannel vci = ((LegacyVciDetector) this).createBtChannel();
                    updateChannel(vci, 4);
                    btAvailable = vci != null;
                    Log.d("VCIDetector", "do bt vci detect end...");
                } else {
                    Log.d("VCIDetector", "there is a tty detect request,bt detect delayed.");
                }
            }
            detecting.set(false);
            // The next pass is scheduled only after a failure. With btFailCount at 1 or 2 the next
            // pass comes in 5000 ms; at 3 and above it comes in 20000 ms. A success resets the
            // count and schedules nothing from here.
            if (running.get() && !paused.get() && supportsBluetooth()) {
                if (btAvailable) {
                    Log.d("VCIDetector", "bt vci available.");
                    btFailCount.set(0);
                } else {
                    Log.d("VCIDetector", "bt vci not available.");
                    btFailCount.incrementAndGet();
                    if (btFailCount.get() < 3) {
                        Log.d("VCIDetector", "continue detect.");
                        postDetect(5000);
                    } else {
                        Log.d("VCIDetector", "no bt vci found after detect 3 times,detection will continue after 20s.");
                        postDetect(20000);
                    }
                }
            }
        }
    }
}
