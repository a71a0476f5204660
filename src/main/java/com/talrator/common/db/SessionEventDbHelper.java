/*
 * Opens the SQLite database that holds session events and creates its single table on first use,
 * at version 1 with an empty upgrade step.
 */
package com.talrator.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SessionEventDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "session_event.db";
    private static final int DATABASE_VERSION = 1;

    public SessionEventDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is TEXT, so dates and the sent flag are stored as strings.
        db.execSQL("CREATE TABLE session_event (_id INTEGER PRIMARY KEY, date_time TEXT, is_sent TEXT, session_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
