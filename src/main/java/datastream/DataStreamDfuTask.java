package datastream;

import android.content.Context;

import bluetooth.dfu.AdapterCallback;
import channel.ChannelDfuTask;
import config.ReportParams;

/**
 * Protocol 22: the image streamed in data packets; variant 0 for hardware 16.
 */
public final class DataStreamDfuTask extends ChannelDfuTask {
    public DataStreamDfuTask(Context context, ReportParams params, AdapterCallback callback, int variant) {
        super(context, params, callback, variant);
    }
}
