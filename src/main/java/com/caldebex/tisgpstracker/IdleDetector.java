/*
 * Watches GPS fixes and calls back when the device has stayed put across several fixes in a row.
 * Starting registers a listener that keeps the previous fix and passes each new fix with it to
 * isIdle. isIdle counts consecutive fixes that lie within MOVEMENT_THRESHOLD of the previous one
 * and fires once the count passes its limit. The pause flag freezes that count without resetting
 * it. Stopping removes the listener that starting registered, so start must be called first.
 */
package com.caldebex.tisgpstracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class IdleDetector{

    /**
     * Passed as minTime, with minDistance 0, so fixes arrive on the timer even when the device has
     * not moved.
     */
    private static final long INTERVAL_GPS_UPDATES_MILLS = 90000;
    private static final long STOP_DETECTION_THRESHOLD_MILLS = 1000 * 60;
    private static final String TAG = "IdleDetector";


    /**
     * In metres, the unit Location.distanceTo returns.
     */
    public static final float MOVEMENT_THRESHOLD = 5;
    /**
     * The count must exceed this value, so three near fixes in a row are needed.
     */
    private static final int STOP_DETECTED_THRESHOLD_COUNT = 2;

    private Context context;
    private Location mCurrentLocation;
    /**
     * Consecutive near fixes so far; reset on movement and after each detection.
     */
    private int stopDetectedCount = 0;
    private OnIdleDetected idleDetectedCallback;
    private boolean paused;
    /**
     * Kept so stopLocationUpdatesForStopDetection can remove this same listener.
     */
    private LocationListener listener;

    public IdleDetector(Context context, OnIdleDetected idleDetectedCallback) {
        this.context = context;
        this.idleDetectedCallback = idleDetectedCallback;
    }

    public void startLocationUpdatesForStopDetection(){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Request location updates from the GPS provider
       if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
           // Without either permission the method only logs, and no fixes will arrive.
           Log.e(TAG, "Could Not Request Location Updates. NO PERMISSION!");
       }
        else{
           locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_GPS_UPDATES_MILLS, 0, listener = new LocationListener() {
               @Override
               public void onLocationChanged(Location location) {
                   Log.i(TAG + "(Loc)", location.toString());

                   // The first fix only becomes the baseline; there is nothing yet to compare it
                   // with.
                   if(mCurrentLocation != null)
                   {
                       if(isIdle(mCurrentLocation, location)){
                          idleDetectedCallback.onIdleDetected(location);
                       }
                   }
                   else{
                       mCurrentLocation = location;
                   }

                   // Each fix becomes the next baseline, so distance is measured step to step and
                   // slow drift under 5 m per fix still counts as idle.
                   mCurrentLocation = location;
               }

               @Override
               public void onStatusChanged(String s, int i, Bundle bundle) {

               }

               @Override
               public void onProviderEnabled(String s) {

               }

               @Override
               public void onProviderDisabled(String s) {

               }
           });


       }

    }


    public void stopLocationUpdatesForStopDetection(){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(listener);
    }


    private boolean isIdle(Location oldLocation, Location newLocation){
        boolean idleDetected = false;

        if(oldLocation == null || newLocation == null){
            return false;
        }

        // While paused, the count neither grows nor resets, so it carries on from where it stood
        // after resume.
        if(paused){
            Log.i(TAG, "Detection is paused");
        }
        else if(oldLocation.distanceTo(newLocation) < MOVEMENT_THRESHOLD){

          // Example: fixes 2, 3 and 4 each within 5 m of the one before give counts 1, 2 and 3, so
          // detection fires on fix 4 and the count returns to 0.
          stopDetectedCount++;

          if(stopDetectedCount > STOP_DETECTED_THRESHOLD_COUNT)
          {
            stopDetectedCount = 0;
            idleDetected = true;
          }
        }
        else {
            stopDetectedCount = 0;
        }

        return idleDetected;
    }


    public void pauseDetection(){
        this.paused = true;
    }

    public void resumeDetection()
    {
        this.paused = false;
    }


    interface OnIdleDetected {
        void onIdleDetected(Location idledLocation);
    }
}
