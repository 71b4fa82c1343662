/*
 * Runnable that reports the owner fragment's visible list range. Kind 0 delegates to
 * logVisibleRange; any other kind reads the first and last visible positions of owner.listView,
 * using -1 when there is no list view, and passes them to sendRange, so rows 4 through 11 being
 * visible send (4, 11).
 */
package app.cds;

import android.widget.AdapterView;

public final class PositionUpdater implements Runnable {
    public final int kind;
    public final DataStreamFragment owner;

    public PositionUpdater(DataStreamFragment ds, int id) {
        kind = id;
        owner = ds;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.logVisibleRange(owner.listView);
                break;
            default:
                AdapterView view = owner.listView;
                int startIndex = -1;
                if (view == null) {
                    startIndex = -1;
                } else {
                    startIndex = view.getFirstVisiblePosition();
                    view.getLastVisiblePosition();
                }
                view = owner.listView;
                int endIndex = -1;
                if (view != null) {
                    view.getFirstVisiblePosition();
                    endIndex = view.getLastVisiblePosition();
                }
                owner.sendRange(startIndex, endIndex);
                break;
        }
    }
}
