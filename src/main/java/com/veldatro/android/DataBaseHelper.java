/*
 * Creates and opens a local SQLite database with one call-history table, and reads the newest rows
 * back as CallHistory objects. The framework calls onCreate the first time the database is opened,
 * which runs the CREATE TABLE statement built from the column constants. getAllCallHistory then
 * selects rows by descending _id and maps each cursor row to an object by column position.
 */
package com.veldatro.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "veldatro_database.db";

    public static final String TABLE_NAME = "callhistory";
    public static final String UID = "_id";
    public static final String PHONE = "phone";
    public static final String DURATION = "duration";
    public static final String CREATIONTS = "creationts";

    /**
     * Column order here fixes the positions that getAllCallHistory reads by index: 0 is _id, 1 is
     * phone, 2 is duration and 3 is creationts.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    UID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PHONE + " VARCHAR(255) NOT NULL, " +
                    DURATION + " INTEGER NOT NULL, " +
                    CREATIONTS + " INTEGER NOT NULL);";

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * This is empty, so raising DATABASE_VERSION only runs this no-op and leaves the existing
     * table as it is.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<CallHistory> getAllCallHistory() {
        List<CallHistory> callHistoryList = new ArrayList<CallHistory>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + DataBaseHelper.TABLE_NAME + " ORDER BY " + DataBaseHelper.UID + " DESC LIMIT 100";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                CallHistory callHistory = new CallHistory();
                callHistory.setId(cursor.getInt(0));
                callHistory.setPhone(cursor.getString(1));
                callHistory.setDuration(cursor.getInt(2));
                callHistory.setCreateDate(cursor.getLong(3));
                // Adding call history to list
                callHistoryList.add(callHistory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return callHistoryList;
    }
}
