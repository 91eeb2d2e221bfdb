/*
 * Robolectric tests of the Watch activity: one builds it without declaring the watch feature and
 * expects a toast and a finishing activity, while the other declares the feature, grants activity
 * recognition and seeds today's steps and settings through Link.prefs before checking what the
 * views show.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void onPhoneSaysSoAndFinishes() {
        Watch w = Robolectric.buildActivity(Watch.class).setup().get();
        assertEquals("Use the watch installer on Wear OS only", ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());
    }

    @Test public void paintsTodayFromPreferences() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The keys end in today's ISO date, so the seeded values belong to the day the activity
        // shows.
        String day = LocalDate.now().toString();
        Link.prefs(app).edit().putLong("count" + day, 12345).putLong("time" + day, System.currentTimeMillis())
                .putBoolean("enabled", true).putString("info", "Queued for phone").apply();
        Watch w = Robolectric.buildActivity(Watch.class).setup().get();
        // The assertion expects 12345 with a comma as the grouping separator, so it depends on the
        // default locale.
        assertEquals("12,345", w.total.getText().toString());
        assertTrue(w.status.getText().toString().endsWith(" · Queued for phone"));
        assertEquals("Sync now", w.sync.getText().toString());
        assertEquals(View.VISIBLE, w.stop.getVisibility());
    }
}
