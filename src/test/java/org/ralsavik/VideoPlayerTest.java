package org.ralsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralsavik.activity.MainActivity;
import org.ralsavik.activity.SERIPlayerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String TITLE = "첫 강의: 시작하기";

    private SiteServer site;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start(8080);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.SITE + "/media/m01_1.mp4"),
                new ShadowMediaPlayer.MediaInfo(64000, 0));
        main = TestSupport.startMain();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private Intent playFromPage(String seq) throws Exception {
        TestSupport.callBridge(TestSupport.webView(main), "sericeo", "playContent", "M01", seq);
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<SERIPlayerActivity> startPlayer(Intent intent) throws Exception {
        ActivityController<SERIPlayerActivity> player = Robolectric.buildActivity(SERIPlayerActivity.class, intent).setup();
        TestSupport.waitFor(() -> TITLE.equals(String.valueOf(player.get().getTitle())));
        return player;
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Map<String, String>> reportsOnce() throws Exception {
        TestSupport.waitFor(() -> site.lmsReports("kim", "M01", "1").size() > 0);
        TestSupport.waitFor(() -> true);
        List<Map<String, String>> reports = site.lmsReports("kim", "M01", "1");
        assertEquals(1, reports.size());
        return reports;
    }

    @Test
    public void loggedOutShowsTheDialogLoggedInStartsThePlayer() throws Exception {
        assertNull(playFromPage("1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TestSupport.logIn("kim");
        Intent intent = playFromPage("1");
        assertEquals(SERIPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("M01", intent.getStringExtra("player_key_menu"));
        assertEquals("1", intent.getStringExtra("player_key_seq"));
        assertEquals("kim", intent.getStringExtra("player_key_userid"));
        assertEquals("key-kim", intent.getStringExtra("player_key_authkey"));
    }

    @Test
    public void aVideoPlayedToItsEndIsReportedAndThePageGoesOn() throws Exception {
        TestSupport.logIn("kim");
        Intent intent = playFromPage("1");
        SERIPlayerActivity player = startPlayer(intent).get();
        play(70000);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        Map<String, String> report = reportsOnce().get(0);
        assertEquals("64000", report.get("p_duration"));
        assertEquals("Y", report.get("p_flag"));
        int learningTime = TestSupport.learningTimeOf(report);
        assertTrue(learningTime > 60000);
        assertEquals(String.valueOf(learningTime), report.get("p_learningtime"));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("javascript:AndroidVideoContinue()", shadowOf(TestSupport.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void backMidwayReportsOnceAndTheNextPlayResumesThere() throws Exception {
        TestSupport.logIn("kim");
        Intent intent = playFromPage("1");
        ActivityController<SERIPlayerActivity> player = startPlayer(intent);
        play(3000);
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player.get()).getResultCode());
        player.pause().stop().destroy();

        int playTime = Integer.parseInt(reportsOnce().get(0).get("p_playtime"));
        assertTrue(playTime > 2000);
        SERIPlayerActivity again = startPlayer(intent).get();
        play(600);
        assertTrue(((SeekBar) again.findViewById(R.id.player_seekbar)).getProgress() > playTime);
    }

    @Test
    public void anUnknownContentFinishesCancelledWithAToast() throws Exception {
        TestSupport.logIn("kim");
        SERIPlayerActivity player = Robolectric.buildActivity(SERIPlayerActivity.class, playFromPage("99")).setup().get();
        TestSupport.waitFor(player::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertEquals(player.getString(R.string.toast_content_info_error), ShadowToast.getTextOfLatestToast());
    }
}
