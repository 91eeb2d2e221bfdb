/*
 * Drives Main's phone-side features through Robolectric shadows: document backup, the WebView file
 * chooser and camera capture, updating from a picked file, opening the SAMSUNG package's launcher,
 * the privacy rationale activity, and back handling. Most flows start an activity for a result,
 * and answer completes it by feeding a result back and idling the looper so Main's callback runs.
 * Picked content comes from streams registered for PICKED with the shadow content resolver. The
 * package manager shadow sets the signers, the install permission and the version code.
 */
package com.galrania.stride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.galrania.stride.device.ArchiveSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The phone's files, camera, update from a file, Samsung Health, privacy and back, through Main. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * Content URI the shadow resolver serves as whatever file the user picks.
     */
    static final Uri PICKED = Uri.parse("content://com.example.documents/picked");
    Main main;
    ShadowActivity activity;
    /**
     * Last Uri array the page's file chooser callback received; null means the page was told
     * nothing was picked.
     */
    Uri[] chosen;

    @Before public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        activity = shadowOf(main);
    }

    /**
     * Replies to the most recent result-returning activity start with the given result code and,
     * when uri is non-null, an Intent carrying it as data. peek leaves the started intent queued,
     * so later assertions can still see it.
     */
    void answer(int result, Uri uri) {
        Intent started = activity.peekNextStartedActivityForResult().intent;
        activity.receiveResult(started, result, uri == null ? null : new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void backupWritesTheChosenFile() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(PICKED, file);
        main.backup("{\"days\":{}}");
        // A cancelled save dialog writes nothing to the file.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(0, file.size());
        main.backup("{\"days\":{}}");
        // The backup text is held until a document is chosen; the second call starts a
        // create-document request.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, activity.peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_OK, PICKED);
        assertEquals("{\"days\":{}}", file.toString());
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls the WebView's chrome client as the page would for an input with this accept type and
     * capture flag; the callback stores the picked URIs in chosen. Returns whether Main took
     * charge of the chooser.
     */
    boolean choose(String accept, boolean capture) {
        return shadowOf(main.web).getWebChromeClient().onShowFileChooser(main.web, v -> chosen = v, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    @Test public void chooserAndCameraAnswerThePage() throws Exception {
        assertTrue(choose(".json", false));
        assertEquals("*/*", activity.peekNextStartedActivityForResult().intent.getType());
        answer(Activity.RESULT_OK, PICKED);
        assertArrayEquals(new Uri[] {PICKED}, chosen);
        choose("image/*", false);
        assertEquals("image/*", activity.peekNextStartedActivityForResult().intent.getType());
        answer(Activity.RESULT_CANCELED, null);
        // Cancelling hands the page null.
        assertNull(chosen);
        choose("image/*", true);
        Intent camera = activity.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // With capture on, Main opens the camera and asks it to write to Main.PHOTO.
        assertEquals(Main.PHOTO, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // The camera writes the photo through the provider.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(main.getContentResolver().openFileDescriptor(Main.PHOTO, "w"))) { out.write(new byte[] {1, 2, 3}); }
        answer(Activity.RESULT_OK, null);
        // The camera result carries no data intent, so Main answers the page with its own PHOTO
        // URI.
        assertArrayEquals(new Uri[] {Main.PHOTO}, chosen);
        ContentResolver resolver = main.getContentResolver();
        assertEquals("image/jpeg", resolver.getType(Main.PHOTO));
        // The provider reports the display name in column 0 and the byte size, 3 here, in column
        // 1.
        try (Cursor c = resolver.query(Main.PHOTO, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("capture.jpg", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        // The provider refuses writes to the update URI and any read of an unknown path under the
        // update authority.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Main.URI, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://com.galrania.stride.update/other"), "r"));
        // clearPhoto deletes the file behind Main.image.
        main.clearPhoto();
        assertFalse(Main.image(main).exists());
        // An empty capture is no photo.
        choose("image/*", true);
        answer(Activity.RESULT_OK, null);
        assertNull(chosen);
    }

    /** Picks a file with update(); returns the dialog or toast that verify shows. */
    String pickUpdate(byte[] file) throws Exception {
        // Resets both shadows so the answer read below belongs to this pick and not an earlier
        // one.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        shadowOf(main.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(file));
        main.update();
        // update starts its file picker with request code 3.
        assertEquals(3, activity.peekNextStartedActivityForResult().requestCode);
        answer(Activity.RESULT_OK, PICKED);
        // Verification finishes off the main thread, so this waits until a dialog or a toast
        // appears.
        OnlineTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null, "answer to the picked file");
        // A toast means the file was refused; otherwise the confirmation dialog's title is
        // returned.
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void updateFromAFile() throws Exception {
        byte[] release = Files.readAllBytes(new File(OnlineTest.RELEASE).toPath());
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Before the installed package carries the release's signers, even the real release is
        // refused.
        assertEquals("Choose a valid APK signed for this copy of Built by Grind.", pickUpdate(release));
        pm.getInternalMutablePackageInfo(main.getPackageName()).signingInfo = ArchiveSigner.signers(OnlineTest.RELEASE);
        // Bytes that are not an archive are refused as well.
        assertEquals("Choose a valid APK signed for this copy of Built by Grind.", pickUpdate("not an apk".getBytes()));
        assertEquals("Update Built by Grind to 1.6?", pickUpdate(release));
        // Accepting the dialog while installs are not allowed opens the unknown-sources settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = activity.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        pm.setCanRequestPackageInstalls(true);
        // Returning from settings, even with RESULT_CANCELED, resumes the install once the
        // permission is granted.
        answer(Activity.RESULT_CANCELED, null);
        Intent install = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Main.URI, install.getData());
        // The file served at Main.URI is a byte-for-byte copy of the picked archive.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(main.getContentResolver().openFileDescriptor(Main.URI, "r"))) {
            assertArrayEquals(release, in.readAllBytes());
        }
        // With the installed version code raised to 16, the same release is no longer newer.
        pm.getInternalMutablePackageInfo(main.getPackageName()).setLongVersionCode(16);
        assertEquals("This file is not newer than your installed version.", pickUpdate(release));
    }

    @Test public void opensSamsungHealthOrSaysWhere() {
        // Without the package's launcher activity, Main only shows a toast.
        main.openSamsung();
        assertEquals("Open Samsung Health from your apps.", ShadowToast.getTextOfLatestToast());
        ComponentName home = new ComponentName("com.sec.android.app.shealth", "com.sec.android.app.shealth.Home");
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Registers an activity with a MAIN/LAUNCHER filter so Main can resolve and start it.
        pm.addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(home, launcher);
        main.openSamsung();
        assertEquals(home, activity.getNextStartedActivity().getComponent());
    }

    @Test public void privacyClosesWithItsDialog() {
        // The health-permissions rationale intent for this package must resolve to Main.Privacy.
        Intent rationale = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(main.getPackageName());
        assertEquals(Main.Privacy.class.getName(), main.getPackageManager().resolveActivity(rationale, 0).activityInfo.name);
        Main.Privacy privacy = Robolectric.buildActivity(Main.Privacy.class, rationale).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Built by Grind · Step privacy", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button finishes the activity.
        assertTrue(privacy.isFinishing());
    }

    @Test public void backAsksThePageFirst() {
        main.onBackPressed();
        // Back first runs this script, which closes an open modal or leaves a tab and yields true,
        // and otherwise yields false.
        assertEquals("if(modal.open){modal.close();true}else if(tab){tab=0;render();true}else false", shadowOf(main.web).getLastEvaluatedJavascript());
        ValueCallback<String> page = shadowOf(main.web).getLastEvaluatedJavascriptCallback();
        // A true answer means the page handled back, so the task stays; false sends the task to
        // the back.
        page.onReceiveValue("true");
        assertFalse(activity.isTaskMovedToBack());
        page.onReceiveValue("false");
        assertTrue(activity.isTaskMovedToBack());
    }
}
