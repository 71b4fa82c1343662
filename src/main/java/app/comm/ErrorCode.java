/*
 * Three error codes with ordinals 0 to 2: ERROR_NONE, ERROR_NO_BIN, ERROR_NO_CONFIG.
 */
package app.comm;

public enum ErrorCode {
    ERROR_NONE,
    ERROR_NO_BIN,
    ERROR_NO_CONFIG;

    private ErrorCode() {
    }
}
