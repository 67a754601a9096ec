package com.caldebex.tisgpstracker;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api Class to use for http calls
 * post to make post calls,
 * get to get call
 */
public class API<T>
{
    /* Actions to use with the OnHttpResponse found in the HttpApiResponse interface.
       Actions will be returned based on which function in the API class was called
       each function POST is based on different actions in order for the OnHttpResponse to
       know which post was called.
     */
    public static final int LOGIN = 0;
    /**
     * Each action value is passed back unchanged as ResponseAction, and Event also uses the
     * EVENT_* values as event types, so every value here must stay distinct.
     */
    public static final int LOCATION_UPDATE = 1;
    public static final int GET_DEVICE = 2;
    public static final int EVENT_POWER_ON = 3;
    public static final int EVENT_GPS_SERVICE_START = 4;
    public static final int EVENT_GPS_SERVICE_STOP = 5;
    public static final int EVENT_POWER_OFF = 6;
    public static final int EVENT_NO_INTERNET = 7;
    public static final int EVENT_INTERNET_RECONNECTED = 8;
    public static final int LOCATION_UPDATE_BATCH = 9;
    public static final int EVENT_UPDATE_BATCH = 10;
    public static final int DEVICE_UPDATE_ODOMETER = 11;
    public static final int DIAGNOSTIC = 12;

    //base url of all post request url appended to this url
    public static String baseURL = "https://api.tracking.example/api/";
    //activity where this class initiated, must implement HttpApiResponse interface
    private T callback;
    /**
     * The task reads this field only when it finishes, so a second Post or Get on the same
     * instance replaces the action that both responses report; use one instance per request.
     */
    private int action;
    private HttpApiResponse mHttpCallBack;
    private HttpApiResponse mListener;


    //callback activity implements this interface which handles OnHttpResponse
    public interface HttpApiResponse
    {
        /**
         * ResponseAction is the action given to Post or Get. This is called on the UI thread, only
         * with a non-empty body.
         */
        void OnHttpResponse(String ResponseBody, int ResponseAction);
    }

    /**
     * This is the constructor:
     * param: T callback: calling class,  must implement API.HttpApiResponse interface
     */
    public API(T callback)
    {
        // If the callback does not implement HttpApiResponse, the instanceof checks skip it and
        // every response is dropped without notice.
        this.callback = callback;
    }

    /**
     * @param url Url appended to the baseUrl
     * @param jObj JSONObject to be sent to api
     * @param action int action to differentiate other POST in OnHttpResponse callback
     *
     * Usage: this is used to send JSONObject
     */
    public void Post(String url, JSONObject jObj, int action)
    {
        // baseURL already ends in "/", so url must not start with one. For example,
        // "Event/Update/Current" becomes ".../api/Event/Update/Current".
        url = baseURL + url;
        this.action = action;
        // The task takes the URL at index 0 and the JSON body at index 1, so this order must stay
        // the same.
        String[] arguments = new String[]{url, jObj.toString()};
        new PostTask().execute(arguments);
    }

    /**
     *
     * @param url Url appended to the baseUrl
     * @param jArr JSONArray to be sent to api
     * @param action int action to differentiate other POST in OnHttpResponse callback
     *
     * Usage : this is used to send JSONArray
     */
    public void Post(String url, JSONArray jArr, int action)
    {
        url = baseURL + url;
        this.action = action;
        String[] arguments = new String[]{url, jArr.toString()};
        new PostTask().execute(arguments);

    }

    /**
     * @param url Url appended to the baseUrl
     * @param action int action to differentiate other calls in OnHttpResponse callback
     *
     * Usage: used to make a GET request to the api
     */
    public void Get(String url, int action)
    {
        url = baseURL + url;
        this.action = action;
        new GetTask().execute(url);
    }

    /**
     *
     * this is the Asynchronous POST Call
     */
    private class PostTask extends AsyncTask<String, Integer, String>
    {
        /**
         * This runs on a worker thread and builds a new client for each request.
         */
        protected String doInBackground(String... urls)
        {
            HttpClient Client = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(urls[0]);
            // The body is serialized JSON text, so the server is told to parse it as JSON.
            httppost.addHeader("content-type", "application/json");

            // This stays empty if the request throws, and onPostExecute then skips the callback,
            // so a failure looks the same as an empty reply.
            String result = "";
            try
            {
                StringEntity ent = new StringEntity(urls[1], "UTF-8");
                httppost.setEntity(ent);
                HttpResponse response = Client.execute(httppost);
                result = EntityUtils.toString(response.getEntity());
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String string)
        {
            try
            {
                // The action is used as a identifying data to know where did this post come from.
                // then the response will be send back to the calling callback
                // implementation of the HttpApiResponse Interface

                if (callback instanceof HttpApiResponse)
                {
                    // This runs on the UI thread, so the callback can touch views but should not
                    // block.
                    mHttpCallBack = (HttpApiResponse) callback;
                    if (!"".equals(string))
                    {
                        mHttpCallBack.OnHttpResponse(string, action);
                    }
                }

            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(callback.toString() +
                        " must implement HttpApiResponse Interface");
            }
        }
    }

    /**
     * Asynchronous HTTP GET CALL
     */
    private class GetTask extends AsyncTask<String, Integer, String>
    {

        protected String doInBackground(String... urls)
        {
            HttpGet request = new HttpGet(urls[0]);
            HttpClient httpClient = new DefaultHttpClient();

            // This stays empty when the request fails, and an empty result never reaches the
            // callback.
            String result = "";
            try
            {
                HttpResponse response = httpClient.execute(request);
                result = EntityUtils.toString(response.getEntity());

            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String string)
        {

            if(string != null)
                Log.i("API", string);
            // The action is used as a identifying data to know where did this post come from.
            // then the response will be send back to the calling callback
            // implementation of the HttpApiResponse Interface

            if (callback instanceof HttpApiResponse)
            {
                mHttpCallBack = (HttpApiResponse) callback;
                if (!"".equals(string))
                {
                    mHttpCallBack.OnHttpResponse(string, action);
                }
            }
        }
    }
}
