/*
 * Starts Main through Robolectric and checks that its WebView loads the bundled index.html asset
 * and exposes the activity itself to page scripts under the name Android.
 */
package com.galrania.stride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test public void loadsPageWithBridge() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowWebView web = shadowOf(main.web);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertSame(main, web.getJavascriptInterface("Android"));
    }
}
