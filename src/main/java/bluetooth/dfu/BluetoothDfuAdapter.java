/*
 * Runs a DFU session over a Bluetooth link. The constructor registers callbacks with the shared
 * A2DP and HFP helpers, creating those helpers first if they do not exist, and builds a ten-thread
 * pool. Incoming packets arrive through handlePacket. Opcode 1546 carries the protocol type and
 * spec version and triggers onProtocolReady when the state check passes. Every other packet goes
 * to settingsHolder. Outgoing commands are wrapped as SPP command packets and sent through
 * deviceTracker. Configuration is read from settingsHolder, or from a fresh Config(0) when none is
 * set.
 */
package bluetooth.dfu;

import app.bluetooth3.A2dpHelper;
import app.bluetooth3.HfpProfileManager;
import app.hotspot.BackgroundTask;
import app.packet.Config;
import app.peripheral.manager.BleConnection;
import adapter.BaseProtocolAdapter;
import log.Logger2;
import connection.DataPacket;
import spp.SppPacket;
import spp.SppPacketBuilder;
import patch.PatchManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BluetoothDfuAdapter extends BaseDfuAdapter {

   public final com.realsil.sdk.core.bluetooth.connection.BluetoothEventHandler profileListener =
         new com.realsil.sdk.core.bluetooth.connection.BluetoothEventHandler(this, 1);
   public final BackgroundTask task = new BackgroundTask(this, 8);
   public final BluetoothAdapter bluetoothAdapter;
   /**
    * Created with kind 0, which makes ProfileStateCallback treat this adapter as its owner.
    */
   public final ProfileStateCallback profileCallback;
   public final ThreadPoolExecutor executor;
   public final SettingsListener settingsListener;
   public final PatchManager controller;
   public HfpProfileManager hfpProfileManager;
   public A2dpHelper profileManager;
   
   /**
    * Unsigned 16-bit value taken from the last accepted 1546 packet.
    */
   public int protocolType;
   public BluetoothDevice device;
   public BleConnection bleConnection;
   public BaseProtocolAdapter settingsHolder;
   public static volatile BluetoothDfuAdapter instance;

   public BluetoothDfuAdapter(Context context) {
      Logger2.info("create BluetoothDfuAdapter", tag);
      this.context = context;
      // On a device without Bluetooth this returns null.
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      getSettings().setMode(2);
      profileCallback = new ProfileStateCallback(this, 0);
      // Reuses the shared helper and calls init only when no instance exists yet. If init still
      // leaves it null, the callback is not registered and only a warning is logged.
      profileManager = A2dpHelper.instance;
      if (profileManager == null) {
         A2dpHelper.init(context);
         profileManager = A2dpHelper.instance;
      }
      A2dpHelper manager = profileManager;
      if (manager != null) {
         manager.addCallback(profileCallback);
      } else {
         Logger2.warn("BluetoothProfileManager not initialized", tag);
      }

      hfpProfileManager = HfpProfileManager.instance;
      if (hfpProfileManager == null) {
         HfpProfileManager.init(context);
         hfpProfileManager = HfpProfileManager.instance;
      }
      HfpProfileManager manager2 = hfpProfileManager;
      if (manager2 != null) {
         manager2.addCallback(profileListener);
      } else {
         Logger2.warn("BluetoothProfileManager not initialized");
      }

      LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
      // Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run at
      // once and the rest wait in the queue.
      executor = new ThreadPoolExecutor(10, 10, 1000, TimeUnit.MILLISECONDS, queue, new ThreadPoolExecutor.AbortPolicy());
      pendingCallback = null;
      settingsListener = new SettingsListener(this, 2);
      controller = new PatchManager(this);
   }

   public final void handlePacket(DataPacket packet) {
      int opCode = packet.opCode;
      byte[] payload = packet.payload;
      // Opcode 1546 announces the protocol; any other packet goes to the protocol adapter, once
      // there is one.
      if (opCode != 1546) {
         BaseProtocolAdapter holder = settingsHolder;
         if (holder != null) {
            holder.onPacket(packet);
         }
      } else {
         // Example: with state 0x100, flags is 0x11C, so only currentState 0x11C lets the packet
         // through.
         int flags = state | 28;
         // Proceeds only when the current state equals the base state with bits 0x1C added;
         // otherwise the packet is dropped.
         if (currentState == flags) {
            ByteBuffer buf = ByteBuffer.wrap(payload);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // The first two payload bytes are read little-endian and masked to unsigned. For
            // example, bytes 0x12 0x00 give 0x0012. A payload shorter than two bytes makes
            // getShort throw.
            protocolType = buf.getShort(0) & 65535;
            byte specVersion;
            // The third byte is optional and becomes -1 when it is missing, which the log prints
            // as FFFFFFFF.
            if (payload.length > 2)
               specVersion = buf.get(2);
            else
               specVersion = -1;
            String text = String.format("protocolType=0x%04X, specVersion=0x%04X", protocolType, (int) specVersion);
            Logger2.info(text, logTag);
            // Runs only after protocolType has been stored, so the callback can read it.
            onProtocolReady();
         }
      }
   }

   /** Sends the packet over the SPP link, the way the connect sends its protocol request. */
   @Override
   public boolean sendPacket(int opcode, byte[] payload) {
      BleConnection tracker = deviceTracker;
      // When there is no tracker, nothing is built and the send reports failure.
      if (tracker == null) {
         return false;
      }
      SppPacketBuilder builder = new SppPacketBuilder();
      builder.type = SppPacket.TYPE_COMMAND;
      builder.add(opcode, payload);
      SppPacket packet = builder.build();
      // Success means only that the send returned status 0.
      return tracker.send(packet).status == 0;
   }

   public final Config getSettings() {
      BaseProtocolAdapter holder = settingsHolder;
      if (holder != null)
         return holder.getConfig();
      // The Config returned when no holder exists is new on every call, so changes made to it are
      // not kept.
      return new Config(0);
   }
}
