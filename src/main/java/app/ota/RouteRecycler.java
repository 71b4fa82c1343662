/*
 * Netty Recycler that creates each pooled RouteUrl and stores its recycler handle in it.
 */
package app.ota;

import io.netty.util.Recycler;

public final class RouteRecycler extends Recycler {
    @Override
    public final Object newObject(Recycler.Handle handle) {
        RouteUrl route = new RouteUrl();
        RouteUrl.setRecyclerHandle(route, handle);
        return route;
    }

}
