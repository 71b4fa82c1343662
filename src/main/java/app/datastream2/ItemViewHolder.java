package app.datastream2;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder of ListAdapter; remembers the views it has looked up by id.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final SparseArray<View> viewCache = new SparseArray<>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /** The view with the id inside the item, or null when the item has none. */
    public final View findViewCached(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /** Sets the text of the TextView with the id, if the item has one. */
    public final void setTextById(int id, String text) {
        View view = findViewCached(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
