/*
 * Binds data stream items to list rows for a ListView, reusing each row's views through an
 * ItemViewHolder stored as the row's tag. getView casts this adapter to DataStreamListAdapter and
 * reads its shared state: selectedIndex decides which row shows the expanded chart, holders caches
 * a DashboardHolder per position, and editedValues supplies each item's limits and min and max.
 * The delegate map must hold at least one entry, or getView throws. Clicks on a row's controls go
 * back to the adapter or to an ItemClickHandler, which change that state and call
 * notifyDataSetChanged to rebind.
 */
package app.datastream;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

import app.cds.DataStreamFragment;
import app.chart.DashboardHolder;
import app.chart.config.ChartData;
import app.stats.ChannelStats;
import R.StringHelper;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.framework.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom {@link BaseAdapter} for the data stream list view.
 *
 * Each list item is supplied with an {@link ItemViewHolder}, so the row views can be reused.
 */
public abstract class MessageListAdapter extends BaseAdapter {
    /**
     * {@link Context} used to inflate the row layout.
     */
    public Context context;

    /**
     * Data source used to display data stream items ({@link CDSMessage.CDSItem} objects).
     */
    public ArrayList items;

    /**
     * The view type to delegate mapping of this adapter.
     */
    public ItemDelegateMap delegateMap;

    /**
     * Rebinds the row at the given position if it is currently visible.
     */
    public final void refreshVisibleItem(ListView listView, int position) {
        // The child index is the position minus the first visible one. For example, with rows 10
        // to 15 visible, position 12 rebinds child 2, while off-screen positions are skipped and
        // bound later when they scroll in.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            getView(position, listView.getChildAt(position - firstVisiblePosition), listView);
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Without delegates, the platform default view type count is used.
        return this.delegateMap.delegates.size() > 0 ? this.delegateMap.delegates.size() : super.getViewTypeCount();
    }

    @Override
    public final int getItemViewType(int index) {
        // When delegates exist, the key of the last entry is returned whatever the item is.
        // items.get still throws for an index outside the list.
        if (this.delegateMap.delegates.size() > 0) {
            this.items.get(index);
            SparseArrayCompat delegates = this.delegateMap.delegates;
            int last = delegates.size() - 1;

            if (last < 0) {
                throw new IllegalArgumentException(StringHelper.concatIntBoth(index, "No ItemViewDelegate added that matches position=", " in data source"));
            } else {
                DataStreamItemDelegate delegate = (DataStreamItemDelegate) delegates.valueAt(last);
                delegate.getClass();
                return delegates.keyAt(last);
            }
        } else {
            return super.getItemViewType(index);
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // The id is simply the position, so ids change when items move.
        return (long) index;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ArrayList items = this.items;
        items.get(position);
        SparseArrayCompat delegates = this.delegateMap.delegates;
        // An empty delegate map makes every bind fail with IllegalArgumentException.
        int last = delegates.size() - 1;
        if (last < 0) {
            throw new IllegalArgumentException(StringHelper.concatIntBoth(position, "No ItemViewDelegate added that matches position=", " in data source"));
        }
        DataStreamItemDelegate delegate = (DataStreamItemDelegate) delegates.valueAt(last);
        delegate.getClass();
        ItemViewHolder holder;
        if (convertView == null) {
            // The new row is inflated against the parent without being attached. Its holder
            // becomes the tag so a recycled convertView can skip inflation.
            View itemView = LayoutInflater.from(this.context).inflate(2131492916, parent, false);
            holder = new ItemViewHolder();
            holder.itemView = itemView;
            holder.viewCache = new SparseArray<>();
            itemView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
            holder.getClass();
        }

        Object entry = items.get(position);
        // Binding only works when the concrete adapter is a DataStreamListAdapter. Any other
        // subclass throws ClassCastException here.
        DataStreamListAdapter adapter = (DataStreamListAdapter) this;
        CDSMessage.CDSItem item = (CDSMessage.CDSItem) entry;
        DataStreamActivity activity = adapter.activity;
        // The limits map is re-read from the activity on every bind, so changes there appear on
        // the next refresh.
        adapter.editedValues = activity.pageHistory;

        View marker = holder.getView(2131296424);
        if (marker != null) {
            marker.setVisibility(position == adapter.clickedPosition ? View.VISIBLE : View.GONE);
        }

        holder.setText2(2131296619, item.unit);
        // Labels are 1-based, so the item at position 0 with name "A" shows "1:A".
        holder.setText2(2131296614, position + 1 + ":" + item.name);
        holder.setText2(2131296620, item.value);
        holder.setText2(2131296619, item.unit);
        DataStreamFragment cds = adapter.footer;
        if (cds != null) {
            adapter.selectMode = cds.selectMode;
        }

        // The dirty flag decides whether the reference value and its companion view are shown.
        if (adapter.dirty) {
            holder.setText2(2131296617, item.ref);
            holder.getView(2131296617).setVisibility(View.VISIBLE);
            holder.getView(2131296618).setVisibility(View.VISIBLE);
        } else {
            holder.getView(2131296617).setVisibility(View.GONE);
            holder.getView(2131296618).setVisibility(View.GONE);
        }

        ChannelStats stats = adapter.editedValues.get(item.hexid);
        int nameColor = activity.getResources().getColor(2131099691);
        int valueColor = activity.getResources().getColor(2131099693);
        // Values outside the configured limits are highlighted and raise the alarm once
        if (stats != null && stats.hasLimits) {
            try {
                // A value or limit that does not parse as a float throws, and the catch keeps the
                // default colors.
                float value = Float.parseFloat(item.value);
                boolean outOfRange;
                // Both limits are inclusive. With limits 0 and 100, a value of 100 is in range and
                // 100.5 is out of range.
                if (Float.compare(value, Float.parseFloat(stats.lowerLimit)) >= 0
                        && Float.compare(value, Float.parseFloat(stats.upperLimit)) <= 0) {
                    outOfRange = false;
                } else {
                    outOfRange = true;
                }

                // alarmTriggered latches, so each stats object switches the activity to list mode
                // and refreshes the bottom bar only the first time a value goes out of range.
                if (!stats.alarmTriggered && outOfRange) {
                    stats.alarmTriggered = true;
                    activity.listMode = true;
                    DataStreamFragment footer = adapter.footer;
                    if (footer != null) {
                        footer.updateBottomBar();
                    }
                }

                if (outOfRange) {
                    nameColor = activity.getResources().getColor(2131099690);
                    valueColor = activity.getResources().getColor(2131099690);
                }
            } catch (Exception ignored) {}
        }

        holder.getView(2131296431).setVisibility(stats != null && stats.hasLimits ? View.VISIBLE : View.GONE);
        ((TextView) holder.getView(2131296614)).setTextColor(nameColor);
        ((TextView) holder.getView(2131296620)).setTextColor(valueColor);
        int checkIcon = adapter.isChecked(position) ? 2131623945 : 2131623946;
        ((ImageView) holder.getView(2131296430)).setImageResource(checkIcon);

        // Even and odd rows get alternating backgrounds.
        holder.getView(2131296482).setBackgroundResource(position % 2 == 0 ? 2131099716 : 2131099717);
        boolean expanded = adapter.selectedIndex == position;
        holder.getView(2131296481).getVisibility();
        holder.getView(2131296481).setVisibility(expanded ? View.VISIBLE : View.GONE);
        boolean numeric;
        // String.valueOf(Long.MAX_VALUE) has 19 characters, so only numeric strings of at most 18
        // characters count as numeric. For example, "1234567890123456789" does not.
        if (CommonUtils.isNumeric(item.value) && item.value.length() < String.valueOf(Long.MAX_VALUE).length()) {
            numeric = true;
        } else {
            numeric = false;
        }
        if (expanded) {
            ((ImageView) holder.getView(2131296339)).setImageResource(2131623967);
        } else {
            int chartIcon = numeric ? 2131623956 : 2131623955;
            ((ImageView) holder.getView(2131296339)).setImageResource(chartIcon);
        }

        holder.getView(2131296339).setTag(Integer.valueOf(position));
        // The chart toggle is disabled for non-numeric values, which matches ItemClickHandler's
        // rule that only numeric rows can be expanded.
        holder.getView(2131296339).setEnabled(numeric);
        holder.getView(2131296339).setOnClickListener(new ItemClickHandler(0, adapter, holder));
        if (expanded) {
            ChannelStats rangeStats = adapter.editedValues.get(item.hexid);
            if (rangeStats != null) {
                holder.setText2(2131296615, ChannelStats.formatValue(String.valueOf(rangeStats.maxValue)));
                holder.setText2(2131296616, ChannelStats.formatValue(String.valueOf(rangeStats.minValue)));
            }

            // An unparseable value is drawn as 0.
            float value = 0.0F;
            try {
                value = Float.parseFloat(item.value);
            } catch (Exception ignored) {}

            HashMap holders = adapter.holders;
            // The chart holders are keyed by position, so a holder stays tied to its position and
            // not to its item.
            DashboardHolder dashboardHolder = (DashboardHolder) holders.get(position);
            CombineLineView lineView = (CombineLineView) holder.getView(2131296475);
            // Reuse the cached chart holder only while it still draws into this row's view
            boolean reusable = false;
            if (dashboardHolder != null) {
                int hashCode = lineView.hashCode();
                CombineLineView previous = dashboardHolder.lineView;
                // A holder whose lineView is null compares against -1, which normally forces a new
                // holder.
                reusable = hashCode == (previous == null ? -1 : previous.hashCode());
            }
            if (!reusable) {
                // A new holder starts from reset time slots, replaces the cached entry and is
                // added to itemCache.
                lineView.resetTimeSlots();
                dashboardHolder = new DashboardHolder(lineView, holder.getView(2131296538));
                dashboardHolder.showLineView();
                holders.put(position, dashboardHolder);
                adapter.itemCache.add(lineView);
            }

            CombineLineView chartView = dashboardHolder.lineView;
            holder.setText2(2131296448, "X" + chartView.getZoomXNumber());
            holder.setText2(2131296449, "X" + chartView.getZoomY());
            // The first button is selected only in mode 1, and the second only in dashboard mode.
            holder.getView(2131296433).setSelected(dashboardHolder.mode == 1);
            holder.getView(2131296432).setSelected(dashboardHolder.isDashboardMode());
            try {
                ChannelStats limits = adapter.editedValues.get(item.hexid);
                float max;
                float min;
                if (limits != null) {
                    // The upper bound is the greater of the item's max and the recorded max, with
                    // an empty result giving 0. The lower bound is found the same way with min.
                    String maxText = CommonUtils.maxString(item.max, ChannelStats.formatValue(String.valueOf(limits.maxValue)));
                    max = !TextUtils.isEmpty(maxText) ? Float.parseFloat(maxText) : 0.0F;
                    String minText = CommonUtils.minString(item.min, ChannelStats.formatValue(String.valueOf(limits.minValue)));
                    if (!TextUtils.isEmpty(minText)) {
                        min = Float.parseFloat(minText);
                    } else {
                        min = 0.0F;
                    }
                } else {
                    max = 0.0F;
                    min = 0.0F;
                }

                // INVISIBLE hides these controls in dashboard mode but keeps their space in the
                // layout.
                holder.getView(2131296469).setVisibility(dashboardHolder.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
                holder.getView(2131296435).setVisibility(dashboardHolder.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
                boolean selectMode = adapter.selectMode;
                // The chart is fed only outside select mode. setDragging therefore always receives
                // false here.
                if (!selectMode) {
                    dashboardHolder.setDragging(selectMode);
                    dashboardHolder.update(min, max, value);
                    // Limit lines are drawn only when the item has limits, using the same strings
                    // that set the highlight colors above.
                    if (limits != null && limits.hasLimits) {
                        float upper = Float.parseFloat(limits.upperLimit);
                        float lower = Float.parseFloat(limits.lowerLimit);
                        ChartData config = dashboardHolder.xLine;
                        config.showLimits = true;
                        config.upperLimit = upper;
                        config.lowerLimit = lower;
                    }
                }
            } catch (Exception e) {
                // A parse failure here stops the chart update part way through, but the rest of
                // the row is still bound.
                e.printStackTrace();
            }
        }

        // Each control gets the row position as its tag, so the shared click listener can tell
        // which row was clicked.
        holder.getView(2131296430).setTag(Integer.valueOf(position));
        holder.getView(2131296433).setTag(Integer.valueOf(position));
        holder.getView(2131296432).setTag(Integer.valueOf(position));
        holder.getView(2131296434).setTag(Integer.valueOf(position));
        holder.getView(2131296435).setTag(Integer.valueOf(position));
        holder.getView(2131296460).setTag(Integer.valueOf(position));
        holder.getView(2131296345).setTag(Integer.valueOf(position));
        holder.getView(2131296461).setTag(Integer.valueOf(position));
        holder.getView(2131296431).setTag(Integer.valueOf(position));
        holder.getView(2131296483).setTag(Integer.valueOf(position));
        holder.getView(2131296430).setOnClickListener(adapter);
        holder.getView(2131296433).setOnClickListener(adapter);
        holder.getView(2131296432).setOnClickListener(adapter);
        holder.getView(2131296434).setOnClickListener(adapter);
        holder.getView(2131296460).setOnClickListener(adapter);
        holder.getView(2131296461).setOnClickListener(adapter);
        holder.getView(2131296345).setOnClickListener(adapter);
        holder.getView(2131296431).setOnClickListener(adapter);
        holder.getView(2131296483).setOnClickListener(adapter);
        // This control alone gets its own listener, which carries the position directly.
        holder.getView(2131296435).setOnClickListener(new ItemClickListener(adapter, position, 0));
        return holder.itemView;
    }
}
