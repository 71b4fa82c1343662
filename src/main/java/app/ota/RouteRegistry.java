/*
 * Looks up a ChannelGroup by URL scheme. findRoute returns the first group in routes whose name
 * followed by :// starts the URL, and null for an empty URL or no match.
 */
package app.ota;

import android.text.TextUtils;

import app.echo.ChannelGroup;

import java.util.HashMap;
import java.util.Iterator;

public final class RouteRegistry {

    public HashMap routes;
    public final ChannelGroup findRoute(String url) {
        Iterator<ChannelGroup> iterator = routes.values().iterator();
        while (true) {
            if (iterator.hasNext()) {
                ChannelGroup group = iterator.next();
                group.getClass();
                boolean res = !TextUtils.isEmpty(url) && url.startsWith(group.name + "://");
                if (res) {
                    return group;
                }
            } else {
                return null;
            }
        }
    }
}
