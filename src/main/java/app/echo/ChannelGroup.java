package app.echo;

import android.text.TextUtils;

import service.BaseDatabaseService;
import app.ota.RequestRouter;
import app.ota.RouteUrl;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class stores the channels and the channel handler of one group.
 */
public final class ChannelGroup {
    /**
     * Echo: the echo group only has the file channel.
     * Host: the group with the tty, bt and http channels.
     */
    final static int Echo = 0,Host = 1;
    /**
     * group name
     */
    public final String name;
    /**
     * STORE the channels what are enabled for the group.
     */
    public final HashMap<String, RequestRouter> channels;
    /**
     * what group it should be.
     * 0: Echo
     * 1: Host
     */
    public final int mode;

    public final BaseDatabaseService handler;

    /**
     * Channel group constructor, In this method, The group will init the channel list base on the group won't include the channels what we don't
     * need in this group.
     * @param groupName name of the group
     * @param type group type: 0 for Echo, 1 to Host
     */
    public ChannelGroup(final String groupName,final int type){
        // Any type other than Echo is treated as Host.
        mode = type;
        switch (mode){
            case Echo: {
                handler = new ChannelSetup(Echo);
                break;
            }
            default:{
                handler = new ChannelSetup(Host);
                break;
            }
        }
        // Router names equal the channel keys ChannelSetup registers for the same type.
        channels = new HashMap<>();
        switch (mode){
            case Echo: {
                channels.put("file", new RequestRouter("file",handler));
                break;
            }
            default:{
                channels.put("tty", new RequestRouter("tty",handler));
                channels.put("bt", new RequestRouter("bt",handler));
                channels.put("http", new RequestRouter("http",handler));
                break;
            }
        }
        name = groupName;
    }

    /**
     * find channel, the first channel whose name starts the path segment that follows the route prefix
     * @param url the route url we try to use
     * @return will null if no route Url found.
     */
    public final RequestRouter findChannel(final String url){
        // Example: for url = RouteUrl.schemeSeparator + "bt0/info", the segment is "bt0", which starts with
        // "bt", so the bt router is returned. The result is null when the url is empty, lacks the
        // prefix, has no '/' after the segment, or the segment is empty.
        RequestRouter channel = null;
        // HashMap order is unspecified, so a unique match relies on no channel name being the
        // start of another. The names file, tty, bt and http meet that rule.
        final Iterator<RequestRouter> iterator = channels.values().iterator();
        while (iterator.hasNext()) {
            final RequestRouter temp = iterator.next();
            boolean matched = false;
            if (!TextUtils.isEmpty(url)) {
                final String prefix = RouteUrl.schemeSeparator;
                final int prefixIndex = url.indexOf(prefix);
                if (prefixIndex >= 0) {
                    final int start = prefix.length() + prefixIndex;
                    final int end = url.indexOf("/", start);
                    if (end >= 0) {
                        final String segment = url.substring(start, end);
                        if (!TextUtils.isEmpty(segment)) {
                            matched = segment.startsWith(temp.name);
                        }
                    }
                }
            }
            if(matched) {
                channel = temp;
                break;
            }
        }
        return  channel;
    }
}
