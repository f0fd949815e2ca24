/*
 * open builds the helper on the application context and keeps one writable database in mDb.
 * Inserting, deleting and listing all go through mDb, so open must come first, and close releases
 * the connection. The schema is a single table created at version 1.
 */
package com.belrito.android.mtas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The local call log, one SQLite table. Types are those of the call log: 32 missed, 64 received,
 * 128 placed.
 */
public class MTASDBAdapter {

    public static final String KEY_ROWID = "_id";

    public static final String KEY_NUMBER = "number";

    public static final String KEY_DATE = "date";

    public static final String KEY_TYPE = "type";

    private static final String DATABASE_NAME = "mtas_database";

    private static final String DATABASE_TABLE_CALL_LOGS = "call_logs";

    /**
     * Raising this would call onUpgrade, which is empty, so the existing table would be kept
     * unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * date holds epoch milliseconds.
     */
    private static final String CALL_LOGS_DATABASE_CREATE = "create table " + DATABASE_TABLE_CALL_LOGS
            + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_NUMBER + " text, "
            + KEY_DATE + " integer not null, " + KEY_TYPE + " integer not null);";

    private DatabaseHelper mDbHelper;

    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs this only when the database file does not exist yet.
            db.execSQL(CALL_LOGS_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MTASDBAdapter() {
    }

    /**
     * Must be called before any other method.
     */
    public MTASDBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(ClientCommonApplication.getInstance());
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long createCallLog(String number, long date, int type) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NUMBER, number);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_TYPE, type);
        return mDb.insert(DATABASE_TABLE_CALL_LOGS, null, initialValues);
    }

    public void deleteCallLog(long rowId) {
        // The row id is passed as a bound argument; an id that matches no row deletes nothing.
        mDb.delete(DATABASE_TABLE_CALL_LOGS, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) });
    }

    /**
     * Newest first.
     */
    public ArrayList<MTASCallLog> getAllCallLogs() {
        ArrayList<MTASCallLog> logs = new ArrayList<MTASCallLog>();
        // The projection fixes the column order that the reads below rely on: 0 id, 1 date, 2
        // number, 3 type.
        Cursor cursor = mDb.query(DATABASE_TABLE_CALL_LOGS, new String[] { KEY_ROWID, KEY_DATE, KEY_NUMBER, KEY_TYPE },
                null, null, null, null, KEY_DATE + " DESC");
        try {
            while (cursor.moveToNext()) {
                logs.add(new MTASCallLog(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getInt(3)));
            }
        } finally {
            // The finally closes the cursor even if building an entry throws.
            cursor.close();
        }
        return logs;
    }
}
