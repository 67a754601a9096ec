package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.junit.Test;

public class GPSServiceTest extends ServiceHarness {

    @Test
    public void startKeepsThePhoneNumberAndShowsTheForegroundNotification() {
        startService();

        assertEquals(PHONE, AppState.getInstance().getIMEI());
        assertEquals(app.getString(R.string.app_name), notificationText(Notification.EXTRA_TITLE));
        assertEquals("Location updates every 10m", notificationText(Notification.EXTRA_TEXT));
    }
}
