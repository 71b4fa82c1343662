package errors;

/** A cipher step could not run (e.g. the engine has no key yet). */
public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
