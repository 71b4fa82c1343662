package com.draronex.diagnostic.framework;

import java.util.Arrays;

/**
 * The time prefix of FileCache2 entries: "&lt;13-digit save time&gt;-&lt;seconds to keep&gt; "
 * before the stored bytes.
 */
public final class BinaryCodec {

    private BinaryCodec() {
    }

    /**
     * Whether the data starts with a time prefix.
     */
    public static boolean hasPrefix(byte[] data) {
        return data != null && data.length > 15 && data[13] == '-' && indexOf(data, (byte) ' ') > 14;
    }

    /**
     * Whether the data has a time prefix whose keeping time has passed.
     */
    public static boolean isExpired(byte[] data) {
        if (!hasPrefix(data)) {
            return false;
        }
        try {
            long saveTime = Long.parseLong(new String(copyOfRange(data, 0, 13)).trim());
            long keepSeconds = Long.parseLong(new String(copyOfRange(data, 14, indexOf(data, (byte) ' '))).trim());
            return System.currentTimeMillis() > saveTime + keepSeconds * 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        if (to - from < 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        return Arrays.copyOfRange(data, from, to);
    }

    private static int indexOf(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }
}
