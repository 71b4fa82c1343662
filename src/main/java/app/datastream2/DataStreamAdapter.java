/*
 * Renders data stream items as list rows in either a chart-per-row dashboard layout or a compact
 * list layout, where the selected row expands into a chart panel with zoom controls. Binding reads
 * per-channel statistics from itemInfos, which is only assigned in onCreateViewHolder from the
 * activity's pageHistory, so a holder must be created before any row is bound. Chart holders live
 * in chartCache keyed by adapter position and are rebuilt whenever a recycled row carries a
 * different chart view. Row controls get their position as a tag during binding. onClick reads
 * that tag back, changes the shared checkedStates, chartCache, focusedPos or zoom state, and then
 * calls notifyItemChanged to rebind the affected rows.
 */
package app.datastream2;

import com.draronex.appcore.R;
import app.cds.DataStreamListFragment;
import app.chart.DashboardHolder;
import app.chart.config.ChartData;
import app.stats.ChannelStats;
import app.datastream.EditConfirmListener;
import app.datastream.ItemClickHandler;
import app.datastream.ItemClickListener;
import app.dialog.RangeDialog;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.framework.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as the ListAdapter, as the binder that ListAdapter delegates row binding to, and as the
 * click listener for most controls inside a row.
 */
public final class DataStreamAdapter extends ListAdapter implements ItemBinder, View.OnClickListener {
    /**
     * Supplies pageHistory, colour resources and the listMode flag that an out-of-range value
     * turns on.
     */
    public final DataStreamActivity activity;
    public DataStreamListFragment listFragment;
    /**
     * Raw map from an item's hexid to its ChannelStats, refreshed on every holder creation.
     */
    public HashMap itemInfos;

    /**
     * Passed to each chart holder's setDragging. In list mode bindViewHolder overwrites it from
     * listFragment.expanded whenever a fragment is attached.
     */
    public boolean frozen;
    public boolean graphMode;
    /**
     * A value of -1 means no row is expanded. The row whose position equals this value shows the
     * chart panel.
     */
    public int selectedPos = -1;
    public boolean showRef = false;
    /**
     * Position of the row that shows the newline marker. It starts at row 0 and moves when a row's
     * content area is tapped.
     */
    public int focusedPos = 0;
    public RangeDialog editDialog;
    /**
     * Each newly built chart view is appended here, and nothing in this class removes entries.
     */
    public final ArrayList<CombineLineView> lineViews = new ArrayList<>();
    /**
     * Maps a position to its DashboardHolder. clearCharts empties it, which forces the next bind
     * of each row to build a fresh holder.
     */
    public final HashMap chartCache;
    public final ArrayList items3;
    /**
     * Maps a position to its Boolean checkbox state. isChecked fills it lazily.
     */
    public HashMap checkedStates;
    /**
     * Fixed to true by the constructor, so getLayoutId picks the compact layout whenever graphMode
     * is off.
     */
    public final boolean compactLayout;

    /**
     * Keeps the same item list as items3 so that onClick can find the item behind a tapped
     * position.
     */
    public DataStreamAdapter(DataStreamActivity acitvity, ArrayList<CDSMessage.CDSItem> items) {
        super(items);
        this.activity = acitvity;
        // Registers this adapter as the ItemBinder, so ListAdapter routes each row to
        // bindViewHolder.
        binder = this;
        this.items3 = items;
        checkedStates = new HashMap();
        chartCache = new HashMap();
        compactLayout = true;
    }

    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Re-reading pageHistory on each holder creation lets binding see the activity's current
        // statistics map.
        this.itemInfos = activity.pageHistory;
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public final int getLayoutId() {
        // Graph mode is checked first and overrides the compact setting.
        if (graphMode)
            return R.layout.item_cds_dashboardmode_digits;
        if (compactLayout) {
            return R.layout.item_cds_compactmode_digits;
        }
        return R.layout.item_cds_listmode_digits;
    }

    /**
     * Returns false for an unseen position and also stores that false, so reading a state fills
     * the map. For example, isChecked(5) on an empty map adds 5 to false.
     */
    public final boolean isChecked(int position) {
        if (this.checkedStates == null)
            this.checkedStates = new HashMap();
        final Boolean b = (Boolean) this.checkedStates.get(position);
        if (b == null) {
            this.checkedStates.put(position, false);
            return false;
        }
        return b;
    }

    @Override
    public final void bindViewHolder(Object item, final ItemViewHolder viewHolder, int position) {
        final CDSMessage.CDSItem itemData = (CDSMessage.CDSItem) item;
        View newline = viewHolder.findViewCached(R.id.newline);
        if (newline != null) {
            // The marker is shown only on the focused row and hidden with GONE on all others, so
            // each recycled view is reset.
            newline.setVisibility(position == focusedPos ? View.VISIBLE : View.GONE);
        }
        viewHolder.setTextById(R.id.ds_unit_text, itemData.unit);
        viewHolder.setTextById(R.id.ds_value_text, itemData.value);
        // Row labels are 1-based, so position 0 with the name Speed shows "1:Speed".
        viewHolder.setTextById(R.id.ds_name_text, (position + 1) + ":" + itemData.name);
        if (this.graphMode) {
            final ChannelStats stats = (ChannelStats) this.itemInfos.get(itemData.hexid);
            DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
            final CombineLineView lineView = (CombineLineView) viewHolder.findViewCached(R.id.combine_line_view);
            // A recycled row brings another chart view, so the cached holder is rebuilt for it
            if (dashHolder == null || lineView.hashCode() != (dashHolder.lineView == null ? -1 : dashHolder.lineView.hashCode())) {
                lineView.resetTimeSlots();
                dashHolder = new DashboardHolder();
                dashHolder.mode = 1;
                ChartData xLine = new ChartData();
                dashHolder.xLine = xLine;
                dashHolder.lineView = lineView;
                // A new graph-mode holder always starts in mode 1 with a fresh ChartData as series
                // 0.
                xLine.seriesIndex = 0;
                lineView.setmListXLine(xLine);
                dashHolder.bindViews();
                dashHolder.showLineView();
                this.chartCache.put(position, dashHolder);
                this.lineViews.add(lineView);
            }
            // The current frozen state is applied on every bind, so rebuilt holders match rows
            // that already exist.
            dashHolder.setDragging(this.frozen);
            dashHolder.showLineView();
            // A value that does not parse, such as "---", is plotted as 0.
            float curValue = 0.0F;
            try {
                curValue = Float.parseFloat(itemData.value);
            } catch (Exception ex) {
            }
            // The chart is scaled by the channel's observed minimum and maximum around the current
            // value.
            dashHolder.update(stats.minValue, stats.maxValue, curValue);
            // Limit strings are parsed again on every bind and set on the chart line.
            if (stats.hasLimits) {
                float upper = Float.parseFloat(stats.upperLimit);
                float lower = Float.parseFloat(stats.lowerLimit);
                dashHolder.xLine.showLimits = true;
                dashHolder.xLine.upperLimit = upper;
                dashHolder.xLine.lowerLimit = lower;
            }
        } else {
            viewHolder.setTextById(R.id.ds_value_text, itemData.value);
            viewHolder.setTextById(R.id.ds_unit_text, itemData.unit);
            if (this.listFragment != null)
                this.frozen = listFragment.expanded;
            // The reference value and its label are shown or hidden together.
            if (this.showRef) {
                viewHolder.setTextById(R.id.ds_reference_text, itemData.ref);
                viewHolder.findViewCached(R.id.ds_reference_text).setVisibility(View.VISIBLE);
                viewHolder.findViewCached(R.id.ds_ref_label_text).setVisibility(View.VISIBLE);
            } else {
                viewHolder.findViewCached(R.id.ds_reference_text).setVisibility(View.GONE);
                viewHolder.findViewCached(R.id.ds_ref_label_text).setVisibility(View.GONE);
            }
            ChannelStats channelStats = (ChannelStats) this.itemInfos.get(itemData.hexid);
            Resources resources = this.activity.getResources();
            int normalTextColor = resources.getColor(R.color.text_dark_gray);
            int variableTextColor = resources.getColor(R.color.text_orange);
            // A value is out of bounds when it lies below the lower limit or above the upper
            // limit. With limits 10 and 90, a value of 95 turns the name and value red. A value
            // that does not parse throws, the exception is caught, and the default colours stay.
            if (channelStats != null && channelStats.hasLimits) {
                try {
                    boolean isOutBounds = Float.compare(Float.parseFloat(itemData.value), Float.parseFloat(channelStats.lowerLimit)) < 0 || Float.compare(Float.parseFloat(itemData.value), Float.parseFloat(channelStats.upperLimit)) > 0;
                    // The alarmTriggered flag latches, so list mode is forced on the activity only at the
                    // first excursion of each channel and is never reset here.
                    if (!channelStats.alarmTriggered && isOutBounds) {
                        channelStats.alarmTriggered = true;
                        this.activity.listMode = true;
                    }
                    if (isOutBounds) {
                        normalTextColor = this.activity.getResources().getColor(R.color.text_red);
                        variableTextColor = this.activity.getResources().getColor(R.color.text_red);
                    }
                } catch (Exception ex) {
                }
            }
            // The limit area is shown only for channels that have limits.
            viewHolder.findViewCached(R.id.ds_variable_layout).setVisibility(channelStats == null || !channelStats.hasLimits ? View.GONE : View.VISIBLE);
            ((TextView) viewHolder.findViewCached(R.id.ds_name_text)).setTextColor(normalTextColor);
            ((TextView) viewHolder.findViewCached(R.id.ds_value_text)).setTextColor(variableTextColor);
            final int drawableRes = isChecked(position) ? R.mipmap.box_selected : R.mipmap.box_unselected;
            ((ImageView) viewHolder.findViewCached(R.id.ds_check_button)).setImageResource(drawableRes);
            // Background colours alternate, and position 0 takes the odd-row colour because 0 % 2
            // == 0.
            viewHolder.findViewCached(R.id.content).setBackgroundResource(position % 2 == 0 ? R.color.list_oddrow_color : R.color.list_evenrow_color);
            final boolean isSelectedItem = this.selectedPos == position;
            viewHolder.findViewCached(R.id.ds_list_mode_layout).setVisibility(isSelectedItem ? View.VISIBLE : View.GONE);
            // Zooming is enabled only for numeric values shorter than the 19 characters of
            // Long.MAX_VALUE. For example, "123.5" qualifies, but a 20-digit string does not.
            final boolean isNumericValue = CommonUtils.isNumeric(itemData.value) && itemData.value.length() < String.valueOf(Long.MAX_VALUE).length();
            // The selected row shows an up arrow. Other rows show a down arrow, which is grey when
            // the value cannot be charted.
            if (isSelectedItem) {
                ((ImageView) viewHolder.findViewCached(R.id.ds_zoom_button)).setImageResource(R.mipmap.arrow_up);
            } else {
                int resId = isNumericValue ? R.mipmap.arrow_down : R.mipmap.arrow_down_gray;
                ((ImageView) viewHolder.findViewCached(R.id.ds_zoom_button)).setImageResource(resId);
            }
            viewHolder.findViewCached(R.id.ds_zoom_button).setTag(position);
            viewHolder.findViewCached(R.id.ds_zoom_button).setEnabled(isNumericValue);
            viewHolder.findViewCached(R.id.ds_zoom_button).setOnClickListener(new ItemClickHandler(3, this, viewHolder));
            // Only the expanded row fills in the statistics and the chart panel.
            if (isSelectedItem) {
                ChannelStats itemStats = (ChannelStats) this.itemInfos.get(itemData.hexid);
                if (itemStats != null) {
                    viewHolder.setTextById(R.id.ds_stat1_text, ChannelStats.formatValue(String.valueOf(itemStats.maxValue)));
                    viewHolder.setTextById(R.id.ds_stat2_text, ChannelStats.formatValue(String.valueOf(itemStats.minValue)));
                }
                float curValue = 0.0F;
                try {
                    curValue = Float.parseFloat(itemData.value);
                } catch (Exception ex) {
                }
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                final CombineLineView lineView = (CombineLineView) viewHolder.findViewCached(R.id.combine_line_view);
                // Uses the same rebuild test as graph mode, but builds the holder around this
                // row's chart view and its dashboard wrapper view.
                if (dashHolder == null || lineView.hashCode() != (dashHolder.lineView == null ? -1 : dashHolder.lineView.hashCode())) {
                    lineView.resetTimeSlots();
                    dashHolder = new DashboardHolder(lineView, viewHolder.findViewCached(R.id.dashboard_wrapview));
                    dashHolder.showLineView();
                    this.chartCache.put(position, dashHolder);
                    this.lineViews.add(lineView);
                }
                final CombineLineView lineView1 = dashHolder.lineView;
                // Zoom labels show a multiplier, such as "X2", read back from the chart view.
                viewHolder.setTextById(R.id.textview_zoom_x, "X" + lineView1.getZoomXNumber());
                viewHolder.setTextById(R.id.textview_zoom_y, "X" + lineView1.getZoomY());
                // The chart icon is highlighted in mode 1, and the circle icon is highlighted in
                // dashboard mode.
                viewHolder.findViewCached(R.id.ds_charticon).setSelected(dashHolder.mode == 1);
                viewHolder.findViewCached(R.id.ds_circleicon).setSelected(dashHolder.isDashboardMode());
                try {
                    itemStats = (ChannelStats) this.itemInfos.get(itemData.hexid);
                    // The item's own max string and the formatted observed maximum are combined
                    // through CommonUtils.maxString. An empty result falls back to 0, and the
                    // minimum below is handled the same way.
                    String maxValue = CommonUtils.maxString(itemData.max, ChannelStats.formatValue(String.valueOf(itemStats.maxValue)));
                    float maximumValue = 0.0F;
                    if (!TextUtils.isEmpty(maxValue)) {
                        maximumValue = Float.parseFloat(maxValue);
                    }
                    String minValue = CommonUtils.minString(itemData.min, ChannelStats.formatValue(String.valueOf(itemStats.minValue)));
                    float minimumValue = 0.0F;
                    if (!TextUtils.isEmpty(minValue)) {
                        minimumValue = Float.parseFloat(minValue);
                    }
                    // INVISIBLE rather than GONE keeps the space of the range text and the reset
                    // button while the dashboard is shown.
                    viewHolder.findViewCached(R.id.ds_range_text).setVisibility(dashHolder.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
                    viewHolder.findViewCached(R.id.ds_zoom_normal_button).setVisibility(dashHolder.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
                    // While frozen, the chart is not updated and keeps its last data.
                    if (!this.frozen) {
                        dashHolder.setDragging(this.frozen);
                        dashHolder.update(minimumValue, maximumValue, curValue);
                        if (itemStats.hasLimits) {
                            float warningUpper = Float.parseFloat(itemStats.upperLimit);
                            float warningLower = Float.parseFloat(itemStats.lowerLimit);
                            dashHolder.xLine.showLimits = true;
                            dashHolder.xLine.upperLimit = warningUpper;
                            dashHolder.xLine.lowerLimit = warningLower;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure here, such as missing stats or a limit that does not parse, is
                    // logged, and the rest of the chart update is skipped.
                    ex.printStackTrace();
                }
            }
            // Each control stores its row position so that onClick can map a tap back to the row.
            viewHolder.findViewCached(R.id.ds_check_button).setTag(position);
            viewHolder.findViewCached(R.id.ds_charticon).setTag(position);
            viewHolder.findViewCached(R.id.ds_circleicon).setTag(position);
            viewHolder.findViewCached(R.id.ds_settings_button).setTag(position);
            viewHolder.findViewCached(R.id.ds_zoom_normal_button).setTag(position);
            viewHolder.findViewCached(R.id.layout_zoom_x).setTag(position);
            viewHolder.findViewCached(R.id.textview_zoom_in).setTag(position);
            viewHolder.findViewCached(R.id.layout_zoom_y).setTag(position);
            viewHolder.findViewCached(R.id.ds_variable_layout).setTag(position);
            viewHolder.findViewCached(R.id.content_layout).setTag(position);
            viewHolder.findViewCached(R.id.ds_check_button).setOnClickListener(this);
            viewHolder.findViewCached(R.id.ds_charticon).setOnClickListener(this);
            viewHolder.findViewCached(R.id.ds_circleicon).setOnClickListener(this);
            viewHolder.findViewCached(R.id.ds_settings_button).setOnClickListener(this);
            viewHolder.findViewCached(R.id.layout_zoom_x).setOnClickListener(this);
            viewHolder.findViewCached(R.id.layout_zoom_y).setOnClickListener(this);
            viewHolder.findViewCached(R.id.textview_zoom_in).setOnClickListener(this);
            viewHolder.findViewCached(R.id.ds_variable_layout).setOnClickListener(this);
            viewHolder.findViewCached(R.id.content_layout).setOnClickListener(this);
            // The reset-zoom button uses its own listener, built with this row's position and the
            // code 1, instead of onClick.
            viewHolder.findViewCached(R.id.ds_zoom_normal_button).setOnClickListener(new ItemClickListener(this, position, 1));
        }
    }

    /**
     * In graph mode every cached holder is frozen or released. In list mode only the expanded row
     * has a chart, so only its holder is touched.
     */
    public final void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (this.graphMode) {
            Iterator<Map.Entry<Integer, DashboardHolder>> iterator = this.chartCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DashboardHolder> entry = iterator.next();
                DashboardHolder dashHolder = entry.getValue();
                dashHolder.setDragging(frozen);
            }
        } else if (this.selectedPos != -1) {
            DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(this.selectedPos);
            if (dashHolder != null) {
                // An attached fragment's expanded flag takes priority over the argument.
                boolean expanded = this.listFragment != null ? this.listFragment.expanded : frozen;
                dashHolder.setDragging(expanded);
            }
        }
    }

    /**
     * Drops every cached holder and unfreezes, so the next bind of each row rebuilds its holder
     * through the null-holder test.
     */
    public final void clearCharts() {
        this.frozen = false;
        this.chartCache.clear();
    }

    @Override
    public void onClick(View parent) {
        // The tag is the Integer position that bindViewHolder set on the tapped control.
        final Integer position = (Integer) parent.getTag();
        if (parent.getId() == R.id.content_layout) {
            // Rebinding both the previous and the new focused row moves the newline marker from
            // one to the other.
            notifyItemChanged(this.focusedPos);
            this.focusedPos = position;
            notifyItemChanged(position);
        } else {
            // Switches the holder to dashboard mode 2, hides the line chart and shows the
            // dashboard view. If the holder is already in that mode, the row is only rebound.
            if (parent.getId() == R.id.ds_circleicon) {
                if (this.chartCache == null)
                    return;
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                if (dashHolder == null)
                    return;
                if (!dashHolder.isDashboardMode()) {
                    dashHolder.mode = 2;
                    dashHolder.lineView.setVisibility(View.GONE);
                    dashHolder.rootView.setVisibility(View.VISIBLE);
                }
                notifyItemChanged(position);
            } else if (parent.getId() == R.id.ds_check_button) {
                final boolean checked = isChecked(position);
                final boolean checked2 = !checked;
                // Counting calls isChecked on every position, which also stores false for rows not
                // yet seen.
                int n6 = 0;
                if (this.checkedStates != null) {
                    for (int i = 0; i < this.getItemCount(); ++i) {
                        if (isChecked(i))
                            ++n6;
                    }
                }
                // No further item may be checked once 8 are checked
                if (n6 == 8 && !checked) {
                    Toast.makeText(parent.getContext(), R.string.select_four_components, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The checkbox image is updated in place instead of through notifyItemChanged.
                if (parent instanceof ImageView) {
                    ((ImageView) parent).setImageResource(checked2 ? R.mipmap.box_selected : R.mipmap.box_unselected);
                }
                this.checkedStates.put(position, checked2);
                if (this.listFragment != null) {
                    if (this.checkedStates != null) {
                        for (int i = 0; i < this.getItemCount(); ++i) {
                            isChecked(i);
                        }
                    }
                    this.getItemCount();
                }
            } else if (parent.getId() == R.id.ds_charticon) {
                if (this.chartCache == null)
                    return;
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                if (dashHolder == null)
                    return;
                // clearCharts then drops this holder along with all the others, so the rebind
                // below builds a new one and unfreezes every chart.
                dashHolder.showLineView();
                clearCharts();
                notifyItemChanged(position);
            } else if (parent.getId() == R.id.layout_zoom_x) {
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                if (dashHolder == null) return;
                CombineLineView lineView = dashHolder.lineView;
                if (lineView != null) {
                    // The tapped row's chart steps to its next horizontal zoom, then redraws.
                    lineView.cycleZoom();
                    lineView.invalidate();
                }
                notifyItemChanged(position);
            } else if (parent.getId() == R.id.layout_zoom_y) {
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                if (dashHolder == null) return;
                CombineLineView lineView = dashHolder.lineView;
                if (lineView != null) {
                    // The vertical zoom cycles through 1, 2, 3 and back to 1, so a value of 3
                    // becomes 4 and is reset to 1.
                    if (++lineView.zoomIndex > 3) {
                        lineView.zoomIndex = 1;
                    }
                    lineView.setZoomY(lineView.zoomIndex);
                    lineView.invalidate();
                }
                notifyItemChanged(position);
            } else if (parent.getId() == R.id.textview_zoom_in) {
                DashboardHolder dashHolder = (DashboardHolder) this.chartCache.get(position);
                if (dashHolder == null) return;
                CombineLineView lineView = dashHolder.lineView;
                if (lineView != null) {
                    // Resets the zoom to its starting values of horizontal 10 and vertical 1, and
                    // rebinds so the labels update.
                    lineView.zoomFactor = 1;
                    lineView.zoomIndex = 1;
                    lineView.setZoomY(1);
                    lineView.setZoomX(10);
                    lineView.invalidate();
                }
                notifyItemChanged(position);
            } else if (parent.getId() == R.id.ds_settings_button || parent.getId() == R.id.ds_variable_layout) {
                final ChannelStats stats = (ChannelStats) this.itemInfos.get(((CDSMessage.CDSItem) this.items3.get(position)).hexid);
                this.editDialog = new RangeDialog(this.activity);
                if (stats.hasLimits) {
                    final String lowerText = stats.lowerLimit;
                    final String upperText = stats.upperLimit;
                    this.editDialog.topEdit.setText(upperText);
                    this.editDialog.bottomEdit.setText(lowerText);
                }
                // Confirming the dialog is handled by EditConfirmListener, built with this
                // adapter, the row position and the code 1.
                this.editDialog.listener = new EditConfirmListener(this, position, 1);
                this.editDialog.show2();
            }
        }
    }
}
