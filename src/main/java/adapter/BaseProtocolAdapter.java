package adapter;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.packet.Config;
import bluetooth.dfu.BaseDfuAdapter;
import connection.DataPacket;
import log.Logger2;
import patch.PatchManager;

/**
 * The part of a DFU adapter that speaks one device protocol over the adapter's link once that is
 * up: on its worker it asks the device for its info (firmware version, battery levels), keeps it
 * as the adapter's Config and reports the version to the adapter's listener.
 */
public abstract class BaseProtocolAdapter {
    /** Request: no payload. Reply: version (4 bytes, little-endian), battery level, second battery level (0 = none). */
    public static final int OPCODE_GET_DEVICE_INFO = 0x0610;

    public final int protocol;
    public Context context;
    public Object adapterConfig;
    public PatchManager controller;
    public BaseDfuAdapter adapter;
    /** Opcodes sent and not answered yet. */
    public ArrayList<Integer> pending = new ArrayList<>();
    public ResourceWorker worker;
    public final Config config = new Config(0);
    public final LinkedBlockingQueue<DataPacket> responses = new LinkedBlockingQueue<>();
    public long deviceVersion;
    public volatile boolean released;

    protected BaseProtocolAdapter(int protocol) {
        this.protocol = protocol;
    }

    /** The controller's host is the DFU adapter whose link this protocol uses. */
    public void init(Context context, Object adapterConfig, PatchManager controller) {
        this.context = context;
        this.adapterConfig = adapterConfig;
        this.controller = controller;
        this.adapter = (BaseDfuAdapter) controller.host;
        this.config.protocol = protocol;
    }

    public Config getConfig() {
        return config;
    }

    /** A packet of the device that is not the protocol announcement. */
    public void onPacket(DataPacket packet) {
        responses.offer(packet);
    }

    public void release() {
        released = true;
        ResourceWorker worker = this.worker;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
        responses.clear();
        synchronized (pending) {
            pending.clear();
        }
    }

    /** Runs on the worker: reads the device info and reports the version. */
    public void process() {
        DataPacket reply = request(OPCODE_GET_DEVICE_INFO, new byte[0], 10000L);
        if (reply == null || reply.payload == null || reply.payload.length < 4) {
            Logger2.info("no device info from the device");
            return;
        }
        parseDeviceInfo(reply.payload);
        Logger2.assertLog(String.format(Locale.US, "device version=0x%08X, %s", deviceVersion, config));
        if (!released) {
            adapter.postVersion(deviceVersion);
        }
    }

    /** Fills the version and the battery levels from the device info reply. */
    protected void parseDeviceInfo(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        deviceVersion = buffer.getInt(0) & 0xFFFFFFFFL;
        config.primaryBattery = payload.length > 4 ? payload[4] & 0xFF : 0;
        config.secondaryBattery = payload.length > 5 ? payload[5] & 0xFF : 0;
    }

    /** Sends the request and waits for the reply with the same opcode; null when none came. */
    public final DataPacket request(int opcode, byte[] payload, long timeoutMillis) {
        synchronized (pending) {
            pending.add(opcode);
        }
        try {
            if (!adapter.sendPacket(opcode, payload)) {
                Logger2.info(String.format(Locale.US, "send 0x%04X failed", opcode));
                return null;
            }
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!released) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                DataPacket packet = responses.poll(left, TimeUnit.MILLISECONDS);
                if (packet != null && packet.opCode == opcode) {
                    return packet;
                }
            }
            return null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            synchronized (pending) {
                pending.remove(Integer.valueOf(opcode));
            }
        }
    }
}
