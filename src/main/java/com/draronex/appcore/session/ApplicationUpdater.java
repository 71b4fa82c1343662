/*
 * Asks a cloud auth service, on a dedicated background thread, whether a newer build of the app
 * exists, and passes the answer to the registered listeners. checkNewVersion runs on the caller's
 * thread. It needs a login session, taken from loginCompleted or read lazily from the environment.
 * It then sets busy and posts one message to WorkHandler. WorkHandler builds the version request
 * from device and environment data, calls the service, notifies the listeners, then clears busy
 * and stops the updater. The busy flag and the instance lock keep at most one check queued at a
 * time.
 */
package com.draronex.appcore.session;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationUpdater extends MachineBase implements SessionManager.ISessionManagerCallback {

	/**
	 * Called on the worker thread, not the caller's. data is null when the session was gone at run
	 * time or when the service returned nothing.
	 */
	public interface IApplicationUpdaterCallback {
		public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> data);
	}

	private static final String TAG = "AppUpdater";
	
	private static final int MESSAGE_CHECK_NEW_VERSION = 0;

	private ApplicationEnvironmentBuilder environmentBuilder;
	private ApplicationEnvironment environment;
	private LoginServiceResult remoteSession;
	private HandlerThread workThread;
	private Handler workHandler;
	/**
	 * True from the moment a check is posted until the worker finishes it. While it is set,
	 * further checkNewVersion calls are dropped rather than queued.
	 */
	private AtomicBoolean busy;

	/**
	 * Guarded by its own monitor in add, remove and triggerCallbacks. getCallbacks returns the
	 * list itself, not a copy.
	 */
	private List<IApplicationUpdaterCallback> callbacks;
	
	public List<IApplicationUpdaterCallback> getCallbacks() {
		return this.callbacks;
	}
	
	/**
	 * Null and already registered listeners are ignored, so each listener is notified once per
	 * check.
	 */
	public void addAppUpdaterListener(IApplicationUpdaterCallback listener) {
		synchronized (this.callbacks) {
			if (listener != null ) {
				if(!this.callbacks.contains(listener)) {
					this.callbacks.add(listener);
				}
			}
		}
	}
	
	public void removeAppUpdaterListener(IApplicationUpdaterCallback listener) {
		synchronized (this.callbacks) {
			if (listener != null ) {
				if(this.callbacks.contains(listener)) {
					this.callbacks.remove(listener);
				}
			}
		}
	}

	/**
	 * Copies the list under the lock and calls the listeners outside it, so a listener may add or
	 * remove listeners during the loop. An exception from one listener is swallowed so the rest
	 * still run.
	 */
	private void triggerCallbacks(OperatingResult<CheckAppVersionServiceResult> data){
		List<IApplicationUpdaterCallback> snapshot;
		synchronized (this.callbacks) {
			snapshot = new ArrayList<IApplicationUpdaterCallback>(this.callbacks);
		}
		for (IApplicationUpdaterCallback callback : snapshot) {
			try {
				callback.checkApplicationCompleted(data);
			} catch (Exception e) {

			}
		}
	}

	public ApplicationUpdater(ApplicationEnvironmentBuilder environmentBuilder) {
		this.environmentBuilder = environmentBuilder;
		this.environment = environmentBuilder.getEnvironment();
		this.remoteSession = null;
		this.busy = new AtomicBoolean(false);
		this.callbacks = new ArrayList<IApplicationUpdaterCallback>();
	}

	@Override
	protected void onStart() {
		// checkNewVersion posts to workHandler, so this thread and handler must exist before any
		// message is sent.
		this.workThread = new HandlerThread("AppUpdater$1");
		this.workThread.start();
		this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
	}

	@Override
	protected void onStop() {
		// Quitting the looper discards any message still queued. busy is reset here so that later
		// checks are not blocked forever.
		this.workThread.quit();
		this.busy.set(false);
	}

	/**
	 * Returns without notifying anyone when a check is already pending or no session can be found.
	 */
	public synchronized void checkNewVersion() {
		if (this.remoteSession == null) {
			this.remoteSession = this.environment.getUser();
		}
		if (this.busy.get()) {
			return;
		}
		if (this.remoteSession == null) {
			return;
		}

		// Started on demand; the worker stops the updater again after each check.
		if (!this.isRunning()) {
			this.start();
		}
		// busy is set under the instance lock before posting, so a second caller sees it even
		// before the worker has taken the message.
		this.busy.set(true);
		this.workHandler.sendMessage(Message.obtain(this.workHandler,
				MESSAGE_CHECK_NEW_VERSION));
	}

	@Override
	public void loginCompleted(OperatingResult<LoginServiceResult> data) {
		// Both a null data and a data whose Result is null leave no session here, though
		// checkNewVersion may still take the environment's user.
		if (data == null) {
			this.remoteSession = null;
		} else {
			this.remoteSession = data.Result;
		}
	}

	class WorkHandler extends Handler {
		private ApplicationUpdater applicationUpdater;

		public WorkHandler(Looper looper, ApplicationUpdater applicationUpdater) {
			super(looper);
			this.applicationUpdater = applicationUpdater;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_CHECK_NEW_VERSION: {
					OperatingResult<CheckAppVersionServiceResult> remoteMasterApplication = this.getRemoteMasterApplication();

					this.applicationUpdater.triggerCallbacks(remoteMasterApplication);

					// Clearing busy and stopping under the same lock as checkNewVersion keeps a
					// new check from slipping in between these two steps and then being stopped.
					synchronized (this.applicationUpdater) {
						this.applicationUpdater.busy.set(false);
						this.applicationUpdater.stop();
					}
				}
				break;

				default:
					super.handleMessage(msg);
					break;
			}
		}

		/**
		 * Returns null when the session was cleared after posting. Otherwise it returns whatever
		 * checkVersion returns, which may also be null.
		 */
		private OperatingResult<CheckAppVersionServiceResult> getRemoteMasterApplication() {
			LoginServiceResult remoteSession = this.applicationUpdater.remoteSession;
			if (remoteSession == null) {
				return null;
			}
			NetPadCloudAuthService authService = new NetPadCloudAuthService(
					this.applicationUpdater.environment.getSettings().getModelProfile()
							.getCloudPadServiceUri());
			authService.setTest(this.applicationUpdater.environment.isDebug());

			CheckAppVersionServiceParameter req = new CheckAppVersionServiceParameter();

			req.CultureInfo = this.applicationUpdater.environment.getSettings()
					.getUserProfile().getCulture();
			req.SessionID = remoteSession.SessionID;

			req.Characters = DeviceCompat
					.getCharacters(this.applicationUpdater.environmentBuilder
							.getContext());
			req.ClientID = DeviceCompat
					.getDeviceID(this.applicationUpdater.environmentBuilder
							.getContext());

			req.CurrentVersion = AppUtils.getVersionCode(this.applicationUpdater.environmentBuilder
					.getContext());
			// A version code of 0 from the builder's context triggers a second lookup through
			// another context.
			if (req.CurrentVersion == 0){
				req.CurrentVersion = AppUtils.getVersionCode(ContextHolder
						.getContext());
			}
			req.OSVersion = DeviceCompat.getSystemVersion();
			// An empty OS version falls back to the platform release string.
			if (TextUtils.isEmpty(req.OSVersion)){
				req.OSVersion = Build.VERSION.RELEASE;
			}
			req.PID = DeviceCompat
					.getApplicationModel(this.applicationUpdater.environmentBuilder
							.getContext());
			// The same application model value is sent as both PID and ProductID.
			req.ProductID = req.PID;
			Log.e(TAG, "checkAppVersion:req->CurrentVersion:"+req.CurrentVersion+",CultureInfo:"+req.CultureInfo);
			OperatingResult<CheckAppVersionServiceResult> remoteMasterApplication = authService
					.checkVersion(req);
			if (remoteMasterApplication!=null) {
				Log.e(TAG,"checkAppVersion:req->result:"+ JSON.toJSONString(remoteMasterApplication));
			} else {
				Log.e(TAG,"checkAppVersion:版本升级请求错误");
			}

			return remoteMasterApplication;
		}
	}

}
