/*
 * Holds the Bluetooth LE state that BleTransport, GattCallback and ClientTask share: the adapter,
 * the current GATT object, the write and notify characteristics, pending write chunks and a static
 * queue of received bytes. init must run before scanning or connecting so that context, adapter
 * and gattCallback exist. startScan starts an unfiltered LE scan and posts a ClientTask that ends
 * it through stopScan2 after the timeout. Notification bytes enter the static queue under the
 * static lock, and dataAvailable wakes a reader waiting on it.
 */
package app.bluetooth2;

import bluetooth.BleScanCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 低功耗蓝牙客户端：负责扫描、GATT连接与数据收发
 */
public final class BleClient {

    /**
     * getInstance creates the shared client lazily and is synchronized so that concurrent first
     * calls get the same object, but this field is public and can still be assigned from outside.
     */
    public static BleClient instance;

    public static synchronized BleClient getInstance() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    /**
     * The scan-stop and connect-timeout tasks are posted to this main-looper handler, and connect
     * removes all of its pending work before it posts a new timeout.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, String> entries = new HashMap<>();
    /**
     * Outgoing chunks of at most 20 bytes, filled by BleTransport.verify; after each completed
     * write, GattCallback.onCharacteristicWrite sends the head chunk and removes it.
     */
    public final ArrayList<byte[]> writeChunks = new ArrayList<>();
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    public BleTransport listener;
    /**
     * BleTransport.isConnected sets this flag so that GattCallback does not report a failure on
     * the disconnect that follows; a new connection and a passing timeout check clear it.
     */
    public boolean aborted = false;
    /**
     * Both characteristics stay null until onServicesDiscovered finds them, and isBusy and the
     * connect timeout check treat a null in either one as not ready.
     */
    public BluetoothGattCharacteristic writeChar = null;
    public BluetoothGattCharacteristic notifyChar = null;
    /**
     * A service matches when its lowercase UUID string ends with this one, while a characteristic
     * must equal writeUuid or notifyUuid exactly.
     */
    public final UUID serviceUuid = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    public final UUID writeUuid = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    public final UUID notifyUuid = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");
    public GattCallback gattCallback;
    /**
     * Set by startScan and cleared by stopScan2, or when no scanner can be obtained, so that two
     * scans never overlap.
     */
    public boolean scanning = false;
    // ble接收的数据
    public static final ConcurrentLinkedQueue<Byte> receivedBytes =
            new ConcurrentLinkedQueue<>();
    // 设置一个锁
    public static final ReentrantLock lock = new ReentrantLock();
    // 设置一个阻塞锁的条件
    public static final Condition dataAvailable = lock.newCondition();
    public BleScanCallback scanCallback = null;

    /**
     * The body runs only while context is null, so later calls with another context change
     * nothing; the application context is stored instead of the one passed in.
     */
    public final void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            BluetoothManager bluetoothManager
                    = (BluetoothManager) this.context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();

            gattCallback = new GattCallback(this);
        }
    }

    /**
     * Drops the found characteristics, entries, unread received bytes and unsent chunks but keeps
     * the gatt object, so callers must disconnect or close it themselves.
     */
    public final void reset() {
        writeChar = null;
        notifyChar = null;
        entries.clear();
        receivedBytes.clear();
        writeChunks.clear();
    }

    /**
     * 开启扫描
     *
     * @param timeoutMillis 超时时间
     * @param callback      回调
     */
    public final void startScan(int timeoutMillis, final ScanCallback callback) {

        Log.d("BlueClient", "1");
        // With no adapter the caller gets onScanFinished at once, so it does not wait for a scan
        // that never starts.
        if (adapter == null) {
            Log.d("BlueClient", "ble adapter not available,notice client right now.");
            callback.onScanFinished();
            return;
        }
        // enable() only asks the radio to turn on and does not wait, which is why the scanner
        // below can still be null.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        // A call made during a scan returns without storing its callback, so only the first caller
        // receives onScanFinished.
        if (scanning) {
            Log.d("BlueClient", "is scanning ...");
            return;
        }
        scanning = true;
        // Clears what is left of any earlier connection before the new scan starts.
        reset();

        // The filter list stays empty, so the scan does not restrict which advertising devices
        // match.
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        Log.d("BlueClient", "2");
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        // 设置匹配模式和回调类型
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        // 扫描模式，这里使用平衡模式
        ScanSettings scanSettings = builder.build();
        // The wrapper keeps the caller's callback in its callback field, and this class casts that
        // field back to ScanCallback to report the end of the scan.
        this.scanCallback = new BleScanCallback();
        this.scanCallback.callback = callback;

        boolean willStopScan = false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Right after enable() the scanner may be missing, so one retry is made after 1100 ms; the
        // sleep blocks the calling thread.
        if (scanner == null) {
            Log.d("BlueClient", "ble scanner not ready,sleep a while...");
            //如果扫描器不可用，等待它启动
            try {
                Thread.sleep(1100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("BlueClient", "try to get ble scanner again.");
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner != null) {
            Log.d("BlueClient", "start to scan ble device.");
            scanner.startScan(scanFilters, scanSettings, this.scanCallback);
            willStopScan = true;
        } else {
            Log.d("BlueClient", "ble scanner not available,notice client right now.");
            // 通知客户端，扫描此结束了
            scanning = false;
            ((ScanCallback) this.scanCallback.callback).onScanFinished();
        }

        // The stop task runs after timeoutMillis, or after 5000 ms when the value is zero or
        // negative; for example, startScan(0, cb) stops after 5 seconds.
        if (willStopScan) {
            Log.d("BlueClient", "post stop ble scanner work to work queue.");
            //设置扫描时间
            handler.postDelayed(new ClientTask(this, 0),
                    timeoutMillis <= 0 ? 5000 : timeoutMillis);
        }

    }

    /**
     * Stops the current scan and reports onScanFinished, and does nothing when no scan is running,
     * so a timeout task that arrives after a manual stop has no effect.
     */
    public final void stopScan2() {
        if (!scanning) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(this.scanCallback);
        }
        ((ScanCallback) scanCallback.callback).onScanFinished();
        scanning = false;
    }
}
