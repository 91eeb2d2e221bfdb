/*
 * The start: does the device's part under Robolectric (Health Connect and the installed app's
 * signer on the phone; the watch feature and Health Services on the watch), starts each launcher
 * activity of the manifest and prints what its screen shows. Run: mvn -q test -Dtest=Start
 */
package com.galrania.stride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrania.stride.device.ArchiveSigner;
import com.galrania.stride.device.HealthConnectStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Finds the manifest's launcher activity whose class name ends with the given simple name and
     * builds it through a full setup with a launcher intent; throws when none matches.
     */
    static Activity launch(String name) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        for (ResolveInfo r : c.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." + name avoids picking a class whose name merely ends with the same
            // letters.
            if (!r.activityInfo.name.endsWith("." + name)) continue;
            Intent i = new Intent(launcher).setClassName(c, r.activityInfo.name);
            // The class is loaded by its manifest name, so a class that is not an Activity fails
            // the asSubclass cast.
            return Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup().get();
        }
        throw new IllegalStateException(name + " is not a launcher activity");
    }

    /**
     * Appends the text of every visible TextView in the tree, depth first, one bracketed line
     * each; a view that is not visible hides its whole subtree.
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append("  [").append(((TextView) v).getText()).append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void phone() throws Exception {
        // The phone: Health Connect runs, and the installed app carries the release key's signer.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, new HealthConnectStandIn());
        Context c = RuntimeEnvironment.getApplication();
        // Gives the installed package the release archive's signers, the same setup OnlineTest
        // uses for updates.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signingInfo =
                ArchiveSigner.signers(OnlineTest.RELEASE);
        Main main = (Main) launch("Main");
        ShadowWebView web = shadowOf(main.web);
        // Reads the page title from the asset between <title> and </title>; the +7 skips the seven
        // characters of the opening tag.
        String page = new String(main.getAssets().open("index.html").readAllBytes());
        System.out.println("Phone screen (Main): WebView page " + web.getLastLoadedUrl()
                + " (" + page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")) + ")"
                + ", bridge Android -> " + web.getJavascriptInterface("Android").getClass().getSimpleName());
    }

    @Test public void watch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The watch: the watch feature and Health Services.
        shadowOf(c.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        PackageInfo health = new PackageInfo();
        health.packageName = "com.google.android.wearable.healthservices";
        shadowOf(c.getPackageManager()).installPackage(health);
        StringBuilder out = new StringBuilder("Watch screen:\n");
        // Prints the texts of the launched watch activity's whole window.
        texts(launch("Watch").getWindow().getDecorView(), out);
        System.out.print(out);
    }
}
