/*
 * Records app events for a device: each instance holds a type code from API's EVENT constants, a
 * local time and the IMEI. send posts the event straight to the server through API, with replies
 * routed back to OnHttpResponse; save instead stores the event's JSON in the local Event table
 * with a Sent flag taken from current connectivity. Both do nothing when the IMEI is null, and
 * toJSON and getEventName build the shared payload.
 */
package com.caldebex.tisgpstracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements API.HttpApiResponse
{
    private static final String TAG = "EVENT";
    private int type;
    private DateTime datetime;
    private Context context;
    private String imei;

    /**
     * type also serves as the API action, so it selects the reply handling in OnHttpResponse.
     */
    public Event(int type, DateTime datetime, Context context, String imei)
    {
        this.type = type;
        this.datetime = datetime;
        this.context = context;
        this.imei = imei;
    }

    /**
     * Builds the text from getEventName plus the optional extra, e.g. type 3 with "low battery"
     * gives "POWER ON: low battery", converts the time to UTC without a zone marker and posts
     * Event, Datetime and MobileId.
     */
    public void send(@Nullable String extraEventMessage)
    {
        if(imei != null)
        {
            String message = getEventName(this.type);
            if(extraEventMessage != null)
                message += ": " + extraEventMessage;

            if(message != null)
            {
                // This instance is the callback, so the reply arrives in OnHttpResponse with type
                // as the action; API skips empty replies.
                API api = new API<Event>(this);
                DatetimeFunctions dateUtil = DatetimeFunctions.getInstance();

                String dateString = dateUtil.toFormatString(dateUtil.convertLocalToUTC(this.datetime));
                JSONObject jObj = new JSONObject();

                try
                {
                    jObj.put("Event", message);
                    jObj.put("Datetime", dateString);
                    jObj.put("MobileId", imei);

                    api.Post("Event/Update/Current", jObj, type);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the same payload as send but without an extra message; save stores its string form.
     */
    public static JSONObject toJSON(Event event, Context context, String imei)
    {
        DatetimeFunctions dateUtil = DatetimeFunctions.getInstance();
        String dateString = dateUtil.toFormatString(dateUtil.convertLocalToUTC(event.datetime));
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("Event", getEventName(event.type));
            jObj.put("Datetime", dateString);
            jObj.put("MobileId", imei);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jObj;
    }

    /**
     * Codes without a case, such as LOGIN or LOCATION_UPDATE, fall back to "ANDROID EVENT", so the
     * result is never null.
     */
    public static String getEventName(int type)
    {
        String message;
        switch (type)
        {
            case API.EVENT_POWER_ON:
                message = "POWER ON";
                break;
            case API.EVENT_POWER_OFF:
                message = "POWER OFF";
                break;
            case API.EVENT_GPS_SERVICE_START:
                message = "GPS SERVICE START";
                break;
            case API.EVENT_GPS_SERVICE_STOP:
                message = "GPS SERVICE STOP";
                break;
            case API.EVENT_NO_INTERNET:
                message = "NO INTERNET";
                break;
            case API.EVENT_INTERNET_RECONNECTED:
                message = "INTERNET RECONNECT";
                break;
            case API.DIAGNOSTIC:
                message = "DIAGNOSTIC";
                break;
            default:
                message = "ANDROID EVENT";
                break;
        }

        return message;
    }

    /**
     * Only power-on and GPS-service start and stop replies are logged; other actions are ignored.
     */
    @Override
    public void OnHttpResponse(String ResponseBody, int ResponseAction)
    {
        switch(ResponseAction)
        {
            case API.EVENT_POWER_ON:

                Log.i(TAG, ResponseBody);
                break;

            case API.EVENT_GPS_SERVICE_START:

                Log.i(TAG, ResponseBody);
                break;

            case API.EVENT_GPS_SERVICE_STOP:

                Log.i(TAG, ResponseBody);
                break;
        }
    }

    /**
     * A new DBHelper is opened for each call and closed before returning.
     */
    public void save()
    {
        if(imei != null)
        {
            //check if there is internet
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Sent is 1 whenever a network is connected or connecting at save time, and 0
            // otherwise, including when there is no active network.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();


            DBHelper mDBHelper = new DBHelper(context);
            SQLiteDatabase mDatabase;
            mDatabase = mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(DBContract.Event.COLUMN_DATA, toJSON(this, context, imei).toString());
            try
            {
                if(!isConnected)
                {
                    values.put(DBContract.Event.COLUMN_SENT, 0);
                }
                else
                {
                    values.put(DBContract.Event.COLUMN_SENT, 1);
                }

                // insert returns the new row Id, or -1 if the row could not be added.
                long id = mDatabase.insert(DBContract.Event.TABLE_NAME, null, values);

                Log.i("INSERTED EVENT", "Id: " + id + " Type: " + Event.getEventName(type) + " Sent: 0");
            }
            catch (SQLiteException e)
            {
                Log.e("Insertion Failed", e.getMessage());
            }
            mDBHelper.close();
        }
    }

    public int getType()
    {
        return type;
    }
}
