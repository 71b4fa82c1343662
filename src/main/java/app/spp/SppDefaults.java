/*
 * Default SPP connection values: the UUID from ConnectParams.SPP_UUID wrapped in a ParcelUuid, and
 * the BluetoothDevice.TRANSPORT_LE transport, both fixed at construction.
 */
package app.spp;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import connect.ConnectParams;

public final class SppDefaults
{
    public final ParcelUuid uuid;

    /**
    * BluetoothDevice.TRANSPORT_LE
    */
    public final int transport;

    public SppDefaults()
    {
        this.uuid = new ParcelUuid(ConnectParams.SPP_UUID);

        this.transport = BluetoothDevice.TRANSPORT_LE;
    }
}
