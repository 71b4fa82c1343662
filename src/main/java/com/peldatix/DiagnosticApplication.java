/*
 * Sets up process-wide state when the application starts: logging, multidex, lifecycle callbacks,
 * the shared application reference, a settings tracker wired to a network monitor, and a
 * background task. The tracker and the monitor hold references to each other. The monitor's
 * available flag records whether its connectivity receiver is registered, and onTerminate reads
 * that flag to unregister the receiver at most once.
 */
package com.peldatix;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.comm.channel.TaskRunnable;
import app.download2.NetworkContext;
import app.download2.SignalStrengthListener;
import app.receiver.BroadcastDispatcher;

import com.orhanobut.logger.Logger;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.settings.AppState;
import com.draronex.settings.StateTracker;

import java.util.ArrayList;

/**
 * Diagnostic Application
 */
public class DiagnosticApplication extends Application {
  public static final int DEFAULT_MODE = 0;

  public StateTracker settings;
  public AppState settingsStore;
  public final Config config = new Config();

  /** Start options of the app; skipUiInstall keeps the installed web UI as it is. */
  public static final class Config {
    public boolean skipUiInstall;
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    Logger.addLogAdapter(new SilentLogAdapter());
    MultiDex.install(this);

    registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());
    AppContextProvider.application = this;

    Context context = getApplicationContext();
    StateTracker appSettings = new StateTracker();
    appSettings.context = context;
    NetworkContext networkState = new NetworkContext();
    networkState.networkListener = new BroadcastDispatcher(networkState, 10);
    new SignalStrengthListener(networkState);
    // The monitor starts as unregistered with no known network type, and stays so until the
    // receiver is registered below.
    networkState.available = false;
    networkState.context = context;
    networkState.networkType = -1;
    // Assigns connectivityManager inside the log expression and logs only whether the system
    // service lookup returned null.
    Log.i("NetworkStateWatcher",
        "connectivityManager "
            .concat((networkState.connectivityManager =
                (ConnectivityManager) context.getSystemService("connectivity")) == null
                ? "null" : "not null"));
    appSettings.networkMonitor = networkState;
    networkState.settings = appSettings;
    appSettings.state = new AppState();
    appSettings.listeners = new ArrayList();

    this.settings = appSettings;
    // Takes the tracker's state once, before the receiver is registered, so this snapshot comes
    // before any connectivity broadcast has reached the tracker.
    this.settingsStore = appSettings.refreshState();
    // The network monitor starts: connectivity changes (and, at once, the sticky current state)
    // reach the settings tracker from now on; available marks the receiver registered.
    networkState.available = true;
    context.registerReceiver(networkState.networkListener,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    (new Thread(new TaskRunnable(this, 3))).start();
  }

  @Override
  public final void onTerminate() {
    StateTracker appSettings = this.settings;
    if (appSettings != null) {
      NetworkContext networkState = appSettings.networkMonitor;
      // Android throws IllegalArgumentException when unregistering a receiver that is not
      // registered, so the flag guards the call and is cleared afterwards.
      if (networkState.available) {
        networkState.context.unregisterReceiver(networkState.networkListener);
        networkState.available = false;
      }

    }
    super.onTerminate();
  }

  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }
}
