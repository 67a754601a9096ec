/*
 * Drives GPSService through start, missing permissions, a user switch, destroy and the debug log
 * file, and checks what it shows (the foreground notification and toasts), what it keeps in
 * AppState, and which receivers and location updates survive destroy.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GPSServiceTest extends ServiceHarness {

    @Test
    public void startKeepsThePhoneNumberAndShowsTheForegroundNotification() {
        startService();

        // The IMEI kept in AppState is the line-1 number the harness set, not a hardware
        // identifier.
        assertEquals(PHONE, AppState.getInstance().getIMEI());
        assertEquals(app.getString(R.string.app_name), notificationText(Notification.EXTRA_TITLE));
        assertEquals("Location updates every 10m", notificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutThePhonePermissionsTheSetupStopsWithItsMessage() {
        // Both are denied: the TelephonyManager shadow keeps its own read-phone-state flag, so
        // denying only the app permissions would still let the number be read.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        startService();

        assertEquals("Enable permissions in settings to use the GPS!", notificationText(Notification.EXTRA_TEXT));
        assertTrue(ShadowToast.showedToast("Phone state permission not enabled on device! Enable the setting to use the GPS!"));
        // Setup stopped before any event was posted, not even the start event.
        assertTrue(server.events.isEmpty());
        controller.destroy();
        // Destroy still shows its stop toast after the setup was stopped.
        assertEquals("GPS Service Stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withOnlyCoarseLocationTrackingStartsFromAndroid12AndSaysThePermissionIsMissingBefore() {
        // Coarse location stays granted; only fine location is taken away.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startService();
        // At the SDK level the test runs on, coarse location alone lets tracking start.
        assertEquals("Location updates every 10m", notificationText(Notification.EXTRA_TEXT));
        controller.destroy();

        // At Android 11 (R) the same missing fine permission stops tracking, and the notification
        // says so.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        startService();
        assertEquals("GPS Tracking permission not enabled on device!", notificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void userSwitchReachesTheReceiver() {
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        // sendBroadcast only queues delivery; settle() runs the receiver so its log line exists.
        settle();

        assertEquals("User switch: android.intent.action.USER_BACKGROUND",
                ShadowLog.getLogsForTag("UserSwitchReceiver").get(0).msg);
    }

    @Test
    public void stopSaysSoAndUnregistersWhatCreateRegistered() {
        startService();
        controller.destroy();
        // Fifteen seconds is the data-usage toast's period (see DataUsageTest); the next assertion
        // shows no such toast came after the stop toast.
        passSeconds(15);

        assertEquals("GPS Service Stopped", ShadowToast.getTextOfLatestToast());
        // The same path that makes TrackingTest post: three stops in a row, then 0.002 degrees
        // north, about 222 m. Nothing reaches the server, so location updates are no longer
        // delivered after destroy.
        fix(0, 40.0, -75.0, 5);
        for (int i = 0; i < 3; i++) {
            fix(91, 40.0, -75.0, 5);
        }
        fix(20, 40.002, -75.0, 5);
        assertTrue(server.locations.isEmpty());
        // No receiver of GPSService or of one of its nested or anonymous classes, and no
        // UserSwitchReceiver, may still be registered.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith(GPSService.class.getName()));
            assertFalse(wrapper.getBroadcastReceiver() instanceof UserSwitchReceiver);
        }
    }

    @Test
    public void debugLogWritesTimestampedLines() throws Exception {
        // The test expects the log at this path relative to the working directory and creates its
        // folder first.
        File log = new File("sdcard/GPSService.txt");
        log.getParentFile().mkdirs();
        // The harness resets enableLogs to false before every test, so only this test writes the
        // file.
        AppState.enableLogs = true;
        try {
            startService();
            String first = Files.readAllLines(log.toPath()).get(0);
            // Matches a line such as "1/2/26 3:04:05PM : GPS Start -- onCreate"; the line itself
            // is the failure message.
            assertTrue(first, first.matches("\\d+/\\d+/\\d\\d \\d+:\\d\\d:\\d\\d[AP]M : GPS Start -- onCreate"));
        } finally {
            // Removed in finally so that a failed run doesn't leave the file for the next one.
            log.delete();
            log.getParentFile().delete();
        }
    }
}
