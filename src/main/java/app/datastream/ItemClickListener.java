/*
 * Opens a zoomed chart for one row when it is clicked, unless the adapter is in select mode or
 * frozen. Mode 0 works through a DataStreamListAdapter, redrawing the row in its ListView and
 * passing data to its footer page. Any other mode does the same through a DataStreamAdapter,
 * notifyItemChanged and its listFragment. The points come from the row's cached chart holder when
 * one exists; otherwise an empty list is passed.
 */
package app.datastream;

import android.view.View;

import app.chart.DashboardHolder;
import app.datastream2.DataStreamAdapter;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import java.util.ArrayList;

public final class ItemClickListener implements View.OnClickListener {

    /**
     * 0 takes the list adapter path and other values the recycler adapter path; listener must have
     * the matching type.
     */
    public final int mode;
    public final View.OnClickListener listener;
    public final int position;

    public ItemClickListener(View.OnClickListener listener, int position, int type) {
        mode = type;
        this.listener = listener;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                DataStreamListAdapter adapter = (DataStreamListAdapter) listener;
                if (!adapter.selectMode) {
                    ArrayList datas = new ArrayList();
                    if (adapter.holders != null && adapter.holders.containsKey(this.position)) {
                        DashboardHolder holder = adapter.holders.get(this.position);
                        // The holder's X line points are passed unchanged, while the item goes
                        // over as item.copy().
                        datas = holder.xLine.points;
                    }
                    CDSMessage.CDSItem item = adapter.items2.get(this.position);
                    adapter.refreshVisibleItem(adapter.listView, this.position);
                    if (adapter.footer != null) {
                        adapter.footer.showZoom(datas, item.copy(), this.position, adapter.selectMode);
                        // Set after showZoom, so the footer's index ends up as the adapter's
                        // selectedIndex.
                        adapter.footer.index = adapter.selectedIndex;
                    }
                }
                return;
            default:
                DataStreamAdapter streamAdapter = (DataStreamAdapter) listener;
                if (!streamAdapter.frozen) {
                    ArrayList datasB = new ArrayList();
                    if (streamAdapter.chartCache != null && streamAdapter.chartCache.containsKey(this.position)) {
                        DashboardHolder holderB = (DashboardHolder) streamAdapter.chartCache.get(this.position);
                        datasB = holderB.xLine.points;
                    }
                    CDSMessage.CDSItem itemB = (CDSMessage.CDSItem) streamAdapter.items3.get(this.position);
                    streamAdapter.notifyItemChanged(this.position);
                    if (streamAdapter.listFragment != null) {
                        streamAdapter.listFragment.showZoom(datasB, itemB.copy(), this.position, streamAdapter.frozen);
                        // Same order as in mode 0: the fragment's index is set after showZoom,
                        // from selectedPos.
                        streamAdapter.listFragment.index = streamAdapter.selectedPos;
                    }
                }
                return;
        }
    }

}
