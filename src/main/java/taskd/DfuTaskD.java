package taskd;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 18 for hardware 16.
 */
public final class DfuTaskD extends ChannelDfuTask {
    public DfuTaskD(Context context, ReportParams params, AdapterCallback callback) {
        super(context, params, callback, 0);
    }
}
