/*
 * Mutable parts of a parsed route URL (scheme, host, path and a params map), with toString
 * formatting them back into one string. Instances come from the static RouteRecycler pool, which
 * stores each one's recycler handle, and RequestRouter resets their fields after use.
 */
package app.ota;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import R.StringHelper;

public final class RouteUrl {

    /**
     * Kept out of fastjson serialization and deserialization.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<RouteUrl> recyclerHandle;
    public final HashMap params;
    public static final RouteRecycler pool;

    /**
     * Returns null for an absent key, so callers need no separate containsKey check.
     */
    public final String getParam(String key) {
        return params.containsKey(key) ? (String) params.get(key) : null;
    }

    public static final String schemeSeparator = "://";

    public String host;
    public String path;
    public String scheme;

    public RouteUrl() {
        params = new HashMap();
    }

    @Override
    public final String toString() {
        Locale locale = Locale.ENGLISH;
        String format = StringHelper.appendStringString(new StringBuilder("%s"), schemeSeparator, "%s/%s%s");
        String scheme = this.scheme;
        String host = this.host;
        String path = this.path;
        int size = this.params.size();
        // With no params the query part is empty. Otherwise it starts with ? and gains key=value&
        // per entry in HashMap iteration order, so parameter order in the result is not fixed.
        String query = "";
        int empty = size == 0 ? 1 : 0;

        if (empty == 0) {
            query = "?";
            Iterator<String> keys = this.params.keySet().iterator();
            while (true) {
                if (!keys.hasNext()) {
                    break;
                }
                String key = keys.next();
                query = StringHelper.appendStringString(new StringBuilder(query).append(key).append("="), (String) this.params.get(key), "&");
            }
            if (query.length() > 1) {
                query = StringHelper.substringRange(1, 0, query);
            }
        }

        return String.format(locale, format, scheme, host, path, query);
    }


    public static void setRecyclerHandle(RouteUrl r, Recycler.Handle handle) {
        r.recyclerHandle = handle;
    }


    static {
        pool = new RouteRecycler();
    }
}
