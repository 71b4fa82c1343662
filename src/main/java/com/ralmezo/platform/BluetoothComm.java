/*
 * Keeps one static Bluetooth link to a device, either a BLE or a socket transport, and turns it
 * into a byte queue that callers read from. connect checks the adapter and address and opens the
 * link. It then sets isRunning and starts a ConnectTask thread. The read loop (readInBackground →
 * doRead → readDoQueue) keeps moving incoming bytes into mQueue until it is stopped or fails.
 * getBytes and getData drain the queue, sendData writes out, and close clears isRunning and
 * reports the stop to the state listener.
 */
package com.ralmezo.platform;

import app.bluetooth2.BleTransport;
import app.bluetooth2.ConnectionMode;
import app.bluetooth2.SocketTransport;
import app.comm.ConnectTask;
import app.comm.channel.BluetoothVciChannel;
import app.comm.channel.ConnectionStateListener;
import app.dialog.CallbackAdapter;
import app.peripheral.transport.DeviceLink;
import bluetooth.BleVciHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothComm {
	/**
	 * Filled by the read thread and drained by the caller's thread; the bulk add and getBytes both
	 * lock on it, so a read chunk and a batch poll never interleave.
	 */
	private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
	private static Thread thread;// 线程
	private static final String TAG = "DRARONEX debug";
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	private static Context context;
	private static boolean isSupportBle;
	private static int retryTimes;
	private static ConnectionMode type;
	private static DeviceLink client = null;
	/**
	 * For NORMAL reads this 512-byte array is filled in place; BLE reads replace it with whatever
	 * array client.read() returns, so its length can change.
	 */
	private static byte[] buff = new byte[512];
	private static boolean isPrint;
	private static ConnectionStateListener stateListener;

	/**
	 * Setting exit ends doConnect's wait on the same flag; a failed connect is also reported
	 * through close(ex).
	 */
	public static void onConnectFinished(AtomicBoolean exit, boolean success, IOException ex) {
		exit.set(true);
		if (!success) {
			close(ex);
		}
	}

	private static String appendLog(byte[] data, int len) {
		StringBuilder sbVal = new StringBuilder(data.length * 3);
		for (int i = 0; i < len; i++)
			sbVal.append(String.format(Locale.ENGLISH, "%02X ", Integer.valueOf(data[i] & 0xFF)));
		return sbVal.toString();
	}

	/**
	 * 在读线程中循环读取蓝牙数据，出错时关闭连接
	 * 
	 * @param address
	 */
	public static void readInBackground(String address) {
		doReadEx(address);
	}

	/**
	 * 清空队列
	 */
	public static void clearBuffer() {
		mQueue.clear();
	}

	/**
	 * 断开连接
	 */
	public static synchronized void close() {
		Log.d(TAG, "------------->close");
		// Returns before any listener is notified when no busy client exists.
		if (!isConnected()) {
			return;
		}
		close(null);
	}

	/**
	 * 连接
	 * 
	 * @param address
	 */
	public static boolean connect(String address) {
		//Connect to the specified device and enable the read thread
		retryTimes = 0;
		if (!connectWrap(address)) {
			return false;
		}
		postOpened(); //Post open success status code
		return true;
	}

	private static boolean connectWrap(String address) {
		if (!doConnect(address)) {
			return false;
		}
		isRunning.set(true);
		// Starts a thread only when none is alive, so repeated connects do not stack read threads;
		// isRunning is set first so the loop does not exit at once.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(new ConnectTask(address, 0));
			thread.start();
		}
		return true;
	}

	private static boolean doConnect(String address) {
		isPrint = true;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bluetoothDevice = null;
		if (bluetoothAdapter == null) {
			return false;
		}
		if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		}
		// Fails for an invalid address or a device with no name.
		if (bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getName())) {
			return false;
		}
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		// exit goes to CallbackAdapter; for BLE the method spins on it with no timeout until it is
		// set, as onConnectFinished does.
		AtomicBoolean exit = new AtomicBoolean(false);
		if (isSupportBle) {
			type = ConnectionMode.BLE;
		} else {
			type = ConnectionMode.NORMAL;
		}
		// NORMAL mode needs BleVciHelper.findDevice to know the address, otherwise it gives up.
		if (type == ConnectionMode.NORMAL && BleVciHelper.findDevice(address) == null) {
			Log.e(TAG, ">>>>>>The pairing list does not exist");
			if (client != null)
				client.isConnected();
			return false;
		}

		if (client != null && client.isBusy()) {
			// A busy client already on this address is kept as is and counts as connected at once.
			if (address.equals(client.getAddress())) {
				exit.set(true);
			} else {
				client.isConnected();
				client.setPosition(new CallbackAdapter(exit));
				client.connect(address);
			}
		} else {
			if (type == ConnectionMode.BLE) {
				client = new BleTransport();
			} else {
				client = new SocketTransport();
			}
			client.setPosition(new CallbackAdapter(exit));
			client.connect(address);
		}

		// BLE 连接为异步，等待回调通知连接结束
		if (type == ConnectionMode.BLE) {
			while (!exit.get());
		} else {
			exit.set(true);
		}
		// The result is whatever client.isBusy() reports after the attempt, not a callback value.
		if (client.isBusy()) {
			return true;
		}
		return false;
	}

	private static Exception doRead() {
		Exception ex = null;
		// Stops when isRunning is cleared, returning null, or on the first exception, which it
		// returns.
		while (isRunning.get()) {
			try {
				readDoQueue();
			} catch (Exception e) {
				ex = e;
				Log.d(TAG, "蓝牙读取数据异常:" + ex.getMessage());
				ex.printStackTrace();
				break;
			}
		}
		return ex;
	}

	private static void doReadEx(String address) {
		Exception ex = doRead();
		Log.d(TAG, "------------->退出" + address + " 读数据....");
		// Only a read failure closes the link; a normal stop via isRunning does not.
		if (ex != null) {
			close(ex);
		}
	}

	/**
	 * 从队列取出数据写入data，队列为空时最多等待maxWaitMillis毫秒
	 * @return 读取的字节数；等待超时返回-1
	 */
	public static int getBytes(byte[] data, int offset, int maxWaitMillis) {
		if (mQueue.isEmpty() && maxWaitMillis > 0) {
			waitDataAvailable(maxWaitMillis);
		}
		if (mQueue.isEmpty()) {
			// Empty after waiting gives -1; empty with maxWaitMillis ≤ 0 gives 0 without waiting.
			return maxWaitMillis > 0 ? -1 : 0;
		}
		int len;
		synchronized (mQueue) {
			// Example: 20 queued bytes, data.length 10, offset 4 → len = min(20, 6) = 6, written
			// to data[4..9].
			len = Math.min(mQueue.size(), data.length - offset);
			for (int i = 0; i < len; i++) {
				int source = mQueue.poll().byteValue();
				if (source < 0) {
					source += 256;
				}
				data[offset + i] = ((byte) source);
			}
		}
		return len;
	}

	/**
	 * 获取字节数据
	 * @return the char
	 */
	public static char getData() {
		if (mQueue.isEmpty()) {
			return '\uffff';
		}
		try {
			int source = mQueue.poll().byteValue();
			if (source < 0) {
				source += 256;
			}
			return (char) source;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return '\uffff';
	}

	/**
	 * 是否已经连接
	 * @return true已连接，false未连接
	 */
	public static boolean isConnected() {
		// Being connected means a client exists and reports isBusy().
		return (client != null) && (client.isBusy());
	}

	private static void logs(byte[] data, String str, int len) {
		if (data == null || data.length <= 0) {
			return;
		}
		// Example: {0x0A, 0xFF} with len 2 is logged as "0A FF ".
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < len; i++) {
			sb.append(String.format(Locale.ENGLISH, "%02X ", data[i] & 0xFF));
		}
		Log.d(str, sb.toString());
	}

	private static void postClosed(Exception ex) {
		// A listener that is not a BluetoothVciChannel throws ClassCastException, which is caught
		// and printed.
		if (stateListener != null) {
			try { 
				((BluetoothVciChannel) stateListener).clearRunning();
				((BluetoothVciChannel) stateListener).notifyStopped(ex);
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	private static void postOpened() {
		if (stateListener != null)
			try {
				stateListener.getClass();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
	}

	private static void readDoQueue() throws IOException {
		int len;
		// A client that is no longer busy raises an IOException, which ends doRead and closes the
		// link.
		if (!client.isBusy()) {
			throw new IOException("connection break");
		}
		if (type == ConnectionMode.NORMAL) {
			// The returned count is used as the number of valid bytes in buff.
			len = client.write(buff.length, buff);
		} else {
			buff = client.read();
			if (buff != null) {
				len = buff.length;
			} else {
				len = 0;
			}
		}
		if (isPrint) {
			logs(buff, "DRARONEX debug:read->", len);
		}
		// Each byte is boxed and enqueued under the queue lock.
		synchronized (mQueue) {
			for (int i = 0; i < len; i++) {
				mQueue.add(Byte.valueOf(buff[i]));
			}
		}
	}

	/**
	 * 发送数据
	 * @param data 发送的数据
	 * @return 假如发送失败，返回false；成功，返回true
	 */
	public static boolean sendData(byte[] data) {
		// Returns false without trying when not connected; an exception while sending closes the
		// link with that exception.
		if (!isConnected()) {
			return false;
		}
		try {
			if (isPrint) {
				logs(data, "DRARONEX debug:send->", data.length);
			}
			return client.verify(data);
		} catch (Exception e) {
			close(e);
		}
		return false;
	}

	public static void setContext(Context context) {
		BluetoothComm.context = context;
	}

	public static void setStateListener(ConnectionStateListener stateListener) {
		BluetoothComm.stateListener = stateListener;
	}

	public static void supportBle(boolean isSupportBle) {
		BluetoothComm.isSupportBle = isSupportBle;
	}

	private static void waitDataAvailable(int maxWaitMillis) {
		// Busy-waits without sleeping until a byte arrives or maxWaitMillis has passed.
		long start = System.currentTimeMillis();
		while ((mQueue.isEmpty()) && (System.currentTimeMillis() - start < maxWaitMillis));
	}

	public static synchronized void close(Exception ex) {
		// While connected, it returns without notifying if the loop is already stopped or the
		// thread is gone; if not connected, it goes straight to postClosed.
		if (isConnected()) {
			if (!isRunning.get()) {
				return;
			}
			if (thread == null || !thread.isAlive()) {
				return;
			}
			// Clearing the flag lets doRead leave its loop after the current read.
			isRunning.set(false);
			if (client != null) {
				client.isConnected();
			}
		}
		Log.d(TAG, "------------->postClosed");
		postClosed(ex);
	}
}
