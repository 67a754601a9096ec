/*
 * Checks when located positions are posted and the odometer is updated. Each test starts the
 * service, feeds locations along one meridian with fix(), and reads what the test server received
 * and the odometer broadcasts.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class TrackingTest extends ServiceHarness {
    /**
     * Every trip runs due north along this longitude, so distances come from latitude alone.
     */
    private static final double LON = -75.0;

    /** The latitude that many metres north of the trip's start. */
    private static double north(double meters) {
        // 111030 m per degree of latitude: north(160) is 40 + 160 / 111030, about 40.00144.
        return 40.0 + meters / 111030.0;
    }

    /**
     * The Odometer float of the last ODOMETER_UPDATE broadcast; with none sent, last stays null
     * and the call throws.
     */
    private double lastOdometerBroadcast() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.caldebex.tisgpstracker.ODOMETER_UPDATE".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last.getFloatExtra("Odometer", 0);
    }

    @Test
    public void locationsArePostedOnce100mHaveBuiltUpAndMoreThan15sHavePassed() {
        startService();
        fix(0, north(0), LON, 5);
        // 60 m after 20 s: under 100 m, so nothing is posted.
        fix(20, north(60), LON, 5);
        assertEquals(0, server.locations.size());
        // 160 m in 40 s is past both limits, so one location is posted, carrying the first
        // device's Id.
        fix(20, north(160), LON, 5);
        assertEquals(1, server.locations.size());
        assertEquals(7, server.locations.get(0).optInt("DeviceId"));

        // 140 m more but exactly 15 s, not more than 15 s, so no post.
        fix(15, north(300), LON, 5);
        assertEquals(1, server.locations.size());
        // 5 s later, 20 s and 160 m since the last post, so it posts.
        fix(5, north(320), LON, 5);
        assertEquals(2, server.locations.size());
        // 1200.5 is the first device's starting odometer this test expects; 320 m * 0.000621371
        // mi/m is about 0.199, giving about 1200.699.
        assertEquals(1200.5 + 320 * 0.000621371, lastOdometerBroadcast(), 0.005);
    }

    @Test
    public void odometerIsPostedOnceMoreThan1000mHaveBuiltUp() throws Exception {
        // Set before start so that the configuration the service fetches carries 1200.
        server.devices.getJSONObject(0).put("OdometerMiles", 1200);
        startService();
        fix(0, north(0), LON, 5);
        fix(20, north(600), LON, 5);
        // 600 m is not over 1000 m, so the server's odometer is unchanged.
        assertEquals(1200, server.devices.getJSONObject(0).getDouble("OdometerMiles"), 0);
        fix(20, north(1200), LON, 5);
        double posted = server.devices.getJSONObject(0).getDouble("OdometerMiles");
        // 1200 m gives 1200 + 1200 * 0.000621371, about 1200.746.
        assertEquals(1200 + 1200 * 0.000621371, posted, 0.01);

        fix(20, north(1800), LON, 5);
        // Only 600 m since the last update, so no new update: the distance count restarts after
        // each post.
        assertEquals(posted, server.devices.getJSONObject(0).getDouble("OdometerMiles"), 0);
    }

    @Test
    public void aFixWorseThan80mIsReportedAsDiagnosticAndStillPosted() {
        startService();
        fix(0, north(0), LON, 80);
        assertFalse(names(server.events, "Event").contains("DIAGNOSTIC"));
        // Accuracy 80 drew no DIAGNOSTIC event and 81 does, so only a value above 80 counts as
        // inaccurate; the 200 m after 20 s is still posted.
        fix(20, north(200), LON, 81);

        assertTrue(names(server.events, "Event").contains("DIAGNOSTIC: ATTEMPT SEND POSITION - INACCURATE LOCATION;"));
        assertEquals(1, server.locations.size());
    }

    @Test
    public void threeStopsInARowForceAPostAndDetectionPausesUntilTheDeviceMoves() {
        startService();
        fix(0, north(0), LON, 5);
        for (int i = 0; i < 3; i++) {
            // Three locations at the same spot, each 91 s apart, count as three stops and force
            // one post with no movement.
            fix(91, north(0), LON, 5);
        }
        assertEquals(1, server.locations.size());
        for (int i = 0; i < 3; i++) {
            // Three more stops at the same spot post nothing: detection stays paused.
            fix(91, north(0), LON, 5);
        }
        assertEquals(1, server.locations.size());

        // Moving 20 m, far below the 100 m posting distance, is enough to resume detection, and
        // three more stops then post again.
        fix(91, north(20), LON, 5);
        for (int i = 0; i < 3; i++) {
            fix(91, north(20), LON, 5);
        }
        assertEquals(2, server.locations.size());
    }
}
