/*
 * Two communication channels, Comm_Socket and Comm_USB, with ordinals 0 and 1.
 */
package app.comm;

public enum CommChannel {
    Comm_Socket,
    Comm_USB;

    private CommChannel() {
    }
}
