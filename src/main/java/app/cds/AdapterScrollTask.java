/*
 * Runnable that asks the fragment to send a range of item indices. Mode 0 sends the whole list,
 * and any other mode sends only the rows the list's layout manager currently shows.
 */
package app.cds;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class AdapterScrollTask implements Runnable {
    public final DataStreamListFragment adapter;
    public final int mode;


    public AdapterScrollTask(DataStreamListFragment adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (mode == 0) {
            adapter.sendRange(0, adapter.items.size() - 1);

        } else {
            RecyclerView list = adapter.recyclerView;
            // The cast expects a LinearLayoutManager, whose find calls return -1 when no row is
            // laid out.
            LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
            int start = lm.findFirstVisibleItemPosition();
            int end = lm.findLastVisibleItemPosition();

            Log.d("AC", "mFirstVisiblePosition=" + start + " mLastVisiblePosition=" + end);
            adapter.sendRange(start, end);
        }
    }
}
