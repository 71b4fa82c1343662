/*
 * Holds the RouteUrl being routed and the router's log adapter; RequestRouter clears url after
 * each call.
 */
package app.ota;

import com.peldatix.MultiRoleAdapter;

public final class RouteContext {

    public RouteUrl url;
    public MultiRoleAdapter log;
}
