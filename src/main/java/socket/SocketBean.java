package socket;

/**
 * One piece of socket data, as AppCoreListener.onSocketData hands it on. No caller reads a member
 * of it.
 */
public final class SocketBean {
}
