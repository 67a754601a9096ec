/*
 * Puts GPSService in a controlled phone for each test. startPhone starts a fresh test server and
 * points both API base URLs at it, grants permissions, freezes the joda clock and makes AsyncTasks
 * wait on a paused executor. Tests then call startService, fix, setNetwork and passSeconds, each
 * ending in settle() so that requests and their callbacks have run before assertions; stopPhone
 * undoes the server, executor and clock. rows and names read what the app stored and what the
 * server received.
 */
package com.caldebex.tisgpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.caldebex.tisgpstracker.TISAdminAPI.TISAdminAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Plays the phone around the app: the stand-in servers on this machine, the phone's permissions and
 * line-1 number, the service as the system creates it, GPS fixes, the network going and coming,
 * and the clocks. AsyncTask work runs on a paused executor so that replies arrive deterministically.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHarness {
    /**
     * PHONE is a number the device list answers with a device (Id 7 in the tests); UNKNOWN_PHONE
     * matches none.
     */
    static final String PHONE = "5550100";
    static final String UNKNOWN_PHONE = "5550199";

    protected Application app;
    protected StandInServer server;
    /**
     * Set by startService; notificationText reads through it, so it is valid only after a start.
     */
    protected ServiceController<GPSService> controller;
    private PausedExecutorService executor;
    /**
     * The joda clock is always startMillis + elapsedSeconds * 1000, so the moves made by
     * passSeconds add up exactly.
     */
    private long startMillis;
    private long elapsedSeconds;
    /**
     * The connected NetworkInfo captured at start, which setNetwork(true) puts back after a
     * disconnect.
     */
    private NetworkInfo network;

    @Before
    public void startPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The only account this server accepts is the one the app logs in with, so the login and
        // check-in succeed.
        server = new StandInServer("stubs/devices.json", Collections.singletonMap("YOUR_USERNAME", "YOUR_PASSWORD"));
        // Both base URLs are static, so each test points them at its own server's port; the
        // tracking API lives under /api/.
        API.baseURL = server.url() + "/api/";
        TISAdminAPI.BASE_URL = server.url();
        // AppState is a singleton that outlives a test; clearing the number stops one test's value
        // from leaking into the next.
        AppState.getInstance().setImei(null);
        AppState.enableLogs = false;
        startMillis = System.currentTimeMillis();
        // Frozen, so joda timestamps move only when passSeconds moves them.
        DateTimeUtils.setCurrentMillisFixed(startMillis);
        executor = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when settle() calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setLine1Number(PHONE);
        // Read before any test can call setNetwork(false), which would leave no active network to
        // capture.
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        elapsedSeconds = 0;
    }

    @After
    public void stopPhone() {
        server.stop();
        executor.shutdown();
        // Restores joda's system clock so that later test classes aren't left at a frozen time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    protected void setLine1Number(String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    protected void settle() {
        // Looped because each side feeds the other: after a start, idling queues the login task,
        // running it posts the callback, the callback's idle queues the check-in, and so on until
        // runAll runs 0 tasks.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    protected GPSService startService() {
        // Only onCreate runs, not onStartCommand; TripPlayer builds the service itself when it
        // needs a start command.
        controller = Robolectric.buildService(GPSService.class).create();
        settle();
        return controller.get();
    }

    /** Moves the phone's clocks (looper, elapsed realtime and joda's) on by that many seconds. */
    protected void passSeconds(long seconds) {
        elapsedSeconds += seconds;
        // idleFor advances the looper's clock and SystemClock and runs the messages that fall due;
        // joda is moved separately on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        DateTimeUtils.setCurrentMillisFixed(startMillis + elapsedSeconds * 1000);
        settle();
    }

    /** A GPS fix, seconds after the previous one, as the LocationManager delivers it. */
    protected void fix(long seconds, double latitude, double longitude, float accuracy) {
        // seconds is relative to the previous step: fix(0, ...) then fix(20, ...) gives a location
        // 20 s after the start.
        passSeconds(seconds);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Taken from SystemClock, which the idleFor in passSeconds has just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /**
     * The network goes or comes back, and the connectivity broadcast goes out as the system sends it.
     * The receivers run; the HTTP requests they start wait for settle().
     */
    @SuppressWarnings("deprecation")
    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as disconnected.
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only the looper is idled, so the requests the receivers start wait for settle();
        // OfflineBackupTest reads Sent=0 in between.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String notificationText(String key) {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // String.valueOf turns a missing extra into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The Data column of each row in a table of the app's database, with its Sent flag. */
    protected List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        // Ordered by Id, so rows come in insertion order; table names come only from the tests.
        try (Cursor c = db.rawQuery("SELECT Data, Sent FROM " + table + " ORDER BY Id", null)) {
            while (c.moveToNext()) {
                // For example an event row ends "... Sent=0" until it has been posted.
                rows.add(c.getString(0) + " Sent=" + c.getInt(1));
            }
        }
        return rows;
    }

    /** The value under key of each object the stand-in holds, each followed by ';'. */
    protected static String names(List<JSONObject> objects, String key) {
        StringBuilder names = new StringBuilder();
        // The lists are Collections.synchronizedList, whose iteration must hold the list's lock
        // because the server thread may add to them at the same time.
        synchronized (objects) {
            for (JSONObject object : objects) {
                // One event named POWER ON gives "POWER ON;"; an empty list gives "".
                names.append(object.optString(key)).append(';');
            }
        }
        return names.toString();
    }
}
