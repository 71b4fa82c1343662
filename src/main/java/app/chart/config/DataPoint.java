/*
 * Holds one sample value with the millisecond time at which it was recorded.
 */
package app.chart.config;

public final class DataPoint {
    public long timestamp;
    public float value;

    @Override
    public final String toString() {
        return "XPoint{time=" + timestamp + ", data=" + value + "}";
    }
}
