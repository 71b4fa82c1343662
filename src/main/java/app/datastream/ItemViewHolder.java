package app.datastream;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Caches child views of an item view by resource ID.
 */
public final class ItemViewHolder {
    /**
     * Both fields must be set before getView is called.
     */
    public SparseArray<View> viewCache;
    public View itemView;

    /**
     * Gets view by resource ID.
     *
     * @param resourceId Resource ID
     * @return View instance
     */
    public final View getView(int resourceId) {
        // A null lookup is also stored, but get cannot tell it from a miss, so findViewById is
        // repeated for that id.
        View instance = viewCache.get(resourceId);
        if (instance == null) {
            instance = itemView.findViewById(resourceId);
            viewCache.put(resourceId, instance);
        }
        return instance;
    }

    /**
     * Sets text to a TextView instance.
     *
     * @param resourceId Resource ID
     * @param text       String
     */
    public final void setText2(int resourceId, String text) {
        // The id must name a TextView, or the cast fails.
        TextView view = (TextView) getView(resourceId);
        view.setText(text);
    }

}
