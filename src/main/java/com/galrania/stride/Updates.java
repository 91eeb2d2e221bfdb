/*
 * Runs the update button. check fetches latest.txt on a shared worker thread, parses a Release and
 * keeps it only if its code is above the installed one. The next tap downloads and verifies that
 * release under the Main lock, then asks Main to install it. busy stops repeat taps until show
 * reports an outcome. latest decides whether the button checks or installs.
 */
package com.galrania.stride;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updates {
    static final String BASE = "https://releases.example/";
    /**
     * A single shared thread, so checks and downloads from any instance run one after another.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * current is read once at construction, so an install made while this object lives is not
     * reflected.
     */
    final Main main; long current; Release latest; boolean busy;
    /**
     * A missing package info is turned into IllegalStateException, so construction fails rather
     * than leaving current at zero.
     */
    Updates(Main main) { this.main = main; try { current = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).getLongVersionCode(); } catch (Exception x) { throw new IllegalStateException(x); } }
    /**
     * Both strings are JSON-quoted before being spliced into the script, and the call runs only if
     * the page defines updateStatus.
     */
    void show(String note) { busy = false; String button = latest == null ? "Check for updates" : "Install " + latest.name; if (!main.isDestroyed()) main.web.evaluateJavascript("window.updateStatus&&updateStatus(" + JSONObject.quote(button) + "," + JSONObject.quote(note) + ")", null); }
    /**
     * found pins the release being installed even if latest changes later. Install proceeds only
     * while the window has focus; otherwise the user is asked to tap again. A failure clears
     * latest, so the next tap checks the server afresh.
     */
    void tap() { if (busy) return; busy = true; if (latest == null) check(); else { Release found = latest; worker.execute(() -> { try { synchronized (main) { download(found); } main.runOnUiThread(() -> { if (main.isDestroyed() || main.isFinishing()) return; show("Verified. Confirm the update in Android."); if (main.hasWindowFocus()) main.install(); else show("Return and tap Install again."); }); } catch (Exception x) { main.runOnUiThread(() -> { latest = null; show("Download or verification failed. Try again."); }); } }); } }

    /**
     * Redirects are not followed, so any redirect status fails the same way as every other non-200
     * response.
     */
    static HttpsURLConnection connect(String path) throws IOException { HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache"); if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException(); } return c; }

    /**
     * The manifest is capped at 200 bytes and decoded as ASCII. A valid release that is not newer
     * clears latest and reports up to date.
     */
    void check() { busy = true; worker.execute(() -> { try { HttpsURLConnection c = connect("latest.txt"); Release found; try (InputStream in = c.getInputStream()) { ByteArrayOutputStream raw = new ByteArrayOutputStream(); int b; while ((b = in.read()) != -1) { if (raw.size() >= 200) throw new IOException(); raw.write(b); } found = new Release(raw.toString("US-ASCII")); } finally { c.disconnect(); } main.runOnUiThread(() -> { latest = found.code > current ? found : null; show(latest == null ? "Up to date" : "New release available"); }); } catch (Exception x) { main.runOnUiThread(() -> show("Could not check. Try again when online.")); } }); }

    // Downloads the release, checks its hash, version, package and single signer against the installed app, then moves it into place.
    void download(Release found) throws Exception { File file = File.createTempFile("release", ".apk", main.getCacheDir()); try { HttpsURLConnection c = connect(found.path()); try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) { found.copy(in, out); } finally { c.disconnect(); } PackageManager pm = main.getPackageManager(); PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES), installed = pm.getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES); if (archive == null || archive.signingInfo == null || installed.signingInfo == null) throw new IOException(); Signature[] old = installed.signingInfo.getApkContentsSigners(), archived = archive.signingInfo.getApkContentsSigners(); boolean sameSigner = old.length == 1 && archived.length == 1 && old[0].equals(archived[0]); if (!found.name.equals(archive.versionName) || !found.valid(installed.getLongVersionCode(), archive.getLongVersionCode(), archive.packageName, main.getPackageName(), sameSigner) || !file.renameTo(Main.apk(main))) throw new IOException(); } finally { file.delete(); } }
}
