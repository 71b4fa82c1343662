/*
 * A HandlerMachine whose behaviour is picked by type, with owner, target and items holding
 * different objects per type. Type 0 is a channel read loop: onStart posts code 1987 to itself,
 * and each handled message reads from the Channel in target into a pooled ByteBuf kept in items.
 * It hands that buffer to the OtaUpdateTask in owner and posts again while running. Type 1 binds a
 * serial number for the hotspot and reports a FlagState to the listeners in items. Type 2 keeps
 * the BluetoothStateReceiver in items registered on the Context in owner while started, and any
 * other type passes message codes to the AppCore in target.
 */
package app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.comm.channel.TaskRunnable;
import app.hotspot.ApInfo;
import app.hotspot.HostapdClient;
import app.hotspot.HotspotController;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.AppCoreListener;
import com.draronex.appcore.BluetoothStateReceiver;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.rpc.channels.Channel;
import com.draronex.settings.AppState;
import com.draronex.settings.SettingsStore;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import vin.install.FlagState;

public final class ChannelWorker extends HandlerMachine {

    /**
     * Fixed at construction; every override switches on it, so a worker cannot change role.
     */
    public final int type;
    /**
     * Type 0: the OtaUpdateTask. Type 2: the Context that registers the receiver.
     */
    public Object owner;
    /**
     * Type 0: the Channel to read. Type 1: the AppState updated on binding. Types other than 0, 1
     * and 2: the AppCore given message codes.
     */
    public Object target;
    /**
     * Type 0: the current read ByteBuf, or null. Type 1: the ArrayList of listeners. Type 2: the
     * BluetoothStateReceiver.
     */
    public Object items;

    public ChannelWorker(String name, int type) {
        super(name);
        this.type = type;
    }

    @Override
    public void onStart() throws Exception {
        switch (type) {
            case 0: {
                super.onStart();
                try {
                    // Starts the read loop. handleMessage does not check the code for type 0, so
                    // any message triggers one read. A failed post is ignored and leaves the loop
                    // unstarted.
                    this.getHandler().sendEmptyMessage(1987);
                } catch (Exception e) {
                }

                return;
            }
            case 1: {
                super.onStart();
                return;
            }
            case 2: {
                super.onStart();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                // owner and items must be set before start, since both are cast and used here.
                Context context = (Context) this.owner;
                context.registerReceiver((BluetoothStateReceiver) this.items, filter);
                return;
            }
            default:
                super.onStart();
                return;
        }
    }

    @Override
    public void onStop() {
        switch (type) {
            case 0: {
                super.onStop();
                try {
                    if (this.items != null) {
                        ByteBuf buffer = (ByteBuf) this.items;
                        // release(refCnt()) drops every reference at once, so the pooled buffer
                        // goes back even if a handler retained it. items is cleared so no stale
                        // buffer is reused.
                        buffer.release(buffer.refCnt());
                        this.items = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
            case 1: {
                super.onStop();
                return;
            }
            case 2: {
                super.onStop();
                Context context = (Context) this.owner;
                BluetoothStateReceiver receiver = (BluetoothStateReceiver) this.items;
                // Undoes the registration made in onStart. Context.unregisterReceiver throws
                // IllegalArgumentException for a receiver that was never registered.
                context.unregisterReceiver(receiver);
                return;
            }
            default:
                super.onStop();
                return;
        }
    }

    @Override
    public final void handleMessage(Message message) {
        switch (type) {
            case 0: {
                ByteBuf buffer = (ByteBuf) this.items;
                OtaUpdateTask task = (OtaUpdateTask) this.owner;
                // The buffer is allocated lazily from the task's pooled allocator with an initial
                // capacity of 8192 bytes. It is kept between messages while it still holds unread
                // bytes.
                if (buffer == null) {
                    this.items = ((PooledByteBufAllocator) task.secondary).buffer(8192);
                }

                ChannelWorker worker = this;
                Channel channel = (Channel) worker.target;
                buffer = (ByteBuf) worker.items;
                int count;
                // count is 0 for a closed channel and -1 after a failed read, where an IOException
                // also closes the channel. Otherwise it is what readInto returned.
                if (!channel.opened.get()) {
                    count = 0;
                } else {
                    try {
                        count = channel.readInto(buffer);
                    } catch (IOException e) {
                        channel.close();
                        count = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        count = -1;
                    }
                }
                AtomicBoolean active = worker.running;
                Exception error = null;
                if (count > 0) {
                    task.dispatchMessage((ByteBuf) this.items);
                    // Bytes the task left unread stay in the buffer for the next read to append
                    // to; for example, 100 bytes read and 60 consumed keeps 40. A fully consumed
                    // buffer is released, and the next message allocates a fresh one.
                    if (!((ByteBuf) this.items).isReadable()) {
                        buffer = (ByteBuf) this.items;
                        buffer.release(buffer.refCnt());
                        this.items = null;
                    }

                    // The loop re-posts itself only while running is true, so stopping the machine
                    // ends it after the current read.
                    if (active.get()) {
                        try {
                            this.getHandler().sendEmptyMessage(1987);
                        } catch (Exception e) {
                            error = e;
                        }
                    }
                } else {
                    // Nothing was read, so any held buffer is released, leftover unread bytes
                    // included.
                    if (this.items != null) {
                        buffer = (ByteBuf) this.items;
                        buffer.release(buffer.refCnt());
                        this.items = null;
                    }

                    // A failed read stops the owning ChannelReader and does not re-post, which
                    // ends the loop. A zero count keeps polling while running.
                    if (count < 0) {
                        if (((ChannelReader) task.owner).running.get()) {
                            ((ChannelReader) task.owner).stop();
                        }
                    } else if (active.get()) {
                        try {
                            this.getHandler().sendEmptyMessage(1987);
                        } catch (Exception e) {
                            error = e;
                        }
                    }
                }
                break;
            }
            case 1: {
                ChannelWorker cavMessageProcessor1 = this;
                Message msg = message;
                int what = msg.what;
                String className = cavMessageProcessor1.className;
                // Code 1 logs and starts a TaskRunnable of kind 2 on a new thread, and code 0
                // binds the serial in msg.obj. Other codes are ignored.
                if (what != 0) {
                    if (what == 1) {
                        Log.d(className, "开始初始化...");
                        new Thread(new TaskRunnable(cavMessageProcessor1, 2)).start();
                        break;
                    }
                } else {
                    String serial = msg.obj.toString();
                    FlagState flagState = new FlagState();
                    // The serial must be exactly 10 characters: an optional sign followed by
                    // digits. 1234567890 and +123456789 pass; 12345 and 12345abcde fail and only
                    // notify.
                    if (!TextUtils.isEmpty(serial) && Pattern.compile("^[-\\+]?[\\d]*$").matcher(serial).matches() && serial.length() == 10) {
                        flagState.enabled = !"0000000000".equals(serial);
                        HotspotController hapd = HotspotController.getInstance();
                        HostapdClient hostapdClient = (HostapdClient) hapd.client;
                        hostapdClient.serialNo = serial;
                        // When openHotspot fails, the profile and settings are left unchanged, and
                        // listeners still get the FlagState.
                        if (HotspotController.getInstance().openHotspot(cavMessageProcessor1)) {
                            boolean unbound = "0000000000".equals(serial);
                            AppState appState = (AppState) cavMessageProcessor1.target;
                            // Any other serial updates the profile's existing ApInfo, or a new one
                            // if none exists, while 0000000000 always replaces it with a new
                            // ApInfo. Either way ssid becomes the serial, and the settings are
                            // saved before listeners are told.
                            if (!unbound) {
                                ApInfo bsr = appState.productInfo.getUserProfile().getBocshResponse();
                                if (bsr == null) {
                                    bsr = new ApInfo();
                                }

                                bsr.ssid = serial;
                                appState.productInfo.getUserProfile().setBocshResponse(bsr);
                                SettingsStore.save();
                                cavMessageProcessor1.notifyListeners(flagState);
                            } else {
                                ApInfo response = new ApInfo();
                                response.ssid = serial;
                                appState.productInfo.getUserProfile().setBocshResponse(response);
                                SettingsStore store = appState.productInfo;
                                store.getClass();
                                SettingsStore.save();
                                cavMessageProcessor1.notifyListeners(flagState);
                            }
                        } else {
                            cavMessageProcessor1.notifyListeners(flagState);
                        }
                    } else {
                        // An invalid serial notifies with a FlagState whose enabled field was
                        // never set here.
                        Log.e(className, "空序列号绑定失败，绑定失败!!!");
                        cavMessageProcessor1.notifyListeners(flagState);
                        break;
                    }
                }
                break;
            }
            // Other types forward the message code to the AppCore in target; with no target the
            // message is dropped.
            default: {
                AppCore core = (AppCore) this.target;
                if (core != null) {
                    core.handleWhat(message.what);
                }
                break;
            }
        }
    }

    /**
     * Adds under the list's lock and ignores a listener already present, so each listener is
     * called once per notifyListeners call.
     */
    public void addListener(AppCore listener) {
        ArrayList ls = (ArrayList) items;
        synchronized (ls) {
            if (!((ArrayList) items).contains(listener)) {
                ((ArrayList) items).add(listener);
            }
        }
    }

    /**
     * Calls each listener in list order. An exception from one is swallowed, so the rest are still
     * called.
     */
    public void notifyListeners(FlagState flagState) {
        for (AppCoreListener listener : (ArrayList<AppCoreListener>) items) {
            try {
                listener.onFlagState(flagState);
            } catch (Exception e) {
            }
        }
    }
}
