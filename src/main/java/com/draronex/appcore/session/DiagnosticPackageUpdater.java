/*
 * Fetches, on a background thread, the list of diagnostic packages the cloud upgrade service
 * offers for the logged-in device, and passes it to registered listeners. A successful
 * loginCompleted calls checkNewVersion. That method posts either a fresh pull or a replay of the
 * cached result, chosen by firstStart and canPull. A fresh pull first fetches the server's
 * language list and picks the code matching the user's culture. It then requests the update list
 * and, on a response, stores the culture as the pre-culture. The cached result, its timestamp and
 * its culture are shared between canPull on the caller's thread and WorkHandler, and busy allows
 * one pending job at a time.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.GetLanguageInfoParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageUpdater extends MachineBase implements
		SessionManager.ISessionManagerCallback {

	private static final String TAG = "DiagnosticUpdater";

	private static final int MESSAGE_CHECK_NEW_VERSION = 0;
	private static final int MESSAGE_PUSH_NEW_VERSION = 1;
	/**
	 * canPull treats a cached result older than this as stale.
	 */
	private static final int PULL_INTERVAL = 5 * 60 * 1000; // 5 minutes

	private ApplicationEnvironment environment;
	private LoginServiceResult remoteSession;
	private HandlerThread workThread;
	private Handler workHandler;
	/**
	 * Set when a job is posted and cleared by the worker when it ends; while it is set,
	 * checkNewVersion returns at once.
	 */
	private AtomicBoolean busy;

	private List<IDiagnosticPackageUpdaterCallback> callbacks;
	/**
	 * The last fresh-pull result, replayed by MESSAGE_PUSH_NEW_VERSION. canPull drops it whenever
	 * it decides to pull again.
	 */
	private OperatingResult<List<UpdateSoftWithSecurity>> lastDiagnosticPackageResult;
	/**
	 * Set by canPull when it decides to pull, before the request runs, so the interval counts from
	 * that decision rather than from the response.
	 */
	private long lastPullTimestamp;
	private String lastCulture;
	/**
	 * Set in onStart. While it is true, checkNewVersion requests a fresh pull without consulting
	 * canPull.
	 */
	private boolean firstStart = false;

	public interface IDiagnosticPackageUpdaterCallback {
		public void checkDiagnosticCompleted(
				OperatingResult<List<UpdateSoftWithSecurity>> data);
	}

	public List<IDiagnosticPackageUpdaterCallback> getCallbacks() {
		return this.callbacks;
	}

	public void addDiagnosticUpdaterListener(
			IDiagnosticPackageUpdaterCallback listener) {
		synchronized (this.callbacks) {
			if (listener != null) {
				if (!this.callbacks.contains(listener)) {
					this.callbacks.add(listener);
				}
			}
		}
	}

	public void removeDiagnosticUpdaterListener(
			IDiagnosticPackageUpdaterCallback listener) {
		synchronized (this.callbacks) {
			if (listener != null) {
				if (this.callbacks.contains(listener)) {
					this.callbacks.remove(listener);
				}
			}
		}
	}

	/**
	 * Uses the same snapshot-then-notify pattern as ApplicationUpdater, but a failing listener's
	 * exception is printed before moving on.
	 */
	private void triggerCallbacks(
			OperatingResult<List<UpdateSoftWithSecurity>> data) {
		List<IDiagnosticPackageUpdaterCallback> snapshot;
		synchronized (this.callbacks) {
			snapshot = new ArrayList<IDiagnosticPackageUpdaterCallback>(this.callbacks);
		}
		for (IDiagnosticPackageUpdaterCallback callback : snapshot) {
			try {
				callback.checkDiagnosticCompleted(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public DiagnosticPackageUpdater(ApplicationEnvironment environment) {
		this.environment = environment;
		this.remoteSession = null;
		this.busy = new AtomicBoolean(false);
		this.callbacks = new ArrayList<IDiagnosticPackageUpdaterCallback>();
		this.lastDiagnosticPackageResult = null;
		this.lastCulture = null;
		this.lastPullTimestamp = 0;
	}

	@Override
	protected void onStart() {
		this.firstStart = true;
		this.workThread = new HandlerThread("DiagnosticUpdater$1");
		this.workThread.start();
		this.workHandler = new WorkHandler(this.workThread.getLooper(), this);
	}

	@Override
	protected void onStop() {
		// Quitting the looper discards queued messages. busy is reset so the next check can still
		// be posted.
		this.workThread.quit();
		this.busy.set(false);
	}

	/**
	 * No fallback to the environment's user here: only loginCompleted supplies the session.
	 */
	public synchronized void checkNewVersion() {
		if (this.busy.get()) {
			return;
		}
		if (this.remoteSession == null) {
			return;
		}

		if (!this.isRunning()) {
			this.start();
		}
		// busy is raised under the instance lock before posting, so concurrent callers see it even
		// before the worker runs.
		this.busy.set(true);
		if (this.firstStart){
			this.workHandler.sendMessage(Message
					.obtain(this.workHandler, MESSAGE_CHECK_NEW_VERSION));
		} else {
			if (canPull()) {
				this.workHandler.sendMessage(Message.obtain(this.workHandler,
						MESSAGE_CHECK_NEW_VERSION));
			} else {
				this.workHandler.sendMessage(Message.obtain(this.workHandler,
						MESSAGE_PUSH_NEW_VERSION));
			}
		}
	}

	@Override
	public void loginCompleted(OperatingResult<LoginServiceResult> data) {
		if (data == null) {
			this.remoteSession = null;
		} else {
			this.remoteSession = data.Result;
			if (this.remoteSession != null) {
				this.checkNewVersion();
			}
		}
	}

	/**
	 * Returns true to pull afresh and false to replay the cache. stale is true when the cache is
	 * missing, failed or empty, older than PULL_INTERVAL, or taken under an empty or different
	 * culture; it is also true when no pre-culture is stored. When the pre-culture differs from
	 * the current culture, the answer is true regardless. Example: pre-culture and current culture
	 * both "en-US", a 3-entry cache, last culture "en-US", pulled 2 minutes ago: stale is false,
	 * so the cache is replayed.
	 */
	private boolean canPull() {
		boolean result = true;
		boolean stale = false;
		String nowCullure = environment.getSettings().getUserProfile()
				.getCulture();
		long nowTimestamp = System.currentTimeMillis();
		if (this.lastDiagnosticPackageResult == null
				|| this.lastDiagnosticPackageResult.ErrorCode != 0
				|| this.lastDiagnosticPackageResult.Result == null
				|| this.lastDiagnosticPackageResult.Result.size() == 0
				|| (nowTimestamp - this.lastPullTimestamp) > PULL_INTERVAL
				|| TextUtils.isEmpty(this.lastCulture)
				|| !this.lastCulture.equals(nowCullure)) {
			stale = true;
		}

		String oldCulture = environment.getSettings().getUserProfile()
				.getPreCulture();
		if (TextUtils.isEmpty(oldCulture)) {
			stale = true;
		}
		// Only a culture unchanged since the last successful pull can reuse the cached result
		if (TextUtils.equals(oldCulture, nowCullure)) {
			result = stale;
		}
		// Deciding to pull also resets what the next call compares against. The timestamp becomes
		// now, lastCulture becomes the current culture, and the cached list is emptied and
		// dropped.
		if (result) {
			this.lastPullTimestamp = nowTimestamp;
			if (TextUtils.isEmpty(this.lastCulture)) {
				this.lastCulture = nowCullure;
			} else {
				if (!this.lastCulture.equals(nowCullure)) {
					this.lastCulture = nowCullure;
				}
			}
			if (this.lastDiagnosticPackageResult != null
					&& this.lastDiagnosticPackageResult.Result != null) {
				this.lastDiagnosticPackageResult.Result.clear();
				this.lastDiagnosticPackageResult.Result = null;
				this.lastDiagnosticPackageResult = null;
			}
		}
		return result;
	}

	class WorkHandler extends Handler {
		private DiagnosticPackageUpdater diagnosticPackageUpdater;

		public WorkHandler(Looper looper,
				DiagnosticPackageUpdater diagnosticPackageUpdater) {
			super(looper);
			this.diagnosticPackageUpdater = diagnosticPackageUpdater;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CHECK_NEW_VERSION: {
				OperatingResult<List<UpdateSoftWithSecurity>> remoteDiagnosticPackages = this
						.getRemoteDiagnosticPackages();
				if (remoteDiagnosticPackages != null) {
					Log.d(TAG, "-----GetUpdateList.Code "
							+ remoteDiagnosticPackages.ErrorCode);
					if (remoteDiagnosticPackages.Result != null) {
						Log.d(TAG, "-----GetUpdateList.Result "
								+ remoteDiagnosticPackages.Result.size());
					}
				}
				// Stored before notifying, even when null or an error. canPull counts such results
				// as stale, so they are never replayed.
				this.diagnosticPackageUpdater.lastDiagnosticPackageResult = remoteDiagnosticPackages;
				this.diagnosticPackageUpdater
						.triggerCallbacks(remoteDiagnosticPackages);

				// Clearing busy and stopping under the updater's lock keeps a concurrent
				// checkNewVersion from posting between these steps.
				synchronized (this.diagnosticPackageUpdater) {
					this.diagnosticPackageUpdater.busy.set(false);
					this.diagnosticPackageUpdater.stop();
				}
			}
				break;
			// Replays the cached list with no network call; canPull only chooses this path when a
			// non-empty, error-free result is cached.
			case MESSAGE_PUSH_NEW_VERSION: {
				this.diagnosticPackageUpdater.triggerCallbacks(this.diagnosticPackageUpdater.lastDiagnosticPackageResult);
				synchronized (this.diagnosticPackageUpdater) {
					this.diagnosticPackageUpdater.busy.set(false);
					this.diagnosticPackageUpdater.stop();
				}
			}
			break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Returns null only when the session is gone. It returns 20009 when the language list is
		 * unavailable, 20010 when no language matches or the culture changed mid-request, and
		 * 20011 when the update-list call returns null. Otherwise it returns the service's own
		 * result, error code included.
		 */
		private OperatingResult<List<UpdateSoftWithSecurity>> getRemoteDiagnosticPackages() {
			LoginServiceResult remoteSession = this.diagnosticPackageUpdater.remoteSession;
			if (remoteSession == null) {
				return null;
			}
			NetPadCloudUpgradeService upgradeService = new NetPadCloudUpgradeService(
					this.diagnosticPackageUpdater.environment.getSettings()
							.getModelProfile().getCloudUpgradeServiceUri());
			upgradeService
					.setTest(this.diagnosticPackageUpdater.environment.isDebug());

			OperatingResult<List<UpdateSoftWithSecurity>> remoteMasterDiagnostic = null;
			List<AuLanguage> auLanguages = getLanguageInfo(upgradeService,
					remoteSession.SerialNo, remoteSession.SessionID);
			if (auLanguages != null) {
				GetUpdateListParameter req = new GetUpdateListParameter();

				req.CultureInfo = this.diagnosticPackageUpdater.environment
						.getSettings().getUserProfile().getCulture();
				String languageCode = "";
				String localLanguageCode = "";
				// Later matches overwrite earlier ones, so the last matching entry in the server's
				// order wins, and its raw Code is sent, not the normalized form.
				for (int i = 0; i < auLanguages.size(); i++) {
					localLanguageCode = MiscUtils.fixCulture(auLanguages.get(i).Code);
					if (MiscUtils.matchCulture(localLanguageCode, req.CultureInfo)) {
						languageCode = auLanguages.get(i).Code;
					}
				}
				if (TextUtils.isEmpty(languageCode)) {
					remoteMasterDiagnostic = new OperatingResult<List<UpdateSoftWithSecurity>>(
							20010);// no language matches the current culture
					auLanguages.clear();
					return remoteMasterDiagnostic;
				} else {
					req.LanguageCode = languageCode;
					req.NumPerCode = 1;
					req.ProductSN = remoteSession.SerialNo;
					req.Server = "EN";
					req.Ticket = remoteSession.SessionID;

					remoteMasterDiagnostic = upgradeService
							.getUpdateListEx(req);

					String currentCulture = this.diagnosticPackageUpdater.environment
							.getSettings().getUserProfile().getCulture();
					// The culture is read again after the network call. If the user switched
					// culture meanwhile, the list is replaced by 20010, so a list fetched for the
					// old culture is never delivered.
					if (!req.CultureInfo.equals(currentCulture)) {
						remoteMasterDiagnostic = new OperatingResult<List<UpdateSoftWithSecurity>>(
								20010);
						auLanguages.clear();
						return remoteMasterDiagnostic;
					} else if (remoteMasterDiagnostic == null) {
						remoteMasterDiagnostic = new OperatingResult<List<UpdateSoftWithSecurity>>(
								20011);
						auLanguages.clear();
						return remoteMasterDiagnostic;
					}
					auLanguages.clear();

					// Storing the culture used as the pre-culture lets canPull later treat an
					// unchanged culture as eligible for replay. It happens only for a non-null
					// response whose culture still matches.
					String preCulture = req.CultureInfo;
					if (!TextUtils.isEmpty(preCulture)) {
						this.diagnosticPackageUpdater.environment
								.getSettings().getUserProfile()
								.setPreCulture(preCulture);
					}
					return remoteMasterDiagnostic;
				}
			} else {
				remoteMasterDiagnostic = new OperatingResult<List<UpdateSoftWithSecurity>>(
						20009);// language list unavailable
				return remoteMasterDiagnostic;
			}

		}

		/**
		 * Returns null when the service returns nothing, otherwise its Result, which may itself be
		 * null. The caller turns either case into 20009.
		 */
		private List<AuLanguage> getLanguageInfo(
				NetPadCloudUpgradeService upgradeService, String mSnCode,
				String sessionID) {
			GetLanguageInfoParameter req = new GetLanguageInfoParameter();
			req.ProductSN = mSnCode;
			req.CultureInfo = this.diagnosticPackageUpdater.environment
					.getSettings().getUserProfile().getCulture();
			req.Server = "";
			req.Ticket = sessionID;

			OperatingResult<List<AuLanguage>> languageInfoResult = upgradeService
					.getLanguageInfo(req);
			if (languageInfoResult == null) {
				return null;
			} else {
				return languageInfoResult.Result;
			}
		}
	}
}
