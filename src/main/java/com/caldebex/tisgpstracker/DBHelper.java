/*
 * Opens the GPSLocal database at version 1 and, when it is first created, builds the Location and
 * Event tables from DBContract names, each with an autoincrement Id, TEXT Data and INTEGER Sent.
 */
package com.caldebex.tisgpstracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper
{
    private final static String TAG = "DBHelper";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context)
    {
        super(context, DBContract.DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so editing these
     * statements does not change databases already created.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createLocation = "CREATE TABLE " + DBContract.Location.TABLE_NAME + " (" +
                DBContract.Location.COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBContract.Location.COLUMN_DATA +" TEXT, " +
                DBContract.Location.COLUMN_SENT +" INTEGER)";

        db.execSQL(createLocation);
        Log.i(TAG, createLocation);

        String createEvent = "CREATE TABLE " + DBContract.Event.TABLE_NAME + " (" +
                DBContract.Event.COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBContract.Event.COLUMN_DATA +" TEXT, " +
                DBContract.Event.COLUMN_SENT +" INTEGER)";
        db.execSQL(createEvent);
        Log.i(TAG, createEvent);
    }

    /**
     * Runs when DB_VERSION rises above the stored version; as written it alters no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
