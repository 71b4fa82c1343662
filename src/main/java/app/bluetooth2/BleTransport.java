/*
 * Adapts the shared BleClient to the DeviceLink interface. connect opens a GATT connection and
 * posts a ten-second check, and the outcome reaches the listener given to setPosition through
 * GattCallback and ClientTask. verify splits outgoing data into 20-byte chunks and starts the
 * write chain that onCharacteristicWrite continues. read blocks on BleClient's lock until
 * GattCallback has queued notification bytes and then drains them. isConnected disconnects the
 * link and clears the shared state.
 */
package app.bluetooth2;

import app.dialog.CallbackAdapter;
import app.peripheral.transport.DeviceLink;

import com.draronex.diagnostic.framework.AppContextProvider;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Arrays;

public final class BleTransport extends DeviceLink {

    public CallbackAdapter listener;
    public String address;

    /**
     * Each new instance makes sure the shared client is initialised with the application context;
     * once it has been initialised, later instances leave it unchanged.
     */
    public BleTransport() {
        BleClient.getInstance().init(AppContextProvider.getContext());
    }

    @Override
    public final boolean isBusy() {
        // Returns true once a GATT object exists and both characteristics have been found, meaning
        // the link is ready to send and receive.
        BleClient client = BleClient.getInstance();
        //测试蓝牙读写服务是否正常
        return client.gatt != null && client.writeChar != null && client.notifyChar != null;
    }

    @Override
    public final boolean connect(String address) {
        this.address = address;
        BleClient client = BleClient.getInstance();
        if (client.adapter.getRemoteDevice(address) != null) {
            // This transport is registered before connecting so that GattCallback and ClientTask
            // can reach its listener with the connect result.
            client.listener = this;
            //获取远程蓝牙设备
            BluetoothDevice device = client.adapter.getRemoteDevice(address);
            if (device != null) {
                //连接设备,获取gatt实例
                if (client.gatt != null) {
                    // Any previous GATT object is closed before a new one replaces it, and a
                    // failure to close is only logged.
                    try {
                        client.gatt.close();
                    } catch (Exception e) {
                        Log.d("BlueClient", e.getMessage());
                    }
                }
                client.reset();
                // With autoConnect false a direct connection is attempted, and the state change
                // arrives in GattCallback.onConnectionStateChange.
                client.gatt = device
                        .connectGatt(client.context, false, client.gattCallback);
                //连接超时
                client.handler.removeCallbacksAndMessages(null);
                // Clearing every pending handler task also cancels a pending scan-stop task; the
                // kind 1 task reports failure if the characteristics are still missing after 10
                // seconds.
                client.handler.postDelayed(new ClientTask(client, 1), 10 * 1000);
            }
        }

        // Returns true even when no device was looked up, because the real outcome is reported
        // asynchronously.
        return true;
    }

    @Override
    public final String getAddress() {
        // The stored address is returned only while the link is ready, and null is returned
        // otherwise.
        if (isBusy()) {
            return address;
        }
        return null;
    }

    @Override
    public final boolean isConnected() {
        // Takes the link down instead of testing it: it disconnects, clears state, and sets
        // aborted so that the following disconnect callback does not report a failure. The result
        // is true in every case.
        BleClient client = BleClient.getInstance();
        if (client.adapter != null && client.gatt != null) {
            client.gatt.disconnect();
            client.reset();
        }
        client.aborted = true;
        client.writeChar = null;
        BleClient.receivedBytes.clear();
        return true;
    }

    @Override
    public final int write(int writeSize, byte[] writeBytes) {
        // Returns 0 and leaves the arguments untouched, because incoming BLE data is taken through
        // read.
        return 0;
    }

    @Override
    public final byte[] read() {
        // Called only so that the shared client is created if it does not yet exist.
        BleClient.getInstance();
        BleClient.lock.lock();
        try {
        // Blocks until at least one byte is queued, with no timeout. An interrupt is logged, the
        // interrupt status is restored and null is returned.
        while (BleClient.receivedBytes.isEmpty()) {
            try {
                // 阻塞等待，直到收到数据后被唤醒
                BleClient.dataAvailable.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return null;
            }
        }
        byte[] result = null;
        // The size cannot change while this code runs, because GattCallback adds bytes only while
        // it holds the same lock; for example, 5 queued bytes come back as a 5-byte array in
        // arrival order.
        int size = BleClient.receivedBytes.size();
        if (size > 0) {
            result = new byte[size];
            // 从头部开始获取数据
            int i = 0;
            while (size > 0) {
                result[i] = BleClient.receivedBytes.poll();
                size--;
                i++;
            }
        }
        return result;
        } finally {
            BleClient.lock.unlock();
        }
    }

    @Override
    public final void setPosition(CallbackAdapter listener) {
        this.listener = listener;
    }

    @Override
    public final boolean verify(byte[] sends) {
        //拆分发送的数组
        BleClient client = BleClient.getInstance();
        // Discards any chunks that an earlier call left unsent.
        client.writeChunks.clear();
        // 每次限制发送20字节，发送数据如果大于DATA_SIZE，则需要拆包，循环发送
        int DATA_SIZE = 20;
        int sendSize;
        // The chunk count rounds up: 45 bytes give 45/20 = 2 with remainder 5, so 3 chunks of 20,
        // 20 and 5 bytes, while 40 bytes give exactly 2.
        if (sends.length % DATA_SIZE == 0) {
            sendSize = sends.length / DATA_SIZE;
        } else {
            sendSize = sends.length / DATA_SIZE + 1;
        }
        for (int i = 0; i < sendSize; i++) {
            byte[] chunk;
            // The last chunk takes whatever remains, from 1 to 20 bytes.
            if (i == sendSize - 1) {
                chunk = Arrays.copyOfRange(sends, i * DATA_SIZE, sends.length);
            } else {
                chunk = Arrays.copyOfRange(sends, i * DATA_SIZE, (i + 1) * DATA_SIZE);
            }
            client.writeChunks.add(chunk);
        }
        //发送数据部分
        // 可写模式下只发送第一个分包，其余分包在onCharacteristicWrite()回调中依次发送
        if ((client.writeChar.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            // The head chunk is removed before the write completes, so onCharacteristicWrite
            // starts with the next chunk.
            client.writeChar.setValue(client.writeChunks.get(0));
            client.writeChunks.remove(0);
            client.gatt.writeCharacteristic(client.writeChar);
        } else if ((client.writeChar.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            // Without a response too, a write must complete before the next: onCharacteristicWrite
            // sends the rest.
            client.writeChar.setValue(client.writeChunks.remove(0));
            client.gatt.writeCharacteristic(client.writeChar);
        }
        // Returns true once the first write has been issued, or when the characteristic has
        // neither write property; it does not wait for the remaining chunks.
        return true;
    }
}
