/*
 * Timer task that turns the device's total received bytes into a speed text for each tick. It
 * sends the text to the plugin owner only when the text has changed. Every run updates the
 * monitor's last byte count and last text.
 */
package app.download2;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.peldatix.DiagnosticApplicationPlugin;

import java.util.TimerTask;

/** 网速监听任务 */
public final class TrafficSpeedTask extends TimerTask {

    public final TrafficMonitor monitor;

    public TrafficSpeedTask(TrafficMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        long totalBytes = TrafficStats.getTotalRxBytes();
        // With no baseline yet, the current total becomes the baseline, so the first tick reports
        // 0 rather than the whole count.
        if (this.monitor.lastTotalBytes == 0) {
            this.monitor.lastTotalBytes = totalBytes;
        }
        // Bytes received since the previous tick, e.g. totals of 5,000,000 then 5,102,400 give
        // 102400.
        final long currentSpeed = totalBytes - this.monitor.lastTotalBytes;
        this.monitor.lastTotalBytes = totalBytes;
        // Zero shows as "0" without a unit; MB/s and GB/s are possible only when allowLargeUnits
        // is true.
        String speedText = currentSpeed == 0 ? "0" : TrafficMonitor.formatSpeed(this.monitor, currentSpeed, !this.monitor.allowLargeUnits);
        boolean unchanged = TextUtils.equals(this.monitor.lastSpeedText, speedText);
        if (!unchanged) {
            this.monitor.lastSpeedText = speedText;
        }
        // Unchanged text or a missing plugin sends no update, but the new byte total and text are
        // still kept.
        if (unchanged || this.monitor.plugin == null) {
            return;
        }
        DiagnosticApplicationPlugin.updateNetworkSpeed((DiagnosticApplicationPlugin) this.monitor.plugin.owner, speedText);
    }
}
