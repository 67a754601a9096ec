/*
 * Checks the service's check-in to the admin API. With the harness's accepted account, one
 * check-in is stored carrying the phone number, "GPS" and the app_version string. With an account
 * the test server doesn't know, the login is refused and nothing is posted.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;

import com.caldebex.tisgpstracker.TISAdminAPI.TISAdminAPI;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

public class CheckInTest extends ServiceHarness {

    @Test
    public void startLogsInAndChecksTheAppIn() {
        startService();

        assertEquals(1, server.checkIns.size());
        JSONObject checkIn = server.checkIns.get(0);
        assertEquals(PHONE, checkIn.optString("IMEI"));
        assertEquals("GPS", checkIn.optString("App"));
        assertEquals(app.getString(R.string.app_version), checkIn.optString("Version"));
    }

    @Test
    public void refusedLoginPostsNoCheckIn() throws Exception {
        // This server accepts only the account someone/else, so the app's own login gets 400 with
        // invalid_grant.
        StandInServer admin = new StandInServer("stubs/devices.json", Collections.singletonMap("someone", "else"));
        // BASE_URL is static; the harness sets it again before the next test, so repointing it
        // here affects only this test.
        TISAdminAPI.BASE_URL = admin.url();
        try {
            startService();

            // the login's refusal is the only admin reply: no check-in was posted
            assertEquals(1, ShadowLog.getLogsForTag("TISAdminAPI").size());
            // PostTask hands the 400 body to the callback unchanged, so the refusal text itself is
            // what gets logged under TISAdminAPI.
            assertEquals("{\"error\":\"invalid_grant\"}", ShadowLog.getLogsForTag("TISAdminAPI").get(0).msg);
            assertEquals(0, admin.checkIns.size());
        } finally {
            // Stopped in finally so that its port and thread are released even when an assertion
            // fails.
            admin.stop();
        }
    }
}
