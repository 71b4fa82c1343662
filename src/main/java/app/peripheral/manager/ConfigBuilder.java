/*
 * Produces the default connection configuration: a ConnectConfig built with argument 1 and enabled
 * set to true. PeripheralManager calls createConfig once and shares the result.
 */
package app.peripheral.manager;

import android.os.ParcelUuid;

import connect.ConnectParams;
import setup.ConnectConfig;

public final class ConfigBuilder {

    public ConfigBuilder() {
        ParcelUuid serviceUuid = ConnectParams.WELL_KNOWN_SPP;
    }

    public final ConnectConfig createConfig() {

        ConnectConfig config = new ConnectConfig(1);

        config.enabled = true;
        ParcelUuid serviceUuid = ConnectParams.WELL_KNOWN_SPP;
        config.enabled = true;
        return config;
    }

}
