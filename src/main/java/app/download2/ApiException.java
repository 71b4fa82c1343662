/*
 * Checked exception with a message and an optional integer code; the one-argument constructor
 * leaves the code at 0.
 */
package app.download2;

public final class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    private int code;
}
