package service;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronex.diagnostic.framework.AppContextProvider;

import app.db.DbOpenHelper;
import app.ota.HandlerChain;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the app's services. start() runs onStart once and sets running; stop() clears running
 * and runs onStop. It also serves two more kinds of subclasses: the cloud clients, which build
 * request URLs on the base URL given to the constructor, and the data access classes, which reach
 * the shared app database through openHelper.
 */
public abstract class BaseDatabaseService {

    /** The id the subclass passes to the constructor. */
    public final int id;

    /** Base URL of a cloud service; null for the other kinds. */
    public final String baseUrl;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /** The shared app database (see DbOpenHelper.getInstance). */
    public final SQLiteOpenHelper openHelper;

    /** Channels of a channel host, filled by registerChannels on first use. */
    public HashMap channels;

    public BaseDatabaseService(int id) {
        this.id = id;
        this.baseUrl = null;
        this.openHelper = DbOpenHelper.getInstance(AppContextProvider.getContext());
    }

    public BaseDatabaseService(String baseUrl) {
        this.id = 0;
        this.baseUrl = baseUrl;
        this.openHelper = DbOpenHelper.getInstance(AppContextProvider.getContext());
    }

    /**
     * Runs onStart unless already running. An exception from onStart leaves the service stopped.
     * Returns whether the service is running.
     */
    public boolean start() {
        if (running.compareAndSet(false, true)) {
            try {
                onStart();
            } catch (Exception e) {
                e.printStackTrace();
                running.set(false);
            }
        }
        return running.get();
    }

    /** Runs onStop if running. */
    public void stop() {
        if (running.compareAndSet(true, false)) {
            onStop();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void onStart() throws Exception {
    }

    public void onStop() {
    }

    // Channel host

    public void registerChannels(HashMap channels) {
    }

    public void addHandlers(HandlerChain chain) {
    }

    public final synchronized HashMap getChannels() {
        if (channels == null) {
            channels = new HashMap();
            registerChannels(channels);
        }
        return channels;
    }

    // Cloud client

    /** The base URL joined with the route by one '/'. */
    public String buildUrl(String route) {
        if (baseUrl == null) {
            return route;
        }
        if (baseUrl.endsWith("/")) {
            return route.startsWith("/") ? baseUrl + route.substring(1) : baseUrl + route;
        }
        return route.startsWith("/") ? baseUrl + route : baseUrl + "/" + route;
    }

    // Data access

    /** Doubles single quotes for use inside a quoted SQL literal. */
    public static String escapeSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /** Executes one statement with its bound args (null for none); false on an SQL error. */
    public boolean execute(String sql, Object[] args) {
        try {
            if (args == null) {
                openHelper.getWritableDatabase().execSQL(sql);
            } else {
                openHelper.getWritableDatabase().execSQL(sql, args);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Cursor rawQuery(String sql) {
        return openHelper.getReadableDatabase().rawQuery(sql, null);
    }
}
