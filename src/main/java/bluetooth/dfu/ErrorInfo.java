/*
 * Holds an error code together with the category it belongs to.
 */
package bluetooth.dfu;

public final class ErrorInfo {
    public int errorCode;
    public int errorType;
}
