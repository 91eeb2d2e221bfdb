/*
 * Covers both ends of the watch link. On the watch, Watch turns on passive STEPS_DAILY monitoring
 * through PassiveMonitoringClient, whose static service, config and flushes fields record what was
 * registered. Deliveries to Watch.Steps update today's count in Link.prefs and the data item at
 * Link.PATH. On the phone, Main reads those items through wearSteps: live while it is resumed,
 * through pullWatch while it is paused, and WatchReceiver handles changes that Play services
 * delivers. The @Before method makes the device a watch with Health Services installed and clears
 * the stored items and the registered service, so tests do not leak into each other.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.health.services.client.PassiveMonitoringClient;
import androidx.health.services.client.data.DataPointContainer;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.IntervalDataPoint;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The watch side and its steps on the phone, over the data layer and Health Services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WatchStepsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Data client shared by the watch and phone sides, which both run in this one process.
     */
    final DataClient data = Wearable.getDataClient(app);
    /**
     * Today's date in the ISO form the Link keys and the data items use.
     */
    final String today = LocalDate.now().toString();

    @Before public void watch() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        PackageInfo health = new PackageInfo();
        health.packageName = "com.google.android.wearable.healthservices";
        shadowOf(app.getPackageManager()).installPackage(health);
        data.deleteDataItems(Uri.parse("wear://*" + Link.PATH));
        PassiveMonitoringClient.service = null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    List<DataItem> items() {
        List<DataItem> out = new ArrayList<>();
        // Keeps only the items on Link.PATH; callers read the list right after the listener fills
        // it.
        data.getDataItems().addOnSuccessListener(b -> b.forEach(i -> { if (Link.PATH.equals(i.getUri().getPath())) out.add(i); }));
        return out;
    }

    /** Health Services delivers a daily total that ends daysAgo days before now. */
    static void deliver(long steps, int daysAgo) {
        // The end time is taken on the elapsed-realtime clock and shifted back daysAgo days; the
        // data point covers the hour before it.
        Duration end = Duration.ofMillis(SystemClock.elapsedRealtime()).minusDays(daysAgo);
        // Each call builds the registered service class afresh and hands it a single data point.
        Robolectric.setupService(PassiveMonitoringClient.service).onNewDataPointsReceived(new DataPointContainer(
                List.of(new IntervalDataPoint<>(DataType.STEPS_DAILY, steps, end.minusHours(1), end))));
    }

    @Test public void enableDeliverAndPause() {
        // Seeds a count of 100 for today, stamped a minute ago, so enabling already has a stored
        // count and one data item appears.
        Link.prefs(app).edit().putLong("count" + today, 100).putLong("time" + today, System.currentTimeMillis() - 60000).apply();
        Watch w = Robolectric.buildActivity(Watch.class).setup().get();
        w.sync.performClick();
        assertEquals(Watch.PERM, shadowOf(w).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The granted result with code 1 registers Watch.Steps for daily steps and requests a
        // flush.
        w.onRequestPermissionsResult(1, new String[] {Watch.PERM}, new int[] {0});
        idle();
        assertSame(Watch.Steps.class, PassiveMonitoringClient.service);
        assertTrue(PassiveMonitoringClient.config.dataTypes.contains(DataType.STEPS_DAILY));
        assertTrue(PassiveMonitoringClient.flushes > 0);
        assertEquals(1, items().size());
        // The status ends with the queued note, and the button now reads Sync now.
        assertTrue(w.status.getText().toString().endsWith("Queued for phone"));
        assertEquals("Sync now", w.sync.getText().toString());

        deliver(4321, 0);
        idle();
        // The total is shown with a grouping separator, so 4321 reads 4,321.
        assertEquals("4,321", w.total.getText().toString());
        // A delivery stores a non-zero urgent stamp.
        long urgent = Link.prefs(app).getLong("urgent", 0);
        assertTrue(urgent > 0);
        deliver(4400, 0);
        // A later 4400 for today replaces the count, a total ending a day earlier leaves it alone,
        // and neither changes the urgent stamp.
        deliver(9999, 1);
        assertEquals(4400, Link.prefs(app).getLong("count" + today, 0));
        assertEquals(urgent, Link.prefs(app).getLong("urgent", 0));

        // Stop turns sharing off, unregisters the service, deletes the data item and resets the
        // button.
        w.stop.performClick();
        assertFalse(Link.prefs(app).getBoolean("enabled", true));
        assertNull(PassiveMonitoringClient.service);
        assertTrue(items().isEmpty());
        assertEquals("Enable steps", w.sync.getText().toString());
    }

    @Test public void registrationFailsWithoutHealthServices() {
        // Without the Health Services package, registration fails and a hint is left in the info
        // preference.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.wearable.healthservices");
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Watch w = Robolectric.buildActivity(Watch.class).setup().get();
        w.sync.performClick();
        idle();
        assertEquals("Check Health Services and activity access", Link.prefs(app).getString("info", null));
    }

    @Test public void lostPermissionStopsSharing() {
        Link.prefs(app).edit().putBoolean("enabled", true).apply();
        // Losing the permission turns sharing off and stores the reason in info.
        Robolectric.setupService(Watch.Steps.class).onPermissionLost();
        assertFalse(Link.prefs(app).getBoolean("enabled", true));
        assertEquals("Activity permission needed", Link.prefs(app).getString("info", null));
    }

    @Test public void bootRegistersAgainAndFinishes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Link.prefs(app).edit().putBoolean("enabled", true).apply();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot broadcast registers the service again because sharing was enabled.
        app.sendBroadcast(boot);
        idle();
        assertSame(Watch.Steps.class, PassiveMonitoringClient.service);
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(boot).get(0);
        // The receiver goes async and completes its pending result once registration has finished.
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
    }

    /** The watch side puts its count for today, as Watch.push does. */
    void put(long steps) {
        PutDataMapRequest req = PutDataMapRequest.create(Link.PATH);
        req.getDataMap().putLong("steps", steps);
        req.getDataMap().putLong("at", System.currentTimeMillis());
        req.getDataMap().putString("day", today);
        data.putDataItem(req.asPutDataRequest().setUrgent());
    }

    @Test public void phoneGetsWatchSteps() {
        ActivityController<Main> phone = Robolectric.buildActivity(Main.class).setup();
        Main main = phone.get();
        // Before any item exists, wearSteps returns the string "null".
        assertEquals("null", main.wearSteps(today));
        put(2500);
        idle();
        // The JSON carries the item's at stamp and its count as n, and the page is told through
        // watchChanged.
        assertTrue(main.wearSteps(today).matches("\\{\"at\":[0-9]+,\"n\":2500}"));
        assertEquals("if(window.watchChanged)watchChanged()", shadowOf(main.web).getLastEvaluatedJavascript());
        // While paused the live listener is off; pullWatch reads the items already there.
        phone.pause();
        // Clearing the prefs shows that pullWatch reads the stored items again rather than relying
        // on a saved count.
        Link.prefs(app).edit().clear().apply();
        main.pullWatch();
        assertTrue(main.wearSteps(today).contains("\"n\":2500"));
        // Play services hands changed items to WatchReceiver.
        List<DataEventBuffer> changes = new ArrayList<>();
        DataClient.OnDataChangedListener playServices = changes::add;
        data.addListener(playServices);
        put(2600);
        // The paused activity ignores the new item, so the count stays 2500 until WatchReceiver
        // handles the change.
        assertTrue(main.wearSteps(today).contains("\"n\":2500"));
        // WatchReceiver takes the first collected buffer and stores the new count of 2600.
        Robolectric.setupService(WatchReceiver.class).onDataChanged(changes.get(0));
        assertTrue(main.wearSteps(today).contains("\"n\":2600"));
        data.removeListener(playServices);
    }
}
