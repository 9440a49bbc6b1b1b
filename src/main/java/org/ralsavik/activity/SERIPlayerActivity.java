/*
 * Builds the player screen, then asks ContentInfo for the play item named by four intent extras
 * and hands it to SERIVideoPlayer. From then on the player drives the seek bar, the two time
 * labels and the play button through videoListener, while taps and drags on them go back to the
 * player. A failed info request finishes the activity with RESULT_CANCELED. onDestroy clears the
 * player and drops it, so a late answer finds no player to feed.
 */
package org.ralsavik.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.ralsavik.R;
import org.ralsavik.log.DebugLogger;
import org.ralsavik.network.ContentInfo;
import org.ralsavik.network.data.PlayItem;
import org.ralsavik.player.IVideoListener;
import org.ralsavik.player.SERIVideoPlayer;

/**
 * Plays one content of the site, named by the extras that MainActivity.playContent puts. It ends
 * with RESULT_OK when the video completes, so the page can go on.
 */
public class SERIPlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "SERIPlayerActivity";

    private SERIVideoPlayer videoPlayer;

    private SeekBar player_seekbar;
    private TextView player_currenttime_txt;
    private TextView player_totaltime_txt;
    private ImageButton player_play_pause_btn;

    /**
     * The player's screen. Activity's own setSecondaryProgress is final, so this is not the
     * activity itself.
     */
    private final IVideoListener videoListener = new IVideoListener() {
        @Override
        public void setProgressMax(int max) {
            // max is the video's duration in ms, so the total label reads 64000 as 01:04.
            player_seekbar.setMax(max);
            player_totaltime_txt.setText(timeToString(max));
        }

        @Override
        public void updateProgress(int position) {
            player_seekbar.setProgress(position);
            player_currenttime_txt.setText(timeToString(position));
        }

        @Override
        public void setSecondaryProgress(int buffered) {
            player_seekbar.setSecondaryProgress(buffered);
        }

        @Override
        public void onVideoStart() {
            player_play_pause_btn.setBackgroundResource(R.drawable.audio_pause_btn);
        }

        @Override
        public void onVideoPause() {
            player_play_pause_btn.setBackgroundResource(R.drawable.audio_play_btn);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        player_seekbar = findViewById(R.id.player_seekbar);
        player_seekbar.setOnSeekBarChangeListener(this);
        player_currenttime_txt = findViewById(R.id.player_currenttime_txt);
        player_totaltime_txt = findViewById(R.id.player_totaltime_txt);
        player_play_pause_btn = findViewById(R.id.player_play_pause_btn);
        player_play_pause_btn.setOnClickListener(this);

        SurfaceView surfaceView = findViewById(R.id.player_surface);
        // This activity is passed as the completion listener, so the player's end of video reaches
        // onCompletion below.
        videoPlayer = new SERIVideoPlayer(this, surfaceView, videoListener, this);

        final String menu = getIntent().getStringExtra("player_key_menu");
        final String seq = getIntent().getStringExtra("player_key_seq");
        final String userId = getIntent().getStringExtra("player_key_userid");
        final String authKey = getIntent().getStringExtra("player_key_authkey");

        // The answer arrives later on the main thread, possibly after the activity has finished.
        new ContentInfo(this).getPlayItem(menu, seq, userId, authKey, getString(R.string.continfo_encoding),
                new ContentInfo.OnPlayItemListener() {
                    @Override
                    public void onPlayItem(PlayItem playItem) {
                        // Skips an answer that comes after finish or onDestroy, when there is no
                        // player left to set up.
                        if (isFinishing() || videoPlayer == null) {
                            return;
                        }
                        setTitle(playItem.getTitle());
                        videoPlayer.setVideoInfo(playItem, menu, seq, userId, authKey);
                    }

                    @Override
                    public void onError(Exception e) {
                        DebugLogger.e(TAG, "content info error: " + e);
                        Toast.makeText(SERIPlayerActivity.this, R.string.toast_content_info_error, Toast.LENGTH_LONG).show();
                        // RESULT_CANCELED lets the caller tell a failed load from a finished
                        // video.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reports the watched parts once, when the video has not completed
        if (videoPlayer != null) {
            videoPlayer.clear();
            videoPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // isPlaying is false while the video is still preparing, and start does nothing then, so
        // an early tap has no effect.
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        } else {
            videoPlayer.start();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The progress set by updateProgress also lands here with fromUser
        // false, and it must not trigger a seek to the position just reported.
        if (fromUser) {
            videoPlayer.seekToPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Formats ms as minutes and seconds and drops the leftover ms, so 125000 gives 02:05. Minutes
     * do not wrap at an hour, so 3725000 gives 62:05.
     */
    private String timeToString(int msTime) {
        int totalSeconds = msTime / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
