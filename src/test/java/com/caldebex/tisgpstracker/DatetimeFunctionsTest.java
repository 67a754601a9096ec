/*
 * Checks that a zoned local time converts to UTC and prints as ISO text with milliseconds and no
 * offset.
 */
package com.caldebex.tisgpstracker;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DatetimeFunctionsTest {

    @Test
    public void localTimesAreSentAsUtcWithNoZoneMarker() {
        DatetimeFunctions dateUtil = DatetimeFunctions.getInstance();
        DateTime local = new DateTime(2026, 1, 2, 3, 4, 5, 6, DateTimeZone.forOffsetHours(2));

        // 03:04:05.006 at +02:00 is 01:04:05.006 UTC; the expected text carries no Z or offset.
        assertEquals("2026-01-02T01:04:05.006", dateUtil.toFormatString(dateUtil.convertLocalToUTC(local)));
    }
}
