package taskf;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 19; variant 1 for hardware 16.
 */
public final class DfuTaskF extends ChannelDfuTask {
    public DfuTaskF(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
