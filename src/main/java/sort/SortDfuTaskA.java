package sort;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 20 for hardware 16: images in their sort order.
 */
public final class SortDfuTaskA extends ChannelDfuTask {
    public SortDfuTaskA(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
