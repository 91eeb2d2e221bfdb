/*
 * Checks the rules Link applies to a day's step count from the watch. Link.valid decides which
 * (day, time, count) values it accepts relative to now. Link.save stores counts in Link.prefs
 * under "time"+day and "count"+day keys and drops older days. Link.accept ignores data items whose
 * path is not Link's. Each test calls Link's static methods directly, with the Robolectric
 * application as context.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Link's rules for the watch's daily counts. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Milliseconds in 24 hours, used to build the 32-day age limit in validBounds.
     */
    static final long DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Formats an epoch-millisecond instant as an ISO date such as 2026-03-10 in the system time
     * zone, the form valid expects the day string to take for that time.
     */
    static String day(long at) { return Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString(); }

    @Test public void validBounds() {
        long now = System.currentTimeMillis();
        // Counts from 0 up to 999999 pass; 1000000 and -1 fail.
        assertTrue(Link.valid(day(now), now, 0, now));
        assertTrue(Link.valid(day(now), now, 999999, now));
        assertFalse(Link.valid(day(now), now, 1000000, now));
        assertFalse(Link.valid(day(now), now, -1, now));
        // The time may run up to 300000 ms, five minutes, past now; one millisecond more fails.
        assertTrue(Link.valid(day(now + 300000), now + 300000, 5, now));
        assertFalse(Link.valid(day(now + 300001), now + 300001, 5, now));
        // The oldest accepted time is exactly 32 days before now; one millisecond older fails.
        assertTrue(Link.valid(day(now - 32 * DAY), now - 32 * DAY, 5, now));
        assertFalse(Link.valid(day(now - 32 * DAY - 1), now - 32 * DAY - 1, 5, now));
        // A day string that differs from the date of the time is refused even though the time
        // itself is in range, and so is a null day.
        assertFalse(Link.valid(day(now - DAY), now, 5, now));
        assertFalse(Link.valid(null, now, 5, now));
    }

    @Test public void stampsOnlyMoveForwardAndOldDaysExpire() {
        long now = System.currentTimeMillis();
        String today = day(now);
        SharedPreferences p = Link.prefs(app);
        // Seeds a count for a long-past day directly in the preferences, so the next save can be
        // seen to delete it.
        p.edit().putLong("time2000-01-01", 1).putLong("count2000-01-01", 7).apply();
        assertTrue(Link.save(app, today, now, 10));
        assertFalse(p.contains("time2000-01-01") || p.contains("count2000-01-01"));
        // An earlier stamp for the same day returns false; the equal stamp in the next save is
        // accepted and replaces the count, so the stored value ends as 30, not 20.
        assertFalse(Link.save(app, today, now - 1, 20));
        assertTrue(Link.save(app, today, now, 30));
        assertEquals(30, p.getLong("count" + today, 0));
    }

    @Test public void acceptsOnlyItsPath() {
        long now = System.currentTimeMillis();
        DataItem[] item = new DataItem[1];
        PutDataMapRequest other = PutDataMapRequest.create("/other");
        other.getDataMap().putString("day", day(now));
        other.getDataMap().putLong("at", now);
        other.getDataMap().putLong("steps", 40);
        // The next line reads item[0] straight away, relying on the success listener having run
        // already under Robolectric.
        Wearable.getDataClient(app).putDataItem(other.asPutDataRequest()).addOnSuccessListener(i -> item[0] = i);
        assertFalse(Link.accept(app, item[0]));
        // value gives the string "null" when no count is stored for the day, showing the refused
        // item left nothing behind.
        assertEquals("null", Link.value(app, day(now)));
    }
}
