package sort;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 20 for other hardware: images in their sort order.
 */
public final class SortDfuTaskB extends ChannelDfuTask {
    public SortDfuTaskB(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
