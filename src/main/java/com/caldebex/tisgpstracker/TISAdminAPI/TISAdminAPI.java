/*
 * Builds JSON request bodies and hands them to background tasks that post them to the admin
 * server. Results come back through HttpCallback. The server base is chosen from AppState's
 * development-mode flag.
 */
package com.caldebex.tisgpstracker.TISAdminAPI;

import com.caldebex.tisgpstracker.AppState;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class TISAdminAPI {
    private static final String BASE_URL_DEV = "https://stage.tracker-admin.example";
    private static final String BASE_URL_PROD = "https://tracker-admin.example";
    /**
     * Computed once when the class is first loaded; a later change of development mode does not
     * change it.
     */
    public static String BASE_URL = AppState.getInstance().isDevelopmentMode() ? BASE_URL_DEV : BASE_URL_PROD;

    /**
     * JSONException from building the body goes to the caller, unlike login.
     */
    public static void postAppCheckIn(String imei, String appCode, String version, DateTime dateTime, String token, HttpCallback callback) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("IMEI", imei);
        jObj.put("App", appCode);
        jObj.put("Version", version);
        // The DateTime object is stored as is, and JSONObject writes it out using its toString
        // form.
        jObj.put("Datetime", dateTime);
        jObj.put("token", token);
        new PostTask(BASE_URL + "/api/androiddevice/app/version", callback).execute(jObj);
    }

    public static void login(HttpCallback callback)
    {
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("username", "YOUR_USERNAME");
            jObj.put("password", "YOUR_PASSWORD");
            jObj.put("grant_type", "password");
            // If building the body fails, the exception is only printed, no task runs and the
            // callback is never invoked.
            new LoginTask(BASE_URL + "/token", callback).execute(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
