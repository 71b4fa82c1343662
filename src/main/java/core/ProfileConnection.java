package core;

/**
 * A link to the device that an update runs over; the adapter disconnects it when it is cleaned
 * up.
 */
public abstract class ProfileConnection {
    public String tag = "ProfileConnection";

    public abstract void disconnect();

    /** Sleeps without throwing; an interrupt ends the sleep early and is kept. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
