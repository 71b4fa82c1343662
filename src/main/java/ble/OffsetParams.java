package ble;

import java.util.Locale;

public final class OffsetParams {
    public int offset;
    public int size;

    @Override
    public String toString() {
        return String.format(Locale.US, "OffsetParams {offset=0x%08X, size=%d}", offset, size);
    }
}
