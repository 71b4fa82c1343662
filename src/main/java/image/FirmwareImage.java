package image;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.packet.UpgradeConfig;

/**
 * One firmware image to send to the device. Its first four bytes hold the image version,
 * little-endian (bytes 01 00 08 00 are version 1.0.8.0); the whole file is sent.
 */
public final class FirmwareImage {
    public int icType;
    public int imageId;
    public int binId = -1;
    public int protocolVersion;
    public int tempBufferCheck;
    public String label = "";
    public long version;
    public long startAddr;
    public boolean compressed;
    public byte[] extraData;
    public int flags;
    public int sort;
    public int rank;
    public int order;
    public byte[] data = new byte[0];

    /** Size of the bin that is sent next: the whole image. */
    public int getNextBinSize() {
        return data.length;
    }

    /** Reads size bytes (all when size is 0 or less) after skipping startAddr bytes. */
    public static FirmwareImage openStream(int icType, InputStream in, long startAddr, long size, int imageId,
                                           boolean compressed) throws IOException {
        try {
            long skipped = 0;
            while (skipped < startAddr) {
                long n = in.skip(startAddr - skipped);
                if (n <= 0) {
                    throw new IOException("image shorter than its start address " + startAddr);
                }
                skipped += n;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            long left = size > 0 ? size : Long.MAX_VALUE;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
            FirmwareImage image = new FirmwareImage();
            image.icType = icType;
            image.imageId = imageId;
            image.startAddr = startAddr;
            image.compressed = compressed;
            image.data = out.toByteArray();
            if (image.data.length >= 4) {
                image.version = (image.data[0] & 0xFFL) | (image.data[1] & 0xFFL) << 8 | (image.data[2] & 0xFFL) << 16
                        | (image.data[3] & 0xFFL) << 24;
            }
            return image;
        } finally {
            in.close();
        }
    }

    public static FirmwareImage openResource(Context context, int icType, String path, long startAddr, long size,
                                             int imageId, boolean compressed) throws IOException {
        return openStream(icType, context.getAssets().open(path), startAddr, size, imageId, compressed);
    }

    /** Type 1 is an app asset, any other type a file path. */
    public static FirmwareImage load(Context context, UpgradeConfig config) throws IOException {
        if (config.type == 1) {
            return openResource(context, 0, config.path, 0L, 0L, 0, false);
        }
        return openStream(0, new FileInputStream(config.path), 0L, 0L, 0, false);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FirmwareImage {icType=0x%02X, imageId=0x%04X, version=0x%08X, size=%d}", icType,
                imageId, version, data.length);
    }
}
