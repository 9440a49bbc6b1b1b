package org.ralsavik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.ralsavik.activity.MainActivity;
import org.ralsavik.view.SERIWebView;
import org.robolectric.Robolectric;

/**
 * Joins the app as Android does, and waits for the site stand-in's answers.
 */
public class TestSupport {
    public static final String SITE = "http://localhost:8080";

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static SERIWebView webView(MainActivity activity) {
        return (SERIWebView) ((FrameLayout) activity.findViewById(R.id.main_framelayout)).getChildAt(0);
    }

    public static void logIn(String user) {
        CookieManager.getInstance().setCookie(SITE, "auth=" + user);
        CookieManager.getInstance().setCookie(SITE, "ak=key-" + user);
    }

    /** Calls the page's bridge object that SERIWebView registered under name, as the page does. */
    public static void callBridge(SERIWebView webView, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no bridge method " + method);
    }

    /**
     * The learning time that an LMS report's string stands for: each of its 32 hex digits holds 4
     * bits, one per quarter of a sector heard, and a quarter is 1/128 of the duration.
     */
    public static int learningTimeOf(Map<String, String> report) {
        int quarters = 0;
        for (char sector : report.get("p_lms").toCharArray()) {
            quarters += Integer.bitCount(Character.digit(sector, 16));
        }
        return (int) (quarters * Double.parseDouble(report.get("p_duration")) / 128);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
