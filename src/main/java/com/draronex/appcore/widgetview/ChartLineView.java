/*
 * Draws a line chart of DataPoint values over time on a Canvas, with five Y labels from maximum to
 * minimum, eleven seconds labels along X and a touch cursor that snaps to the nearest point.
 * onLayout must run first, because onDraw places everything from viewWidth and plotHeight.
 * onTouchEvent records touchX and the touchActive and showCursor flags, then invalidates, and
 * onDraw turns them into selectedIndex, a red cursor and a tooltip. Each draw rebuilds pointMap,
 * which links indices to screen positions. When holder is set, its host is cast to
 * CSVDataTraceActivity and the selected index is copied to every other chart in that activity's
 * cache.
 */
package com.draronex.appcore.widgetview;

import app.chart.config.DataPoint;

import app.touch.PointerState;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.UrlFormats;

import patch.PatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChartLineView extends View {
    /**
     * Two line colors; the constructor picks index 1 or 0 from AppUtils.cachedAuthority.
     */
    public static final int[] LINE_COLORS = {Color.parseColor("#0770EB"), Color.parseColor("#DEB518")};
    public final Paint axisPaint;
    /**
     * Only a nonzero index gets a tooltip in onDraw. Other charts also write this field when they
     * sync their cursor to this chart.
     */
    public int selectedIndex;
    public final Paint tooltipBgPaint;
    public final Paint tooltipTextPaint;
    public final float tickLength;
    public final float topPadding;
    public final float leftPadding;
    /**
     * Holds the raw touch x from onTouchEvent until onDraw snaps it to the selected point's x.
     */
    public float touchX;
    public float touchY;
    /**
     * onDraw searches for the nearest point only while this is true; ACTION_DOWN and ACTION_MOVE
     * set it.
     */
    public boolean touchActive;
    /**
     * onDraw reads unit from this bean for the tooltip and compares the bean to find this chart in
     * the activity cache, so it must be non-null once a tooltip can be drawn.
     */
    public CsvItemBean csvItem;
    /**
     * When non-null, its host must be a CSVDataTraceActivity, because onDraw casts it without a
     * check.
     */
    public PatchManager holder;
    public boolean showCursor;
    public final int xDivisions;
    public final Paint accentPaint;
    /**
     * Largest value rounded to two decimals, updated on each draw.
     */
    public float maxValue;
    public final Paint gridPaint;
    public final Rect valueTextRect = new Rect();
    public final Rect timeTextRect = new Rect();
    /**
     * Maps each Integer index of points to a PointerState that holds the point's screen position
     * and its DataPoint.
     */
    public final HashMap pointMap = new HashMap();
    public final Paint linePaint;
    public final Paint labelPaint;
    /**
     * Treated as ordered by timestamp, because the first and last entries set the time range and x
     * positions grow by timestamp differences.
     */
    public ArrayList points = null;
    public int viewWidth;
    /**
     * Height minus topMargin and topPadding, set in onLayout; the X axis sits at plotHeight +
     * topPadding.
     */
    public int plotHeight;
    /**
     * An eighth of the view height, which leaves room under the X axis for the time labels.
     */
    public int topMargin = 0;

    public ChartLineView(Context context) {
        this(context, null);
    }

    public ChartLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Paddings and tick length are fixed pixel values, and leftPadding is reserved on the right
     * side as well. Each paint gets its color here, but onDraw later changes axisPaint's color and
     * stroke.
     */
    public ChartLineView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.leftPadding = 55.0F;
        this.topPadding = 15.0F;
        this.tickLength = 5.0F;
        this.touchActive = false;
        this.xDivisions = 10;
        this.showCursor = true;
        this.axisPaint = new Paint();
        this.axisPaint.setAntiAlias(true);
        this.tooltipBgPaint = new Paint();
        this.tooltipBgPaint.setAntiAlias(true);
        this.tooltipTextPaint = new Paint();
        this.tooltipTextPaint.setAntiAlias(true);
        this.accentPaint = new Paint();
        this.accentPaint.setAntiAlias(true);
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(1.3F);
        this.points = new ArrayList();
        this.gridPaint = new Paint();
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setColor(Color.parseColor("#D3D3D3"));
        this.gridPaint.setStrokeWidth(1.0F);
        // Grid lines are dashed, 6 px drawn and 3 px blank.
        this.gridPaint.setPathEffect(new DashPathEffect(new float[]{6.0F, 3.0F}, 0.0F));
        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(10.0F);
        this.labelPaint.setStyle(Paint.Style.STROKE);
        this.labelPaint.setStrokeWidth(1.0F);
        // When the authority string matches this literal, all four accent paints use the second
        // color; otherwise they use the first.
        if (TextUtils.equals(AppUtils.cachedAuthority, "com.ralmezo.NITRO")) {
            this.accentPaint.setColor(LINE_COLORS[1]);
            this.linePaint.setColor(LINE_COLORS[1]);
            this.axisPaint.setColor(LINE_COLORS[1]);
            this.labelPaint.setColor(LINE_COLORS[1]);
        } else {
            this.linePaint.setColor(LINE_COLORS[0]);
            this.accentPaint.setColor(LINE_COLORS[0]);
            this.axisPaint.setColor(LINE_COLORS[0]);
            this.labelPaint.setColor(LINE_COLORS[0]);
        }

    }

    /**
     * Returns the first value, then the largest after it, so negative data is handled; an empty
     * list gives 0.
     */
    private float getRealMaxValue() {
        float maxValue = 0.0F;

        for (int i = 0; i < this.points.size(); ++i) {
            if (i == 0) {
                maxValue = ((DataPoint) this.points.get(i)).value;
            } else if (((DataPoint) this.points.get(i)).value > maxValue) {
                maxValue = ((DataPoint) this.points.get(i)).value;
            }
        }

        return maxValue;
    }

    /**
     * Returns the smallest value the same way as the maximum; an empty list gives 0.
     */
    private float getRealMinValue() {
        float minValue = 0.0F;

        for (int i = 0; i < this.points.size(); ++i) {
            if (i == 0) {
                minValue = ((DataPoint) this.points.get(i)).value;
            } else if (((DataPoint) this.points.get(i)).value < minValue) {
                minValue = ((DataPoint) this.points.get(i)).value;
            }
        }

        return minValue;
    }

    /**
     * Scans pointMap linearly. The strict comparison keeps the earlier index on ties, and an empty
     * map gives 0.
     */
    private int nearestIndex(float x) {
        int nearest = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < this.points.size(); ++i) {
            PointerState state = (PointerState) this.pointMap.get(i);
            if (state != null && Math.abs(state.point.x - x) < best) {
                best = Math.abs(state.point.x - x);
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing, not even axes, when there are no points.
        if (this.points != null && this.points.size() != 0) {
            float realMaxValue = this.getRealMaxValue();
            // Formats with pattern ##0.00 and parses the result back, so the maximum is cut to two
            // decimals, e.g. 30.0049 becomes 30.00.
            String maxValue = UrlFormats.createDecimalFormat("##0.00").format(realMaxValue);
            this.maxValue = Float.valueOf(maxValue);
            float realMinValue = this.getRealMinValue();
            float minValue = Float.valueOf(UrlFormats.createDecimalFormat("##0.00").format(realMinValue));
            String.valueOf(Math.abs(minValue)).getClass();
            float yAxisTickCount = 4;

            // The value range is split into four steps over the plot height. For example, min 10,
            // max 30 and plotHeight 400 give a step of 5 and a tick height of 100, so labels 30,
            // 25, 20, 15 and 10 sit at y 15, 115, 215, 315 and 415.
            float maxValue1 = this.maxValue - minValue;
            float step = maxValue1 / yAxisTickCount;
            float yAxisHeight = 1.0F * this.plotHeight;
            float yAxisTickHeight = yAxisHeight / (yAxisTickCount * 1.0F);
            this.axisPaint.setColor(Color.parseColor("#666666"));
            // Draws the Y axis down the left padding, then the X axis along the baseline, ending
            // leftPadding short of the right edge.
            canvas.drawLine(this.leftPadding, this.topPadding, this.leftPadding, this.plotHeight + this.topPadding, this.axisPaint);
            canvas.drawLine(this.leftPadding, this.plotHeight + this.topPadding, this.viewWidth - this.leftPadding, this.plotHeight + this.topPadding, this.axisPaint);
            float tickEndX = this.leftPadding - this.tickLength;
            float currentY = this.topPadding;
            float currentValue = this.maxValue;
            Rect textBounds = new Rect();
            // The text height is measured once from the maximum label and used to center every
            // tick label on its tick.
            this.axisPaint.getTextBounds(String.valueOf(currentValue), 0, String.valueOf(currentValue).length(), textBounds);
            float fontMetricsHeight = 1.0F * textBounds.height();

            // Five ticks from top to baseline; the grid line is skipped on the last one because
            // the X axis already lies there.
            for (int i = 0; i <= 4; ++i) {
                canvas.drawLine(this.leftPadding, currentY, tickEndX, currentY, this.axisPaint);
                String tickStr = UrlFormats.createDecimalFormat("##0.00").format(currentValue);
                currentValue -= step;
                this.axisPaint.getTextBounds(tickStr, 0, tickStr.length(), textBounds);
                // Right-aligns each label so it ends where its tick ends.
                canvas.drawText(tickStr, tickEndX - textBounds.width(), currentY + fontMetricsHeight / 2.0F, this.labelPaint);
                if (i != 4) {
                    Path path = new Path();
                    path.moveTo(this.leftPadding, currentY);
                    path.lineTo(this.viewWidth - this.leftPadding, currentY);
                    canvas.drawPath(path, this.gridPaint);
                }

                currentY += yAxisTickHeight;
            }
            this.axisPaint.setColor(Color.parseColor("#D3D3D3"));

            float xAxisWidth = this.viewWidth - 2.0F * this.leftPadding;
            float xAxisTickWidth = xAxisWidth / (float) this.xDivisions;

            long startTime = ((DataPoint) this.points.get(0)).timestamp;
            long endTime = ((DataPoint) this.points.get(this.points.size() - 1)).timestamp;
            // Integer millisecond step, so labels show offsets from the first timestamp. For
            // example, a 12345 ms span gives a step of 1234 and labels 0.0 s, 1.234 s and so on up
            // to 12.34 s, each centered under its division.
            long timeInterval = (endTime - startTime) / this.xDivisions;
            float labelX = this.leftPadding;
            Rect textRect = new Rect();

            for (int i = 0; i <= this.xDivisions; ++i) {
                long timeValue = i * timeInterval;
                String label = 1.0F * (float) timeValue / 1000.0F + " s";
                this.labelPaint.getTextBounds(label, 0, label.length(), textRect);
                canvas.drawText(label, labelX - textRect.width() / 2, this.plotHeight + this.topPadding + 2 * textRect.height(), this.labelPaint);
                labelX += xAxisTickWidth;
            }

            // Cleared before rebuilding so that no index from an earlier, longer list keeps a
            // stale position.
            this.pointMap.clear();
            Path line = new Path();
            long timeRange = ((DataPoint) this.points.get(this.points.size() - 1)).timestamp - ((DataPoint) this.points.get(0)).timestamp;
            long prevTime = ((DataPoint) this.points.get(0)).timestamp;
            float prevValue = ((DataPoint) this.points.get(0)).value;
            // Pixels per millisecond. Each x is leftPadding + (t - t0) * xScale, so the last point
            // lands on viewWidth - leftPadding.
            float xScale = xAxisWidth / (float) timeRange;
            realMinValue = this.getRealMinValue();
            minValue = Float.valueOf(UrlFormats.createDecimalFormat("##0.00").format(realMinValue));
            String.valueOf(Math.abs(minValue)).getClass();
            // When all values round to the same number, step is 0 and yScale is 0, so every point
            // is drawn on the baseline.
            float yScale = step == 0.0F ? 0.0F : yAxisTickHeight / step;
            float x = prevValue - minValue;
            float absDiff = Math.abs(x);
            // Y is measured up from the baseline. With the example above (yScale 20 px per unit),
            // value 20 sits 200 px up at y 400 - 200 + 15 = 215, which is level with the 20 label.
            float scaledY = this.plotHeight - absDiff * yScale + this.topPadding;
            PointerState startPoint = new PointerState();
            startPoint.point = new PointF(this.leftPadding, scaledY);
            startPoint.target = (DataPoint) this.points.get(0);
            this.pointMap.put(0, startPoint);
            line.moveTo(this.leftPadding, scaledY);
            float cumulativeX = this.leftPadding;

            long timeDiff;
            float valueDelta;
            for (int i = 1; i < this.points.size(); ++i) {
                DataPoint pt = (DataPoint) this.points.get(i);
                timeDiff = pt.timestamp;
                valueDelta = pt.value;
                long actualTimeDiff = timeDiff - prevTime;
                // x builds up from timestamp differences instead of indices, so unevenly spaced
                // samples keep their true spacing.
                cumulativeX += (float) actualTimeDiff * xScale;
                float valueDiff = valueDelta - minValue;
                float scaledValue = Math.abs(valueDiff) * yScale;
                float plotY = this.plotHeight - scaledValue + this.topPadding;
                PointerState ptState = new PointerState();
                ptState.point = new PointF(cumulativeX, plotY);
                ptState.target = (DataPoint) this.points.get(i);
                this.pointMap.put(i, ptState);
                line.lineTo(cumulativeX, plotY);
                prevTime = timeDiff;
            }

            canvas.drawPath(line, this.linePaint);

            // The selected index is the point whose timestamp-based x position, computed above,
            // lies nearest to touchX. Example: touchX 255 selects the point drawn closest to 255.
            if (this.touchX >= this.leftPadding && this.touchActive) {
                this.selectedIndex = this.nearestIndex(this.touchX);
                if (this.pointMap.containsKey(this.selectedIndex)) {
                    PointerState selectedPoint = (PointerState) this.pointMap.get(this.selectedIndex);

                    this.axisPaint.setColor(Color.RED);
                    // Snaps the stored touch position to the data point, so the tooltip and the
                    // vertical cursor line are anchored on the curve.
                    this.touchX = selectedPoint.point.x;
                    this.touchY = selectedPoint.point.y;
                    canvas.drawCircle(this.touchX, this.touchY, 8F, this.axisPaint);
                    this.axisPaint.setStrokeWidth(2F);
                    canvas.drawLine(this.touchX, selectedPoint.point.y,
                            this.touchX, this.plotHeight + this.topPadding, this.axisPaint);

                    // Sync happens only while a touch keeps showCursor true and the chart has a
                    // holder.
                    if (this.holder != null && this.showCursor) {
                        float newPos = this.touchX;
                        this.getId();
                        int nextIndex = this.selectedIndex;
                        ArrayList xPoints = this.points;
                        CsvItemBean name = this.csvItem;
                        CSVDataTraceActivity activity = (CSVDataTraceActivity) this.holder.host;
                        // pendingCount is always updated, but the other charts, the time text and
                        // the adapter change only when loadedCount shows a new index.
                        activity.pendingCount = nextIndex;
                        if (activity.loadedCount != nextIndex) {
                            activity.loadedCount = nextIndex;
                            if (nextIndex < xPoints.size()) {
                                // Seconds since the first point, shown with two decimals in the
                                // activity's valueText.
                                float seconds = (((DataPoint) xPoints.get(nextIndex)).timestamp - ((DataPoint) xPoints.get(0)).timestamp) / 1000.0F;
                                String timeLabel = UrlFormats.createDecimalFormat("##0.00").format(seconds);
                                activity.valueText.setText(timeLabel);
                                // Move the cursor of every other chart to the same index
                                for (Map.Entry entry : activity.cache.entrySet()) {
                                    // The entry whose bean equals this chart's csvItem is this
                                    // chart, so it is skipped.
                                    if (entry != null && ((CsvItemBean) entry.getValue()).equals(name)) {
                                        continue;
                                    }
                                    ChartLineView chart = (ChartLineView) entry.getKey();
                                    int index = activity.pendingCount;
                                    // Each other chart gets its own bean, a fresh copy of that
                                    // bean's xPoints, this chart's touch x and the shared index.
                                    // Its touchActive is left unchanged, so unless that chart is
                                    // being touched itself, its redraw goes straight to the
                                    // tooltip block and does not sync back.
                                    CsvItemBean bean = chart.csvItem = (CsvItemBean) entry.getValue();
                                    if (chart.points == null) {
                                        chart.points = new ArrayList();
                                    }
                                    chart.touchX = newPos;
                                    chart.points.clear();
                                    chart.selectedIndex = index;
                                    chart.points.addAll(bean.xPoints);
                                    chart.invalidate();
                                }
                            }
                            // Called on every index change, even when the index is past the end of
                            // the list.
                            activity.secondAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // selectedIndex stays set after the finger lifts, so the tooltip and cursor stay on
            // screen until a new selection is made; index 0 never shows them.
            if (this.selectedIndex != 0) {
                this.tooltipBgPaint.setColor(Color.parseColor("#E5E1EBFA"));
                int rectHeight = this.plotHeight / 3;
                this.tooltipTextPaint.setColor(Color.parseColor("#333333"));
                this.tooltipTextPaint.setTextSize(14.0F);
                this.tooltipTextPaint.setAntiAlias(true);
                PointerState startPointState = (PointerState) this.pointMap.get(0);
                PointerState selectedPointState = (PointerState) this.pointMap.get(this.selectedIndex);
                if (selectedPointState != null && selectedPointState.target != null) {
                    // The X line shows seconds since the first point with two decimals. The Y line
                    // shows the raw value, plus " ｜ unit" only when the bean has a non-empty unit.
                    float timeDelta = (float) (selectedPointState.target.timestamp - startPointState.target.timestamp);
                    float timePart = 1.0F * timeDelta / 1000.0F;
                    String xPart = UrlFormats.createDecimalFormat("##0.00").format(timePart);
                    String xDim = "X : " + xPart + " (s)";
                    String valuePart = "Y : " + selectedPointState.target.value;
                    String tempText0 = TextUtils.isEmpty(this.csvItem.unit) ? "" : " ｜ " + this.csvItem.unit;
                    String tempTextY = valuePart + tempText0;
                    this.tooltipTextPaint.getTextBounds(xDim, 0, xDim.length(), this.valueTextRect);
                    this.tooltipTextPaint.getTextBounds(tempTextY, 0, tempTextY.length(), this.timeTextRect);
                    // The box is as wide as the wider text plus 22 px of padding on each side.
                    int maxWidth = Math.max(this.valueTextRect.width(), this.timeTextRect.width()) + 2 * 22;
                    float rectRight;
                    float rectTop;
                    float rectBottom;
                    float rectLeft;
                    float tx;
                    // The box flips to the left of the cursor when it would pass the plot's right
                    // edge. For example, viewWidth 1080, touchX 950 and width 180 give 1130 >
                    // 1025, so the box spans 770 to 950.
                    if (this.touchX + maxWidth > this.viewWidth - this.leftPadding) {
                        rectRight = this.touchX;
                        rectLeft = rectRight - maxWidth;
                        rectTop = this.touchY;
                        rectBottom = rectTop + rectHeight;
                        if (rectTop < 0.0F) {
                            rectTop = 0.0F;
                            rectBottom = rectTop + rectHeight;
                        }

                        if (rectBottom > this.getHeight()) {
                            // When clamped at the bottom, the box is lifted by topPadding above
                            // the view's bottom edge.
                            rectBottom = this.getHeight() - this.topPadding;
                            rectTop = rectBottom - rectHeight;
                        }
                    } else if (this.touchX < this.leftPadding) {
                        rectTop = this.touchY;
                        rectBottom = rectTop + rectHeight;
                        rectLeft = this.leftPadding;
                        rectRight = rectLeft + maxWidth;
                        if (rectTop < 0.0F) {
                            rectTop = 0.0F;
                            rectBottom = rectTop + rectHeight;
                        }

                        if (rectBottom > this.getHeight()) {
                            rectBottom = this.getHeight() - this.topPadding;
                            rectTop = rectBottom - rectHeight;
                        }
                    } else {
                        // By default the box starts at the cursor and opens to the right and down
                        // from the point.
                        rectLeft = this.touchX;
                        rectRight = rectLeft + maxWidth;
                        rectTop = this.touchY;
                        rectBottom = rectTop + rectHeight;
                        if (rectTop < 0.0F) {
                            rectTop = 0.0F;
                            rectBottom = rectTop + rectHeight;
                        }

                        if (rectBottom > this.getHeight()) {
                            rectBottom = this.getHeight() - this.topPadding;
                            rectTop = rectBottom - rectHeight;
                        }
                    }

                    canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, this.tooltipBgPaint);
                    tx = rectLeft + 22F;
                    // Both text lines are offset by a sixth of the box height, plus 14 px and 28
                    // px, from the box top.
                    float xRectHeight = rectHeight / 6;
                    float paddingAddedX = 14F;
                    float paddingAddedY = 28F;
                    canvas.drawText(xDim, tx, rectTop + paddingAddedX + xRectHeight, this.tooltipTextPaint);
                    canvas.drawText(tempTextY, tx, rectTop + paddingAddedY + xRectHeight, this.tooltipTextPaint);

                }

                // Redraws the cursor on top of the tooltip. Synced charts reach this step without
                // the touch block, so their cursor also snaps here to their own point at the
                // shared index.
                if (this.pointMap.containsKey(this.selectedIndex)) {
                    PointerState cursorPoint = (PointerState) this.pointMap.get(this.selectedIndex);
                    this.axisPaint.setColor(Color.RED);
                    this.touchX = cursorPoint.point.x;
                    this.touchY = cursorPoint.point.y;
                    canvas.drawCircle(this.touchX, this.touchY, 6F, this.axisPaint);
                    this.axisPaint.setStrokeWidth(2F);
                    canvas.drawLine(this.touchX, cursorPoint.point.y, this.touchX, this.plotHeight + this.topPadding, this.axisPaint);
                }
            }

        }

    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // For example, a height of 800 gives topMargin 100 and plotHeight 800 - 100 - 15 = 685.
        this.viewWidth = this.getWidth();
        this.topMargin = this.getHeight() / 8;
        this.plotHeight = (int) ((float) this.getHeight() - (float) this.topMargin - this.topPadding);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = 0;
        int desiredHeight = 0;
        // Takes the spec sizes whatever the mode, so the view uses whatever size the parent
        // offers; an UNSPECIFIED spec can give 0.
        desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        this.setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // touchX is stored before the bounds checks, so even a rejected event updates it.
        this.touchX = event.getX();
        float eventY = event.getY();
        // A touch above or below the view, or inside the left or right padding, ends the selection
        // and hides the cursor. The event is still consumed, so the rest of the gesture keeps
        // arriving here.
        if (eventY < 0.0F || eventY > this.getHeight()) {
            this.touchActive = false;
            this.showCursor = false;
            this.invalidate();
            return true;
        } else if (this.touchX < this.leftPadding) {
            this.touchActive = false;
            this.invalidate();
            this.showCursor = false;
            return true;
        } else if (this.touchX > (float) this.viewWidth - this.leftPadding) {
            this.touchActive = false;
            this.showCursor = false;
            this.invalidate();
            return true;
        } else {
            // DOWN and MOVE start or keep the cursor, and UP ends it. Other actions, including
            // cancel, leave the flags unchanged but still redraw.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchActive = true;
                    this.showCursor = true;
                    break;
                case MotionEvent.ACTION_UP:
                    this.touchActive = false;
                    this.showCursor = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.touchActive = true;
                    this.showCursor = true;
                    break;
                default:
                    break;
            }

            this.invalidate();
            return true;
        }
    }
}
