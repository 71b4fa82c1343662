/*
 * Holds a clock offset, a timestamp and an enabled flag.
 */
package app.sync;

public final class SyncState {
    public long offsetMillis;
    public volatile long timestampMillis;
    public boolean enabled;
}
