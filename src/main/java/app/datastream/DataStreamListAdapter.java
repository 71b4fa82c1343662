/*
 * Handles clicks and check state for a list of data stream items, each with a chart held in a
 * DashboardHolder keyed by list position. onClick dispatches on the clicked view's id. The track
 * button records the position and redraws the visible rows, and the checkbox toggles an item with
 * a cap of eight checked. Close and zoom buttons switch or rescale a row's chart, and range
 * buttons open a RangeDialog whose EditConfirmListener writes limits into editedValues. Check
 * states are created lazily by isChecked, and the footer page gets the checked and total counts
 * after each toggle.
 */
package app.datastream;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.cds.DataStreamFragment;
import app.stats.ChannelStats;
import app.chart.DashboardHolder;
import app.dialog.RangeDialog;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for data stream items with charts, checkboxes and range editing.
 */
public final class DataStreamListAdapter extends MessageListAdapter implements View.OnClickListener {

    public boolean dirty;
    public DataStreamFragment footer;            // Page that shows the zoomed chart and selection counts
    public HashMap<Integer, Boolean> checkedStates;            // Checkbox states for items
    public ListView listView;             // ListView instance
    public HashMap<Integer, DashboardHolder> holders;                // Chart holders by position
    public DataStreamActivity activity;
    /**
     * Holds the most recently opened range dialog; each range-button click replaces it.
     */
    public RangeDialog editDialog;

    /**
     * -1 means no selected chart row; setSelectMode touches a holder only when this isn't -1.
     */
    public int selectedIndex;                    // Selected index
    public int clickedPosition;         // Clicked position
    public boolean selectMode;           // Selection mode active
    /**
     * Indexed by the same position as the clicked view's tag.
     */
    public ArrayList<CDSMessage.CDSItem> items2;                // Full datastream item list
    public HashMap<String, ChannelStats> editedValues;                // Custom ranges keyed by item hexid
    public ArrayList itemCache;

    /**
     * Collects the indices of checked items.
     *
     * @return Indices as strings, or null if no check states exist yet
     */
    public ArrayList<String> getCheckedItems() {
        // Scans indices of this.items only, e.g. items 0 and 3 checked out of 5 gives ["0", "3"];
        // isChecked records false for each index not seen before.
        if (checkedStates == null) {
            return null;
        }
        ArrayList<String> datastreams = new ArrayList<String>();
        for (int i = 0; i < this.items.size(); i++) {
            if (this.isChecked(i)) {
                datastreams.add(String.valueOf(i));
            }
        }
        return datastreams;
    }

    /**
     * Counts selected items.
     */
    public int countChecked() {
        // Returns 0 without creating the map; otherwise counting also fills in false for every
        // index not seen before.
        if (this.checkedStates == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (this.isChecked(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks if an item is selected.
     *
     * @param position Index
     * @return Result
     */
    public boolean isChecked(int position) {
        // Unknown positions are stored as false, so each query for a new position grows the map.
        if (checkedStates == null) {
            checkedStates = new HashMap<>();
        }
        Boolean checked = checkedStates.get(position);
        if (checked == null) {
            checkedStates.put(position, false);
            return false;
        }
        return checked;
    }

    /**
     * Enables or disables selection mode.
     *
     * @param enabled Enable
     */
    public void setSelectMode(boolean enabled) {
        this.selectMode = enabled;
        // The holder's dragging flag follows the footer's selectMode when there is a footer,
        // otherwise the passed value.
        if (this.selectedIndex != -1) {
            DashboardHolder holder = this.holders.get(this.selectedIndex);
            if (holder != null) {
                holder.setDragging(this.footer != null ? this.footer.selectMode : enabled);
            }
        }
    }

    /**
     * Empties holders, so chart lookups in onClick and setSelectMode find nothing until holders
     * are stored again.
     */
    public void clearSelection() {
        this.selectMode = false;
        this.holders.clear();
    }

    @Override
    public void onClick(View view) {
        final ListView list = this.listView;
        final HashMap<Integer, DashboardHolder> m = holders;
        // Every clickable child must carry its row position as an Integer tag.
        int position = (Integer) view.getTag();
        if (view.getId() == R.id.track_button) {
            clickedPosition = position;
            int start = list.getFirstVisiblePosition();
            int end = list.getLastVisiblePosition();
            // Redraws every row from the first to the last visible position inclusive, so the new
            // tracked position shows everywhere.
            for (int p = start; p <= end; p++) {
                refreshVisibleItem(list, p);
            }
        } else if (view.getId() == R.id.track_checkbox) {
            final boolean isChecked = isChecked(position);
            final boolean value = !isChecked;
            // A ninth check is refused: with eight already checked, a click that would check shows
            // a toast and changes nothing; unchecking is always allowed.
            if (this.countChecked() == 8 && value) {
                Toast.makeText(view.getContext(), R.string.msg_select_no_more_item, Toast.LENGTH_SHORT).show();
                return;
            }
            int resId;
            // Only an ImageView checkbox gets its icon swapped; the state is stored either way.
            if (view instanceof ImageView) {
                resId = value ? R.drawable.ic_cb_selected : R.drawable.ic_cb_unselected;
                ((ImageView) view).setImageResource(resId);
            }
            this.checkedStates.put((Integer) position, value);
            if (this.footer != null) {
                int counter = this.countChecked();
                this.footer.updateCounts(counter, this.items.size());
            }
        } else if (view.getId() == R.id.close_dash) {
            // Returning a row to its line chart also clears selection mode and all holders, then
            // redraws only this row.
            if (m == null) {
                return;
            }

            DashboardHolder holder = m.get(position);
            if (holder == null) {
                return;
            }

            holder.showLineView();
            clearSelection();
            refreshVisibleItem(list, position);
        } else if (view.getId() == R.id.close_line) {
            if (m == null) {
                return;
            }

            DashboardHolder holder = m.get(position);
            if (holder == null) {
                return;
            }

            // Only a row not already in dashboard mode switches: mode 2, line view hidden and root
            // view shown.
            if (!holder.isDashboardMode()) {
                holder.mode = 2;
                holder.lineView.setVisibility(View.GONE);
                holder.rootView.setVisibility(View.VISIBLE);
            }
            refreshVisibleItem(list, position);
        } else if (view.getId() == R.id.isSaveTo || view.getId() == R.id.isEnable) {
            // Requires an editedValues entry for the item's hexid; existing limits prefill the
            // dialog's two fields.
            String hexid = items2.get(position).hexid;
            ChannelStats stats = editedValues.get(hexid);
            editDialog = new RangeDialog(activity);
            if (stats.hasLimits) {
                editDialog.bottomEdit.setText(stats.lowerLimit);
                editDialog.topEdit.setText(stats.upperLimit);
            }
            editDialog.listener = new EditConfirmListener(this, position, 0);
            editDialog.show2();
        } else if (view.getId() == R.id.btn_export_fnz) {
            // The row's chart takes its next step from cycleZoom and is redrawn.
            DashboardHolder holder = m.get(position);
            if (holder == null) {
                return;
            }

            CombineLineView lineView = holder.lineView;
            if (lineView != null) {
                lineView.cycleZoom();
                lineView.invalidate();
            }
            refreshVisibleItem(list, position);
        } else if (view.getId() == R.id.btn_export_fny) {
            DashboardHolder holder = m.get(position);
            if (holder == null) {
                return;
            }

            CombineLineView lineView = holder.lineView;
            if (lineView != null) {
                // Y zoom cycles 1, 2, 3, 1: e.g. index 3 becomes 4, exceeds 3 and resets to 1.
                lineView.zoomIndex++;
                if (lineView.zoomIndex > 3) {
                    lineView.zoomIndex = 1;
                }
                lineView.setZoomY(lineView.zoomIndex);
                lineView.invalidate();
            }
            refreshVisibleItem(list, position);
        } else if (view.getId() == R.id.btn_export_csv) {
            DashboardHolder holder = m.get(position);
            if (holder == null) {
                return;
            }

            // Resets both axes: factor and index 1, Y zoom 1, X zoom 10.
            CombineLineView lineView = holder.lineView;
            if (lineView != null) {
                lineView.zoomFactor = 1;
                lineView.zoomIndex = 1;
                lineView.setZoomY(1);
                lineView.setZoomX(10);
                lineView.invalidate();
            }
            refreshVisibleItem(list, position);
        }
    }

}
