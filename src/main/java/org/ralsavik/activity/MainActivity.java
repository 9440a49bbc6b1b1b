/*
 * Hosts the app's web view, loads a configured home page, and turns the page's callbacks into
 * native actions: video playback in a separate player activity, an inline audio player, push-token
 * registration and error handling. A static reference to the current instance, plus a static audio
 * player and audio container, let static entry points such as playContent and playAudio reach the
 * live activity, so onCreate must run before they are called. Login state is read from web view
 * cookies on the configured server host. The push token moves from Firebase into shared
 * preferences, and from there to a server endpoint when the page triggers sendFCM or setCookie.
 * Lifecycle methods pause and resume web view timers, and on destroy or state saving they may wipe
 * cookies when auto-login is off.
 */
package org.ralsavik.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.ralsavik.R;
import org.ralsavik.SERIApplication;
import org.ralsavik.log.DebugLogger;
import org.ralsavik.network.NetworkAsyncTask;
import org.ralsavik.player.SERIAudioPlayer;
import org.ralsavik.utils.Const;
import org.ralsavik.view.SERIWebView;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Assigned in onCreate and not reset in onDestroy, so static callers get the most recently
     * created activity; before the first onCreate it is null.
     */
    private static MainActivity mMainInstance = null;
    private FrameLayout mainContainerLayout;
    /**
     * Static so that the static playAudio can hand it to a new audio player; onBackPressed hides
     * it when it is visible.
     */
    private static ViewGroup mainAudioContainerLayout;
    private SharedPreferences sharedPreferences;
    private SERIWebView seriWebView;
    /**
     * At most one player is held: clearAudioPlayer resets and drops the old one before any new one
     * is built, and onKeyDown sends volume keys to it while it is non-null.
     */
    private static SERIAudioPlayer audioPlayer;

    private ProgressBar loadingView;


    public static MainActivity getMainInstance() {
        return mMainInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before initView and the intent handling, because the web view callbacks and
        // the static helpers reach the activity through getMainInstance.
        mMainInstance = this;
        sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE);

        // initView starts loading the home page; checkFCMToken only stores the token
        // asynchronously, so the server upload happens later through the web view callbacks.
        initView();

        checkFCMToken();

        // open the url delivered by a push notification
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("FCM_NOTIFICATION_INTENT_URL");
            DebugLogger.e("song", "url: "+ url);
            if (url != null && url.length() > 0) {
                DebugLogger.e("song", "null?!?!"+ url.length());
                // A notification URL replaces the home page only if it is http or https and its
                // host matches one of the configured hosts; any other URL is ignored, and the home
                // load started by initView stays.
                if(seriWebView != null && isAppUrl(url)){
                    seriWebView.loadUrl(url);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before Lollipop, cookie persistence needs CookieSyncManager, which initView creates;
        // later versions sync on their own, so these calls are skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }

        if (seriWebView != null) {
            // WebView timers are process-wide, so pausing in onPause and resuming here affects
            // every web view in the app, not just this one.
            seriWebView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }

        if (seriWebView != null) {
            seriWebView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cookies are possibly cleared and the audio player released while the activity is still
        // usable, before the web view is torn down.
        clearAppCache();
        clearAudioPlayer();

        if (seriWebView != null) {
            seriWebView.pauseTimers();
            seriWebView.destroy();
        }

    }


    /**
     * Returns true only for absolute http or https URLs whose host equals, ignoring case, the host
     * of svr_host or of home_url. A relative URL such as "/page" has a null scheme and host, so it
     * yields false.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        String svrHost = Uri.parse("http://" + getString(R.string.svr_host)).getHost();
        String homeHost = Uri.parse(getString(R.string.home_url)).getHost();
        return (svrHost != null && host.equalsIgnoreCase(svrHost))
                || (homeHost != null && host.equalsIgnoreCase(homeHost));
    }

    private void initView() {
        loadingView = findViewById(R.id.main_loading);

        seriWebView = new SERIWebView(MainActivity.this);
        seriWebView.setSERIWebViewCallBack(new SERIWebView.SERIWebViewCallBackListener() {
            @Override
            public void onProgressChanged(int newProgress) {
                // Activity progress runs from 0 to 10000 while the web view reports 0 to 100, so
                // the value is scaled; for example, 42 becomes 4200.
                MainActivity.this.setProgress(newProgress * 100);

                // The spinner shows below 100 and hides at 100; onPageFinished and onError also
                // hide it, in case 100 is never reported.
                if (newProgress <100) {
                    setShowLoadingView(true);
                } else {
                    setShowLoadingView(false);
                }
            }

            @Override
            public void onPageFinished() {
                setShowLoadingView(false);
            }

            @Override
            public void playContent(String menu, String seq) {
                MainActivity.this.playContent(menu, seq);
            }

            @Override
            public void playAudio(String audioUrl, String menuName, String title, String menuCode, String regseq, int contNum) {
                MainActivity.this.playAudio(audioUrl, menuName, title, menuCode, regseq, contNum);
            }

            @Override
            public void onError(String errorFlag) {
                setShowLoadingView(false);
                onWebViewError(errorFlag);
            }

            @Override
            public void setCookie(String url) {

                setWebViewPushCookie(url);
            }

            @Override
            public void sendFCM() {
                // Reopens the preferences if the callback fires before onCreate has assigned them.
                if(sharedPreferences == null) {
                    sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE);
                }

                // Sends the token that checkFCMToken last stored; when nothing is stored,
                // getString returns null and no request is made.
                String token = sharedPreferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, null);
                if (token != null && token.length() >= 0) {
                    sendFCMTokenToServer(token);
                }
            }
        });

        // The appversion cookie is set on the home URL before the first load, so the server sees
        // it on the initial request.
        CookieManager.getInstance().setCookie(getString(R.string.home_url), "appversion=" + SERIApplication.getInstance().getVersionName());

        seriWebView.loadUrl(getString(R.string.home_url));
        DebugLogger.e("song", "cookie: " + CookieManager.getInstance().getCookie(seriWebView.getUrl()));

        mainContainerLayout = findViewById(R.id.main_framelayout);
        // The web view is built in code rather than in the layout, so it has to be added into the
        // frame here.
        mainContainerLayout.addView(seriWebView);

        mainAudioContainerLayout = findViewById(R.id.main_audio_container);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
    }

    /**
     * Only changes visibility when it differs from the requested state, so repeated calls from
     * progress updates do nothing extra; without a loading view it returns at once.
     */
    public void setShowLoadingView(boolean isShow) {
        if (loadingView == null) {
            return;
        }

        if (isShow) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static so that callbacks can start playback without holding the activity; it depends on
     * mMainInstance being set. It returns silently when offline, and it stops any inline audio
     * before anything else.
     */
    public static void playContent(String menu, String seq) {
        if (!SERIApplication.getInstance().isOnline(getMainInstance())) {
            return;
        }

        // stop audio
        clearAudioPlayer();

        String svr_domain = "http://" + getMainInstance().getString(R.string.svr_host);
        // The "auth" cookie holds the user id and "ak" the auth key; an empty user id means no one
        // is logged in.
        String svr_userid = MainActivity.getCookieValue(svr_domain, "auth");
        String svr_authKey = MainActivity.getCookieValue(svr_domain, "ak");
        DebugLogger.e("song", "userid: " + svr_userid);

        // 비로그인일때 재생되는 부분
        if (svr_userid == null || svr_userid.length() < 1) {
            // The dialog's OK button only dismisses it, and setCancelable(false) means back or an
            // outside touch cannot close it.
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getMainInstance());
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(R.string.dialog_play_content_fail);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            dialog.setCancelable(false);
            dialog.create().show();
        } else {
            // Request code 100 ties the result to onActivityResult, which on RESULT_OK asks the
            // page to continue with the next video.
            Intent intent = new Intent(MainActivity.getMainInstance(), SERIPlayerActivity.class);
            intent.putExtra("player_key_menu", menu);
            intent.putExtra("player_key_seq", seq);
            intent.putExtra("player_key_userid", svr_userid);
            intent.putExtra("player_key_authkey", svr_authKey);
            MainActivity.getMainInstance().startActivityForResult(intent, 100);
        }
    }

    /**
     * Resetting and then nulling lets later calls and onKeyDown see that no player exists; a
     * second call finds null and does nothing.
     */
    public static void clearAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer = null;
        }
    }

    /**
     * Unlike playContent, this does no online check. It builds a new player inside the shared
     * audio container and passes it the cookie credentials along with the track details.
     */
    public static void playAudio(String audioUrl, String menuName, String title, String menuCode, String regseq, int contNum) {
        // stop audio
        clearAudioPlayer();

        DebugLogger.e("song", "PlayAuido");
        String svr_domain = "http://" + getMainInstance().getString(R.string.svr_host);
        String svr_userid = MainActivity.getCookieValue(svr_domain, "auth");
        String svr_authKey = MainActivity.getCookieValue(svr_domain, "ak");
        DebugLogger.e("song", "userid: " + svr_userid);


        // 비로그인일때 재생되는 부분
        if (svr_userid == null || svr_userid.length() < 1) {
            DebugLogger.e(TAG, "playaudio error");
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getMainInstance());
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(R.string.dialog_play_content_fail);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            dialog.setCancelable(false);
            dialog.create().show();
        } else {
            DebugLogger.e(TAG, "playaudio success");
            audioPlayer = new SERIAudioPlayer(MainActivity.getMainInstance(), mainAudioContainerLayout);
            audioPlayer.setAudioInfo(audioUrl, menuName, title, menuCode, regseq, contNum, svr_userid, svr_authKey);
        }
    }

    public void showAudioList() {
        if (seriWebView == null) {
            return;
        }
        DebugLogger.e("song", "showAudioList");
        // Runs the page-defined showAudioList function by loading a javascript: URL into the
        // current page.
        seriWebView.loadUrl("javascript:showAudioList()");
    }

    public void playNextAudio() {
        if (seriWebView == null) {
            return;
        }
        DebugLogger.e("song", "playNextAudio");
        // Runs the page-defined AndroidAudioContinue function the same way showAudioList does.
        seriWebView.loadUrl("javascript:AndroidAudioContinue()");
    }

    /**
     * Parses a Cookie header such as "auth=abc%3D; ak=k1": it splits on ";", trims each part,
     * splits it on "=", and returns the value of the first exact name match with "%3D" turned back
     * into "=". For the name "auth" that example gives "abc=". It returns "" rather than null when
     * there are no cookies or no match. A value holding a raw "=" is cut there, since only data[1]
     * is used, so "x=a=b" gives "a".
     */
    public static String getCookieValue(String url, String cookieName) {
        String retVal = "";

        CookieManager manager = CookieManager.getInstance();
        String cookies = manager.getCookie(url);
        if (cookies == null) {
            return retVal;
        }

        String[] cookieList = cookies.split(";");
        for (String cookie : cookieList) {
            String[] data = cookie.trim().split("=");
            if (data.length > 1 && data[0].equals(cookieName)) {
                if (data[1] != null) {
                    retVal = data[1].replace("%3D", "=");
                    DebugLogger.e(TAG, "getCookieValue: " + cookieName);
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * For a network error, isOnline is called only for its own effect, and its return value is
     * unused. For a download permission error, a toast is shown and WRITE_EXTERNAL_STORAGE is
     * requested with request code 110.
     */
    private void onWebViewError(String errorFlag) {
        // webview error
        if (errorFlag == "WEBVIEW_NETWORK_ERROR") {
            SERIApplication.getInstance().isOnline(MainActivity.getMainInstance());
        } else if (errorFlag == "WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR") {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRationale) {
                Toast.makeText(this, getString(R.string.toast_download_permission), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            } else {
                Toast.makeText(this, getString(R.string.toast_download_permission), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no web view, or no page loaded yet, back falls through to the default behaviour,
        // which finishes the activity.
        if (seriWebView == null) {
            super.onBackPressed();
            return;
        }

        if (seriWebView.getUrl() == null) {

            super.onBackPressed();
            return;
        }

        // when the player has been called
        if (mainAudioContainerLayout != null && mainAudioContainerLayout.getVisibility() == View.VISIBLE) {
            clearAudioPlayer();
            mainAudioContainerLayout.setVisibility(View.GONE);
        }

        String current_url = seriWebView.getUrl();

        if (current_url.matches(Pattern.quote(getString(R.string.home_url))) //home
                || current_url.matches(Pattern.quote(getString(R.string.home_url) + "/")) //home
                || current_url.matches(Pattern.quote(getString(R.string.home_url) + "?") + ".*") //home
                || current_url.contains(getString(R.string.home_url) + "?") //home s
                || current_url.matches(".*" + Pattern.quote("http://" + getString(R.string.svr_host))) //home s
                ) //home s
        {
            showAppCloseDialog();
        } else {
            // When the web view's recorded history holds fewer than two URLs, there is nowhere in
            // the app to go back to, so closing is offered instead.
            if (seriWebView.getWebUrlHistory() != null && seriWebView.getWebUrlHistory().size() < 2) {
                showAppCloseDialog();
                return;
            }

            if (seriWebView.canGoBack()) {
                // The current URL is dropped from the recorded list before going back, so the list
                // keeps matching the back stack.
                seriWebView.getWebUrlHistory().remove(seriWebView.getUrl());
                seriWebView.goBack();
            } else {
                showAppCloseDialog();
            }
        }
    }

    /**
     * Cancel has a null listener and only dismisses the dialog; OK finishes the activity, which
     * leads to the cleanup in onDestroy.
     */
    private void showAppCloseDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(R.string.dialog_finish);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.create().show();

    }

    /**
     * The listener runs once Firebase returns the instance id. A failure is only logged. The token
     * is written only when none is stored or when it has changed, and commit writes synchronously.
     * Nothing is sent to the server from here.
     */
    private void checkFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                DebugLogger.e("song", "FCN addOnCompleteListener");
                if (!task.isSuccessful()) {
                    DebugLogger.e(TAG, "FCM token failed: " + task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                DebugLogger.e(TAG, "FCM token: " + token);

                if(sharedPreferences == null) {
                    sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE);
                }

                String currentToken = sharedPreferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, null);
                if (currentToken == null || currentToken.length() < 1) {
                    DebugLogger.e("song", "FCM addOnCompleteListener save token");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(Const.PREFERENCE_KEY_FCM_TOKEN, token);
                    editor.commit();
                } else {
                    if (!token.equals(currentToken)) {
                        DebugLogger.e("song", "FCM addOnCompleteListener save token 2");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(Const.PREFERENCE_KEY_FCM_TOKEN, token);
                        editor.commit();
                    } else {
                        DebugLogger.e("song", "FCM addOnCompleteListener token not change");
                    }
                }
            }
        });
    }

    // push token 전송
    public void sendFCMTokenToServer(String regId) {

        DebugLogger.e("song", "get cookie sendFCMTokenToServer");
        String svr_domain = "http://" + getMainInstance().getString(R.string.svr_host);
        String svr_userid = MainActivity.getCookieValue(svr_domain, "auth");

        // The upload needs a logged-in user; without an "auth" cookie on the server domain, no
        // request is built.
        if (svr_userid == null || svr_userid.length() < 1) {
            DebugLogger.e("song", "no user info ");
            return;
        }

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("http")
                .authority(getString(R.string.svr_host))
                .appendPath(getString(R.string.push_bridge))
                .appendQueryParameter("p_eu", svr_userid) // svr_userid
                .appendQueryParameter("p_dvos", "A")
                .appendQueryParameter("p_gbn", "A")
                .appendQueryParameter("p_job", "R")
                .appendQueryParameter("p_regid", regId); // regid

        String url = null;

        try {
            url = URLDecoder.decode(urlBuilder.toString(), getString(R.string.continfo_encoding));
            DebugLogger.e(TAG, "push token url: " + url);
        } catch (UnsupportedEncodingException e) {
            // If the encoding name is unsupported, url stays null, so the spinner is hidden and no
            // request is sent.
            e.printStackTrace();
            DebugLogger.e("song", "sendFCMTokenToServer error11 : "+ e.getMessage());

            setShowLoadingView(false);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // The pushDvKey cookie is set on the server domain even when no request follows.
        cookieManager.setCookie(svr_domain, "pushDvKey=" + regId);
        DebugLogger.e("song", "push token cookie: " + cookieManager.getCookie(url));

        if (url != null) {
            // The listener hides the spinner on both success and failure, so the loading view
            // cannot stay up after the upload.
            NetworkAsyncTask task = new NetworkAsyncTask(url);
            task.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    DebugLogger.e("song", "sendFCMTokenToServer result: "+ result);
                    setShowLoadingView(false);
                }

                @Override
                public void onError(Exception e) {
                    DebugLogger.e("song", "sendFCMTokenToServer error: "+ e);
                    setShowLoadingView(false);
                }
            });
            task.execute();
        }
    }

    /**
     * Triggered by the web view's setCookie callback with the page URL. The user id is read from
     * that URL's cookies rather than from the server domain.
     */
    private void setWebViewPushCookie(String url) {
        DebugLogger.e("song", "cookie: " + CookieManager.getInstance().getCookie(url));

        String svr_userid = MainActivity.getCookieValue(url, "auth");
        if (svr_userid == null || svr_userid.length() < 1) {
            return;
        }

        if(sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE);
        }

        // Defaults to "" rather than null, so p_regid is sent empty when no token has been stored
        // yet.
        String token = sharedPreferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, "");

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("http")
                .authority(getString(R.string.svr_host))
                .appendPath(getString(R.string.push_bridge))
                .appendQueryParameter("p_eu", svr_userid) // svr_userid
                .appendQueryParameter("p_dvos", "A")
                .appendQueryParameter("p_gbn", "A")
                .appendQueryParameter("p_job", "R")
                .appendQueryParameter("p_regid", token); // token

        String pushUrl = null;

        try {
            pushUrl = URLDecoder.decode(urlBuilder.toString(), getString(R.string.continfo_encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        if (url != null) {
            NetworkAsyncTask task = new NetworkAsyncTask(pushUrl);
            task.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    DebugLogger.e("song", "setWebViewPushCookie result: "+ result);
                }

                @Override
                public void onError(Exception e) {
                    DebugLogger.e("song", "setWebViewPushCookie result: "+ e.toString());
                }
            });
            task.execute();
        }
    }

    /**
     * Cookies are wiped only when the autologin cookie is "N", ignoring case. The agreeCheck and
     * autologin values read beforehand are then written back, so those two survive. For example,
     * with autologin=N and agreeCheck=Y, only those two cookies remain.
     */
    private void clearAppCache() {

        String svr_domain = "http://" + getMainInstance().getString(R.string.svr_host);
        String svr_autologin = MainActivity.getCookieValue(svr_domain, "autologin");
        String svr_agreeCheck = MainActivity.getCookieValue(svr_domain, "agreeCheck");
        MainActivity.getCookieValue(svr_domain, "appversion");

        if (svr_autologin != null && svr_autologin.length() > 0 && svr_autologin.equalsIgnoreCase("N")) {
            CookieManager cookie = CookieManager.getInstance();
            // On Lollipop and later, removeAllCookies is given no callback; older versions wrap
            // the removal in a CookieSyncManager start, stop and sync so that it is persisted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookie.removeAllCookies(null);
            } else {
                CookieSyncManager syncManager = CookieSyncManager.createInstance(MainActivity.getMainInstance());
                syncManager .startSync();
                cookie.removeAllCookie();
                cookie.removeSessionCookie();
                syncManager.stopSync();
                syncManager.sync();
            }

            cookie.setCookie(svr_domain, "agreeCheck=" + svr_agreeCheck);
            cookie.setCookie(svr_domain, "autologin=" + svr_autologin);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLogger.e("song", "-------------requestCode: " + requestCode + "/ resultCode: " + resultCode);

        // Any result other than OK is ignored; request code 100 comes from playContent and moves
        // the page on to the next video.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100:
                playNextVideo();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DebugLogger.e("song", "app close onSaveInstanceState");
        String svr_domain = "http://" + getMainInstance().getString(R.string.svr_host);
        String svr_userid = MainActivity.getCookieValue(svr_domain, "auth");
        String svr_autologin = MainActivity.getCookieValue(svr_domain, "autologin");
        // Unlike onDestroy, this also requires that no user is logged in before cookies are
        // cleared when auto-login is off.
        if (svr_autologin != null && svr_autologin.length() > 0 && svr_autologin.equalsIgnoreCase("N") && (svr_userid == null || svr_userid.length() < 1)) {
            clearAppCache();
        }
    }


    /**
     * The annotation lets page script call this method if the activity is registered as a
     * JavaScript interface; onActivityResult also calls it directly.
     */
    @JavascriptInterface
    public void playNextVideo() {
        if (seriWebView != null) {
            seriWebView.loadUrl("javascript:AndroidVideoContinue()");
        }
    }

    /**
     * While an audio player exists, the volume keys adjust its volume and the event is consumed,
     * so the system volume stays unchanged. Without a player, they fall through to default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (audioPlayer != null) {
                    audioPlayer.setAudioVolume(false);
                }
                return audioPlayer != null || super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (audioPlayer != null) {
                    audioPlayer.setAudioVolume(true);
                }
                return audioPlayer != null || super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
