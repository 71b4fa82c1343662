package app.dialog;

/**
 * Holds the one worker that carries live-data pages from the CDS processor to the data stream
 * screen.
 */
public final class QueueHolder {
    public static final CdsMessageWorker queueWorker = AppContextHolder.worker;
}
