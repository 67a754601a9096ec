/*
 * Shared helper for moving Joda DateTime values between the device zone and UTC and for printing
 * durations. Outgoing times pass through convertLocalToUTC then toFormatString; incoming JSON
 * arrays pass through convertToLocal, which applies utcToLocal to each Datetime field.
 */
package com.caldebex.tisgpstracker;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatetimeFunctions {
    private static DatetimeFunctions instance;
    private DatetimeFunctions()
    {
    }

    public static synchronized DatetimeFunctions getInstance()
    {
        if(instance == null)
            instance = new DatetimeFunctions();
        return instance;
    }

    /**
     * Keeps the same instant and changes only the zone to UTC.
     */
    protected DateTime convertLocalToUTC(DateTime eventDateTime) {
        return new DateTime ( eventDateTime.getMillis(), DateTimeZone.UTC);
    }

    /**
     * Removes every "Z" from the ISO text, so the UTC value is sent without a zone marker.
     */
    protected String toFormatString (DateTime date)
    {
        return date.toString().replace("Z", "");
    }

    /**
     * Rewrites each object's Datetime in place and adds those same objects to the new array; a
     * missing Datetime key throws JSONException.
     */
    protected JSONArray convertToLocal(JSONArray jArr) throws JSONException
    {
        JSONArray localArr = new JSONArray();

        for(int i = 0 ; i < jArr.length() ; i++)
        {
            JSONObject jObj = jArr.getJSONObject(i);
            jObj.put("Datetime", utcToLocal(jObj.getString("Datetime")).toString());

            localArr.put(jObj);
        }

        return localArr;

    }

    protected DateTime utcToLocal(String utcDateTimeValue)
    {
        DateTime dateTimeUTC = new DateTime(utcDateTimeValue, DateTimeZone.UTC);
        return new DateTime(dateTimeUTC, DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    /**
     * Hours are neither wrapped nor padded; 3725000 ms gives 1 h, 62 % 60 = 2 min and 5 s, so
     * "1:02:05".
     */
    protected String formatDuration(long millis)
    {
        String formatted = "";
        int seconds = (int) (millis / 1000) % 60 ;
        int minutes = (int) ((millis / (1000*60)) % 60);
        int hours   = (int) ((millis / (1000*60*60)));

        if(minutes < 10)
            formatted = hours + ":0" + minutes;
        else
            formatted = hours + ":" + minutes;

        if(seconds < 10)
            formatted += ":0" + seconds;
        else
            formatted += ":" + seconds;

        return formatted;

    }
}
