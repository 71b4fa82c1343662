/*
 * Acts only when the owner's list stops scrolling. If owner.awaitingResult is set, it is cleared
 * and this stop is logged as ignored; otherwise, unless the owner is in select mode, the visible
 * range is passed to logVisibleRange.
 */
package app.cds;

import android.util.Log;
import android.widget.AbsListView;

public final class ScrollStateListener implements AbsListView.OnScrollListener {
    public final DataStreamFragment owner;

    public ScrollStateListener(DataStreamFragment ds) {
        owner = ds;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (owner.awaitingResult) {
                owner.awaitingResult = false;
                Log.e("---->fragment:", ">>>>>>>>>>>>>>>>>>>>滑动结束,忽略该结果");
            } else if (!owner.selectMode) {
                owner.logVisibleRange(owner.listView);
            }
        }
    }
}
