/*
 * Exercises Main's network-backed actions: barcode lookups and photo estimates, whose answers
 * reach the page as scanReply scripts, and the online update check, whose progress reaches it as
 * updateStatus scripts. Each action finishes in the background, so await spins the main looper
 * until the WebView's last evaluated script has the expected prefix and then returns it for
 * comparison. The update test gives the installed package the release archive's signers through
 * ArchiveSigner, so that a downloaded release can pass verification.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import com.galrania.stride.device.ArchiveSigner;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Food lookup, photo estimate and online update, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Release archive on disk; its signers and its length are what the update test compares
     * against.
     */
    static final String RELEASE = "target/stand-in/releases/IronMiles-1.6.apk";
    Main main;

    @Before public void start() {
        main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
    }

    /** Runs the main looper, waiting for background work, until done holds. */
    static void idleUntil(BooleanSupplier done, String what) throws InterruptedException {
        // Polls up to 300 times with a 50 ms sleep each, about 15 seconds in all, idling the main
        // looper every time so callbacks posted by background work run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        // Checks once more after the loop, so a condition met on the last idle still passes.
        if (!done.getAsBoolean()) throw new AssertionError("no " + what);
    }

    /** Runs the main looper until the page is sent a script that starts with prefix. */
    static String await(Main main, String prefix) throws InterruptedException {
        // Idles first so work that is already posted runs before polling begins.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> String.valueOf(shadowOf(main.web).getLastEvaluatedJavascript()).startsWith(prefix),
                prefix + " after " + shadowOf(main.web).getLastEvaluatedJavascript());
        return shadowOf(main.web).getLastEvaluatedJavascript();
    }

    @Test public void barcodeLookups() throws Exception {
        // The second argument is a request id, echoed as scanReply's first argument so that each
        // reply can be matched to its request.
        main.product("3017620422003", 1);
        // The reply is a JSON array inside a string literal, so its quotes are escaped twice: once
        // for the JSON string and once for the JavaScript literal.
        assertEquals("window.scanReply&&scanReply(1,\"[\\\"Ferrero Nutella\\\",1,80,0.9,8.6,4.6,\\\"15 g\\\"]\")", await(main, "window.scanReply&&scanReply(1,"));
        // No fat_serving: every value comes from _100g.
        main.product("5449000000996", 2);
        assertEquals("window.scanReply&&scanReply(2,\"[\\\"Coca-Cola Original Taste\\\",1,42,0,10.6,0,\\\"100 g or 100 ml (check label)\\\"]\")", await(main, "window.scanReply&&scanReply(2,"));
        // A 12-digit code stored as its zero-padded 13-digit form.
        main.product("049000028911", 3);
        assertTrue(await(main, "window.scanReply&&scanReply(3,").contains("Sprite Lemon-Lime Soda"));
        main.product("4006381333931", 4);
        // A code the lookup does not find is answered with an empty string rather than an array.
        assertEquals("window.scanReply&&scanReply(4,\"\")", await(main, "window.scanReply&&scanReply(4,"));
        main.product("12345", 5);
        // A five-digit code sends no reply at all: after waiting, the last script is still the one
        // for request 4.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().startsWith("window.scanReply&&scanReply(4,"));
    }

    @Test public void photoEstimate() throws Exception {
        String jpeg = Base64.encodeToString(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16}, Base64.NO_WRAP);
        main.estimate(jpeg, 1);
        // With no AI key set, estimate answers with an empty string.
        assertEquals("window.scanReply&&scanReply(1,\"\")", await(main, "window.scanReply&&scanReply(1,"));
        main.setupAI();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" sk-test ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.hasAI());
        main.estimate(jpeg, 2);
        assertTrue(await(main, "window.scanReply&&scanReply(2,").contains("Plate of food"));
        main.estimate(Base64.encodeToString("GIF89a".getBytes(), Base64.NO_WRAP), 3);
        // Once a key is set, data without the JPEG header is answered with "[]", distinct from the
        // empty string given when no key is set.
        assertEquals("window.scanReply&&scanReply(3,\"[]\")", await(main, "window.scanReply&&scanReply(3,"));
    }

    @Test public void onlineUpdate() throws Exception {
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Gives the installed package the release archive's signers, so the downloaded file's
        // signer can match it.
        pm.getInternalMutablePackageInfo(main.getPackageName()).signingInfo = ArchiveSigner.signers(RELEASE);
        // With installs from unknown sources not allowed, the second check ends at the settings
        // screen instead of installing.
        pm.setCanRequestPackageInstalls(false);
        main.checkUpdate();
        // The first check only announces the release; the second downloads and verifies it.
        assertEquals("window.updateStatus&&updateStatus(\"Install 1.6\",\"New release available\")", await(main, "window.updateStatus"));
        main.checkUpdate();
        await(main, "window.updateStatus&&updateStatus(\"Install 1.6\",\"Verified.");
        // After verification Main starts the unknown-sources settings screen as a result-returning
        // activity.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        pm.setCanRequestPackageInstalls(true);
        // With the permission granted, install starts a view of Main.URI, and the file behind it
        // has the release archive's exact length.
        main.install();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.URI, install.getData());
        assertEquals(new File(RELEASE).length(), Main.apk(main).length());
        // A download that does not match the release line fails and clears the release.
        main.online.latest = new Release("16 1.6 " + new File(RELEASE).length() + " " + "0".repeat(64));
        main.checkUpdate();
        assertEquals("window.updateStatus&&updateStatus(\"Check for updates\",\"Download or verification failed. Try again.\")", await(main, "window.updateStatus&&updateStatus(\"Check"));
        assertNull(main.online.latest);
    }
}
