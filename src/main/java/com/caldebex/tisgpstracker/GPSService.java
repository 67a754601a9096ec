package com.caldebex.tisgpstracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pubnub.api.Pubnub;
import com.splunk.mint.Mint;
import com.caldebex.tisgpstracker.TISAdminAPI.HttpCallback;
import com.caldebex.tisgpstracker.TISAdminAPI.TISAdminAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A foreground service that tracks GPS fixes, keeps an odometer in miles, and posts locations,
 * odometer and events to the server. While offline it stores locations in SQLite and sends them as
 * a batch on reconnect. HTTP replies come back through OnHttpResponse, keyed by the action number
 * passed to each API call.
 */
public class GPSService extends Service implements API.HttpApiResponse, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final int SECONDS_BETWEEN_LOCATION_PUBLISHES = 15;
    private static final float METERS_BETWEEN_LOCATION_PUBLISHES = 100;
    private static final float METERS_BETWEEN_ODOMETER_PUBLISHES = 1000;
    private static final float METERS_BETWEEN_ODOMETER_CALCS = 1;
    private static final float METERS_BETWEEN_LOCATION_LISTENER_UPDATES = 1;
    private static final String PREFS_NAME = "GPSPreferences";
    private Pubnub pubnub;
    private String imei;
    private int deviceId;
    private static final String TAG = "GPSService";
    private LocationManager locationManager;
    private Location mCurrentLocation;
    private int meterUpdates;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private DateTime locationLastSent;
    private float metersSinceLastLocationUpdate = 0;
    private Handler mPeriodicHandler;
    private float totalDistance = 0;
    private float odometer = 0;
    private float metersSinceLastOdometerUpdate = 0;
    private IdleDetector idleDetector;
    private boolean backupActive = false;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        private String TAG = "NetworkReceiver";

        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = isInternet();
            Log.i(TAG, "NETWORK CONNECTIVITY CHANGED");
            // This repaints the notification with the current message so that the [NO INTERNET]
            // prefix follows the new state.
            updateAppStatusNotification(appStatusMessage);
            if (!isConnected) {
                Log.i(TAG, "NO INTERNET CONNECTION");
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
                // The backupActive guard records the disconnect event once per outage, not once
                // per connectivity broadcast.
                if (!backupActive) {
                    backupActive = true;
                    Event event = new Event(API.EVENT_NO_INTERNET, DateTime.now(), context, imei);
                    event.save();
                }
            } else {
                // Reached only when isInternet saw a non-null active network.
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.i(TAG, "Using Mobile Data");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Log.i(TAG, "Using WiFi");
                        break;
                }
                // Only the first reconnect after an outage does this work: saved locations and
                // saved events are flushed before the reconnect event is sent and before
                // backupActive is cleared. Clearing the flag earlier would let new fixes post live
                // while the backlog is still unsent.
                if (backupActive) {
                    Log.i(TAG, "INTERNET CONNECTION RE-ESTABLISHED");
                    sendSavedLocations();
                    sendSavedEvents();
                    Event event = new Event(API.EVENT_INTERNET_RECONNECTED, DateTime.now(), GPSService.this, imei);
                    event.send(null);
                    event.save();
                    backupActive = false;
                }
            }
        }
    };
    private DBHelper dbHelper;
    private UserSwitchReceiver userSwitchReceiver;
    private DatetimeFunctions datetimeUtil;
    private DataUsage dataUsage;
    private int satelliteCount;
    private String appStatusMessage = "Starting";
    private static final int NOTIFICATION_ID = 1;
    GnssStatus.Callback gnssCallback;

    private boolean isInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public void clearLog() {
        String filePath = "sdcard/GPSService.txt";
        File logFile = new File(filePath);
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    /**
     * A null location is silently skipped.
     */
    public void appendLocationLog(String text, Location location) {
        if (location != null) {
            appendLog(text + " " + location.getProvider() + "[" + location.getLatitude() + "," + location.getLongitude() + "]");
        }
    }

    public void appendLog(String text) {
        // Nothing is written unless AppState.enableLogs is set. The file is opened and closed for
        // each line, so every call appends one timestamped line.
        if (AppState.enableLogs) {
            String filePath = "sdcard/GPSService.txt";
            File logFile = new File(filePath);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Log.i("AppendLog", e.getMessage());
                }
            }
            try {
                // BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                // This gives a 12-hour time with an AM/PM marker.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("M/d/yy h:mm:ssa");
                String timeStamp = formatter.print(DateTime.now());
                String logLine = timeStamp + " : " + text;
                buf.append(logLine);
                buf.newLine();
                buf.close();
                Log.i("AppendLog", text);
            } catch (IOException e) {
                Log.e("AppendLog", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                    appendLog("Gnss onStarted");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    appendLog("Gnss onStopped");
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    appendLog("Gnss onFirstFix: " + ttffMillis + "ms");
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    // Logs only when the count changes, so the frequent status callbacks do not
                    // flood the log file.
                    if (satelliteCount != status.getSatelliteCount()) {
                        appendLog("Gnss onSatelliteStatusChanged: satellites: " + status.getSatelliteCount());
                    }
                    satelliteCount = status.getSatelliteCount();

                }
            };
        }
        Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");
        appendLog("GPS Start -- onCreate");
        try {
            // Get phone number for Android 10+.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Denial is reported only when all three permissions are missing; any one of them
                // granted leads to reading the line number.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    appendLog("Permission not granted!");
                } else {
                    String mPhoneNumber = tMgr.getLine1Number();
                    appendLog("Phone #: " + mPhoneNumber);
                    imei = mPhoneNumber;
                }
            } else {
                // Get IMEI for Android versions before 10
                imei = getIMEI();
            }
            appendLog("imei: " + imei);
            AppState.getInstance().setImei(imei);
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(GPSService.this, "Phone state permission not enabled on device! Enable the setting to use the GPS!", Toast.LENGTH_LONG).show();
            Log.e(TAG, "ACCESS_PHONE_STATE. NO PERMISSION!");
            updateAppStatusNotification("Enable permissions in settings to use the GPS!");
            // Skip the rest of the setup when permission isn't provided.
            return;
        }
        datetimeUtil = DatetimeFunctions.getInstance();
        if (imei != null) {
            Mint.addExtraData("IMEI", imei);
        }
        postAppCheckIn(imei);
        mPeriodicHandler = new Handler();
        mPeriodicHandler.post(mPeriodicTrafficStats);
        updateAppStatusNotification("Starting up...");
        // Online, the device config is fetched and handled in OnHttpResponse under API.GET_DEVICE.
        // Offline, the last cached config is used directly.
        if (isInternet()) {
            API<GPSService> api = new API<>(this);
            api.Get("Device/" + imei, API.GET_DEVICE);
        } else {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String deviceConfig = settings.getString("DeviceConfig", "");
            String errorMessage = "There was a problem getting the GPS Configuration";
            if (TextUtils.isEmpty(deviceConfig)) {
                updateAppStatusNotification(errorMessage);
            } else {
                try {
                    JSONObject jObj = new JSONObject(deviceConfig);
                    onDeviceRetrieved(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateAppStatusNotification(errorMessage);
                }
            }
        }
        dbHelper = new DBHelper(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(networkReceiver, filter);

        userSwitchReceiver = new UserSwitchReceiver();
        IntentFilter filterUser = new IntentFilter();
        filterUser.addAction("android.intent.action.USER_BACKGROUND");
        filterUser.addAction("android.intent.action.USER_FOREGROUND");
        this.registerReceiver(userSwitchReceiver, filterUser);
        // Rows already marked sent in the Location table are purged at every service start.
        deleteAllSentEvents();
    }

    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        // An id already held is reused. The permission check below throws SecurityException, which
        // onCreate catches to abort setup.
        if (imei == null) {
            imei = telephonyManager.getDeviceId();
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_PHONE_STATE PERMISSION NOT GRANTED!");
        }
        return imei;
    }

    private void postAppCheckIn(final String imei) {
        TISAdminAPI.login(new HttpCallback<String>() {
            @Override
            public void onRequestCompleted(String response) {
                if (!TextUtils.isEmpty(response)) {
                    Log.i("TISAdminAPI", response);
                    try {
                        JSONObject tokenObj = new JSONObject(response);
                        final String token = "Bearer " + tokenObj.getString("access_token");
                        TISAdminAPI.postAppCheckIn(imei, "GPS", getString(R.string.app_version), DateTime.now(DateTimeZone.UTC),
                                token, new HttpCallback<String>() {
                                    @Override
                                    public void onRequestCompleted(String response) {
                                        if (!TextUtils.isEmpty(response)) {
                                            Log.i("TISAdminAPI", response);
                                        }
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent can
        // then be null, and it is not used here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        appendLog("onDestroy");
        Toast.makeText(this, "GPS Service Stopped", Toast.LENGTH_LONG).show();
        Log.i(TAG, "onDestroy");
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        // Without the phone permissions onCreate returned before it registered these.
        if (userSwitchReceiver != null) {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(userSwitchReceiver);
            mPeriodicHandler.removeCallbacks(mPeriodicTrafficStats);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(deviceGPSListener);
            idleDetector.stopLocationUpdatesForStopDetection();
        }
        // The callback was registered only when locationManager was created in
        // startLocationUpdates.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && locationManager != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
        super.onDestroy();
    }

    private void updateAppStatusNotification(String notificationMessage) {
        StringBuilder title = new StringBuilder(getString(R.string.app_name));
        // The prefix is computed at call time, so callers re-invoke this on connectivity changes
        // to keep the title current.
        if (!isInternet()) {
            title.insert(0, "[NO INTERNET] ");
        }
        appStatusMessage = notificationMessage;
        String CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel("obd_service", "OBD Service");

        }
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher_tis)
                        .setContentTitle(title)
                        .setContentText(notificationMessage)
                        .setPriority(NotificationCompat.PRIORITY_MIN) // Minimized for less disturbance
                        .build();
        // Calling startForeground again with the same NOTIFICATION_ID replaces the existing
        // notification, so this method is also how the status text is refreshed.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE keeps the required foreground notification as quiet as possible.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    LocationListener networkGPSListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            handleLocationChange(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    };

    LocationListener deviceGPSListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            handleLocationChange(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            provider = (provider == null) ? "" : provider;
            appendLog("onStatusChanged: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            provider = (provider == null) ? "" : provider;
            appendLog("onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            provider = (provider == null) ? "" : provider;
            appendLog("onProviderDisabled: " + provider);
        }
    };

    private Runnable mPeriodicTrafficStats = new Runnable() {
        @Override
        public void run() {
            readTrafficStats();
            // Each run reschedules itself, so once posted the runnable repeats every 15 s until it
            // is removed from the handler.
            mPeriodicHandler.postDelayed(mPeriodicTrafficStats, 15000);
        }
    };

    private void readTrafficStats() {
        try {
            int uid = this.getPackageManager().getApplicationInfo("com.caldebex.tisgpstracker", 0).uid;
            long mReceivedBytes = TrafficStats.getUidRxBytes(uid);
            long mTransmittedBytes = TrafficStats.getUidTxBytes(uid);
            dataUsage = DataUsage.getInstance();
            long total = dataUsage.update(mReceivedBytes, mTransmittedBytes);
            // TrafficStats returns UNSUPPORTED when per-uid counters are unavailable, and then
            // nothing is shown.
            if (mReceivedBytes != TrafficStats.UNSUPPORTED && mTransmittedBytes != TrafficStats.UNSUPPORTED) {
                String msg = "Received: " + DataUsage.displayMB(mReceivedBytes) + " Transmitted: " + DataUsage.displayMB(mTransmittedBytes) + " Total: " + DataUsage.displayMB(total);
                Log.i("TRAFFIC_STATS", msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } else {
                Log.d("TRAFFIC_STATS", "not supported");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startLocationUpdates(int meterUpdates, String provider, LocationListener listener) {
        // Before Android 12 the GPS provider may refuse an app without fine permission; from 12 on,
        // coarse permission alone is enough and gives approximate fixes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // gnssCallback exists only on API 24 and above, where onCreate builds it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && gnssCallback != null) {
                locationManager.registerGnssStatusCallback(gnssCallback);
            }
            Log.i("PROVIDERS", locationManager.getAllProviders().toString());
            appendLog("startLocationUpdates -- Provider: " + provider);
            // 5000ms = 5s = every 5s recognize that a location change has occured
            locationManager.requestLocationUpdates(provider, 5000,
                    meterUpdates, listener);
            String msg = "Location updates every " + meterUpdates + "m";
            Event event = new Event(API.EVENT_GPS_SERVICE_START, DateTime.now(), this, imei);
            event.send(msg);
            event.save();
            Log.i(TAG, msg);
            Toast.makeText(this, "GPS Service Started w/ " + msg, Toast.LENGTH_LONG).show();
            updateAppStatusNotification(msg);

            idleDetector = new IdleDetector(this, new IdleDetector.OnIdleDetected() {
                // After an idle fix is force-published, detection pauses until the device moves
                // more than 5 m (see handleLocationChange).
                @Override
                public void onIdleDetected(Location location) {
                    if (location != null) {
                        Log.i("IDLE", "DETECTED at " + location.toString());
                        appendLocationLog("IDLE DETECTED", location);
                        publishLocation(location, true);
                        idleDetector.pauseDetection();
                    }
                }
            });
            idleDetector.startLocationUpdatesForStopDetection(); // Initialize Stop Detection
        } else {
            Toast.makeText(this, "GPS Tracking not enabled on device! Must enable permission in settings!", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Could Not Request Location Updates. NO PERMISSION!");
            updateAppStatusNotification("GPS Tracking permission not enabled on device!");
        }
    }

    private void handleLocationChange(Location location) {
        Log.i("Location", location.toString());
        appendLocationLog("onLocationChanged", location);

        // The first fix only becomes the reference point. Distance builds up from the second fix
        // onward.
        if (mCurrentLocation != null) {
            float distanceTraveled = location.distanceTo(mCurrentLocation);
            // Resume device stop detection after threshold is reached
            if (distanceTraveled > IdleDetector.MOVEMENT_THRESHOLD && idleDetector != null) {
                idleDetector.resumeDetection();
            }
            // Moves of 1 m or less are ignored entirely, so they add nothing to the odometer or to
            // the publish distance.
            if (distanceTraveled > METERS_BETWEEN_ODOMETER_CALCS) {
                totalDistance += distanceTraveled;
                metersSinceLastOdometerUpdate += distanceTraveled;
                metersSinceLastLocationUpdate += distanceTraveled;
                // 0.00062137 mile in 1 metre
                odometer += distanceTraveled * 0.000621371;
                Intent intent = new Intent("com.caldebex.tisgpstracker.ODOMETER_UPDATE");
                intent.putExtra("Odometer", odometer);
                sendBroadcast(intent);
            }
            // The odometer is posted once more than 1000 m have built up since the last post. The
            // counter is then reset to 0, not reduced by 1000.
            if (metersSinceLastOdometerUpdate > METERS_BETWEEN_ODOMETER_PUBLISHES) {
                Log.i(TAG, "SEND ODOMETER!");
                sendOdometer(deviceId, odometer);
                metersSinceLastOdometerUpdate = 0;
            }
            Log.i("ODOMETER", odometer + " m: " + totalDistance + " traveled: " + distanceTraveled);
        }
        mCurrentLocation = location;
        publishLocation(location, false);
    }

    private void publishLocation(Location location, boolean forceSend) {
        if (location != null) {
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            // A missing bearing, speed or accuracy is sent as 0.
            float bearing = 0;
            float speed = 0;
            float accuracy = 0;
            String provider = location.getProvider();
            if (location.hasBearing()) {
                bearing = location.getBearing();
            }
            if (location.hasSpeed()) {
                speed = getMPH(location);
            }
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            JSONObject jObj = new JSONObject();
            DateTime utcDatetime = new DateTime(DateTimeZone.UTC);
            try {
                jObj.put("Lat", lat);
                jObj.put("Lon", lon);
                jObj.put("Bearing", bearing);
                // The UTC ISO timestamp is sent with its zone letter removed.
                jObj.put("Datetime", utcDatetime.toString().replace("Z", ""));
                jObj.put("DeviceId", deviceId);
                jObj.put("Speed", speed);
                jObj.put("Accuracy", accuracy);
                jObj.put("Provider", provider);
                // A fix worse than 80 m is logged and reported as an event but is not dropped; it
                // still goes through the save or publish path below.
                if (accuracy > 80.0) {
                    Log.i("INACCURATE LOCATION", jObj.toString());
                    appendLog("INNACCURATE LOCATION");
                    Event event = new Event(API.DIAGNOSTIC, DateTime.now(), this, imei);
                    event.send("ATTEMPT SEND POSITION - INACCURATE LOCATION");
                    event.save();
                }
                // While offline every fix is stored, with no distance or time gate, so the batch
                // sent on reconnect holds the full trail.
                if (backupActive) {
                    saveLocation(jObj, false);
                    Log.i("LOCATION SAVED", jObj.toString());
                    appendLog("LOCATION SAVED");
                } else {
                    // forceSend (an idle detection) skips both the distance gate and the time
                    // gate. Otherwise a fix posts only after at least
                    // METERS_BETWEEN_LOCATION_PUBLISHES metres have built up and more than
                    // SECONDS_BETWEEN_LOCATION_PUBLISHES seconds have passed.
                    if (forceSend || metersSinceLastLocationUpdate >= METERS_BETWEEN_LOCATION_PUBLISHES) {
                        boolean readyToPublish = false;
                        if (locationLastSent != null) {
                            long publishTimeDiff = Seconds.secondsBetween(locationLastSent, DateTime.now()).getSeconds();
                            // The comparison is strict, so a gap of exactly 15 seconds is still
                            // held back and 16 seconds is the first to pass.
                            readyToPublish = publishTimeDiff > SECONDS_BETWEEN_LOCATION_PUBLISHES;
                        } else {
                            readyToPublish = true;
                        }
                        if (readyToPublish || forceSend) {
                            API<GPSService> api = new API<>(this);
                            api.Post("Location/Update/Current", jObj, API.LOCATION_UPDATE);
                            Log.i("LOCATION UPDATE", jObj.toString());
                            appendLog("POST LOCATION");
                            locationLastSent = DateTime.now();
                            metersSinceLastLocationUpdate = 0;
                        } else {

                            appendLog("Not enough seconds have passed to send location");
                        }
                    } else {
                        appendLog("Not enough meters traveled to send location");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("INACCURATE LOCATION", jObj.toString());
                appendLog(e.toString());
                Event event = new Event(API.DIAGNOSTIC, DateTime.now(), this, imei);
                event.send("ATTEMPT SEND POSITION - INACCURATE LOCATION");
                event.save();
            }
        }
    }

    private float getMPH(Location location) {
        // This converts metres per second to miles per hour, for example 10 m/s × 2.23694 ≈ 22.4
        // mph.
        return location.getSpeed() * 2.23694f;
    }

    private void sendOdometer(final int deviceId, final float odometer) {
        JSONObject jObj = new JSONObject();
        try {
            API<GPSService> api = new API<>(this);
            jObj.put("DeviceId", deviceId);
            jObj.put("Odometer", odometer);
            jObj.put("UTC", DateTime.now(DateTimeZone.UTC));
            if (mCurrentLocation != null) {
                jObj.put("Lat", mCurrentLocation.getLatitude());
                jObj.put("Lon", mCurrentLocation.getLongitude());
            }
            api.Post("Device/Update/Odometer", jObj, API.DEVICE_UPDATE_ODOMETER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed insert is logged only, so that fix is lost. The sent flag is stored as 1 or 0.
     */
    private void saveLocation(JSONObject jObj, boolean sent) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Data", jObj.toString());
            values.put("Sent", sent ? 1 : 0);
            long id = db.insert("Location", null, values);
            Log.i("INSERTED LOCATION", " Id: " + id + " Sent: " + sent);
        } catch (SQLiteException e) {
            Log.e("Insertion Failed", e.getMessage());
        }
    }

    private void sendSavedLocations() {
        String[] projection = {
                "Id",
                "Data",
                "Sent"
        };
        String selection = "Sent = 0";
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sortOrder =
                    "Id ASC";
            // Id ASC sends the oldest stored fixes first.
            c = db.query("Location", projection, selection, null, null, null, sortOrder);
            if (c != null) {
                c.moveToFirst();
            }
            JSONArray jsonArray = new JSONArray();
            // On an empty result, getString throws CursorIndexOutOfBoundsException, which is
            // caught below, so no batch is posted.
            do {
                String data = c.getString(c.getColumnIndex("Data"));
                jsonArray.put(new JSONObject(data));
                int id = c.getInt(c.getColumnIndex("Id"));
                int sent = c.getInt(c.getColumnIndex("Sent"));
                Log.i("SENT LOCATION", "Id: " + id + " Sent: " + sent + " Data: " + data);
            } while (c.moveToNext());

            // Send the locations as a batch to the server.
            API<GPSService> api = new API<>(this);
            // Rows are flagged as sent only in the API.LOCATION_UPDATE_BATCH response handler, so
            // they stay Sent = 0 until that response arrives.
            api.Post("Location/Update/Batch", jsonArray, API.LOCATION_UPDATE_BATCH);
            db.close();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void sendSavedEvents() {
        String[] projection = {
                "Id",
                "Data",
                "Sent"
        };
        String selection = "Sent = 0";
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sortOrder =
                    "Id ASC";
            c = db.query("Event", projection, selection, null, null, null, sortOrder);
            if (c != null) {
                c.moveToFirst();
            }
            JSONArray jsonArray = new JSONArray();
            do {
                String data = c.getString(c.getColumnIndex("Data"));
                jsonArray.put(new JSONObject(data));
                int id = c.getInt(c.getColumnIndex("Id"));
                int sent = c.getInt(c.getColumnIndex("Sent"));
                Log.i("SENT EVENT", "Id: " + id + " Sent: " + sent + " Data: " + data);
            } while (c.moveToNext());

            // Send Batch of Events to the Server.
            API<GPSService> api = new API<>(this);
            // Rows are flagged as sent only in the API.EVENT_UPDATE_BATCH response handler.
            api.Post("Event/Update/Batch", jsonArray, API.EVENT_UPDATE_BATCH);
            db.close();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void OnHttpResponse(String response, int action) {
        try {
            // Each case matches the action passed to the API call that produced the reply.
            switch (action) {
                case API.LOCATION_UPDATE:
                    Log.i(TAG, response);
                    break;
                case API.GET_DEVICE:
                    // Only the first device in the array is used, and an empty array leaves
                    // tracking unstarted.
                    JSONArray jArr = new JSONArray(response);
                    if (jArr.length() > 0) {
                        JSONObject jObj = jArr.getJSONObject(0);
                        onDeviceRetrieved(jObj);
                    } else {
                        updateAppStatusNotification("There was a problem getting the GPS configuration");
                    }
                    break;
                case API.EVENT_GPS_SERVICE_START:
                    Log.i(TAG, response);
                    break;
                case API.EVENT_GPS_SERVICE_STOP:
                    Log.i(TAG, response);
                    break;
                case API.LOCATION_UPDATE_BATCH:
                    Log.i(TAG, response);
                    // All rows still at Sent = 0 are flagged, not only the ones included in the
                    // batch.
                    markLocationsAsSent();
                    break;
                case API.EVENT_UPDATE_BATCH:
                    Log.i(TAG, response);
                    markEventsAsSent();
                    break;
                case API.DEVICE_UPDATE_ODOMETER:
                    Log.i("HTTP", response);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e("OnHttpResponse", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets deviceId, restores the odometer, caches the config and starts GPS tracking. It runs
     * either from the server response or from the cached config.
     */
    private void onDeviceRetrieved(JSONObject jObj) throws JSONException {
        this.deviceId = jObj.getInt("Id");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The configuration is cached so that a start without internet can still configure
        // tracking from the last known device.
        editor.putString("DeviceConfig", jObj.toString());
        editor.apply();
        Log.i("Device Identified", jObj.toString());
        if (jObj.has("OdometerMiles")
                && jObj.get("OdometerMiles") instanceof Number) {
            this.odometer = (float) jObj.getDouble("OdometerMiles");
        } else {
            this.odometer = 0;
        }
        // This distance is the minimum movement between LocationManager updates, and defaults to
        // 100 m when the field is absent.
        meterUpdates = jObj.optInt("MeterUpdates", 100);

        startLocationUpdates(meterUpdates, LocationManager.GPS_PROVIDER, deviceGPSListener);
    }

    private void markLocationsAsSent() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Sent", 1);
        String selection = "Sent = 0";
        int count = db.update("Location", values, selection, null);
        Log.i("GPSService(SQL)", "Locations Marked as Sent. Count = " + count);
    }

    private void deleteAllSentEvents() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "Sent = 1";
        int count = db.delete("Location", selection, null);
        Log.i("GPSService(SQL)", "Locations deleted. Count = " + count);
    }

    private void markEventsAsSent() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Sent", 1);
        String selection = "Sent = 0";
        int count = db.update("Event", values, selection, null);
        Log.i("GPSService(SQL)", "Events Marked as Sent. Count = " + count);
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(5000);
            // Fused updates come at most every 5 s and only after 100 m of movement.
            mLocationRequest.setSmallestDisplacement(METERS_BETWEEN_LOCATION_PUBLISHES);
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    List<Location> locationList = locationResult.getLocations();
                    if (locationList.size() > 0) {
                        //The last location in the list is the newest
                        Location location = locationList.get(locationList.size() - 1);
                        handleLocationChange(location);
                    }
                }
            };
            // Looper.myLooper() delivers callbacks on the looper of the thread that called
            // onConnected.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
            Log.d(TAG, "Location update started for Google Fused Api Provider ..............: ");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("GoogleApiClient", "onConnectionSuspended: " + cause);
        appendLog("GoogleApiClient onConnectionSuspened: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("GoogleApiClient", "onConnectionFailed: " + connectionResult.getErrorMessage());
        appendLog("GoogleApiClient onConnectionFailed: " + connectionResult.getErrorMessage());
    }
}
