/*
 * Starts MainActivity under Robolectric and checks the startup state: the application class, the
 * main instance, the first URL and cookie, and how the loading view follows page progress.
 */
package org.ralsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.view.SERIWebView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host here: SERIApplication, then MainActivity on home_url. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityShowsHomeUrl() {
        MainActivity activity = TestSupport.startMain();
        // Robolectric builds the manifest's application class, so SERIApplication.onCreate has
        // run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SERIApplication);
        assertSame(activity, MainActivity.getMainInstance());

        SERIWebView webView = TestSupport.webView(activity);
        String home = activity.getString(R.string.home_url);
        // The shadow records the last URL passed to loadUrl, here the home page.
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(home).contains("appversion=1.0"));

        View loading = activity.findViewById(R.id.main_loading);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A partial load of 40 keeps the loading view shown; reaching 100 hides it.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, loading.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
