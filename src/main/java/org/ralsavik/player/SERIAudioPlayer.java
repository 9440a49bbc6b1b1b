/*
 * Plays one audio track from a URL through an inflated control bar, and reports how much of the
 * track was heard through ContentInfo. setAudioInfo stores the track's codes and calls init. init
 * clears the last track, builds a MediaPlayer and prepares it asynchronously. onPrepared then
 * creates an LMSManager sized to the duration, fills in the total time and starts playback along
 * with the PlayTimer. Each timer tick runs checkPosition, which moves the seekbar and time text,
 * marks the position in the LMSManager, and asks MainActivity for the next track near the end.
 * clear sends the report and releases the player, and it runs on track change, completion and
 * error.
 */
package org.ralsavik.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import org.ralsavik.R;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.log.DebugLogger;
import org.ralsavik.network.ContentInfo;
import org.ralsavik.network.NetworkAsyncTask;

/**
 * Acts as its own listener for the buttons, the seekbar, MediaPlayer events and PlayTimer ticks,
 * so all playback state lives in the fields below.
 */
public class SERIAudioPlayer implements View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        SeekBar.OnSeekBarChangeListener,
        PlayTimer.IVideoPositionChecker,
        MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = SERIAudioPlayer.class.getSimpleName();
    private Context context;

    private View audioController;

    /**
     * Null before the first track and after clear, and most methods return early while it is null.
     */
    private MediaPlayer audioPlayer = null;
    private String audioUrl = null;
    private PlayTimer playTimer;
    /**
     * Set in onPrepared and cleared in clear; start and seekToPosition do nothing until it is
     * true.
     */
    private boolean isPrepared = false;
    private boolean isSeekbarDrag = false;

    /**
     * Guards sendLMS so each track is reported once. It is reset in onPrepared and after a failed
     * send; an answer that comes after a new track was set leaves it alone.
     */
    private boolean isSendEndLMS = false;

    //video control views
    private RelativeLayout audio_control_view;
    private SeekBar audio_seekbar;
    private TextView audio_currenttime_txt;
    private TextView audio_totaltime_txt;
    private ImageButton audio_play_pause_btn;
    private ImageButton audio_stop_btn;
    private ImageButton audio_volume_btn;
    private ImageButton audio_list_btn;
    private ImageButton audio_volume_left_btn;
    private ImageButton audio_volume_right_btn;

    private RelativeLayout audio_volume_view;
    private SeekBar audio_volume_bar;
    private View audio_volume_view_line;


    private Formatter timeFormatter;
    private StringBuilder timeStringBuilder;

    private ViewGroup parent;
    private String title;
    private String regseq;
    private String menuCode;
    private String userId;
    private String authKey;
    private int contNum;
    private String menuName;
    private AudioManager audioManager;

    /**
     * Read once in initView and used as the upper bound for the volume bar's one-step moves.
     */
    private int maxVolume;

    private ContentInfo contentInfo;

    /**
     * One per track: null until onPrepared of that track, and dropped in setAudioInfo.
     */
    private LMSManager lmsManager;

    /**
     * The controls are inflated and attached at once, so parent must be non-null here, and it is
     * made visible.
     */
    public SERIAudioPlayer(Context context, ViewGroup parent){
        this.context = context;
        this.parent = parent;
        initView();
    }

    /**
     * Replaces the current track. The previous one is cleared and reported under its own codes
     * before they are replaced, and its listened data is dropped so that onPrepared starts anew.
     */
    public void setAudioInfo(String audioUrl, String menuName, String title,
                            String menuCode, String regseq, int contNum, String userId, String authKey) {
        clear();
        lmsManager = null;
        this.audioUrl = audioUrl;
        this.menuName = menuName;
        this.title = title;
        this.regseq = regseq;
        this.contNum = contNum;
        this.menuCode = menuCode;
        this.userId = userId;
        this.authKey = authKey;

        DebugLogger.e("song", "audioUrl: " + this.audioUrl );
        DebugLogger.e("song", "menuName: " + menuName );
        DebugLogger.e("song", "menuCode: " + menuCode );
        DebugLogger.e("song", "title: " + title );
        DebugLogger.e("song", "regseq: " + regseq );
        DebugLogger.e("song", "contNum: " + contNum );
        DebugLogger.e("song", "userId: " + userId );
        DebugLogger.e("song", "authKey: " + (authKey != null ? "***" : null) );

        // init calls clear again, but that second report finds lmsManager null and sends nothing.
        init();
    }

    public void initView() {
        DebugLogger.e("song", "audio init view" );

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's root parameters are not applied until addView
        // attaches it.
        audioController = layoutInflater.inflate(R.layout.audio_controller, null);

        parent.addView(audioController);

        if(parent.getVisibility() != View.VISIBLE){
            parent.setVisibility(View.VISIBLE);
        }

        audio_volume_view = audioController.findViewById(R.id.audio_volume_view);
        //show time
        audio_currenttime_txt = audioController
                .findViewById(R.id.audio_currenttime_txt);
        audio_totaltime_txt = audioController
                .findViewById(R.id.audio_totaltime_txt);
        //set seekbar
        audio_seekbar = audioController.findViewById(R.id.audio_seekbar);
        audio_seekbar.setOnSeekBarChangeListener(this);

        audio_volume_bar = audioController.findViewById(R.id.audio_volume_bar);
        audio_control_view = audioController
                .findViewById(R.id.audio_control_view);
        audio_volume_view = audioController.findViewById(R.id.audio_volume_view);
        audio_volume_view_line = audioController.findViewById(R.id.audio_volume_view_line);
        //set buttons
        audio_volume_btn = audioController.findViewById(R.id.audio_volume_btn);
        audio_volume_btn.setOnClickListener(this);

        audio_list_btn = audioController.findViewById(R.id.audio_list_btn);
        audio_list_btn.setOnClickListener(this);

        audio_play_pause_btn = audioController.findViewById(R.id.audio_play_pause_btn);
        audio_play_pause_btn.setOnClickListener(this);

        audio_stop_btn = audioController.findViewById(R.id.audio_stop_btn);
        audio_stop_btn.setOnClickListener(this);

        audio_volume_left_btn = audioController.findViewById(R.id.audio_volume_left_btn);
        audio_volume_left_btn.setOnClickListener(this);

        audio_volume_right_btn = audioController.findViewById(R.id.audio_volume_right_btn);
        audio_volume_right_btn.setOnClickListener(this);


        timeStringBuilder = new StringBuilder();
        // The formatter writes into timeStringBuilder, which timeToString empties before each use.
        timeFormatter = new Formatter(timeStringBuilder, Locale.getDefault());

        if(audioManager == null){
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
        // The volume bar spans the full STREAM_MUSIC range and starts at the current system
        // volume.
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        audio_volume_bar.setMax(maxVolume);
        audio_volume_bar.setProgress(volume);

        audio_volume_bar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // clear drops audioManager, so the listener fetches it again when needed.
                        if(audioManager == null){
                            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        }
                        // Flag 0 sets the volume without showing the system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                progress, 0);
                    }
                });
        DebugLogger.e("song", "audio audio view: " + audio_volume_view.getVisibility() );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_list_btn:
                if(MainActivity.getMainInstance() != null){
                    MainActivity.getMainInstance().showAudioList();
                }
                break;
            case R.id.audio_play_pause_btn:
                if(audioPlayer != null){
                    DebugLogger.e("song", "test" );
                    // The button shows the action the next press will take: the play icon while
                    // paused, the pause icon while playing.
                    if(audioPlayer.isPlaying()){
                        audio_play_pause_btn.setBackgroundResource(R.drawable.audio_play_btn);
                        pause();
                    } else {
                        audio_play_pause_btn.setBackgroundResource(R.drawable.audio_pause_btn);
                        start();
                    }
                }
                break;
            case R.id.audio_stop_btn:
                // stop keeps the player prepared and rewinds it, so the button goes back to the
                // play icon.
                if(audioPlayer != null){
                    stop();
                    audio_play_pause_btn.setBackgroundResource(R.drawable.audio_play_btn);
                }
                break;
            case R.id.audio_volume_btn:
                // The volume panel and its divider line are always toggled together.
                if(audio_volume_view.getVisibility() == View.VISIBLE){
                    audio_volume_view.setVisibility(View.GONE);
                    audio_volume_view_line.setVisibility(View.GONE);
                }else{
                    audio_volume_view.setVisibility(View.VISIBLE);
                    audio_volume_view_line.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.audio_volume_left_btn:
                setAudioVolume(false);
                break;
            case R.id.audio_volume_right_btn:
                setAudioVolume(true);
                break;

        }
    }

    private void setAudioView(){
        if(audioPlayer == null){
            return;
        }
        audio_totaltime_txt.setText(timeToString(audioPlayer.getDuration()));
        // The seekbar max is the duration in ms, so seekbar progress and player positions share
        // one unit.
        audio_seekbar.setMax(audioPlayer.getDuration());
    }

    /**
     * Minutes are not wrapped at 60: 3725000 ms is 3725 s, which gives "62:05".
     */
    private String timeToString(int msTime) {
        int totalSeconds = msTime / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60);
        timeStringBuilder.setLength(0);
        return timeFormatter.format("%02d:%02d",
                        minutes, seconds).toString();
    }

    /**
     * Clearing first means at most one MediaPlayer is held; a null or empty URL leaves no player
     * at all.
     */
    public void init() {
        clear();
        if(audioUrl != null && audioUrl.length() >= 1){
            audioPlayer = new MediaPlayer();
            // Listeners are set before prepareAsync, so the onPrepared callback reaches this
            // object.
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);
            audioPlayer.setOnErrorListener(this);
            audioPlayer.setOnBufferingUpdateListener(this);

            prepareAudio(audioUrl);
        }

    }

    public void prepareAudio(String audioPath) {

        // clear nulls the timer, so a new one is made for each track.
        if (playTimer == null) {
            playTimer = new PlayTimer(this);
        }

        // Neither failure reaches the caller: both are logged, and the player then stays
        // unprepared unless onPrepared arrives.
        try {
            audioPlayer.setDataSource(audioPath);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLogger.e(TAG, "audio setDataSource error: " + e.getMessage());
        }
        try {
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLogger.e(TAG, "audio prepareAsync error: " + e.getMessage());
        }
    }

    /**
     * Sends the report first, while lmsManager still holds this track's data, then stops the timer
     * and releases the player. lmsManager itself is kept, so later calls send nothing new while
     * isSendEndLMS stays set.
     */
    public void clear() {
        DebugLogger.e("song", "clear" );
        sendLMS();
        if (playTimer != null) {
            playTimer.stop();
            playTimer = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }

        if (isPrepared) {
            isPrepared = false;
        }

        // Hides the volume panel, so the next track starts with it closed.
        if(audio_volume_bar.getVisibility() == View.VISIBLE){
            audio_volume_view.setVisibility(View.GONE);
            audio_volume_view_line.setVisibility(View.GONE);
        }
        // Dropped here; setAudioVolume and the volume bar listener fetch the service again.
        if(audioManager != null){
            audioManager = null;
        }
    }

    public void reset(){
        clear();
        //clear all data
        if(parent.getVisibility() == View.VISIBLE){
            parent.setVisibility(View.GONE);
        }
    }

    public void start() {
        if (audioPlayer == null) {
            return;
        }

        // Before onPrepared, start does nothing; onPrepared calls start itself once the track is
        // ready.
        if (!isPrepared)
            return;
        audioPlayer.start();

        if (playTimer != null) {
            playTimer.start();
        }
    }

    public void pause() {
        if (audioPlayer == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if (playTimer != null) {
            playTimer.stop();
        }
    }

    public void stop() {
        if (audioPlayer == null) {
            return;
        }

        // Pause plus a seek to 0 is used instead of MediaPlayer.stop, because a stopped
        // MediaPlayer has to be prepared again before it can play.
        audioPlayer.pause();
        seekToPosition(0);

        if (audio_seekbar != null) {
            audio_seekbar.setProgress(0);
        }
        if (audio_currenttime_txt != null) {
            audio_currenttime_txt.setText(timeToString(0));
        }
        if (playTimer != null) {
            playTimer.stop();
        }
    }

    public void seekToPosition(int msec) {
        if (audioPlayer != null && isPrepared) {
            audioPlayer.seekTo(msec);
        }
    }

    public void setAudioVolume(boolean up) {
        if(audio_volume_bar != null){
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }

            // The system volume moves one step, and the bar moves one step the same way, clamped
            // to 0 to maxVolume. For example, at a max of 15, pressing up keeps 15. When the bar
            // value changes, setProgress also fires the bar's listener, which sets the stream to
            // that value.
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 1);

            int volume = audio_volume_bar.getProgress();
            if(up){
                if(volume < maxVolume){
                    volume = volume + 1;
                }else{
                    volume = maxVolume;
                }
            }else{
                if(volume > 0){
                    volume =  volume - 1;
                }else{
                    volume =  0;
                }
            }

            audio_volume_bar.setProgress(volume);
        }

    }

    /**
     * Reports the current track's bitmap code, listened time, last position and duration. The
     * ContentInfo is created once and reused.
     */
    private void sendLMS(){
        DebugLogger.e("song", "sendLMS" );

        if(contentInfo == null){
            contentInfo = new ContentInfo(context);
        }

        // Nothing is sent before the first onPrepared, or after setAudioInfo has dropped the
        // manager.
        if(lmsManager != null) {
            String lmsString = lmsManager.getLmsData();
            int learningTime = lmsManager.getLearningTime();
            int playTime = lmsManager.getCurrentPosition();
            int duration = lmsManager.getVideoDuration();
            DebugLogger.e("song", "send lms playTime: " + playTime);
            DebugLogger.e("song", "send lms lmsString: " + lmsString);

            if (contentInfo != null) {
                // The flag is set before the request, so a second call while the request is still
                // running is skipped.
                if (!isSendEndLMS) {
                    isSendEndLMS = true;
                    final LMSManager reported = lmsManager;
                    DebugLogger.e("song", "contentInfo lms" );

                    DebugLogger.e("song", "contentInfo lms: " + context.getString(R.string.continfo_encoding));

                    contentInfo.sendLMSData(menuCode, regseq, userId, authKey, lmsString, learningTime, playTime, duration, context.getString(R.string.continfo_encoding), "Y", new NetworkAsyncTask.OnNetworkTaskListener() {
                        @Override
                        public void onResult(String value) {
                            DebugLogger.e("song", "sendLms result : " + value);
                            if(reported == lmsManager) isSendEndLMS = true;
                        }

                        @Override
                        public void onError(Exception e) {
                            DebugLogger.e("song", "sendLms err : " + e.toString());
                            // Clearing the flag lets the next clear send again, with the data
                            // gathered by then.
                            if(reported == lmsManager) isSendEndLMS = false;
                        }
                    });
                }
            }
        } else {
            DebugLogger.e("song", "lmsmanager null" );
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // A newly prepared track may be reported again.
        isSendEndLMS = false;
        DebugLogger.e(TAG, "Audio Player onPrepared");
        // Created only when null (a new track drops it), sized from the duration of this track.
        if(lmsManager == null){
            lmsManager = new LMSManager();
            lmsManager.initLMS();
            lmsManager.setLMSValue(audioPlayer.getDuration());
        }
        setAudioView();
        // Playback starts on its own as soon as the track is ready.
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLogger.e(TAG, "Audio Player onCompletion");
        // clear calls sendLMS again right after this, but the flag makes that a no-op unless an
        // error reply has already cleared it.
        sendLMS();
        clear();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLogger.e(TAG, "Audio Player onError: " + what);
        DebugLogger.e(TAG, "Audio Player onError extra: " + extra);
        clear();
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags seek. checkPosition's setProgress calls come with fromUser false, so
        // they never seek back into the player.
        if (fromUser) {
            if (audioPlayer == null) {
                return;
            }
            seekToPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeekbarDrag = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeekbarDrag = false;
    }

    @Override
    public void checkPosition() {
        if (audioPlayer != null && isPrepared) {
            int currentPosition = audioPlayer.getCurrentPosition();

            if (audio_seekbar != null) {
                audio_seekbar.setProgress(currentPosition);
            }
            if (audio_currenttime_txt != null) {
                audio_currenttime_txt.setText(timeToString(currentPosition));
            }
            if (lmsManager != null) {
                // Only positions seen at ticks are marked, so a seek over a stretch leaves its
                // quarters unset, and the learning time counts only quarters a tick landed in.
                lmsManager.updateLMSData(currentPosition);
            }
            if(currentPosition > audioPlayer.getDuration()-500){
                MainActivity.getMainInstance().playNextAudio();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if(audio_seekbar != null){
            // Converts the buffered percent into seekbar units, using long math. With a max of
            // 180000 and 50 percent, the secondary progress is 90000.
            audio_seekbar.setSecondaryProgress((int) ((long) audio_seekbar.getMax() * percent / 100));
        }
    }


}
