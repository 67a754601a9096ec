package com.caldebex.tisgpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.joda.time.DateTime;

public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
        Intent service2Intent;
        Event createOrUpdate;
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            service2Intent = new Intent(context,GPSService.class);
            context.startService(service2Intent);

            createOrUpdate = new Event(API.EVENT_POWER_ON,DateTime.now(),context,AppState.getInstance().getIMEI());
            createOrUpdate.send(null);
            createOrUpdate.save();
        }
        if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")) {
            createOrUpdate = new Event(API.EVENT_POWER_OFF,DateTime.now(),context,AppState.getInstance().getIMEI());
            createOrUpdate.send(null);
            createOrUpdate.save();
        }
    }
}
