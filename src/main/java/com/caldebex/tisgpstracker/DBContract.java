/*
 * Names the local SQLite database and its Location and Event tables, which share the same three
 * columns; DBHelper builds its CREATE TABLE statements from these constants.
 */
package com.caldebex.tisgpstracker;

import android.provider.BaseColumns;

/*
Location and Event tables:
Id Data Sent
*/
public class DBContract
{
    public static final String DB_NAME = "GPSLocal";

    public DBContract()
    {

    }

    public static abstract class Location implements BaseColumns
    {
        public static final String TABLE_NAME = "Location";
        public static final String COLUMN_ID = "Id";
        public static final String COLUMN_DATA = "Data";
        public static final String COLUMN_SENT = "Sent";
    }

    public static abstract class Event implements BaseColumns
    {
        public static final String TABLE_NAME = "Event";
        public static final String COLUMN_ID = "Id";
        public static final String COLUMN_DATA = "Data";
        /**
         * Event.save stores 0 here when no network is active and 1 otherwise.
         */
        public static final String COLUMN_SENT = "Sent";
    }
}
