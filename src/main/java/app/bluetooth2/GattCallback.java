/*
 * Receives the GATT events of BleClient's connection and drives the rest of the connect and
 * transfer flow. A connected state starts service discovery. onServicesDiscovered picks the write
 * and notify characteristics from the matching service, enables notifications and queues a success
 * or failure ClientTask. Notification values go byte by byte into BleClient's shared queue and
 * wake the waiting reader, while each completed write sends the next pending chunk. A disconnect
 * clears client state and reports failure unless the aborted flag is set.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class GattCallback extends BluetoothGattCallback {

    public final BleClient client;

    /**
     * The standard client characteristic configuration descriptor; writing the enable value to it
     * asks the peripheral to send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public GattCallback(BleClient client) {
        this.client = client;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
        // Only changes on notifyChar, which is set during discovery, feed the read queue.
        if (characteristic.getUuid().equals(client.notifyChar.getUuid())) {
            byte[] result = characteristic.getValue();
            try {
                // Holding the lock while adding and signalling means that BleTransport.read sees a
                // whole notification at once and cannot miss the signal between its empty check
                // and its await.
                BleClient.lock.lock();
                for (int i = 0; i < result.length; i++) {
                    BleClient.receivedBytes.add(result[i]);
                }
                BleClient.dataAvailable.signal();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                BleClient.lock.unlock();
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status) {
        // 上一个分包写完后继续发送下一个分包
        if (characteristic.getUuid().equals(client.writeChar.getUuid())) {
            // Each completion sends the next head chunk until the list is empty; for example, 3
            // chunks mean one write from verify and two from here.
            if (client.writeChunks.size() > 0) {
                client.writeChar.setValue(client.writeChunks.get(0));
                client.gatt.writeCharacteristic(client.writeChar);
                // The sent chunk is removed after the write call, so the next completion takes the
                // chunk after it.
                client.writeChunks.remove(0);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt,
                                              int status, int newState) {
        Log.e("BleClient", "onConnectionStateChange。。。" + status + "," + newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A new connection clears aborted, so that a later unexpected disconnect is reported.
            client.aborted = false;
            // 连接成功后发现服务
            client.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Clearing state makes isBusy false at once; when aborted is set, the disconnect came
            // from BleTransport.isConnected and no failure is reported.
            client.reset();
            if (!client.aborted && client.listener != null) {
                ClientTask task = new ClientTask(client, 2);
                // Kind 2 runs directly when this callback is already on the main thread; otherwise
                // it is posted to the main-thread handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run();
                } else if (client.handler != null) {
                    client.handler.post(task);
                }
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Discovery that did not return GATT_SUCCESS is ignored, and no report is queued.
        if (client.gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> gattServices = client.gatt.getServices();
            int length = gattServices.size();
            Log.e("--->", "发现蓝牙服务。。。" + length);

            for (int i = 0; i < length; i++) {
                BluetoothGattService gattService = gattServices.get(i);
                //只关注指定的蓝牙服务
                if (!gattService.getUuid().toString().toLowerCase(Locale.ENGLISH)
                        .endsWith(client.serviceUuid.toString().toLowerCase())) {
                    // UUID strings always have 36 characters, so this suffix test works out to an
                    // exact match with serviceUuid.
                    continue;
                }
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Log.e("--->", "服务。。。" + gattCharacteristic.getUuid().toString());
                    // The write characteristic is kept only if it allows a write with or without
                    // response, which are the two cases that verify handles.
                    if (gattCharacteristic.getUuid().equals(client.writeUuid)) {
                        if (((gattCharacteristic.getProperties() &
                                BluetoothGattCharacteristic.PROPERTY_WRITE)
                                > 0)
                                || ((gattCharacteristic.getProperties() &
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                > 0)) {
                            client.writeChar = gattCharacteristic;
                        }
                    }
                    if (gattCharacteristic.getUuid().equals(client.notifyUuid)
                    ) {
                        // The notify characteristic is taken on its UUID alone, without checking
                        // its properties.
                        client.notifyChar = gattCharacteristic;
                        Log.e("--->", "获取读服务成功。。。");
                        // Notifications are enabled locally first, and then the client
                        // configuration descriptor gets the enable value.
                        client.gatt.setCharacteristicNotification(client.notifyChar, true);

                        // If the characteristic has no such descriptor, isok stays false and the
                        // connection is reported as failed.
                        boolean isok = false;
                        // A failed writeDescriptor ends the loop with isok false.
                        List<BluetoothGattDescriptor> descriptors = client.notifyChar.getDescriptors();
                        // 逐个写入descriptor，写入失败即停止
                        for (BluetoothGattDescriptor obj : descriptors) {
                            if (!CLIENT_CONFIG_UUID.equals(obj.getUuid())) {
                                continue;
                            }
                            //设置接收Notify的使能值
                            obj.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            //写入设备
                            isok = client.gatt.writeDescriptor(obj);
                            if (!isok) {
                                break;
                            }
                        }
                        // The result is reported as soon as the descriptor write has been issued,
                        // without waiting for the write to complete; kind 3 tells the listener
                        // that the connection succeeded.
                        if (isok) {
                            if (client.listener != null) {
                                ClientTask task = new ClientTask(client, 3);
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    task.run();
                                } else if (client.handler != null) {
                                    client.handler.post(task);
                                }
                            }
                        } else {
                            if (client.listener != null) {
                                ClientTask task = new ClientTask(client, 2);
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    task.run();
                                } else if (client.handler != null) {
                                    client.handler.post(task);
                                }
                            }
                        }
                    }

                    // 读写特征都找到后停止查找
                    if (client.writeChar != null && client.notifyChar != null) {
                        // Stops scanning this service's characteristics; the outer loop still goes
                        // on to the remaining services, which are skipped unless they match.
                        break;
                    }
                }
            }
        }
    }
}
