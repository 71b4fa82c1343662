/*
 * Scroll listener that waits until the RecyclerView comes to rest, then asks the fragment to send
 * the range covering its whole item list, index 0 to the last index.
 */
package app.cds;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterScrollListener extends RecyclerView.OnScrollListener {
    public final DataStreamListFragment adapter;

    public AdapterScrollListener(DataStreamListFragment adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        super.onScrollStateChanged(recyclerView, state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // With an empty list, the range passed is 0 to -1.
            adapter.sendRange(0, adapter.items.size() - 1);

        }
    }
}
