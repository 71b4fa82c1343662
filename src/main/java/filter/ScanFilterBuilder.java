package filter;

import android.bluetooth.le.ScanFilter;

/**
 * Builds the LE scan filter for one device: by address, or by the manufacturer data it
 * advertises.
 */
public final class ScanFilterBuilder {
    public String deviceName;
    public String deviceAddress;
    public int addressType;
    public int manufacturerId = -1;
    public byte[] manufacturerData;

    public void setDeviceAddress(String name, String address, int addressType) {
        this.deviceName = name;
        this.deviceAddress = address;
        this.addressType = addressType;
    }

    public void setManufacturerData(int manufacturerId, byte[] data) {
        this.manufacturerId = manufacturerId;
        this.manufacturerData = data;
    }

    public ScanFilter build() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        if (deviceName != null) {
            builder.setDeviceName(deviceName);
        }
        if (deviceAddress != null) {
            builder.setDeviceAddress(deviceAddress);
        }
        if (manufacturerId >= 0 && manufacturerData != null) {
            builder.setManufacturerData(manufacturerId, manufacturerData);
        }
        return builder.build();
    }
}
