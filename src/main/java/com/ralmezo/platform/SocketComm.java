/*
 * Keeps one static TCP connection and turns its incoming bytes into a queue that is read one byte
 * at a time. connect opens a TcpChannel, routes the channel manager's error listener to
 * handleConnectionError and starts a ReadThread. doRead loops while isRunning is set and copies
 * chunks of up to 32 bytes into mQueue, and getData drains the queue. close clears isRunning,
 * which ends the doRead loop at its next check, and drops the client.
 */
package com.ralmezo.platform;

import vci.detect.ErrorListener;
import vci.detect.Connection;

import app.comm.channel.TcpChannel;
import app.comm.channel.SocketManagerHolder;

import app.comm.ReadThread;
import app.comm.CommType;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketComm {
	private static final int READ_BUFFER_SIZE = 32;
	private static final String TAG = "SocketComm";
	private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
	private static ErrorListener stateListener;
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	private static Connection client = null;
	private static CommType commType = CommType.Comm_Socket;
	private static Thread thread;

	/**
	 * Reused by each read; the bytes are copied into mQueue before the next read overwrites them.
	 */
	private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];


	public static void clearBuffer() {
		mQueue.clear();
	}

	public static int getBytes(byte[] buffer, int shouldRead, int length) {
		return 0;
	}

	public static synchronized void close() {
		close(null);
	}

	public static boolean connect(String path) {
		boolean isOpened = false;
		if (!TextUtils.isEmpty(path)) {
			// An existing client is kept while still connected; otherwise a new channel replaces
			// it and the error listener is reinstalled.
			if (client == null || !client.isConnected()) {
				client = new TcpChannel();
				SocketManagerHolder.manager.listener = (code, error) -> handleConnectionError(code, error);
			}
			isOpened = client.open(path);
		}
		// isRunning is set even when the path is empty or open fails, so a later close() still
		// gets past its guard.
		isRunning.set(true);
		if (isOpened) {
			// A reader thread that is still alive is kept rather than duplicated.
			if (thread == null || !thread.isAlive()) {
				thread = new ReadThread(0);
				thread.start();
			}
		}
		return isOpened;
	}

	public static Exception doRead() {
		Exception error = null;
		int readBytes;
		Log.e(TAG, "开始socket读取数据。。。。。。。。。。。");

		while (isRunning.get()) {
			try {
				// A dropped connection becomes an exception, so the loop exits the same way as
				// after a read failure and returns it.
				if (!client.isConnected()) {
					throw new IOException("connection break");
				}
				readBytes = 0;
				if (commType == CommType.Comm_Socket) {
					readBytes = client.read(readBuffer);
				}
				if (readBytes > 0) {
					for (int i = 0; i < readBytes; i++) {
						mQueue.add(readBuffer[i]);
					}
				}

			} catch (Exception e) {
				error = e;
				error.printStackTrace();
				break;
			}
		}
		Log.e(TAG, "socket 退出读取数据。。。。。。。。。。。");
		return error;
	}

	public static char getData() {
		if (mQueue.isEmpty()) {
			// 0xffff marks no data; real bytes come out as 0..255, so the two cannot collide.
			return 0xffff;
		}

		int ret = 0;

		// If another thread empties the queue between isEmpty and poll, unboxing null throws and
		// the catch reports no data.
		try {
			ret = mQueue.poll();

			// The polled Byte unboxes with sign extension, e.g. 0xFF arrives as -1 and becomes
			// 255.
			if (ret < 0) {
				ret += 256;
			}
		} catch (Exception e) {
			return 0xffff;
		}
		return (char) ret;
	}

	public static boolean isConnected() {
		if (client == null) {
			return false;
		} else {
			return client.isConnected();
		}
	}

	/**
	 * State 0 reports a connect, state 1 an I/O failure: only a failure closes, before notifying.
	 * The listener is copied first so a concurrent setStateListener(null) cannot cause a null
	 * dereference.
	 */
	private static void handleConnectionError(int type, Exception e) {
		if (type == 1) {
			close();
		}
		ErrorListener listener = SocketComm.stateListener;
		if (listener != null) {
			listener.onError(type, e);
		}
	}

	private static void logs(byte[] buffer, String type, int readSize) {
		if (buffer == null || buffer.length <= 0) {
			return;
		}
		StringBuilder strbuffer = new StringBuilder(buffer.length * 3);
		for (int i = 0; i < readSize; i++) {
			strbuffer.append(String.format(Locale.ENGLISH, "%02X ", buffer[i] & 0xFF));
		}
		Log.d(type, strbuffer.toString());
	}

	public static boolean sendData(byte[] data) {
		if (client == null) {
			return false;
		}
		return client.write(data);
	}

	public static void setStateListener(ErrorListener listener) {
		stateListener = listener;
	}

	public static synchronized void close(Exception e) {
		// Returns at once when already stopped, so repeated closes do nothing; the Exception
		// argument is not read.
		if (!isRunning.get()) {
			return;
		}
		isRunning.set(false);
		if (client != null) {
			client.close();
		}
		client = null;
	}

}
