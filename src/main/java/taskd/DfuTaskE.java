package taskd;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 18 for other hardware.
 */
public final class DfuTaskE extends ChannelDfuTask {
    public DfuTaskE(Context context, ReportParams params, AdapterCallback callback) {
        super(context, params, callback, 0);
    }
}
