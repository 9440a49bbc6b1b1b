/*
 * Holds the running Application as a static instance and offers app-wide helpers. These are the
 * package's version name, a connectivity check that can also toast the user, and a user-agent
 * string that NetworkAsyncTask sends on each request once it is set.
 */
package org.ralsavik;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.ralsavik.log.DebugLogger;

public class SERIApplication extends Application {
    private static final String TAG = "SERIApplication";

    /**
     * Set in onCreate, so getInstance returns null before the app has been created.
     */
    private static SERIApplication mInstance = null;

    /**
     * Null until setUserAgent runs; while it is null, requests carry HttpURLConnection's own
     * User-Agent.
     */
    private String userAgent;

    public static SERIApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLogger.e(TAG, "getVersionName error: " + e.getMessage());
            // An unknown package yields an empty string, not null.
            return "";
        }
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The same as isOnline(), and when offline the user is told so.
     */
    public boolean isOnline(Context context) {
        boolean online = isOnline();
        if (!online) {
            Toast.makeText(context, R.string.toast_network_error, Toast.LENGTH_LONG).show();
        }
        return online;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
