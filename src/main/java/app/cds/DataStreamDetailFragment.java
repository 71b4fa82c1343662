/*
 * Shows one data-stream item in detail: its name, value and unit, a status icon, min/max labels,
 * and a line chart plus dashboard driven through a DashboardHolder. A showMode message makes its
 * first item the tracked one and resets the chart. Every later message is searched for that item
 * by hexid, colored against the user's limits and fed to the holder. The limits live in
 * ChannelStats entries of the activity's pageHistory, keyed by the same hexid; the range dialog
 * reads them in onClick and writes them back in onRangeConfirmed. onRefresh clears the tracked id,
 * so the next showMode message chooses again.
 */
package app.cds;

import com.draronex.appcore.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chart.DashboardHolder;
import app.chart.config.ChartData;
import app.chart.config.DataStreamFragment;
import app.chart.config.ShowMode;
import app.dialog.OnRangeConfirmedListener;
import app.dialog.RangeDialog;
import app.stats.ChannelStats;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.widget.DashboardView;

import java.util.HashMap;

public class DataStreamDetailFragment extends DataStreamFragment
        implements View.OnClickListener, OnRangeConfirmedListener {
    public TextView zoomXText;
    public TextView zoomYText;
    public View chartLayout;
    public RangeDialog rangeDialog;
    public TextView maxText;
    public TextView minText;
    public TextView unitText;
    public ImageView rangeIcon;
    public TextView nameText;
    public TextView valueText;
    /**
     * Hex id of the tracked item, set from the first item of a showMode message and used as the
     * pageHistory key for its ChannelStats.
     */
    public String itemHexId;
    public ImageView prevButton;
    public ImageView rangeEditButton;
    public DashboardHolder rangeDialogHelper;
    public DashboardView dashboard;
    public CombineLineView lineChart;
    /**
     * Becomes true once a value has been shown for the tracked item; together with zoomFlag it
     * stops further updates in handleMessage.
     */
    public boolean hasValue = false;
    public ImageView statusIcon;

    @Override
    public final void onPageChanged() {
        // Switching pages drops the tracked item, so the next showMode message picks a new one.
        onRefresh();
    }

    @Override
    public final void onRangeConfirmed(String max, String min) {
        // Expects pageHistory to hold an entry for itemHexId. The limits are stored as the typed
        // strings and are parsed to floats only in handleMessage.
        HashMap pageHistory = this.activity.pageHistory;
        ChannelStats stats = (ChannelStats) pageHistory.get(itemHexId);
        stats.hasLimits = true;
        stats.upperLimit = max;
        stats.lowerLimit = min;
        pageHistory.put(itemHexId, stats);
    }

    @Override
    public final int getLayoutId2() {
        return R.layout.activity_ds_line;
    }

    @Override
    public final void initViews() {
        findViewById(R.id.button_reset_zoom).setOnClickListener(this);
        findViewById(R.id.button_zoom_line).setOnClickListener(this);
        findViewById(R.id.button_reset_lgh).setOnClickListener(this);

        zoomXText = (TextView) findViewById(R.id.text_zoom_x);
        zoomYText = (TextView) findViewById(R.id.text_zoom_y);
        chartLayout = findViewById(R.id.chart_layout);

        rangeDialog = new RangeDialog(getContext());
        rangeDialog.listener = this;

        maxText = (TextView) findViewById(R.id.text_max);
        minText = (TextView) findViewById(R.id.text_min);
        unitText = (TextView) findViewById(R.id.text_unit);

        rangeIcon = (ImageView) findViewById(R.id.image_label_point);
        rangeIcon.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.text_data_name);
        valueText = (TextView) findViewById(R.id.text_data_value);
        statusIcon = (ImageView) findViewById(R.id.image_label_1);
        rangeEditButton = (ImageView) findViewById(R.id.image_edit_clip);
        prevButton = (ImageView) findViewById(R.id.image_param_detail_img);
        prevButton.setImageResource(R.mipmap.prev);
        prevButton.setOnClickListener(this);

        rangeEditButton.setOnClickListener(this);
        statusIcon.setOnClickListener(this);
        dashboard = (DashboardView) findViewById(R.id.dashboard_warning);
        lineChart = (CombineLineView) findViewById(R.id.best_chart_view);

        findViewById(R.id.spacing_small_2).setVisibility(View.GONE);

        // The holder owns the chart data (xLine) and the line view that handleMessage and the zoom
        // buttons work on.
        rangeDialogHelper = new DashboardHolder(lineChart, dashboard);
        if (this.rootView != null) {
            rangeDialogHelper.showLineView();
        }
    }

    @Override
    public final void onRefresh() {
        // With the id cleared, handleMessage finds no matching item until a showMode message sets
        // it again.
        itemHexId = "";
        hasValue = false;
    }

    @Override
    public void onClick(View v) {
        // Both the back arrow and the status icon return to the previous page.
        if (v.getId() == R.id.image_param_detail_img
                || v.getId() == R.id.image_label_1) {
            if (this.activity != null) {
                this.activity.switchPage(ShowMode.SHOW_PREV, null, null).onHide();
            }
        } else if (v.getId() == R.id.image_edit_clip
                || v.getId() == R.id.image_label_point) {
            ChannelStats stats = (ChannelStats) this.activity.pageHistory.get(itemHexId);
            // The fields are cleared first, so a channel without limits never shows values left
            // over from another channel.
            rangeDialog.topEdit.setText("");
            rangeDialog.bottomEdit.setText("");
            if (stats.hasLimits) {
                String max = stats.upperLimit;
                String min = stats.lowerLimit;
                rangeDialog.topEdit.setText(max);
                rangeDialog.bottomEdit.setText(min);
            }
            rangeDialog.show2();
        } else if (v.getId() == R.id.button_reset_zoom) {
            if (rangeDialogHelper.lineView != null) {
                rangeDialogHelper.lineView.resetTimeSlots();
                rangeDialogHelper.lineView.invalidate();
            }
        } else if (v.getId() == R.id.button_zoom_line) {
            if (rangeDialogHelper.lineView != null) {
                // Zoom steps through 1, 2, 3 and wraps: from 3 the increment gives 4, which is
                // reset to 1.
                ++rangeDialogHelper.lineView.zoomIndex;
                if (rangeDialogHelper.lineView.zoomIndex > 3) {
                    rangeDialogHelper.lineView.zoomIndex = 1;
                }
                rangeDialogHelper.lineView.setZoomY(rangeDialogHelper.lineView.zoomIndex);
                rangeDialogHelper.lineView.invalidate();
            }
        } else if (v.getId() == R.id.button_reset_lgh) {
            if (rangeDialogHelper.lineView != null) {
                // Restores the default zoom: Y level 1 and an X value of 10.
                rangeDialogHelper.lineView.zoomFactor = 1;
                rangeDialogHelper.lineView.zoomIndex = 1;
                rangeDialogHelper.lineView.setZoomY(1);
                rangeDialogHelper.lineView.setZoomX(10);
                rangeDialogHelper.lineView.invalidate();
            }
        }

        // This runs after every branch, page switches included, so both labels show the line
        // view's current zoom with an "X" prefix.
        zoomXText.setText("X" + rangeDialogHelper.lineView.getZoomXNumber());
        zoomYText.setText("X" + rangeDialogHelper.lineView.getZoomY());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (lineChart != null) {
            try {
                // Failures while stopping the chart scroll are ignored, so teardown still
                // completes.
                lineChart.stopScroll();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void applyZoom(int zoomLevel) {

    }

    @Override
    public final void handleMessage(CDSMessage msg) {
        HashMap<String, ChannelStats> pageHistory = this.activity.pageHistory;
        // A showMode message opens the page. Its first item becomes the tracked one, and the chart
        // points and the holder's extremes are zeroed before any new point is drawn.
        if (msg.showMode) {
            itemHexId = msg.items[0].hexid;
            ChannelStats stats = pageHistory.get(itemHexId);
            lineChart.resetTimeSlots();

            // Reset chart data
            ChartData chartData = rangeDialogHelper.xLine;
            chartData.axisFixed = false;
            chartData.maxValue = 0.0F;
            chartData.minValue = 0.0F;
            chartData.points.clear();
            CombineLineView lineView = rangeDialogHelper.lineView;
            lineView.resetTimeSlots();
            // The series is tagged with the line view's id before the data is attached to that
            // view.
            chartData.seriesIndex = lineView.getId();
            lineView.setmListXLine(chartData);
            rangeDialogHelper.max = 0.0F;
            rangeDialogHelper.min = 0.0F;
        }
        // Once a value is on screen and zoomFlag is set, later messages leave the display
        // unchanged.
        if (hasValue && zoomFlag) return;
        // A missing chart layout means the views are not set up yet.
        if (chartLayout == null) return;

        CDSMessage.CDSItem targetItem = null;
        // Only the tracked item is used; a message that does not contain it changes nothing.
        for (int i = 0; i < msg.items.length; ++i) {
            if (msg.items[i].hexid.equals(itemHexId)) {
                targetItem = msg.items[i];
                break;
            }
        }
        if (targetItem == null) return;

        ChannelStats stats = pageHistory.get(itemHexId);
        // Limits count only when a ChannelStats entry exists and has them set.
        boolean hasRange = stats != null && stats.hasLimits;
        rangeIcon.setVisibility(hasRange ? View.VISIBLE : View.GONE);
        nameText.setText(targetItem.name);
        valueText.setText(targetItem.value);
        unitText.setText(targetItem.unit);
        hasValue = true;

        // Values that match NUMBER_PATTERN get the orange warning icon; empty or non-matching
        // values get the empty icon.
        boolean isNumeric = !TextUtils.isEmpty(targetItem.value)
                && NUMBER_PATTERN.matcher(targetItem.value).matches();
        statusIcon.setImageResource(isNumeric ?
                R.mipmap.icon_warning_orange : R.mipmap.icon_null);

        int warningColor = activity.getResources().getColor(R.color.warning);
        int blueColor = activity.getResources().getColor(R.color.blue_text);

        // A value outside the limits turns both the name and the value to the error color. For
        // example, with limits 10 to 50 and a value of 60, 60 > 50 triggers it. The axis is then
        // fixed to the limits. If the value or a limit does not parse, this is all skipped,
        // leaving the default colors and a free axis.
        if (hasRange) {
            try {
                float value = Float.parseFloat(targetItem.value);
                float min = Float.parseFloat(stats.lowerLimit);
                float max = Float.parseFloat(stats.upperLimit);
                if (value < min || value > max) {
                    warningColor = activity.getResources().getColor(R.color.error);
                    blueColor = activity.getResources().getColor(R.color.error);
                }
                rangeDialogHelper.xLine.axisFixed = true;
                rangeDialogHelper.xLine.yOffset = min;
                rangeDialogHelper.xLine.scale = max;
            } catch (Exception e) {
            }
        }

        nameText.setTextColor(warningColor);
        valueText.setTextColor(blueColor);

        // The min/max labels come from the channel's stats. When stats is null nothing here runs.
        // A non-numeric value leaves the labels set but skips the holder update.
        try {
            minText.setText(ChannelStats.formatValue(String.valueOf(stats.minValue)));
            maxText.setText(ChannelStats.formatValue(String.valueOf(stats.maxValue)));
            float value = Float.parseFloat(targetItem.value);
            rangeDialogHelper.update(stats.maxValue, stats.minValue, value);
        } catch (Exception e) {
        }
    }
}
