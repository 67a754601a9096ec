/*
 * Checks the data-usage toast. A shadow of TrafficStats returns per-uid byte counts that the test
 * sets, the service is started, and the counters are raised and the clock moved on 15 seconds to
 * see the next toast.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.TrafficStats;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Installs UidTraffic for every test in this class; TripPlayer installs it too.
 */
@Config(shadows = DataUsageTest.UidTraffic.class)
public class DataUsageTest extends ServiceHarness {

    /** Per-uid counters that the test sets; Robolectric's own answer UNSUPPORTED. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Static, so one value serves every call whatever uid is asked for; TripPlayer writes
         * these from the server's byte counters.
         */
        static long received;
        static long transmitted;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return transmitted;
        }
    }

    @Test
    public void countersAreShownEvery15sAgainstTheFirstReading() throws Exception {
        // Sets DataUsage's static field instance to null, so the first reading is taken from the
        // counters set below rather than from an earlier test in the same JVM.
        Field instance = DataUsage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UidTraffic.received = 5000000;
        UidTraffic.transmitted = 2000000;
        startService();
        // 5000000 bytes show as 5.0 MB and 2000000 as 2.0 MB; Total is 0.0 because it is measured
        // against this first reading.
        assertTrue(ShadowToast.showedToast("Received: 5.0 MB Transmitted: 2.0 MB Total: 0.0 MB"));

        UidTraffic.received = 8000000;
        UidTraffic.transmitted = 3000000;
        passSeconds(15);
        // Total is (8000000 + 3000000) - (5000000 + 2000000) = 4000000 bytes, shown as 4.0 MB,
        // while Received and Transmitted show the raw counters.
        assertEquals("Received: 8.0 MB Transmitted: 3.0 MB Total: 4.0 MB", ShadowToast.getTextOfLatestToast());
    }
}
