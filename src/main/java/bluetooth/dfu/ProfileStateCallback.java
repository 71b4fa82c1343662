/*
 * One listener class serves two kinds of owner, selected by kind. Kind 0 casts owner to
 * BluetoothDfuAdapter, and every other kind casts it to BleConnection. In onDeviceLost, kind 0
 * tells the adapter's active BaseTask that its profile connected, but only when the device's
 * address matches the task's address. Other kinds record the HFP connect or disconnect on the
 * connection. In onDeviceFound, only kind 1 acts: it wakes threads waiting on the connection's
 * lock when the device connects or disconnects.
 */
package bluetooth.dfu;

import base.BaseTask;
import app.bluetooth3.BluetoothDeviceListener;
import app.peripheral.manager.BleConnection;
import log.Logger2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public final class ProfileStateCallback extends BluetoothDeviceListener {

   public final Object owner;
   public final int kind;

   /**
    * The owner's class must match the kind, otherwise the casts in the callbacks throw
    * ClassCastException.
    */
   public ProfileStateCallback(Object obj, int mode) {
      this.kind = mode;
      this.owner = obj;
   }

   @Override
   public final void onDeviceLost(BluetoothDevice device, int connectionState) {
      switch (kind) {
         case 0:
            // Every clause must hold: the state is connected, an active profile exists and is a
            // BaseTask with an address, and that address equals the device's address.
            if (connectionState == BluetoothProfile.STATE_CONNECTED &&
                  ((BluetoothDfuAdapter) owner).activeProfile != null &&
                  ((BluetoothDfuAdapter) owner).activeProfile instanceof BaseTask &&
                  ((BaseTask) ((BluetoothDfuAdapter) owner).activeProfile).deviceAddress != null &&
                  ((BaseTask) ((BluetoothDfuAdapter) owner).activeProfile).deviceAddress.equals(device.getAddress())) {
               if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                  Logger2.info("profile connected", ((BaseTask) ((BluetoothDfuAdapter) owner).activeProfile).getName());
                  ((BaseTask) ((BluetoothDfuAdapter) owner).activeProfile).onProfileConnected();
               }
            }
            break;
         default:
            // Events from inactive devices are logged and dropped before any state change.
            if (((BleConnection) owner).isInactiveDevice(device)) {
               Logger2.assertLog("ignore inactive device's hfp conn state update");
            } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
               BleConnection.setHfpState((BleConnection) owner, true);
            } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
               BleConnection.setHfpState((BleConnection) owner, false);
            }
      }
   }

   @Override
   public void onDeviceFound(BluetoothDevice device, int btConnectionState) {
      // Kind 0 and all kinds other than 1 ignore this event.
      switch (kind) {
         case 1:
            if (!((BleConnection) owner).isInactiveDevice(device)) {
               if (btConnectionState == BluetoothProfile.STATE_CONNECTED) {
                  // Connect and disconnect both wake every waiter on the lock, while intermediate
                  // states such as connecting wake none.
                  synchronized (((BleConnection) owner).lock) {
                     ((BleConnection) owner).lock.notifyAll();
                  }
               } else if (btConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                  synchronized (((BleConnection) owner).lock) {
                     ((BleConnection) owner).lock.notifyAll();
                  }
               }
            }
      }
   }
}
