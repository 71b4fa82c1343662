package app.packet;

import java.util.Locale;

/**
 * Progress report of a DFU task, handed to DfuCallback.onResponse.
 */
public final class Response2 {
    public int processState;
    public int bytesSent;
    public int totalBytes;
    public int progress;

    @Override
    public String toString() {
        return String.format(Locale.US, "Response2 {state=0x%04X, %d/%d bytes, %d%%}", processState, bytesSent, totalBytes,
                progress);
    }
}
