package vci.detect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * abstract Vci channel
 *
 */
public abstract class VciChannel {
	/*
	 * the vci channel type
	 */
	public int type;
	/*
	 * vci name
	 */
	public String name;
	/*
	 * context
	 */
	public Context context;
	/*
	 * If the channel is running
	 */
	public AtomicBoolean running;
	/*
	 * Vci detect listener
	 */
	public ArrayList listeners;
	/**
	 * Guards listeners; add, remove and both notify paths synchronize on it.
	 */
	public Object lock;


	/**
	 * Adds the listener if it is not registered yet.
	 *
	 * @param listener DetectionListener.
	 */
	public final void addListener(DetectListener listener) {
		synchronized (lock) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Stops the channel and notifies the listeners.
	 */
	public final void stop() {
		// A second stop finds running already false and does nothing.
		if (running.get()) {
			running.set(false);
			// Exceptions from onStop are dropped; the finally still tells listeners, with a null
			// error.
			try {
				onStop();
			} catch (Exception e) {
			} finally {
				notifyStopped(null);
			}
		}
	}

	/**
	 * if vci channel is running
	 * @return true if vci channel is running
	 */
	public boolean isRunning(boolean ntf) {
		// ntf is ignored; the result reflects only running.
		return running.get();
	}

	/**
	 * Starts the channel and notifies the listeners.
	 *
	 * @return true if the channel is running.
	 */
	public final boolean start() {
		// Already running counts as success, and onStart is not run again.
		if (running.get()) {
			return true;
		}
		running.set(true);
		try {
			onStart();
			new Date();
			notifyStarted();
		} catch (Exception e) {
			// An exception from onStart leaves the channel marked stopped and reports false.
			running.set(false);
			return false;
		}
		return true;
	}

	/**
	 * Remove the listener from listeners
	 *
	 * @param listener DetectionListener.
	 */
	public final void removeListener(DetectListener listener) {
		synchronized (lock) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Callbacks may add or remove listeners without touching the list being walked.
	 */
	public final void notifyStopped(final Exception error) {
		// Listeners are called on a copy, outside the lock.
		ArrayList listeners = new ArrayList();
		synchronized (lock) {
			listeners.addAll(this.listeners);
		}
		for (Object listener : listeners) {
			final DetectListener listener0 = (DetectListener) listener;
			if (listener0 != null) {
				try {
					DetectResult result = new DetectResult();
					result.error = error;
					listener0.onDetectionResult(this, result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		listeners.clear();
	}

	public final void clearRunning() {
		running.set(false);
	}

	/**
	 * Listeners are called on a copy, outside the lock.
	 */
	public final void notifyStarted() {
		ArrayList listeners = new ArrayList();
		synchronized (lock) {
			listeners.addAll(this.listeners);
		}
		for (Object listener : listeners) {
			final DetectListener lis = (DetectListener) listener;
			if (lis != null) {
				try {
					lis.onDetectionCleared(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public abstract void onStart() throws Exception;
	
	public abstract void onReset();
	
	public abstract void onStop();
}
