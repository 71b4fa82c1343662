/*
 * Runs version checks on its own handler thread and triggers them from session results received as
 * an UpdateListener. checkNewVersion queues message 0 on a MessageHandler targeting this object.
 * Calls made while the checking flag is set log busy and return. onStop quits the thread and
 * clears the flag.
 */
package app.plugin;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.AppState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.handler.MessageHandler;
import service.BaseDatabaseService;

public final class VersionUpdater extends BaseDatabaseService
	implements UpdateListener {

	public Context context;
	public AppState settings;
	public HandlerThread thread;
	public MessageHandler handler;
	public ArrayList listeners = new ArrayList();
	public AtomicBoolean checking = new AtomicBoolean(false);
	public int resultCount;

	@Override
	public void onStart() {
		thread = new HandlerThread("UIUpdater$1");
		thread.start();
		handler = new MessageHandler(thread.getLooper(), 5);
		handler.target = this;
		// Reset on each start, so the first result after a restart is skipped again.
		resultCount = 0;
	}

	@Override
	public void onStop() {
		thread.quit();
		checking.set(false);
	}

	public synchronized void checkNewVersion() {
		// The method is synchronized, so two callers can't both pass this check and queue two
		// checks.
		if (checking.get()) {
			Log.d("PluginCore", ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.busy");
			return;
		}
		if (!running.get()) {
			start();
		}
		Log.d("PluginCore", ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.start");
		checking.set(true);
		handler.sendMessage(Message.obtain(handler, 0));
	}

	@Override
	public void onResult(OperatingResult result) {
		// An activated device whose authorization has expired returns here without counting toward
		// resultCount.
		if (DeviceCompat.isActivated(context)
				&& result.Result != null
				&& ((LoginServiceResult) result.Result).isAuthorizationExpires()) {
			return;
		}
		// The first result is skipped; later ones trigger a version check
		if (++resultCount > 1) {
			if ((LoginServiceResult) result.Result != null) {
				checkNewVersion();
			}
		}
	}

	public VersionUpdater(int type) {
		super(type);
	}
}
