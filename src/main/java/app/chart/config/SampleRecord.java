/*
 * Plain mutable holder pairing a timestamp with a sample count.
 */
package app.chart.config;

public final class SampleRecord {
    public long timestamp;
    public int sampleCount;
}
