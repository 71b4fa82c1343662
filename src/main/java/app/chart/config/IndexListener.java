/*
 * Callback interface whose implementers receive an int index through onIndexChanged.
 */
package app.chart.config;

public interface IndexListener {
    void onIndexChanged(int index);
}
