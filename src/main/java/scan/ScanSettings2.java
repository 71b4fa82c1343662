package scan;

import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One LE scan: its filters, how long it runs and, when set, the only address wanted.
 */
public final class ScanSettings2 {
    public final int mode;
    public long scanPeriod = 10000L;
    public List<ScanFilter> scanFilters = new ArrayList<>();
    public String address;

    public ScanSettings2(int mode) {
        this.mode = mode;
    }
}
