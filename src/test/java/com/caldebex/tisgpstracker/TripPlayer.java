/*
 * Runs the app over a trip file the way a phone would and prints what happens. One pass reads the
 * phone number, then a boot broadcast starts the service, and each fix, network and user line is
 * played in order with report() after it. report() prints only what is new since its previous call
 * and feeds the server's byte counts to the traffic shadow. Shutdown and destroy end the trip,
 * followed by the server's contents.
 */
package com.caldebex.tisgpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Toast;

import dalvik.system.CloseGuard;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: plays the phone for the app on a trip file, against the stand-in servers
 * on this machine. It prints the notification, each toast and the user-switch log as they come
 * (a toast that repeats the one before it is not printed again), then what the stand-in holds.
 * Run it with the README's command (-Dtest=TripPlayer -Dtrip=FILE).
 */
@Config(shadows = DataUsageTest.UidTraffic.class)
public class TripPlayer extends ServiceHarness {
    /**
     * What report() last printed or counted, kept across calls so that each notification, toast
     * and log line shows only once.
     */
    private String shownNotification = "";
    private int shownToasts;
    private Object lastToast;
    private int shownSwitches;

    @Test
    public void play() throws Exception {
        CloseGuard.setEnabled(false); // the app leaves its databases open; a phone does not print that
        // Without -Dtrip, trips/example.trip relative to the working directory is played.
        List<String> trip = Files.readAllLines(Paths.get(System.getProperty("trip", "trips/example.trip")));
        for (String line : trip) {
            // Read before boot so the service finds the number when it starts; when there are
            // several phone lines, the last one wins.
            if (line.startsWith("phone ")) {
                setLine1Number(line.substring("phone ".length()).trim());
            }
        }
        System.out.println("phone: BOOT_COMPLETED");
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        settle();
        // Built from the intent the boot receiver asked to start, and given a start command with
        // flags 0 and start id 1, which startService() doesn't do.
        controller = Robolectric.buildService(GPSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle();
        report();

        // Fix times in the trip are absolute seconds; this holds the previous fix's time.
        long seconds = 0;
        for (String line : trip) {
            String[] words = line.trim().split("\\s+");
            // Phone lines, blank lines (whose first word is "") and anything else are skipped
            // here.
            if (!words[0].matches("fix|network|user")) {
                continue;
            }
            System.out.println("phone: " + line);
            if (words[0].equals("fix")) {
                long at = Long.parseLong(words[1]);
                // For example "fix 20 40.0 -75.0 5" after "fix 0 ..." moves the clocks on 20 s,
                // then reports 40.0, -75.0 with accuracy 5 m.
                fix(at - seconds, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Float.parseFloat(words[4]));
                seconds = at;
            } else if (words[0].equals("network")) {
                // Only "on" connects; any other word disconnects. settle() follows because
                // setNetwork leaves the requests it starts queued.
                setNetwork(words[1].equals("on"));
                settle();
            } else {
                // "user background" sends android.intent.action.USER_BACKGROUND.
                app.sendBroadcast(new Intent("android.intent.action.USER_" + words[1].toUpperCase()));
                settle();
            }
            report();
        }

        System.out.println("phone: ACTION_SHUTDOWN");
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        settle();
        // Shutdown is reported before destroy, so POWER OFF is sent while the service is still
        // running.
        controller.destroy();
        settle();
        report();
        System.out.println("stand-in devices: " + server.devices);
        System.out.println("stand-in locations: " + server.locations);
        System.out.println("stand-in events: " + server.events);
        System.out.println("stand-in check-ins: " + server.checkIns);
    }

    /** Prints what the phone shows that is new, and hands the traffic so far to its counters. */
    private void report() throws Exception {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // With no foreground notification shown yet, "(none)" is printed once.
        String shown = notification == null ? "(none)" : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!shown.equals(shownNotification)) {
            System.out.println("notification: " + shown);
            shownNotification = shown;
        }
        // The toast text is read from ShadowToast's private field "text" by reflection.
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // shownToasts continues from the previous call, so each toast is visited once over the
        // whole trip.
        for (; shownToasts < toasts.size(); shownToasts++) {
            Object toast = text.get(Shadow.extract(toasts.get(shownToasts)));
            if (!toast.equals(lastToast)) {
                System.out.println("toast: " + toast);
            }
            // lastToast is updated even when the toast is not printed, so a run of identical
            // toasts prints only once.
            lastToast = toast;
        }
        List<ShadowLog.LogItem> switches = ShadowLog.getLogsForTag("UserSwitchReceiver");
        for (; shownSwitches < switches.size(); shownSwitches++) {
            System.out.println("log: " + switches.get(shownSwitches).msg);
        }
        // Bytes the server gave are what the phone received, and bytes it took are what it
        // transmitted, so the next 15-second data-usage toast reflects the trip's real traffic.
        DataUsageTest.UidTraffic.received = server.bytesGiven.get();
        DataUsageTest.UidTraffic.transmitted = server.bytesTaken.get();
    }
}
