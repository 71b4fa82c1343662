package taskc;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 21; variant 1 for hardware 16.
 */
public final class DfuTaskC extends ChannelDfuTask {
    public DfuTaskC(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
