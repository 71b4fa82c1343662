package com.draronex.settings;

import android.app.Activity;
import android.content.Context;

import app.download2.NetworkContext;
import app.download2.NetworkStateListener;

import java.util.ArrayList;

/**
 * Tracks the application state: holds the AppState, follows the network through the
 * NetworkContext that DiagnosticApplication sets up, and tells the registered listeners when the
 * network comes and goes.
 */
public class StateTracker {

    public Context context;
    /** The activity the app currently shows; set by the start page. */
    public Activity activity;
    public AppState state;
    public NetworkContext networkMonitor;
    /** NetworkStateListener entries; lock on the list to change it. */
    public ArrayList listeners;

    public final void addListener(NetworkStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void onNetworkAvailable() {
        state.networkAvailable = true;
        for (Object listener : snapshot()) {
            ((NetworkStateListener) listener).onNetworkAvailable();
        }
    }

    public final void onNetworkUnavailable() {
        state.networkAvailable = false;
        for (Object listener : snapshot()) {
            ((NetworkStateListener) listener).onNetworkUnavailable();
        }
    }

    private Object[] snapshot() {
        synchronized (listeners) {
            return listeners.toArray();
        }
    }

    /**
     * Loads the settings store into the state and reads the versions and the network flag anew;
     * returns the state.
     */
    public final AppState refreshState() {
        AppState appState = this.state;
        appState.productInfo = SettingsStore.getInstance(context);
        appState.appVersion = com.draronex.diagnostic.framework.AppUtils.getVersionName(context);
        if (networkMonitor != null) {
            appState.networkAvailable = networkMonitor.available;
        }
        return appState;
    }
}
