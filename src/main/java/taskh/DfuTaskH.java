package taskh;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * The default update over USB (channel type 2).
 */
public final class DfuTaskH extends ChannelDfuTask {
    public DfuTaskH(Context context, ReportParams params, AdapterCallback callback) {
        super(context, params, callback, 0);
    }
}
