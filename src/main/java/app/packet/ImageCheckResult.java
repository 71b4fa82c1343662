package app.packet;

/**
 * Result of an image check: status 4096 means the image can be sent.
 */
public final class ImageCheckResult {
    public static final int OK = 4096;
    public int status;
    public String message;

    public ImageCheckResult(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
