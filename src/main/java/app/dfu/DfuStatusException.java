/*
 * Passes message, status and sub-status straight to DfuException's constructor.
 */
package app.dfu;

public final class DfuStatusException extends com.realsil.sdk.dfu.DfuException {
    public DfuStatusException(String message, int status, int subStatus) {
        super(message, status, subStatus);
    }
}
