package serial;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 16 for the hardware that takes its banks side by side (16, 21, 23).
 */
public final class ParallelDfuTask extends ChannelDfuTask {
    public ParallelDfuTask(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
