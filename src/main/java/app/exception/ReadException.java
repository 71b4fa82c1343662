package app.exception;

import java.io.IOException;

/** A stream ended before the bytes a reader needed. */
public class ReadException extends IOException {
    public ReadException(String message) {
        super(message);
    }
}
