package app.peripheral.manager;

import android.os.ParcelUuid;

import ble.ConnectParams;
import setup.ConnectConfig;

public final class ConfigBuilder {

    public ConfigBuilder() {
        ParcelUuid serviceUuid = ConnectParams.DEFAULT_UUID;
    }

    /**
     * Builds a ConnectConfig with argument 1 and enabled set to true.
     */
    public final ConnectConfig createConfig() {

        ConnectConfig config = new ConnectConfig(1);

        config.enabled = true;
        ParcelUuid serviceUuid = ConnectParams.DEFAULT_UUID;
        config.enabled = true;
        return config;
    }

}
