package spp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import app.worker.MessageQueueThread;
import connection.DataPacket;
import connection.Packet;
import connection.TransportCallback;
import log.Logger2;
import stream.DataChannel;

/**
 * SPP transport of one peripheral: the RFCOMM channel, the send queue (ackThread) and the
 * receive thread (rxThread). connectionState is 0 disconnected, 1 connecting, 2 connected.
 */
public final class SppConnection {
    public static boolean debugEnabled;
    public static boolean printLog = true;
    public static boolean logEnabled;

    public final Context context;
    public final ChannelConfig config;
    public final BluetoothAdapter bluetoothAdapter;
    public final CopyOnWriteArrayList<TransportCallback> listeners = new CopyOnWriteArrayList<>();
    public final Callbacks callbacks = new Callbacks();
    public DataChannel dataChannel;
    public int errorCode;
    public volatile int connectionState;
    public MessageQueueThread ackThread;
    public MessageQueueThread rxThread;
    public volatile boolean ackPaused;

    private final Object ackLock = new Object();
    private int ackedSeq = -1;
    private int nextSeq;

    public SppConnection(Context context, ChannelConfig config) {
        this.context = context;
        this.config = config;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.dataChannel = new DataChannel();
        this.dataChannel.owner = this;
    }

    public void registerCallback(TransportCallback callback) {
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public DataChannel channel() {
        return dataChannel;
    }

    public boolean isConnected() {
        return connectionState == 2 && dataChannel != null && dataChannel.isConnected();
    }

    public void clearQueue() {
        if (ackThread != null) {
            ackThread.clearQueue();
        }
    }

    /**
     * Queues the packet for the send thread; status 0 when queued, 1 when not connected.
     */
    public SppPacket send(SppPacket packet) {
        if (!isConnected() || ackThread == null) {
            packet.status = 1;
            return packet;
        }
        synchronized (ackLock) {
            packet.seq = nextSeq;
            nextSeq = (nextSeq + 1) & 0xFF;
        }
        packet.status = 0;
        ackThread.queue.offer(packet);
        return packet;
    }

    public void disconnect() {
        stopThread(ackThread);
        stopThread(rxThread);
        ackThread = null;
        rxThread = null;
        if (dataChannel != null) {
            boolean wasConnected = dataChannel.isConnected();
            dataChannel.release();
            if (wasConnected || connectionState != 0) {
                callbacks.notifyStateChanged(dataChannel, 0, 0);
            }
        }
    }

    private static void stopThread(MessageQueueThread thread) {
        if (thread != null) {
            thread.running = false;
            thread.interrupt();
        }
    }

    void sendAck(int seq, int opCode) {
        SppPacket ack = new SppPacket();
        ack.type = SppPacket.TYPE_ACK;
        ack.seq = seq;
        ack.opCode = opCode;
        try {
            dataChannel.write(ack.toBytes());
        } catch (IOException e) {
            Logger2.info("ack failed: " + e.getMessage());
        }
    }

    void onAck(int seq) {
        synchronized (ackLock) {
            ackedSeq = seq;
            ackLock.notifyAll();
        }
    }

    boolean waitAck(int seq, long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (ackLock) {
            while (ackedSeq != seq) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    ackLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }

    void onLinkLost() {
        dataChannel.release();
        callbacks.notifyStateChanged(dataChannel, 0, 1);
    }

    void notifyPacket(DataPacket packet) {
        for (TransportCallback listener : listeners) {
            listener.onPacket(packet);
        }
    }

    void notifyError(Packet packet) {
        for (TransportCallback listener : listeners) {
            listener.onError(packet);
        }
    }

    /**
     * Records a state of the channel and tells the listeners; status is kept as errorCode.
     */
    public final class Callbacks {
        public void notifyStateChanged(DataChannel channel, int state, int status) {
            connectionState = state;
            if (status != 0) {
                errorCode = status;
            }
            if (debugEnabled) {
                Logger2.debug("spp state " + state + ", status " + status);
            }
            String address = channel == null ? null : channel.address;
            for (TransportCallback listener : listeners) {
                listener.onStateChanged(state, address);
            }
        }
    }
}
