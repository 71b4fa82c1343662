package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import log.Logger2;

/**
 * GATT events of one DfuTask's connection: each sets the task's flags and wakes the thread that
 * waits on the matching lock.
 */
public final class BaseProcessor extends BluetoothGattCallback {
    public final DfuTask task;

    public BaseProcessor(DfuTask task) {
        this.task = task;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        DfuTask task = this.task;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Connected: the connection counts once its services are known.
            task.gatt = gatt;
            if (task.connectionState == 515) {
                return;
            }
            // Services are discovered a moment later by the task's timeoutRunnable (BackgroundTask
            // kind 4), which does so only while the state is still 513.
            task.setConnectionState(513);
            task.handler.removeCallbacks(task.timeoutRunnable);
            task.handler.postDelayed(task.timeoutRunnable, 1000L);
            return;
        }
        // Disconnected or failed: a connect in progress fails with 0x800 | status.
        if (task.connectionState == 256 || task.connectionState == 513) {
            task.errorState = 0x800 | status;
        }
        task.setConnectionState(0);
        wakeConnect();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        DfuTask task = this.task;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            task.errorState = 0x800 | status;
            wakeConnect();
            return;
        }
        task.findOtaCharacteristics(gatt);
        task.dfuService = gatt.getService(task.dfuServiceUuid);
        if (task.dfuService != null) {
            task.dfuControlCharacteristic = task.dfuService.getCharacteristic(task.dfuControlUuid);
            task.dfuDataCharacteristic = task.dfuService.getCharacteristic(task.dfuDataUuid);
            if (task.dfuDataCharacteristic != null) {
                task.dfuDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
        }
        task.connectionState = 515;
        wakeConnect();
    }

    private void wakeConnect() {
        synchronized (task.connectionLock) {
            task.connectedCallbackCome = true;
            task.connectionLock.notifyAll();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (task.writeLock) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                task.resendRequired = false;
            } else {
                Logger2.info("write failed, status=" + status);
                task.errorState = 0x400 | status;
            }
            task.writeCallbackCome = true;
            task.writeLock.notifyAll();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (task.readLock) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                task.readValue = characteristic.getValue();
            } else {
                task.errorState = 0x400 | status;
            }
            task.readCallbackCome = true;
            task.readLock.notifyAll();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ResponseFrame frame = ResponseFrame.parse(characteristic.getValue());
        if (frame == null) {
            return;
        }
        if (frame.opcode == 7) {
            task.onConnectionParamsNotification(frame);
        } else {
            task.handleNotification(frame);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (task.responseLock) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                task.descriptorWritten = true;
            } else {
                task.errorState = 0x400 | status;
            }
            task.responseLock.notifyAll();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (task.responseLock) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                task.setPacketSize(mtu);
            }
            task.mtuChanged = true;
            task.responseLock.notifyAll();
        }
    }
}
