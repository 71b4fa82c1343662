/*
 * Holds the state of a periodic network-speed display: timers, the last total byte count, the last
 * formatted text and whether large units are allowed. TrafficSpeedTask reads and updates these
 * fields on each run.
 */
package app.download2;

import app.dialog.CallbackAdapter;

import com.draronex.diagnostic.framework.UrlFormats;

import java.text.NumberFormat;
import java.util.Timer;

public final class TrafficMonitor {

    public CallbackAdapter plugin;
    public Timer statsTimer;
    public long periodMillis;
    public Timer refreshTimer;
    public String lastSpeedText;
    public long lastTotalBytes;
    /** 是否允许显示大单位 MB/s */
    public boolean allowLargeUnits;

    /**
     * With isKb set, the speed is always shown in KB/s. Otherwise the largest of GB, MB or KB that
     * gives at least 1 is used, e.g. 1536 / 1024 = 1.5 in KB/s. Values under 1024 print as the raw
     * double, e.g. "512.0B/s".
     */
    public static String formatSpeed(TrafficMonitor monitor, double b, boolean isKb) {
        if (isKb) {
            String scale = "###.0";
            NumberFormat format = UrlFormats.createDecimalFormat(scale);
            return format.format(b / 1024) + "KB/s";
        }
        String scale = "###.0";
        NumberFormat format = UrlFormats.createDecimalFormat(scale);
        double GB = 1024 * 1024 * 1024;
        if (b / GB >= 1) {
            return format.format(b / GB) + "GB/s";
        }
        double MB = 1024 * 1024;
        if (b / MB >= 1) {
            return format.format(b / MB) + "MB/s";
        }
        double KB = 1024;
        if (b / KB >= 1) {
            return format.format(b / KB) + "KB/s";
        }
        return b + "B/s";
    }

}
