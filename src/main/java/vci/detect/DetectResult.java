/*
 * Result handed to DetectListeners; error is null when the channel was stopped normally.
 */
package vci.detect;

public final class DetectResult {
    public Exception error;
}
