/*
 * Works in two steps. doInBackground fetches the body or keeps the exception in error, and
 * onPostExecute then chooses onError or onResult from that field. The listener must be set before
 * the outcome is delivered, and a task without one drops the outcome silently.
 */
package org.ralsavik.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ralsavik.SERIApplication;
import org.ralsavik.log.DebugLogger;

/**
 * GETs one URL off the main thread and hands the answer's body, or the error, to the listener on
 * the main thread. An answer that is not 2xx is an error.
 */
public class NetworkAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "NetworkAsyncTask";

    private final String url;
    private OnNetworkTaskListener listener;
    /**
     * Written in the background step and read in onPostExecute; AsyncTask makes the write visible
     * there.
     */
    private Exception error;

    public interface OnNetworkTaskListener {
        void onResult(String result);

        void onError(Exception e);
    }

    public NetworkAsyncTask(String url) {
        this.url = url;
    }

    public void setOnNetworkTaskListener(OnNetworkTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10 s, so a host that does not answer fails within about that long
            // per phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Needs SERIApplication.onCreate to have run, since getInstance returns null before
            // it.
            String userAgent = SERIApplication.getInstance().getUserAgent();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            // A 404, for example, becomes an IOException here and reaches the listener through
            // onError.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            DebugLogger.e(TAG, "request error: " + e);
            error = e;
            // Any failure, including a malformed URL, yields a null result with error set.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null) {
            return;
        }
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onResult(result);
        }
    }
}
