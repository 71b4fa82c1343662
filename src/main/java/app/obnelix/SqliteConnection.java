/*
 * Holds one read-write SQLite connection at path, opened in onStart and closed in onStop.
 */
package app.obnelix;

import service.BaseDatabaseService;

import android.database.sqlite.SQLiteDatabase;

public final class SqliteConnection extends BaseDatabaseService {
    public String path;
    public SQLiteDatabase database;

    @Override
    public final void onStart() {
        // An already open connection is reused; path must be set before the first onStart.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    @Override
    public final void onStop() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public SqliteConnection(int i) {
        super(i);
    }
}
