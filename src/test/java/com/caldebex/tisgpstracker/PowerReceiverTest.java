/*
 * Checks the boot and shutdown broadcasts. Boot asks for GPSService to start and reports POWER ON;
 * shutdown reports POWER OFF. Each event is posted with the kept number and also stored in the
 * Event table.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class PowerReceiverTest extends ServiceHarness {

    @Test
    public void bootStartsTheServiceAndReportsPowerOn() {
        // No service has run to read the line-1 number, so the number is set directly; the events
        // carry it as MobileId.
        AppState.getInstance().setImei(PHONE);
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        settle();

        // The receiver only requested the start; the service is not created here, so the only
        // event is POWER ON and not a service-start event.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        assertEquals("POWER ON;", names(server.events, "Event"));
        assertEquals(PHONE, server.events.get(0).optString("MobileId"));
        // Exactly one Event row: the posted event is also stored locally.
        assertEquals(1, rows("Event").size());
        assertTrue(rows("Event").get(0).contains("POWER ON"));
    }

    @Test
    public void shutdownReportsPowerOff() {
        AppState.getInstance().setImei(PHONE);
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        settle();

        assertEquals("POWER OFF;", names(server.events, "Event"));
        assertTrue(rows("Event").get(0).contains("POWER OFF"));
    }
}
