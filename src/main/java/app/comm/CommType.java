/*
 * Same two constants as CommChannel: Comm_Socket, then Comm_USB.
 */
package app.comm;

public enum CommType {
    Comm_Socket,
    Comm_USB;

    private CommType() {
    }
}
