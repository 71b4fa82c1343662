package app.ota;

import android.text.TextUtils;

import com.peldatix.MultiRoleAdapter;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import service.BaseDatabaseService;

public final class RequestRouter {

    public final String name;
    public final RouteContext routeContext;
    public RpcNotificationSender session;
    public final BaseDatabaseService rootChannel;

    public RequestRouter(String url, BaseDatabaseService channel) {
        rootChannel = channel;
        routeContext = new RouteContext();
        MultiRoleAdapter adapter = new MultiRoleAdapter(2);
        adapter.payload = this;
        routeContext.log = adapter;
        name = url;
    }

    /**
     * Returns true only when onRead reports handled or a write goes out without an exception. A
     * missing root, malformed URL, unknown host, stopped reader, control or any other path gives
     * false.
     */
    public final boolean route(String url) {
        boolean written = true;
        BaseDatabaseService root = rootChannel;
        boolean handled = false;

        if (root == null) return false;

        RouteUrl route = (RouteUrl) RouteUrl.pool.get();
        if (!TextUtils.isEmpty(url)) {
            String separator = RouteUrl.schemeSeparator;
            // indexOf > 0 needs a non-empty scheme, so a URL starting with :// or lacking the
            // separator gives no route.
            if (url.indexOf(separator) > 0) {
                String[] split = url.split(separator);
                // The part after the separator must contain a slash; otherwise the URL is
                // rejected. For example, dev/read?data=AA gives host dev, path read and data=AA.
                int slash = split.length > 1 ? split[1].indexOf("/") : -1;
                if (slash < 0) return false;
                route.scheme = split[0];
                HashMap map = route.params;
                map.clear();
                route.host = split[1].substring(0, slash);
                String rest = split[1].substring(slash + 1);
                int index = rest.indexOf("?");
                if (index <= 0) {
                    route.path = rest;
                } else {
                    route.path = rest.substring(0, index);
                    for (String p : rest.substring(index + 1).split("&")) {
                        final int equal = p.indexOf("=");
                        if (equal > 0) {
                            map.put(p.substring(0, equal), p.substring(equal + 1));
                        } else {
                            map.put(p, p);
                        }
                    }
                }
            } else {
                route = null;
            }
        } else {
            route = null;
        }

        if (route == null) return false;
        final RouteContext routeContext = this.routeContext;
        routeContext.url = route;
        // Host and reader names are compared case-insensitively under English rules.
        String host = route.host.toLowerCase(Locale.ENGLISH);
        HashMap routes = root.getChannels();
        ChannelReader reader = null;
        if (host.equals("*")) {
            // Prefer a reader that is already running, otherwise start the first one that accepts.
            Iterator iterator = routes.values().iterator();
            while (iterator.hasNext()) {
                ChannelReader candidate = (ChannelReader) iterator.next();
                if (candidate.running.get()) {
                    reader = candidate;
                    break;
                }
            }
            if (reader == null) {
                Iterator iterator2 = routes.values().iterator();
                while (iterator2.hasNext()) {
                    ChannelReader candidate = (ChannelReader) iterator2.next();
                    // Each tried reader gets onWrite with this context before start, even one that
                    // then fails to start.
                    candidate.onWrite(routeContext);
                    if (candidate.start()) {
                        reader = candidate;
                        break;
                    }
                }
            }
        } else {
            // The first reader whose name matches is used. An unmatched host leaves reader null,
            // and the call returns false after cleanup.
            for (Iterator iterator2 = routes.values().iterator(); iterator2.hasNext(); ) {
                ChannelReader candidate = (ChannelReader) iterator2.next();
                if (candidate.name.toLowerCase(Locale.ENGLISH).equals(host)) {
                    reader = candidate;
                    break;
                }
            }
        }

        if (reader != null) {
            // What the reader receives goes back through this router's session (LoggingEchoHandler).
            reader.routeContext = routeContext;
            boolean isControl = route.path.equals("control");
            AtomicBoolean running = reader.running;
            // A control-close never starts a stopped reader.
            if ((!isControl || !"close".equals(route.getParam("act"))) && !running.get()) {
                reader.onWrite(routeContext);
                reader.start();
            }
            int close = route.path.equals("control") && "close".equals(route.getParam("act")) ? 1 : 0;
            // running is the reader's own flag, so it now reflects the start attempt above. If the
            // reader is still stopped, only a control-close is passed on, and every other path
            // returns false.
            if (!running.get()) {
                if (close != 0) {
                    reader.handleControl(routeContext);
                }
            } else {
                String path = route.path;
                switch (path) {
                    case "read":
                        handled = reader.onRead(routeContext);
                        break;
                    case "write": {
                        reader.routeContext = routeContext;
                        // The decoded buffer is released in finally whether or not writeOutbound
                        // succeeds. A thrown exception is printed and makes the result false.
                        ByteBuf buffer = reader.decodeData(route);
                        try {
                            reader.context.writeOutbound(buffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            written = false;
                        } finally {
                            reader.releaseBuffer(buffer);
                        }
                        handled = written;
                        break;
                    }
                    // control returns false even when it stops the reader.
                    case "control":
                        reader.handleControl(routeContext);
                        break;
                    default:
                        break;
                }
            }
        }
        // The pooled RouteUrl and the shared context are reset before returning, so nothing from
        // this URL reaches the next call.
        routeContext.url = null;
        route.scheme = null;
        route.host = null;
        route.path = null;
        route.params.clear();
        return handled;
    }


}
