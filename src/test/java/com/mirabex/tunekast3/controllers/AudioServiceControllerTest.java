/*
 * Checks AudioServiceController paths beyond the plain stream against the simulated media player:
 * queued breaking news, the alarm sound player and the alarm intro. Before each test, the app
 * launches with an empty profile, the create listener records each MediaPlayer made, and 2000 ms
 * sources are registered, so a 2100 ms idle carries one item past its end.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.HostSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's other contexts: breaking news in turn and then the stream again, the
 * alarm sound, and the alarm intro followed by the stream or, when it failed, the alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest {
    private static final String NEWS_1 = "http://127.0.0.1/news-1.mp3";
    private static final String NEWS_2 = "http://127.0.0.1/news-2.mp3";
    private static final String INTRO = "http://127.0.0.1/intro.mp3";
    private static final String ALARM = "/sdcard/alarm.mp3";

    private AudioServiceController controller;
    /**
     * The create listener fills this list in creation order, and prepareAlarm takes the last entry
     * as the alarm player.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void startApp() throws Exception {
        // An empty pre-roll, weather address and logo let playRadio be checked directly against
        // the stream after 300 ms.
        HostSupport.storeProfile("", "", "");
        HostSupport.launch();
        controller = HostSupport.inject(AudioServiceController.class);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String url : new String[]{NEWS_1, NEWS_2, INTRO, ALARM}) {
            HostSupport.addMedia(url, 2000);
        }
    }

    /** Prepares the alarm sound; it is the last player created. */
    private MediaPlayer prepareAlarm() {
        boolean[] prepared = {false};
        controller.prepareAlarm(ALARM, false, () -> prepared[0] = true);
        // 200 ms covers the 100 ms readiness delay, and the flag set by the callback shows that
        // preparation finished.
        HostSupport.idle(200);
        assertTrue(prepared[0]);
        return players.get(players.size() - 1);
    }

    @Test
    public void breakingNewsPlayInTurnThenTheStream() {
        controller.playRadio();
        HostSupport.idle(300);
        HostSupport.assertPlays(HostSupport.STREAM, 0);

        controller.getStateController().addBreakingNews(NEWS_1);
        controller.getStateController().addBreakingNews(NEWS_2);
        // Both items are queued before playback starts. The first plays in context 4 while
        // isRadioPlaying stays true, and the stream returns only after the queue is done and
        // processing has ended.
        controller.playBreakingNews();
        HostSupport.idle(300);
        HostSupport.assertPlays(NEWS_1, 4);
        assertTrue(controller.isRadioPlaying());
        HostSupport.idle(2100);
        HostSupport.assertPlays(NEWS_2, 4);
        HostSupport.idle(2100);
        HostSupport.assertPlays(HostSupport.STREAM, 0);
        assertFalse(controller.getStateController().isProcessingBreakingNews());
    }

    @Test
    public void alarmSoundPlaysOnceLoopsStopsAndShutsDown() {
        MediaPlayer alarm = prepareAlarm();
        controller.setAlarmVolume(0.5f);
        // The volume set through the controller shows up as the shadow's left-channel volume.
        assertEquals(0.5f, shadowOf(alarm).getLeftVolume(), 0.001f);

        controller.playAlarmOnce();
        assertTrue(alarm.isPlaying());
        assertFalse(alarm.isLooping());
        HostSupport.idle(500);
        controller.stopPlayAlarm();
        HostSupport.idle(50);
        assertFalse(alarm.isPlaying());
        // Stopping halts the player and resets its position to 0.
        assertEquals(0, alarm.getCurrentPosition());

        controller.playAlarmLoop();
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());
        controller.shutdownAlarm();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        // Called after shutdown with no assertion, so the test only needs it to return without
        // throwing.
        controller.playAlarmOnce();
    }

    @Test
    public void alarmIntroLeadsToStreamOrToAlarmSoundWhenItFails() {
        controller.playAlarmIntro(INTRO);
        HostSupport.idle(300);
        HostSupport.assertPlays(INTRO, 7);
        HostSupport.idle(2100);
        HostSupport.assertPlays(HostSupport.STREAM, 0);

        MediaPlayer alarm = prepareAlarm();
        // Making the intro's source throw an IOException when loaded drives the failure path: the
        // service ends stopped and the prepared alarm sound loops instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(INTRO), new IOException("unreachable"));
        controller.playAlarmIntro(INTRO);
        HostSupport.idle(300);
        assertEquals(MediaPlayerService.STATE_STOPPED, HostSupport.service.getState());
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());
    }
}
