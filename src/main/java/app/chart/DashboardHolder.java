/*
 * Drives one chart slot that shows a live value either as a scrolling line chart or as a gauge
 * with five scale labels. The constructor attaches a ChartData series to the line view and binds
 * the gauge views found in rootView. update then feeds each new value into whichever display mode
 * selects, widening the tracked min and max as it goes. setDragging and showLineView adjust the
 * line view's scrolling and visibility, and mode, min, max and dirty carry state between these
 * calls.
 */
package app.chart;

import com.draronex.appcore.R;
import app.chart.config.ChartData;

import android.view.View;
import android.widget.TextView;

import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.widget.DashboardView;

public final class DashboardHolder {
    // 1: line chart, 2: dashboard gauge
    public int mode;
    public CombineLineView lineView;
    public View rootView;
    public DashboardView dashboard;
    public TextView minLabel;
    public TextView lowerQuarterLabel;
    public TextView midLabel;
    public TextView upperQuarterLabel;
    public TextView maxLabel;
    public TextView valueLabel;
    /**
     * Set when min or max widened during an update; in line mode it is cleared after the redraw it
     * triggers.
     */
    public boolean dirty;
    public float max;
    public float min;
    public ChartData xLine;

    public DashboardHolder(CombineLineView lineView, View rootView) {
        mode = 1;
        xLine = new ChartData();
        dirty = false;
        this.lineView = lineView;
        this.rootView = rootView;
        // Reuses a series already registered under this view's id, so recreating the holder does
        // not add a second line. Otherwise a new series is keyed by the id and registered.
        if (lineView.findXLine(lineView.getId()) != null) {
            xLine = lineView.findXLine(lineView.getId());
        } else {
            xLine.seriesIndex = lineView.getId();
            lineView.setmListXLine(xLine);
        }

        bindViews();
    }

    /**
     * Builds 10^(n-1) as a digit string: n=3 gives "100", i.e. 100, and any n of 1 or less gives
     * 1. An n above 10 exceeds int range, and parseInt throws NumberFormatException.
     */
    public static int powerOfTen(int n) {
        StringBuilder sb = new StringBuilder("1");
        for (int i = 0; i < n - 1; i++) {
            sb.append("0");
        }
        return Integer.parseInt(sb.toString());
    }

    public final void update(float min, float max, float value) {
        if (mode == 1) {
            CombineLineView combineLineView = lineView;
            combineLineView.startScroll();
            // In line mode the bounds widen from the min and max passed in, not from value, and
            // they only move outward.
            if (this.max < max) {
                dirty = true;
                this.max = max;
            }
            if (this.min > min) {
                dirty = true;
                this.min = min;
            }
            combineLineView.getZoomX();
            combineLineView.getXcount();
            ChartData line = xLine;
            line.addSample(value);
            // If the view's series list no longer holds this holder's line, the view is stopped,
            // its list cleared and this line registered again so new samples stay visible.
            boolean contains = combineLineView.listXLine.contains(line);
            if (!contains) {
                combineLineView.running = false;
                combineLineView.listXLine.clear();
                combineLineView.setmListXLine(line);
            }
            line.points.size();
            // The view is redrawn here only when a bound widened.
            if (dirty) {
                combineLineView.invalidate();
                dirty = false;
            }
        } else if (isDashboardMode()) {
            // In gauge mode the bounds follow the observed values themselves and ignore the min
            // and max arguments.
            if (value > this.max) {
                dirty = true;
                this.max = value;
            }
            if (this.min > value) {
                dirty = true;
                this.min = value;
            }

            // A single repeated value would give a zero span, so max is nudged up by one.
            if (this.min == this.max) {
                this.max++;
                dirty = true;
            }

            // Rounds max up to the next multiple of its leading power of ten. Max 345 has 3
            // integer digits, so the step is 100 and (int)3.45 + 1 = 4, giving a gauge max of 400.
            dashboard.setMax(((int) (this.max / powerOfTen(String.valueOf(Math.abs((int) this.max)).length())) + 1) * powerOfTen(String.valueOf(Math.abs((int) this.max)).length()));

            // A negative min rounds one step further down: -37 with step 10 gives (int)-3.7 - 1 =
            // -4, i.e. -40. A non-negative min is truncated, so 37 becomes 30 and 0 stays 0.
            if (!(this.min >= 0)) {
                dashboard.setMin(((int) (this.min / powerOfTen(String.valueOf(Math.abs((int) this.min)).length())) - 1) * powerOfTen(String.valueOf(Math.abs((int) this.min)).length()));
            } else {
                dashboard.setMin((int) (this.min / powerOfTen(String.valueOf(Math.abs((int) this.min)).length())) * powerOfTen(String.valueOf(Math.abs((int) this.min)).length()));
            }
            if (dashboard != null) {
                dashboard.invalidate();
                // q is a quarter of max-min. With max 400 and min -40, q is 110, giving labels
                // 290, 180 and 70.
                float q = dashboard.getMax() - dashboard.getMin();
                q = q / 4 * 1.00f;
                maxLabel.setText(String.valueOf((float) dashboard.getMax()));
                minLabel.setText(String.valueOf((float) dashboard.getMin()));
                if (q == 0) {
                    upperQuarterLabel.setText(String.valueOf(dashboard.getMax() - q));
                    midLabel.setText(String.valueOf(dashboard.getMax() - 2 * q));
                    lowerQuarterLabel.setText(String.valueOf(dashboard.getMin() + q));
                } else {
                    upperQuarterLabel.setText(String.valueOf(dashboard.getMax() - q));
                    midLabel.setText(String.valueOf(dashboard.getMax() - 2 * q));
                    lowerQuarterLabel.setText(String.valueOf(dashboard.getMin() + q));
                }
            }
            valueLabel.setText(String.valueOf(value));
            dashboard.setVelocity(value);
        }
    }

    /**
     * Looks up the gauge and its labels inside rootView; with no rootView they all remain null.
     */
    public void bindViews() {
        final View root = rootView;
        if (root == null) {
            return;
        }
        dashboard = root.findViewById(R.id.dashboard_view);
        minLabel = root.findViewById(R.id.min_label);
        lowerQuarterLabel = root.findViewById(R.id.qt_label);
        midLabel = root.findViewById(R.id.mid_label);
        upperQuarterLabel = root.findViewById(R.id.upper_qt_label);
        maxLabel = root.findViewById(R.id.max_label);
        valueLabel = root.findViewById(R.id.value_label);
    }

    public final boolean isDashboardMode() {
        return mode == 2;
    }

    /**
     * While the line view is hidden, scrolling stops outright; while it is visible, dragging only
     * toggles the paused flag.
     */
    public final void setDragging(boolean dragging) {
        final CombineLineView lv = lineView;
        if (lv.getVisibility() != View.VISIBLE) {
            lv.stopScroll();
        } else {
            lv.paused = dragging;
        }
    }

    public final void showLineView() {
        boolean currentlyDashboard = (mode == 1);
        View lv = lineView;
        // Nothing to do when already in line mode with the line visible. Otherwise the mode
        // switches, the chart is shown and the gauge container rootView is hidden.
        if (currentlyDashboard && lv.getVisibility() == View.VISIBLE) return;
        mode = 1;
        lv.setVisibility(View.VISIBLE);
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves mode at 0, which matches neither branch of update, with lineView and rootView null.
     */
    public DashboardHolder() {
    }
}
