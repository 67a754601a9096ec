package com.splunk.mint;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash-reporting service, which no registry serves. It keeps the two
 * calls that GPSService makes and only logs them: no session is started and nothing is reported.
 */
public class Mint {
    private static final String TAG = "Mint";

    /**
     * The apiKey is ignored here, whereas MINT's initAndStartSession uses it to start a session
     * for that project.
     */
    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "crash reporting stand-in: no session started");
    }

    public static void addExtraData(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
