package channel;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import adapter.BaseProtocolAdapter;
import app.dfu.DfuError;
import base.BaseTask;
import bluetooth.dfu.AdapterCallback;
import bluetooth.dfu.BaseDfuAdapter;
import bluetooth.dfu.BluetoothDfuAdapter;
import connection.DataPacket;
import com.realsil.sdk.dfu.DfuException;
import config.ReportParams;
import image.FirmwareImage;
import log.Logger2;

/**
 * Updates a device over the adapter's own link (SPP or USB) in packets: start (image id, size,
 * version), data (offset, bytes) until the image is sent, validate (CRC-32 of the image), then
 * activate. Every packet must be taken by the device (its answer, status 0).
 */
public class ChannelDfuTask extends BaseTask {
    public static final int OPCODE_START = 0x0601;
    public static final int OPCODE_DATA = 0x0602;
    public static final int OPCODE_VALIDATE = 0x0603;
    public static final int OPCODE_ACTIVATE = 0x0604;

    public final BaseDfuAdapter adapter;
    public final int variant;

    public ChannelDfuTask(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback);
        this.adapter = callback.adapter;
        this.variant = variant;
        this.dfuMode = variant;
    }

    @Override
    public void executeDfu() throws DfuException {
        FirmwareImage image;
        try {
            image = FirmwareImage.load(context, getDfuConfig().upgradeConfig);
        } catch (IOException e) {
            throw new DfuError("load image failed: " + e.getMessage(), 4098, 0);
        }
        byte[] data = image.data;
        getProgressInfo().imageTotalSize = data.length;
        getProgressInfo().currentImageSize = data.length;
        setConnectionState(515);

        ByteBuffer start = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        start.putShort((short) image.imageId).putInt(data.length).putInt((int) image.version);
        send(OPCODE_START, start.array());

        notifyProcessStateChanged(522);
        int packetSize = getDfuConfig().packetSizeConfig.maxPacketSize > 0 ? getDfuConfig().packetSizeConfig.maxPacketSize : 256;
        int offset = 0;
        while (offset < data.length) {
            checkAborted();
            int length = Math.min(packetSize, data.length - offset);
            ByteBuffer packet = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt(offset).put(data, offset, length);
            send(OPCODE_DATA, packet.array());
            offset += length;
            getProgressInfo().addBytesSent(length);
            notifyProgressChanged();
        }
        notifyProcessStateChanged(STATE_IMAGE_SENT);

        CRC32 crc = new CRC32();
        crc.update(data);
        send(OPCODE_VALIDATE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
        notifyProcessStateChanged(524);
        send(OPCODE_ACTIVATE, new byte[]{(byte) variant});
        Logger2.assertLogIf(getProgressInfo().toString(), debugEnabled);
        setConnectionState(0);
        notifyFinished(finishState);
    }

    /** The device answers each packet with the same opcode, status 0 first (e.g. 3: CRC-32 mismatch). */
    public final void send(int opcode, byte[] payload) throws DfuError {
        checkAborted();
        BaseProtocolAdapter protocol = ((BluetoothDfuAdapter) adapter).settingsHolder;
        DataPacket reply = null;
        if (protocol != null && adapter.sendPacket(opcode, payload)) {
            try {
                do {
                    reply = protocol.responses.poll(10000L, TimeUnit.MILLISECONDS);
                } while (reply != null && reply.opCode != opcode);
            } catch (InterruptedException e) {
                reply = null;
            }
        }
        if (reply == null || reply.payload == null || reply.payload.length == 0 || reply.payload[0] != 0) {
            errorState = 267;
            throw new DfuError(String.format("packet 0x%04X not taken", opcode), errorState, 0);
        }
    }
}
