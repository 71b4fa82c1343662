package config;

import java.util.Locale;

/**
 * LE connection parameters asked of the device before the image is sent (units of the
 * specification: 1.25 ms intervals, 10 ms timeout).
 */
public final class ConnectionParameters {
    public int minInterval = 6;
    public int maxInterval = 17;
    public int latency = 0;
    public int supervisionTimeout = 500;

    @Override
    public String toString() {
        return String.format(Locale.US, "ConnectionParameters {interval=%d-%d, latency=%d, timeout=%d}", minInterval,
                maxInterval, latency, supervisionTimeout);
    }
}
