/*
 * Collects timestamped float samples for one chart series and derives its vertical bounds.
 * addSample appends only finite values, computeMax grows and rounds a remembered maximum, and
 * computeMin lowers a remembered minimum. maxValue and minValue persist between calls, so each
 * result depends on earlier calls as well as on the current points.
 */
package app.chart.config;

import android.graphics.Color;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class ChartData {

    public final ArrayList<DataPoint> points;
    public float maxValue;
    public float minValue;
    public int lineColor;
    public float yOffset;
    public float scale;
    /**
     * Stays false until the first computeMax call. While it is false, maxValue is reseeded from
     * the first point.
     */
    public boolean computed;
    public int seriesIndex;
    public boolean axisFixed;
    /** Limits of the channel's values, set when the user has given them (showLimits). */
    public boolean showLimits;
    public float upperLimit;
    public float lowerLimit;
    {
        this.points = new ArrayList();
        this.lineColor = Color.parseColor("#0000C0");
    }

    public final void addSample(float value) {
        // Skip NaN and infinite values; they would corrupt the min/max computation.
        if (Float.isInfinite(value) || Float.isNaN(value)) return;
        // Wall-clock milliseconds at insertion, so points keep the order in which they arrived.
        final long now = System.currentTimeMillis();
        final DataPoint sample = new DataPoint();
        sample.value = value;
        sample.timestamp = now;
        this.points.add(sample);
    }

    public final float computeMax() {
        // Plain maximum of the current points, independent of the stored maxValue; it is 0 when
        // the list is empty.
        float maxVal=0;
        if (this.computed == false && this.points.size() > 0) {
            this.maxValue = this.points.get(0).value;
        }
        if(points.size()>0){
            maxVal=this.points.get(0).value;
        }
        for (DataPoint dp : points) {
            if (dp.value > this.maxValue) {
                this.maxValue = dp.value;
            }
            if (maxVal < dp.value){
                maxVal=dp.value;
            }
        }
        // Small positive maxima snap up to 1, 5 or 10. For example, 0.4 becomes 1 and 3.2 becomes
        // 5, while 12 and any negative value stay as they are.
        if(maxValue>=0 && maxValue<=1 ){
            this.maxValue=1;
        }else if (maxValue>1 && maxValue<=5){
            this.maxValue=5;
        } else if (maxValue>5 && maxValue<=10){
            this.maxValue=10;
        }

        this.computed = true;
        BigDecimal bMax = new BigDecimal(this.maxValue);
        BigDecimal bThis = new BigDecimal(maxVal);

        // Points -3 and -7 on a first call give maxValue -3 and maxVal -3, so the result is -3 + 5
        // = 2. An empty first call turns 0 into 1 instead.
        if(bMax.compareTo(new BigDecimal(0))<0&&bThis.compareTo(new BigDecimal(0))<0){
                if (bThis.equals(bMax)){
            this.maxValue=this.maxValue+5;
                }
        }

        return this.maxValue;
    }


    /**
     * Never returns more than the previous minValue. It starts from the field's 0 default, so
     * all-positive samples give 0 unless minValue was set beforehand.
     */
    public final float computeMin() {
        for (DataPoint dp : points) {
            if (dp.value < this.minValue) {
                this.minValue = dp.value;
            }
        }
        return minValue;
    }
}
