package ble;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.dfu.DfuError;
import com.realsil.sdk.dfu.DfuException;
import config.ReportParams;
import core.DfuCallback;
import image.FirmwareImage;
import log.Logger2;

/**
 * Updates a device over BLE GATT: connect (switching it to its OTA mode first when it only shows
 * the OTA service), prepare the DFU service, tell the image, send it in MTU-sized packets,
 * validate and activate it.
 */
public class BleDfuTaskA extends DfuTask {
    public static final byte OPCODE_START_DFU = 1;

    public final int variant;
    public FirmwareImage image;

    public BleDfuTaskA(Context context, ReportParams params, DfuCallback callback, int variant) {
        super(context, params, callback);
        this.variant = variant;
        this.dfuMode = variant;
    }

    @Override
    public void executeDfu() throws DfuException {
        try {
            image = FirmwareImage.load(context, getDfuConfig().upgradeConfig);
        } catch (IOException e) {
            throw new DfuError("load image failed: " + e.getMessage(), 4098, 0);
        }
        getProgressInfo().imageTotalSize = image.data.length;
        getProgressInfo().currentImageSize = image.data.length;

        connectAndScan(deviceAddress);
        if (dfuService == null && otaService != null) {
            // Normal mode: the device restarts into its OTA mode under another address.
            enterOtaMode();
            scanForDevice();
            connectOtaRemoteDevice(otaDeviceAddress);
        }
        checkDfuService();
        if (!prepareConnection()) {
            throw new DfuError("prepare connection failed", aborted ? 4128 : 264, 0);
        }
        onPrepared();
        readImageInfo(image.imageId);
        correctImageUpdateOffsetForBreakResume();
        if (imageUpdateOffset < 0 || imageUpdateOffset > image.data.length) {
            imageUpdateOffset = 0;
        }
        getProgressInfo().bytesSent = imageUpdateOffset;

        ByteBuffer start = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        start.put(OPCODE_START_DFU).putShort((short) image.imageId).putInt(image.data.length).putInt((int) image.version);
        ResponseFrame response = sendControlCommand(OPCODE_START_DFU, start.array());
        if (response == null || response.length == 0 || response.data[0] != 1) {
            int status = response != null && response.length > 0 ? response.data[0] & 0xFF : 2;
            throw new DfuError("start dfu failed", status | 0x200, 0);
        }

        notifyProcessStateChanged(522);
        int packetSize = transferBuffer > 0 ? transferBuffer : 20;
        byte[] packet = new byte[packetSize];
        int offset = imageUpdateOffset;
        while (offset < image.data.length) {
            checkAborted();
            int length = Math.min(packetSize, image.data.length - offset);
            System.arraycopy(image.data, offset, packet, 0, length);
            writePacketAndCount(gatt, dfuDataCharacteristic, packet, length);
            offset += length;
        }
        notifyProcessStateChanged(STATE_IMAGE_SENT);
        Logger2.assertLogIf(getProgressInfo().toString(), debugEnabled);

        validateFirmware(image.data.length);
        sendImageActivate();
    }

    /** Called once the DFU service is ready, before the image is told. */
    public void onPrepared() throws DfuException {
    }

    /** A response to the command being waited for wakes the waiting thread. */
    @Override
    public void handleNotification(ResponseFrame responseFrame) {
        synchronized (responseLock) {
            if (pendingOpcode == -1 || (pendingOpcode & 0xFF) == responseFrame.opcode) {
                notificationResponse = responseFrame;
                connParamsUpdated = true;
                responseLock.notifyAll();
            } else {
                Logger2.assertLogIf("ignore notification: " + responseFrame, verboseEnabled);
            }
        }
    }
}
