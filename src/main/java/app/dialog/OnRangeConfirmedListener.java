/*
 * Receives RangeDialog's checked values as strings, with top strictly less than bottom.
 */
package app.dialog;

public interface OnRangeConfirmedListener {
    void onRangeConfirmed(String topValue, String bottomValue);
}
