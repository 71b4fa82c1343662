package serial;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 16 over the adapter's link, one image after another.
 */
public final class SerialDfuTask extends ChannelDfuTask {
    public SerialDfuTask(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
