/*
 * Live filter for the data-stream item list: on each query change, listItems is rebuilt from
 * selectedItems and the adapter is refreshed.
 */
package app.dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.util.Locale;

public final class SearchTextWatcher extends SimpleTextWatcher {
    public final DataStreamActivity activity;


    public SearchTextWatcher(DataStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryChanged(String query) {
        DataStreamActivity activity = this.activity;
        // Rebuilt from scratch each time, keeping the selectedItems order.
        activity.listItems.clear();
        int target = 0;
        int available = activity.selectedItems.size();

        while (target < available) {
            String selectedValue = (String) activity.selectedItems.get(target);
            // Case-insensitive substring match under English rules: "rpm" matches "Engine RPM". An
            // empty query matches every entry.
            boolean contains = selectedValue.toLowerCase(Locale.ENGLISH)
                    .contains(query.toLowerCase(Locale.ENGLISH));
            if (contains) {
                activity.listItems.add((String) activity.selectedItems.get(target));
            }
            ++target;

        }
        RecyclerView.Adapter adapter = activity.listAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
