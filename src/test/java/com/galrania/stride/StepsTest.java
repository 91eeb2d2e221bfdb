/*
 * Checks Main's Health Connect step reading. readDay totals one day's StepsRecords, from every
 * origin or only from the SAMSUNG package, and reports the total or a negative status to the page
 * through stepResult, together with the caller's id. Records are inserted through package contexts
 * of installed origin packages, so each insert keeps its own origin. Removing SAMSUNG from the
 * HealthConnectStandIn's priority list makes readDay sum raw records instead, which it flags with
 * a third argument.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.health.connect.HealthConnectManager;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.Looper;

import com.galrania.stride.device.HealthConnectStandIn;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Health Connect steps through Main.readDay and Main.Reader, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    static final String DAY = "2026-03-10", SAMSUNG = "com.sec.android.app.shealth";
    final Application app = RuntimeEnvironment.getApplication();
    final HealthConnectStandIn health = new HealthConnectStandIn();
    Main main;

    @Before public void start() {
        // The service has to be registered before Main is built.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, health);
        shadowOf(app).grantPermissions(Main.STEPS);
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Builds a record from fromMinute to toMinute after local midnight of DAY; for example 480 to
     * 540 is 08:00 to 09:00.
     */
    static StepsRecord record(long fromMinute, long toMinute, long count) {
        Instant day = LocalDate.parse(DAY).atStartOfDay(ZoneId.systemDefault()).toInstant();
        return new StepsRecord.Builder(new Metadata.Builder().build(), day.plusSeconds(fromMinute * 60), day.plusSeconds(toMinute * 60), count).build();
    }

    /** Inserts the records as the health app of that package would. */
    void insert(String origin, StepsRecord... records) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = origin;
        // Installing the package first gives createPackageContext a package to open, so the
        // records are written with that origin.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.createPackageContext(origin, 0).getSystemService(HealthConnectManager.class)
                .insertRecords(new ArrayList<Record>(List.of(records)), Runnable::run, r -> {});
    }

    String read(String date, boolean samsung) {
        // 7 is the request id, echoed back as stepResult's first argument.
        main.readDay(date, 7, samsung);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.web).getLastEvaluatedJavascript();
    }

    @Test public void totalsFromAllOriginsOrSamsungOnly() throws Exception {
        insert(SAMSUNG, record(480, 540, 1200));
        insert("com.other.fit", record(600, 660, 800));
        // All origins: 1200 + 800 = 2000; the SAMSUNG-only read counts just its 1200.
        assertEquals("if(window.stepResult)stepResult(7,2000)", read(DAY, false));
        assertEquals("if(window.stepResult)stepResult(7,1200)", read(DAY, true));
    }

    @Test public void readsStatusCodes() {
        // The statuses are -1 for a day without records, -2 for a date that does not parse, and -3
        // once permission is denied.
        assertEquals("if(window.stepResult)stepResult(7,-1)", read(DAY, false));
        assertEquals("if(window.stepResult)stepResult(7,-2)", read("10 March", false));
        shadowOf(app).denyPermissions(Main.STEPS);
        assertEquals("if(window.stepResult)stepResult(7,-3)", read(DAY, false));
    }

    @Test public void samsungFallsBackToRawRecords() throws Exception {
        insert(SAMSUNG, record(480, 540, 1200), record(600, 660, 300));
        health.priority.remove(SAMSUNG);
        // Without the aggregate, the raw records are summed, 1200 + 300 = 1500, and a true third
        // argument marks the fallback.
        assertEquals("if(window.stepResult)stepResult(7,1500,true)", read(DAY, true));
        // 08:00-09:00 then 08:30-10:00 overlap.
        insert(SAMSUNG, record(510, 600, 50));
        health.priority.remove(SAMSUNG);
        // Overlapping raw records make the read report -7 instead of a total.
        assertEquals("if(window.stepResult)stepResult(7,-7)", read(DAY, true));
    }

    @Test public void connectAsksOnceThenOpensSettings() {
        shadowOf(app).denyPermissions(Main.STEPS);
        main.connect();
        assertEquals(Main.STEPS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A granted result for request 27 makes Main ask the page to refresh its steps.
        main.onRequestPermissionsResult(27, new String[] {Main.STEPS}, new int[] {0});
        assertEquals("if(window.refreshSteps)refreshSteps()", shadowOf(main.web).getLastEvaluatedJavascript());
        // Once permission has been asked for, a second connect opens the Health Connect settings
        // instead of asking again.
        main.connect();
        assertEquals("android.health.connect.action.HEALTH_CONNECT_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }
}
