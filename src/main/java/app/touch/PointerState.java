/*
 * Pairs a PointF with its target DataPoint.
 */
package app.touch;

import app.chart.config.DataPoint;

import android.graphics.PointF;

public final class PointerState {
    public PointF point;
    public DataPoint target;
}
