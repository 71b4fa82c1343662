package config;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

import app.ble.ConfigBuilder;
import app.ble.GattConfig;
import app.packet.UpgradeConfig;

/**
 * The settings of one firmware update: which device, over which channel and protocol, which
 * image, and how the DFU task connects, waits and checks.
 */
public final class ReportParams {
    public static final int FLAG_REFRESH_CACHE = 2;
    public static final int FLAG_CLOSE_CLIENT = 4;
    public static final int FLAG_SIGNED_IMAGE = 8;

    /** Bluetooth address of the device to update. */
    public String address;
    public String fileName;
    public String tag = "DFU";
    /** 0 BLE GATT, 1 SPP, 2 USB */
    public int channelType;
    public int protocol;
    public int hardware;
    public int flags = FLAG_CLOSE_CLIENT;
    public boolean autoReset = true;
    public int keyIndex;
    public boolean checkBattery;
    public int minBattery = 30;
    public UpgradeConfig upgradeConfig;

    public GattConfig gattConfig = new ConfigBuilder().build();
    /** BluetoothDevice.TRANSPORT_LE */
    public int transport = BluetoothDevice.TRANSPORT_LE;
    public int phy;
    public boolean skipValidation;
    public int manufacturerId = 93;
    public boolean waitDisconnectAfterEnterOta = true;
    public int retryConnectTimes = 3;
    public long connectTimeout = 30000L;
    public long notificationTimeout = 10000L;
    public PacketSizeConfig packetSizeConfig = new PacketSizeConfig();
    public boolean breakpointResumeEnabled = true;
    public boolean errorOnActiveNoResponse;
    public ConnectionParameters connectionParameters;

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public boolean isSigned() {
        return hasFlag(FLAG_SIGNED_IMAGE);
    }

    /** Path of the image. */
    public String getPrimaryKey() {
        return upgradeConfig != null ? upgradeConfig.path : fileName;
    }

    /** Extension of the image files. */
    public String getSecondaryKey() {
        return upgradeConfig != null ? upgradeConfig.extension : null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "ReportParams {address=%s, channelType=%d, protocol=0x%02X, hardware=0x%02X, flags=0x%04X, autoReset=%b, image=%s}",
                address, channelType, protocol, hardware, flags, autoReset, getPrimaryKey());
    }
}
