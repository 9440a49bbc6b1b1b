package org.ralsavik;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no engine behind it: its getHandler answers null where a device's
 * answers the main thread's handler, and its timers can't be seen. This shadow does both.
 */
@Implements(WebView.class)
public class HostWebViewShadow extends ShadowWebView {
    private boolean timersPaused = false;

    @Implementation
    protected Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    public boolean areTimersPaused() {
        return timersPaused;
    }
}
