/*
 * Checked exception that stores an integer code alongside its message.
 */
package app.download2;

public final class TransferException extends Exception {
    public TransferException(int code, String message) {
        super(message);
        this.code = code;
    }

    private int code;
}
