/*
 * Applies the limits confirmed in a range dialog to the stats entry of the item at one position.
 * Mode 0 treats the listener as a DataStreamListAdapter and updates its editedValues. Any other
 * mode uses a DataStreamAdapter and its itemInfos, keyed in both cases by the item's hexid.
 */
package app.datastream;

import android.view.View;

import app.stats.ChannelStats;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import app.datastream2.DataStreamAdapter;
import app.dialog.OnRangeConfirmedListener;

/**
 * Callback for dialog confirmation.
 */
public final class EditConfirmListener implements OnRangeConfirmedListener {

    public final int mode;
    public final View.OnClickListener listener;
    public final int position;

    public EditConfirmListener(View.OnClickListener listener, int position, int type) {
        mode = type;
        this.listener = listener;
        this.position = position;
    }

    /**
     * Arguments arrive as max then min; max becomes upperLimit and min lowerLimit.
     */
    @Override
    public final void onRangeConfirmed(String max, String min) {
        switch (this.mode) {
            case 0:
                DataStreamListAdapter adapter = (DataStreamListAdapter) listener;
                String key = adapter.items2.get(position).hexid;
                ChannelStats value = adapter.editedValues.get(key);
                // Both strings must parse as floats, e.g. "12.5" and "-3"; if either fails, null
                // included, the result is dropped and the stored limits stay as they were.
                try {
                    Float.parseFloat(max);
                    Float.parseFloat(min);
                } catch (Exception e) {
                    return;
                }
                value.lowerLimit = min;
                value.upperLimit = max;
                value.hasLimits = true;
                adapter.editedValues.put(key, value);
                return;
            default:
                DataStreamAdapter streamAdapter = (DataStreamAdapter) listener;
                String keyB = ((CDSMessage.CDSItem) streamAdapter.items3.get(position)).hexid;
                ChannelStats statsB = (ChannelStats) streamAdapter.itemInfos.get(keyB);
                try {
                    Float.parseFloat(max);
                    Float.parseFloat(min);
                } catch (Exception e) {
                    return;
                }
                statsB.lowerLimit = min;
                statsB.upperLimit = max;
                statsB.hasLimits = true;
                streamAdapter.itemInfos.put(keyB, statsB);
                return;
        }
    }
}
