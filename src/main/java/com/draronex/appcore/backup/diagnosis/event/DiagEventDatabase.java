/*
 * Reads diagnosis events back from a SQLite database kept under a ".Events" directory and turns
 * the rows into plain objects that can be saved as JSON files. getDatabase opens the database once
 * and caches the handle in DB, so every query goes through it. queryItemsByGuid walks the "events"
 * rows for one GUID in timestamp order and maps each row with readItem. readLog maps a row into an
 * EventLog header, and saveEventLog serializes such an object with fastjson into a file named
 * after its Guid. Callers share one instance obtained through getInstance.
 */
package com.draronex.appcore.backup.diagnosis.event;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.framework.AppContextProvider;

import app.diagnosis.storage.DiagnoseDirs;
import app.diagnosis.storage.DiagnosisPaths;
import app.files.FileUtils;
import app.log.AppLog;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public final class DiagEventDatabase {
    public static DiagEventDatabase INSTANCE;
    /**
     * Open database handle, null until getDatabase succeeds; a failed open leaves it null, so the
     * next call tries again.
     */
    public android.database.sqlite.SQLiteDatabase DB;

    public static void closeQuietly(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * Copies the header columns of the cursor's current row into a new EventLog and leaves Items
     * null; getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
     * missing.
     */
    public static EventLog readLog(Cursor cursor) {
        EventLog v_log = new EventLog();
        v_log.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
        v_log.LogGuid = cursor.getString(cursor.getColumnIndexOrThrow("LogGuid"));
        v_log.PkgID = cursor.getString(cursor.getColumnIndexOrThrow("PkgID"));
        v_log.PkgVersion = cursor.getString(cursor.getColumnIndexOrThrow("PkgVersion"));
        v_log.AppVersion = cursor.getString(cursor.getColumnIndexOrThrow("AppVersion"));
        v_log.AppVersionCode = cursor.getString(cursor.getColumnIndexOrThrow("AppVersionCode"));
        v_log.UIVersion = cursor.getString(cursor.getColumnIndexOrThrow("UIVersion"));
        v_log.VciType = cursor.getString(cursor.getColumnIndexOrThrow("VciType"));
        v_log.VciVersion = cursor.getString(cursor.getColumnIndexOrThrow("VciVersion"));
        v_log.PlatVersion = cursor.getString(cursor.getColumnIndexOrThrow("PlatVersion"));
        v_log.DeviceName = cursor.getString(cursor.getColumnIndexOrThrow("DeviceName"));
        v_log.DeviceSN = cursor.getString(cursor.getColumnIndexOrThrow("DeviceSN"));
        v_log.OSVersion = cursor.getString(cursor.getColumnIndexOrThrow("OSVersion"));
        v_log.Timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp"));
        return v_log;
    }

    /**
     * The file name comes only from Guid: Guid "ab12" gives "<logDir>/ab12.json". Returns the
     * length of the JSON text in chars, not UTF-8 bytes, or 0 when the write fails.
     */
    public static long saveEventLog(String logDir, EventLog eventLog) {
        String logPath = DiagnoseDirs.joinPath(logDir, String.format(
                Locale.ENGLISH, "%s.json", eventLog.Guid));
        String json = JSON.toJSONString(eventLog);
        if (FileUtils.writeString(logPath, json, "UTF-8", false)) {
            return json.length();
        }
        return 0;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static final DiagEventDatabase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DiagEventDatabase();
        }
        return INSTANCE;
    }

    /**
     * The Items column holds JSON object text that fastjson parses into a Map; the anonymous
     * TypeReference carries the Map<String, Object> type to the parser.
     */
    public final EventItem readItem(Cursor cursor) {
        EventItem v_item = new EventItem();
        v_item.Type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
        v_item.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
        v_item.Timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp"));
        v_item.Data = JSON.parseObject(cursor.getString(cursor.getColumnIndexOrThrow("Items")),
                new TypeReference<Map<String, Object>>() {
                });
        return v_item;
    }

    /**
     * Path is "<base dir>/.Events/DiagnosisEvents.db". The database is opened read-write only when
     * FileUtils.isPathUsable accepts that path; otherwise, or when opening throws, an error is
     * logged and null is returned, so callers must handle null.
     */
    public final android.database.sqlite.SQLiteDatabase getDatabase() {
        if (DB == null) {
            String v_path = DiagnoseDirs.joinPath(
                    DiagnoseDirs.joinPath(DiagnosisPaths.draronexDir(AppContextProvider.getContext()),
                            ".Events"), "DiagnosisEvents.db");
            try {
                if (FileUtils.isPathUsable(v_path)) {
                    DB = SQLiteDatabase.openDatabase(
                            v_path,
                            null,
                            SQLiteDatabase.OPEN_READWRITE);
                } else {
                    AppLog.error("DIAG event database is Empty.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("DIAG event database open fail.");
            }
        }
        return DB;
    }

    /**
     * Returns null both when no row matches and when the query throws; a non-null list always has
     * at least one item. A null database makes the query call throw NullPointerException, which is
     * caught and also yields null.
     */
    public final LinkedList<EventItem> queryItemsByGuid(String guid) {
        Cursor v_cursor = null;
        LinkedList<EventItem> v_list = null;
        try {
            v_cursor = getDatabase().query(
                    "events",
                    null,
                    String.format(Locale.ENGLISH, "Guid = ?"),
                    new String[]{guid},
                    null,
                    null,
                    "Timestamp ASC",
                    null);
            while (v_cursor != null && v_cursor.moveToNext()) {
                EventItem v_item = readItem(v_cursor);
                // The list is created on the first row only, which is why an empty result comes
                // back as null rather than as an empty list.
                if (v_list == null) {
                    v_list = new LinkedList<>();
                }
                v_list.add(v_item);
            }
        } catch (Exception v_err) {
            v_err.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return from the catch block.
            closeQuietly(v_cursor);
        }
        return v_list;
    }

}
