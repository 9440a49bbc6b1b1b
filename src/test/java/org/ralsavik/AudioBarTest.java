/*
 * Drives the audio bar in MainActivity against a local SiteServer on port 8080, with
 * ShadowMediaPlayer answering for the media. Each test starts a fresh activity with a 64 s track
 * registered, then advances the main looper's clock to let playback and timers run. The tests
 * cover the login gate, play, pause and stop, the end of a track with its single report, switching
 * tracks, and volume.
 */
package org.ralsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.player.SERIAudioPlayer;
import org.ralsavik.view.SERIWebView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class AudioBarTest {
    private static final String TRACK = TestSupport.SITE + "/media/a01_7.mp3";

    private SiteServer site;
    private MainActivity activity;
    private View bar;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(8080);
        // MediaInfo(64000, 0) gives a track that lasts 64000 ms and prepares with no delay, so
        // playback can begin as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(64000, 0));
        activity = TestSupport.startMain();
        bar = activity.findViewById(R.id.main_audio_container);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void playFromPage() throws Exception {
        TestSupport.callBridge(TestSupport.webView(activity), "audioUrl", "setMessage",
                TRACK, "영어", "1강", "A01", "7", 1);
    }

    private void click(int id) {
        bar.findViewById(id).performClick();
    }

    private int playButtonArt() {
        return shadowOf(bar.findViewById(R.id.audio_play_pause_btn).getBackground()).getCreatedFromResId();
    }

    /**
     * Idles the main looper for ms of Robolectric's clock, running every timer tick and media
     * callback that falls due along the way.
     */
    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loggedOutShowsTheDialogAndNoBar() throws Exception {
        playFromPage();
        // Without logIn, the page's play request opens a dialog instead of showing the bar.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void loggedInBarPlaysPausesAndStops() throws Exception {
        TestSupport.logIn("kim");
        playFromPage();
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar seekBar = bar.findViewById(R.id.audio_seekbar);
        play(2000);
        // After 2 s the seek bar's max is the 64000 ms duration and the progress has moved.
        assertEquals(64000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);

        click(R.id.audio_play_pause_btn);
        // The button art shows the opposite of the state: paused shows the play art, and playing
        // shows the pause art.
        assertEquals(R.drawable.audio_play_btn, playButtonArt());
        click(R.id.audio_play_pause_btn);
        assertEquals(R.drawable.audio_pause_btn, playButtonArt());
        click(R.id.audio_stop_btn);
        assertEquals(0, seekBar.getProgress());
        assertEquals(R.drawable.audio_play_btn, playButtonArt());

        // A back press with the bar open hides it.
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aTrackPlayedToItsEndAsksForTheNextAndIsReportedOnce() throws Exception {
        TestSupport.logIn("kim");
        playFromPage();
        // 70 s passes the 64 s end, so completion fires and the page is told through
        // AndroidAudioContinue().
        play(70000);
        assertTrue(TestSupport.webView(activity).getWebUrlHistory().contains("javascript:AndroidAudioContinue()"));
        TestSupport.waitFor(() -> site.lmsReports("kim", "A01", "7").size() > 0);
        activity.onBackPressed();
        TestSupport.waitFor(() -> true);

        List<Map<String, String>> reports = site.lmsReports("kim", "A01", "7");
        // Completion and the later back press together still give exactly one report for A01/7.
        assertEquals(1, reports.size());
        Map<String, String> report = reports.get(0);
        assertEquals("64000", report.get("p_duration"));
        int learningTime = TestSupport.learningTimeOf(report);
        // More than 60000 ms is counted for a 64000 ms track, and p_learningtime must equal
        // TestSupport.learningTimeOf on the same report.
        assertTrue(learningTime > 60000);
        assertEquals(String.valueOf(learningTime), report.get("p_learningtime"));
    }

    @Test
    public void aNewTrackOnTheSameBarReportsThePreviousOneUnderItsOwnCodes() throws Exception {
        String next = TestSupport.SITE + "/media/a01_8.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A bar built directly on the same view, so the test sets the codes and login fields
        // itself.
        SERIAudioPlayer player = new SERIAudioPlayer(activity, (ViewGroup) bar);
        player.setAudioInfo(TRACK, "영어", "1강", "A01", "7", 1, "kim", "key-kim");
        play(10000);
        // Setting a second track reports the first under A01/7 with its own 64000 duration, not
        // the new 30000.
        player.setAudioInfo(next, "영어", "2강", "A01", "8", 2, "kim", "key-kim");
        TestSupport.waitFor(() -> site.lmsReports("kim", "A01", "7").size() == 1);
        assertEquals("64000", site.lmsReports("kim", "A01", "7").get(0).get("p_duration"));

        play(5000);
        // reset reports the current track, A01/8, with 30000.
        player.reset();
        TestSupport.waitFor(() -> site.lmsReports("kim", "A01", "8").size() == 1);
        assertEquals("30000", site.lmsReports("kim", "A01", "8").get(0).get("p_duration"));
    }

    @Test
    public void volumeButtonsAndKeysStepBarAndStreamTogether() throws Exception {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Before any bar exists, the volume-up key is not consumed and returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        TestSupport.logIn("kim");
        playFromPage();
        SeekBar volumeBar = bar.findViewById(R.id.audio_volume_bar);

        click(R.id.audio_volume_btn);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.audio_volume_view).getVisibility());
        click(R.id.audio_volume_left_btn);
        // At volume 0 the left button stays at 0 on both the bar and the stream.
        assertEquals(0, volumeBar.getProgress());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.audio_volume_right_btn);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One right click and one key press each step by 1, giving 2 on the bar and the stream
        // together.
        assertEquals(2, volumeBar.getProgress());
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.audio_volume_btn);
        assertEquals(View.GONE, bar.findViewById(R.id.audio_volume_view).getVisibility());
    }
}
