/*
 * Stores log lines in an SQLite table and reads them back. Callers construct the adapter with a
 * Context, call open before any insert, query or delete, and call close when done. The nested
 * helper creates the table on first use and rebuilds it when the version changes. Every other
 * method goes through the writable database that open keeps in mDb.
 */
package com.welvavex.mobile.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The log store: one row per log line (_id, date in ms, message, type). */
public class LogsDBAdapter {
    /**
     * Type value that marks a row as an exception trace; hasLogExceptions counts the rows that
     * carry it.
     */
    public static final int TYPE_EXCEPTION = 1;

    private static final String DATABASE_NAME = "logs.db";
    /**
     * Raising this number makes onUpgrade drop the table, so every stored log is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOGS = "logs";
    private static final String KEY_ID = "_id";
    private static final String KEY_DATE = "date";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TYPE = "type";

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_LOGS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DATE + " INTEGER NOT NULL, " + KEY_MESSAGE + " TEXT, " + KEY_TYPE + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
            onCreate(db);
        }
    }

    public LogsDBAdapter(Context context) {
        mContext = context;
    }

    public LogsDBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        // The first open creates the table through onCreate; mDb stays null until this runs, and
        // every other method uses it.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            // Nulling both fields makes a second close do nothing; using the adapter again needs
            // another open.
            mDbHelper = null;
            mDb = null;
        }
    }

    public long insertLog(long date, String message, int type) {
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, date);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_TYPE, type);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return mDb.insert(TABLE_LOGS, null, values);
    }

    /** All logs, oldest first; columns _id, date, message, type. */
    public Cursor getAllLogs() {
        return mDb.query(TABLE_LOGS, new String[] { KEY_ID, KEY_DATE, KEY_MESSAGE, KEY_TYPE },
                null, null, null, null, KEY_DATE + " ASC");
    }

    public boolean hasLogExceptions() {
        // The type is passed as a bound argument, and a single TYPE_EXCEPTION row is enough to
        // return true.
        return DatabaseUtils.queryNumEntries(mDb, TABLE_LOGS, KEY_TYPE + " = ?",
                new String[] { Integer.toString(TYPE_EXCEPTION) }) > 0;
    }

    /** Deletes the logs dated at or before timeMs (the ones read up to that time). */
    public void deleteLogsBefore(long timeMs) {
        // The bound is inclusive: with timeMs 1000, rows dated 999 and 1000 are deleted and a row
        // dated 1001 stays.
        mDb.delete(TABLE_LOGS, KEY_DATE + " <= ?", new String[] { Long.toString(timeMs) });
    }
}
