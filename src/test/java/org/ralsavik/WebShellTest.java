package org.ralsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.view.SERIWebView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static final String SITE = TestSupport.SITE;

    private MainActivity activity;
    private SERIWebView webView;
    private WebViewClient client;

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = TestSupport.webView(activity);
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushUrlOpensOnlyTheSitesOwnPages() {
        Context context = RuntimeEnvironment.getApplication();
        start(new Intent(context, MainActivity.class).putExtra("FCM_NOTIFICATION_INTENT_URL", SITE + "/notice.html?no=3"));
        assertEquals(SITE + "/notice.html?no=3", lastLoaded());

        start(new Intent(context, MainActivity.class).putExtra("FCM_NOTIFICATION_INTENT_URL", "http://elsewhere.test/notice.html"));
        assertEquals(SITE, lastLoaded());
    }

    @Test
    public void linksAreRoutedByTheirRules() {
        start(null);
        client.shouldOverrideUrlLoading(webView, "tel:0212345678");
        assertNull(nextStarted());
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        client.shouldOverrideUrlLoading(webView, "tel:0212345678");
        assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

        String download = SITE + "/pptDownload?id=1";
        client.shouldOverrideUrlLoading(webView, download);
        assertEquals(activity.getString(R.string.toast_download_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(webView).getDownloadListener());
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        client.shouldOverrideUrlLoading(webView, download);
        assertEquals(download, lastLoaded());
        shadowOf(webView).getDownloadListener().onDownloadStart(download, "agent",
                "attachment; filename=\"lecture.ppt\"", "application/vnd.ms-powerpoint", 10);
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());

        String kakao = SITE + "/share.html?p_proc=kakao";
        client.shouldOverrideUrlLoading(webView, kakao);
        assertEquals(Uri.parse("market://details?id=com.kakao.talk"), nextStarted().getData());
        assertEquals(kakao, lastLoaded());

        String plain = SITE + "/course.html";
        client.shouldOverrideUrlLoading(webView, plain);
        assertEquals(plain, lastLoaded());
        assertEquals(plain, webView.getWebUrlHistory().get(webView.getWebUrlHistory().size() - 1));

        // from here on, an intent that no app takes fails as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.example.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(storePage, browser);
        client.shouldOverrideUrlLoading(webView, "market://details?id=org.example.app");
        assertEquals(storePage.getData(), nextStarted().getData());

        client.shouldOverrideUrlLoading(webView, "intent://open#Intent;scheme=example;package=org.example.app;"
                + "S.browser_fallback_url=http%3A%2F%2Flocalhost%3A8080%2Ffallback.html;end");
        assertEquals(SITE + "/fallback.html", lastLoaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open#Intent;scheme=example;end"));
        assertEquals(SITE + "/fallback.html", lastLoaded());
    }

    private void loadError(String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        client.onReceivedError(webView, request, error);
    }

    /** Whether the page is loaded again within 300 ms of its error. */
    private boolean reloadsAfterError(String url) {
        List<String> history = webView.getWebUrlHistory();
        int before = history.size();
        loadError(url, true);
        assertEquals(before - 1, history.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return history.size() == before && url.equals(lastLoaded());
    }

    @Test
    public void aFailedPageIsReloadedAtMostTwiceInARow() {
        start(null);
        View loading = activity.findViewById(R.id.main_loading);
        String page = SITE + "/course.html";
        client.shouldOverrideUrlLoading(webView, page);
        assertTrue(reloadsAfterError(page));
        assertEquals(View.GONE, loading.getVisibility());

        client.onPageFinished(webView, page);
        assertTrue(reloadsAfterError(page));
        assertTrue(reloadsAfterError(page));
        assertFalse(reloadsAfterError(page));

        String vod = SITE + "/lecture-vod.html";
        client.shouldOverrideUrlLoading(webView, vod);
        assertFalse(reloadsAfterError(vod));

        loadError(SITE + "/img/logo.png", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(vod, lastLoaded());
    }

    @Test
    public void backClosesTheAudioBarThenGoesBackOrAsksToFinish() throws Exception {
        start(null);
        // the engine's own history, which Robolectric's web view leaves to the test
        shadowOf(webView).pushEntryToHistory(SITE);
        client.shouldOverrideUrlLoading(webView, SITE + "/course.html");
        shadowOf(webView).pushEntryToHistory(SITE + "/course.html");
        String list = SITE + "/list.html?sort[]=date";
        client.shouldOverrideUrlLoading(webView, list);
        shadowOf(webView).pushEntryToHistory(list);
        TestSupport.logIn("kim");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SITE + "/media/a01_7.mp3"), new ShadowMediaPlayer.MediaInfo(64000, 0));
        TestSupport.callBridge(webView, "audioUrl", "setMessage", SITE + "/media/a01_7.mp3", "영어", "1강", "A01", "7", 1);
        View bar = activity.findViewById(R.id.main_audio_container);
        assertEquals(View.VISIBLE, bar.getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(SITE + "/course.html", webView.getUrl());
        activity.onBackPressed();
        assertEquals(SITE, webView.getUrl());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static HashSet<String> cookies() {
        return new HashSet<>(Arrays.asList(CookieManager.getInstance().getCookie(SITE).split("; ")));
    }

    @Test
    public void withoutAutologinCookiesAreClearedButAgreeCheckAndAutologin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(SITE, "autologin=N");
        cookieManager.setCookie(SITE, "agreeCheck=Y");
        cookieManager.setCookie(SITE, "other=1");
        HashSet<String> kept = new HashSet<>(Arrays.asList("agreeCheck=Y", "autologin=N"));

        TestSupport.logIn("kim");
        controller.saveInstanceState(new Bundle());
        assertTrue(cookies().contains("other=1"));
        cookieManager.setCookie(SITE, "auth=");
        controller.saveInstanceState(new Bundle());
        assertEquals(kept, cookies());

        TestSupport.logIn("kim");
        controller.pause().stop().destroy();
        assertEquals(kept, cookies());
    }

    @Test
    public void pauseAndResumeStopAndRestartTheWebViewTimers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HostWebViewShadow shadow = Shadow.extract(TestSupport.webView(controller.get()));
        assertFalse(shadow.areTimersPaused());
        controller.pause();
        assertTrue(shadow.areTimersPaused());
        controller.resume();
        assertFalse(shadow.areTimersPaused());
    }
}
