/*
 * Checks the offline store-and-forward path. Locations and events made while the network is down
 * are kept in the app's database with Sent=0 and not posted. When the connection returns they go
 * out, the rows turn Sent=1, and the NO INTERNET marker leaves the notification title.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.List;

import org.junit.Test;

public class OfflineBackupTest extends ServiceHarness {

    @Test
    public void offlineFixesAndEventsAreSavedAndSentAsBatchesOnReconnect() {
        startService();
        // The first location, taken while online, sets the starting point.
        fix(0, 40.0, -75.0, 5);
        setNetwork(false);
        // setNetwork only idles the looper; settle() also runs the requests the broadcast started,
        // so the NO INTERNET event is recorded as unsent.
        settle();
        assertEquals("[NO INTERNET] " + app.getString(R.string.app_name), notificationText(Notification.EXTRA_TITLE));
        // Each step is 0.0005 degrees, about 55 m, 20 s apart; nothing is posted while offline.
        fix(20, 40.0005, -75.0, 5);
        fix(20, 40.0010, -75.0, 5);
        assertEquals(0, server.locations.size());
        List<String> events = rows("Event");
        assertTrue(events.get(0), events.get(0).contains("GPS SERVICE START") && events.get(0).endsWith("Sent=1"));
        assertTrue(events.get(1), events.get(1).contains("NO INTERNET") && events.get(1).endsWith("Sent=0"));

        setNetwork(true);
        // Read before settle(): the resend requests are still queued on the paused executor, so
        // the rows show Sent=0.
        assertEquals(2, rows("Location").size());
        assertTrue(rows("Location").get(1).endsWith("Sent=0"));
        settle();

        assertEquals(2, server.locations.size());
        // The NO INTERNET event sent in the batch arrives ahead of the INTERNET RECONNECT event,
        // in the order they happened.
        assertEquals("GPS SERVICE START: Location updates every 10m;NO INTERNET;INTERNET RECONNECT;",
                names(server.events, "Event"));
        for (String row : rows("Location")) {
            assertTrue(row, row.endsWith("Sent=1"));
        }
        assertTrue(rows("Event").get(1).endsWith("Sent=1"));
        assertEquals(app.getString(R.string.app_name), notificationText(Notification.EXTRA_TITLE));
    }
}
