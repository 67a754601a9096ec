/*
 * Reacts to boot and shutdown broadcasts. On boot it starts GPSService and records a power-on
 * Event; on shutdown it records a power-off Event. Each Event carries the current time and the
 * IMEI from AppState, and is sent with a null callback and then saved.
 */
package com.caldebex.tisgpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.joda.time.DateTime;

public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
        Intent serviceIntent;
        Event event;
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            serviceIntent = new Intent(context,GPSService.class);
            context.startService(serviceIntent);

            event = new Event(API.EVENT_POWER_ON,DateTime.now(),context,AppState.getInstance().getIMEI());
            event.send(null);
            event.save();
        }
        if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")) {
            event = new Event(API.EVENT_POWER_OFF,DateTime.now(),context,AppState.getInstance().getIMEI());
            event.send(null);
            event.save();
        }
    }
}
