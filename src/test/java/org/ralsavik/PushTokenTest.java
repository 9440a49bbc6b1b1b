/*
 * Checks the push token path against a local SiteServer: MainActivity storing the token in shared
 * preferences, the page load that registers it with the site after login, and NetworkAsyncTask's
 * error path. The expected token is read from FirebaseInstanceId once in setUp.
 */
package org.ralsavik;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.network.NetworkAsyncTask;
import org.ralsavik.utils.Const;
import org.ralsavik.view.SERIWebView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private SiteServer site;
    private SharedPreferences preferences;
    private String token;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(8080);
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(Const.PREFERENCE_NAME, MODE_PRIVATE);
        token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void startStoresTheTokenAndReplacesAnOlderOne() throws Exception {
        TestSupport.startMain();
        // Read with waitFor, so the check does not depend on the write finishing inside startMain.
        TestSupport.waitFor(() -> token.equals(preferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, null)));

        // commit writes synchronously, so the older value is in place before the second start.
        preferences.edit().putString(Const.PREFERENCE_KEY_FCM_TOKEN, "older-token").commit();
        TestSupport.startMain();
        TestSupport.waitFor(() -> token.equals(preferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, null)));
    }

    @Test
    public void loginPageRegistersTheTokenForTheLoggedInUserOnly() throws Exception {
        MainActivity activity = TestSupport.startMain();
        TestSupport.waitFor(() -> preferences.contains(Const.PREFERENCE_KEY_FCM_TOKEN));
        SERIWebView webView = TestSupport.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The same load is made twice, before and after logIn, so only the login state differs
        // between them.
        client.shouldOverrideUrlLoading(webView, TestSupport.SITE + "/index.html");
        TestSupport.waitFor(() -> true);
        // getCookie returns every cookie for the URL as one string, so contains checks for a
        // single name.
        assertFalse(CookieManager.getInstance().getCookie(TestSupport.SITE).contains("pushDvKey"));

        TestSupport.logIn("kim");
        client.shouldOverrideUrlLoading(webView, TestSupport.SITE + "/index.html");
        TestSupport.waitFor(() -> site.registration("kim") != null);
        Map<String, String> registration = site.registration("kim");
        assertEquals(token, registration.get("p_regid"));
        assertEquals("A", registration.get("p_dvos"));
        assertEquals("R", registration.get("p_job"));
        assertTrue(CookieManager.getInstance().getCookie(TestSupport.SITE).contains("pushDvKey=" + token));
    }

    @Test
    public void anAnswerThatIsNotOkIsAnError() throws Exception {
        // An AtomicReference lets the inner listener pass its value out to the waitFor lambda,
        // since both need an effectively final variable.
        AtomicReference<Object> answer = new AtomicReference<>();
        NetworkAsyncTask task = new NetworkAsyncTask(TestSupport.SITE + "/no_such_page");
        task.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
            @Override
            public void onResult(String result) {
                answer.set(result);
            }

            @Override
            public void onError(Exception e) {
                answer.set(e);
            }
        });
        // The listener is set before execute, so it is in place when onPostExecute runs.
        task.execute();
        TestSupport.waitFor(() -> answer.get() != null);
        // NetworkAsyncTask sends an answer outside 2xx to onError, so the reference holds the
        // exception rather than a body.
        assertTrue(answer.get() instanceof Exception);
    }
}
