package scan;

public abstract class DeviceScanCallback {
    public abstract void onDeviceFound(ScannedDevice device);

    /** 1 scanning, 0 stopped. */
    public void onStateChanged(int state) {
    }
}
