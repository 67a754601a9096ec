/*
 * Checks how the service gets its device configuration: online from the tracking API, which is
 * then cached in shared preferences; with no matching device, an error notification is shown;
 * offline, from the cache or else an error.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigurationTest extends ServiceHarness {

    @Test
    public void onlineTheFirstDeviceIsCachedAndTrackingStarts() throws Exception {
        startService();

        // The cached value is the device's JSON text under key DeviceConfig in the GPSPreferences
        // file.
        String cached = app.getSharedPreferences("GPSPreferences", Context.MODE_PRIVATE).getString("DeviceConfig", "");
        assertEquals(7, new JSONObject(cached).getInt("Id"));
        assertEquals("GPS SERVICE START: Location updates every 10m;", names(server.events, "Event"));
    }

    @Test
    public void anEmptyDeviceListShowsTheConfigurationError() {
        // No device in the list has this number, so GET Device/<number> answers an empty array.
        setLine1Number(UNKNOWN_PHONE);
        startService();

        assertEquals("There was a problem getting the GPS configuration", notificationText(Notification.EXTRA_TEXT));
        // Not even the start event is posted, so tracking never began.
        assertEquals("", names(server.events, "Event"));
    }

    @Test
    public void offlineTheCachedConfigurationIsUsedOrTheErrorShows() throws Exception {
        setNetwork(false);
        startService();
        // The offline message spells "Configuration" with a capital C, unlike the online one
        // above; each test pins its own text.
        assertEquals("There was a problem getting the GPS Configuration", notificationText(Notification.EXTRA_TEXT));
        assertEquals("[NO INTERNET] " + app.getString(R.string.app_name), notificationText(Notification.EXTRA_TITLE));
        // Destroyed before the second start so that a fresh service instance reads the cache
        // written next.
        controller.destroy();

        // The network is still off, so the second start can only have taken its configuration from
        // this cached first device.
        app.getSharedPreferences("GPSPreferences", Context.MODE_PRIVATE).edit()
                .putString("DeviceConfig", server.devices.getJSONObject(0).toString()).commit();
        startService();
        assertEquals("Location updates every 10m", notificationText(Notification.EXTRA_TEXT));
    }
}
