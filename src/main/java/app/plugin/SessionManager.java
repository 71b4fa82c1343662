/*
 * Keeps a login session for the service and hands out its session ID. onStart creates a handler
 * thread, registers with the settings tracker for network changes and asks for a session at once
 * if the network is up. Session requests are queued as message 0 on that thread, and the
 * requesting flag keeps more than one from being queued. Callers read the ID from the stored
 * OperatingResult. onStop unregisters, quits the thread and clears the flag.
 */
package app.plugin;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.StateTracker;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.download2.NetworkStateListener;
import service.BaseDatabaseService;

public final class SessionManager extends BaseDatabaseService implements NetworkStateListener {

	public StateTracker settings;
	public HandlerThread thread;
	public TaskHandler handler;

	public ArrayList listeners = new ArrayList();
	public OperatingResult result;
	/**
	 * Set when message 0 is queued, so refreshSession and onHeartbeat skip queueing a second
	 * request while one is pending.
	 */
	public AtomicBoolean requesting = new AtomicBoolean(false);
	/**
	 * Zero is treated as never refreshed and forces a request, whatever the time window says.
	 */
	public long lastRefreshTime;

	public void addListener(UpdateListener listener) {
		synchronized (listeners) {
			// Null and duplicate listeners are ignored, so each listener is held once.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(UpdateListener listener) {
		synchronized (listeners) {
			if (listener != null && listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public void onStart() {
		thread = new HandlerThread("SessionManager$1");
		thread.start();
		handler = new TaskHandler(this, thread.getLooper(), this, 1);
		settings.addListener(this);
		if (settings.state.networkAvailable) {
			refreshSession();
		}
	}

	@Override
	public void onStop() {
		// Unregisters under the lock of the tracker's list, so this service stops getting network
		// callbacks.
		synchronized (settings.listeners) {
			if (settings.listeners.contains(this)) {
				settings.listeners.remove(this);
			}
		}
		thread.quit();
		// Cleared on stop because a request still pending when the thread quits would leave the
		// flag set and block every later refresh.
		requesting.set(false);
	}

	public boolean hasValidSession() {
		// The error code and null checks run before the cast, so a failed result counts as no
		// session.
		return result != null && result.ErrorCode == 0
				&& result.Result != null
				&& !TextUtils.isEmpty(((LoginServiceResult) result.Result).SessionID);
	}

	public void refreshSession() {
		if (running.get()) {
			// Request a new session only if none is pending and the last one is older than 10 minutes
			if (!requesting.get() &&
					(result == null || lastRefreshTime == 0
							|| System.currentTimeMillis() - lastRefreshTime > 600000L)) {
				String deviceID = settings.state.productInfo.getUserProfile().getDeviceID();
				// The literal string "null" counts as missing; the IDs and the model are refilled
				// from the device and saved before the request.
				if (TextUtils.isEmpty(deviceID) || deviceID.equals("null")
						|| TextUtils.isEmpty(settings.state.productInfo.getUserProfile().getModel())) {
					String serialNo = DeviceCompat.getSerialNo(settings.context);
					String deviceId = DeviceCompat.getDeviceId(settings.context);
					settings.state.productInfo.getUserProfile().setSerialNo(serialNo);
					settings.state.productInfo.getUserProfile().setDeviceID(deviceId);
					settings.state.productInfo.getUserProfile().setModel(DeviceCompat.getModel(settings.context));
					SettingsStore.save();
				}
				requesting.set(true);
				// Pending request and heartbeat messages are dropped so only one request is
				// queued, and the heartbeat timer restarts below.
				handler.removeMessages(0);
				handler.removeMessages(1);
				handler.sendMessage(Message.obtain(handler, 0));
			}
		}
		// Runs even when no request was sent, so the heartbeat keeps being rescheduled while the
		// handler exists.
		scheduleHeartbeat();
	}

	// Message 1 is the heartbeat, sent again every 30 minutes
	public void scheduleHeartbeat() {
		if (handler != null) {
			handler.removeMessages(1);
			Message message = Message.obtain(handler, 1);
			handler.sendMessageDelayed(message, 1800000L);
		}
	}

	public void onHeartbeat() {
		if (running.get()
				&& !requesting.get()) {
			// Unlike refreshSession, the heartbeat ignores the 10-minute window and requests
			// whenever none is pending and the device is activated.
			if (DeviceCompat.isActivated(settings.context)) {
				requesting.set(true);
				handler.removeMessages(0);
				handler.removeMessages(1);
				handler.sendMessage(Message.obtain(handler, 0));
			}
		}
		scheduleHeartbeat();
	}

	public String getSessionId() {
		return hasValidSession() ?
				((LoginServiceResult) result.Result).SessionID : "";
	}

	/**
	 * The session ID, after asking for a new session when there is no valid one.
	 */
	public String getValidSession() {
		if (!hasValidSession()) {
			refreshSession();
		}
		// refreshSession only queues the request on the handler thread, so the ID read here can
		// still be empty.
		return getSessionId();
	}

	/**
	 * The ticket of authorised requests (downloads) is the session ID.
	 */
	public String getTicket() {
		return getSessionId();
	}

	@Override
	public void onNetworkAvailable() {
		// A returning network triggers a refresh, still subject to the pending and 10-minute
		// checks.
		refreshSession();
	}

	@Override
	public void onNetworkUnavailable() {
	}

	public SessionManager(int type) {
		super(type);
	}
}
