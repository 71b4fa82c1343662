package com.draronex.appcore.battery;

/**
 * The battery state that StatusReceiver keeps and hands to its listener (and, as JSON, to the UI):
 * status 1 while charging, else 0; measure is the charge in percent.
 */
public final class BatteryStatus {

    public int status;
    public int measure;

    /**
     * Takes the new values and tells whether either differs from the kept one.
     */
    public final boolean isChanged(int status, int measure) {
        if (this.status == status && this.measure == measure) {
            return false;
        }
        this.status = status;
        this.measure = measure;
        return true;
    }

    @Override
    public String toString() {
        return "BatteryStatus{status=" + status + ", measure=" + measure + "}";
    }
}
