/*
 * Only writes the action of each broadcast it receives to the log under tag UserSwitchReceiver, as
 * GPSServiceTest and TripPlayer read it back.
 */
package com.caldebex.tisgpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UserSwitchReceiver extends BroadcastReceiver {
    private static final String TAG = "UserSwitchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "User switch: " + intent.getAction());
    }
}
