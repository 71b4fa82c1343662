/*
 * Stateless request whose toString returns one fixed search-command string.
 */
package app.hotspot;

public final class BroadcastRequest {

    @Override
    public final String toString() {
        return "BroadcastRequest [signature=BOSCH-VDI, version=1.0, command=SEARCH, need_ssl=true]";
    }
}
