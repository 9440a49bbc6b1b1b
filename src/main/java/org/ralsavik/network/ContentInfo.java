/*
 * Builds GET URLs on the site host from string resources and sends each through a fresh
 * NetworkAsyncTask. getPlayItem parses the JSON answer into a PlayItem before calling its
 * listener, while sendLMSData passes the raw answer on. An encoding name the platform does not
 * know fails at once, through the listener's onError, before any request is made.
 */
package org.ralsavik.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.ralsavik.R;
import org.ralsavik.network.data.PlayItem;

/**
 * Talks to the site about one content: its play item, and the report of the parts played.
 */
public class ContentInfo {
    /**
     * Used only to read the string resources for the host and the paths.
     */
    private final Context context;

    public interface OnPlayItemListener {
        void onPlayItem(PlayItem playItem);

        void onError(Exception e);
    }

    public ContentInfo(Context context) {
        this.context = context;
    }

    /**
     * The three int arguments are sent as decimal text, e.g. a duration of 64000 as
     * p_duration=64000.
     */
    public void sendLMSData(String menuCode, String regseq, String userId, String authKey, String lmsString,
                            int learningTime, int playTime, int duration, String encoding, String flag,
                            NetworkAsyncTask.OnNetworkTaskListener listener) {
        try {
            String url = siteUrl(R.string.lms_bridge, encoding,
                    "p_menu", menuCode, "p_seq", regseq, "p_userid", userId, "p_authkey", authKey,
                    "p_lms", lmsString, "p_learningtime", String.valueOf(learningTime),
                    "p_playtime", String.valueOf(playTime), "p_duration", String.valueOf(duration),
                    "p_flag", flag);
            execute(url, listener);
        } catch (UnsupportedEncodingException e) {
            listener.onError(e);
        }
    }

    /**
     * The site answers one JSON object whose keys are PlayItem's field names.
     */
    public void getPlayItem(String menu, String seq, String userId, String authKey, String encoding,
                            final OnPlayItemListener listener) {
        try {
            String url = siteUrl(R.string.continfo_bridge, encoding,
                    "p_menu", menu, "p_seq", seq, "p_userid", userId, "p_authkey", authKey);
            execute(url, new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    // A key missing from the answer leaves the matching PlayItem field null,
                    // because the fallback given to optString is null.
                    PlayItem playItem = new PlayItem();
                    try {
                        JSONObject json = new JSONObject(result);
                        playItem.setVideoPath(json.optString("videoPath", null));
                        playItem.setPlayTime(json.optString("playTime", null));
                        playItem.setMediaFile(json.optString("mediaFile", null));
                        playItem.setLmsString(json.optString("lmsString", null));
                        playItem.setTitle(json.optString("title", null));
                    } catch (JSONException e) {
                        // A body that is not a JSON object reports onError, and onPlayItem is not
                        // called.
                        listener.onError(e);
                        return;
                    }
                    listener.onPlayItem(playItem);
                }

                @Override
                public void onError(Exception e) {
                    listener.onError(e);
                }
            });
        } catch (UnsupportedEncodingException e) {
            listener.onError(e);
        }
    }

    private String siteUrl(int pathId, String encoding, String... nameValues) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder("http://")
                .append(context.getString(R.string.svr_host)).append('/').append(context.getString(pathId));
        for (int i = 0; i < nameValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], encoding));
        }
        return url.toString();
    }

    private void execute(String url, NetworkAsyncTask.OnNetworkTaskListener listener) {
        // An AsyncTask runs only once, so each request gets its own task.
        NetworkAsyncTask task = new NetworkAsyncTask(url);
        task.setOnNetworkTaskListener(listener);
        task.execute();
    }
}
