package taskg;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * The default update over SPP (channel type 1).
 */
public final class DfuTaskG extends ChannelDfuTask {
    public DfuTaskG(Context context, ReportParams params, AdapterCallback callback) {
        super(context, params, callback, 0);
    }
}
