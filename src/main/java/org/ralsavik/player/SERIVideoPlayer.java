/*
 * Wraps one MediaPlayer per content: setVideoInfo reports and releases the previous one, then
 * prepares the new path asynchronously. onPrepared builds the LMSManager, seeks to the saved play
 * time and starts. From then on, PlayTimer ticks every 500 ms call checkPosition, which moves the
 * screen's progress and feeds the LMSManager. The surface may appear before or after the player,
 * and whichever comes second attaches the display. clear and onCompletion both call sendLMS, whose
 * flag keeps the report to one per prepared content unless a send fails.
 */
package org.ralsavik.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.ralsavik.R;
import org.ralsavik.log.DebugLogger;
import org.ralsavik.network.ContentInfo;
import org.ralsavik.network.NetworkAsyncTask;
import org.ralsavik.network.data.PlayItem;

/**
 * Video player shown on a SurfaceView. It tells its screen through IVideoListener, and the parts
 * watched are reported through sendLMS once per content.
 */
public class SERIVideoPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        SurfaceHolder.Callback,
        PlayTimer.IVideoPositionChecker {
    private static final String TAG = SERIVideoPlayer.class.getSimpleName();
    private Context context;
    private IVideoListener videoListener;
    private MediaPlayer.OnCompletionListener completionListener;

    private MediaPlayer videoPlayer = null;
    private SurfaceHolder surfaceHolder = null;
    private PlayTimer playTimer;
    /**
     * True only from onPrepared until clear; start, pause, seeks, isPlaying and checkPosition all
     * do nothing while it is false.
     */
    private boolean isPrepared = false;
    /**
     * Set when a report is sent. onPrepared resets it for a new content, and a failed send resets
     * it so a later call can retry.
     */
    private boolean isSendEndLMS = false;

    private PlayItem playItem;
    private String menu;
    private String seq;
    private String userId;
    private String authKey;

    private ContentInfo contentInfo;

    private LMSManager lmsManager;

    public SERIVideoPlayer(Context context, SurfaceView surfaceView, IVideoListener videoListener,
                           MediaPlayer.OnCompletionListener completionListener) {
        this.context = context;
        this.videoListener = videoListener;
        this.completionListener = completionListener;
        surfaceView.getHolder().addCallback(this);
    }

    public void setVideoInfo(PlayItem playItem, String menu, String seq, String userId, String authKey) {
        // Runs before the fields change, so the previous content is reported under its own menu
        // and seq.
        clear();
        this.playItem = playItem;
        this.menu = menu;
        this.seq = seq;
        this.userId = userId;
        this.authKey = authKey;

        videoPlayer = new MediaPlayer();
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setOnBufferingUpdateListener(this);
        if (surfaceHolder != null) {
            videoPlayer.setDisplay(surfaceHolder);
        }
        playTimer = new PlayTimer(this);
        try {
            videoPlayer.setDataSource(playItem.getVideoPath());
            videoPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLogger.e(TAG, "video prepare error: " + e.getMessage());
        }
    }

    public boolean isPlaying() {
        return videoPlayer != null && isPrepared && videoPlayer.isPlaying();
    }

    public void start() {
        if (videoPlayer == null || !isPrepared) {
            return;
        }
        videoPlayer.start();
        playTimer.start();
        videoListener.onVideoStart();
    }

    public void pause() {
        if (videoPlayer == null || !isPrepared) {
            return;
        }
        // MediaPlayer accepts pause only in its started states, so it is called only while
        // playing; the timer and the button art update either way.
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        playTimer.stop();
        videoListener.onVideoPause();
    }

    public void seekToPosition(int msec) {
        if (videoPlayer != null && isPrepared) {
            videoPlayer.seekTo(msec);
        }
    }

    /**
     * Reports the watched parts first, then stops the timer and releases the player.
     */
    public void clear() {
        sendLMS();
        if (playTimer != null) {
            playTimer.stop();
            playTimer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        isPrepared = false;
    }

    /**
     * Nothing is sent until onPrepared has created lmsManager, and then once.
     */
    private void sendLMS() {
        if (lmsManager == null || isSendEndLMS) {
            return;
        }
        isSendEndLMS = true;
        if (contentInfo == null) {
            contentInfo = new ContentInfo(context);
        }
        contentInfo.sendLMSData(menu, seq, userId, authKey, lmsManager.getLmsData(), lmsManager.getLearningTime(),
                lmsManager.getCurrentPosition(), lmsManager.getVideoDuration(),
                context.getString(R.string.continfo_encoding), "Y", new NetworkAsyncTask.OnNetworkTaskListener() {
                    @Override
                    public void onResult(String value) {
                        DebugLogger.e(TAG, "sendLms result : " + value);
                    }

                    @Override
                    public void onError(Exception e) {
                        DebugLogger.e(TAG, "sendLms err : " + e.toString());
                        isSendEndLMS = false;
                    }
                });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // Lets a new content report again even when the previous one was already sent.
        isSendEndLMS = false;
        int duration = videoPlayer.getDuration();
        lmsManager = new LMSManager();
        lmsManager.initLMS();
        lmsManager.setLMSValue(duration);
        lmsManager.setPlayItem(playItem);
        videoListener.setProgressMax(duration);
        try {
            // getPlayTime may be null or not numeric; Integer.parseInt then throws
            // NumberFormatException and playback starts at 0. A value of 15000 resumes 15 s in.
            int playTime = Integer.parseInt(playItem.getPlayTime());
            if (playTime > 0) {
                videoPlayer.seekTo(playTime);
            }
        } catch (NumberFormatException e) {
            DebugLogger.e(TAG, "no play time: " + playItem.getPlayTime());
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports before passing completion on, because the activity finishes next and the clear
        // in its onDestroy then finds the flag already set.
        sendLMS();
        if (playTimer != null) {
            playTimer.stop();
        }
        completionListener.onCompletion(mp);
    }

    @Override
    public void checkPosition() {
        if (videoPlayer != null && isPrepared) {
            int currentPosition = videoPlayer.getCurrentPosition();
            videoListener.updateProgress(currentPosition);
            // lmsManager is non-null here, since isPrepared becomes true only in onPrepared, which
            // creates it in the same call.
            lmsManager.updateLMSData(currentPosition);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Converts the buffered percent to ms, widened to long before multiplying so a long
        // duration cannot overflow int; 64000 ms at 50% gives 32000.
        videoListener.setSecondaryProgress((int) ((long) mp.getDuration() * percent / 100));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (videoPlayer != null) {
            videoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the destroyed surface but keeps the player, and surfaceCreated attaches the
        // next one.
        surfaceHolder = null;
        if (videoPlayer != null) {
            videoPlayer.setDisplay(null);
        }
    }
}
