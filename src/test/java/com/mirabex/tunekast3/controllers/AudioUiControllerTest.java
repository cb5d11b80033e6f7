/*
 * Drives the launcher through Robolectric and checks the player UI against broadcasts,
 * visibilities, seek bar values and the state HostSupport.service reports. Helpers read views from
 * the launcher field, so each test first launches with a stored profile and registers media
 * durations. serviceEvent broadcasts simulated service events. progressTimers finds the timer
 * threads by name, so the tests can check that dispose ends the ones started during a test.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.HostSupport;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The radio player bar and the episode player view that AudioUiController
 * drives, in the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUiControllerTest {
    /**
     * Registered in launchWithEpisodes as 120000 ms long; the pre-roll and the other episode last
     * 3000 ms each, and the waits in the episode tests are sized against these lengths.
     */
    private static final String EPISODE = "http://127.0.0.1/episode-1.mp3";
    private static final String EPISODE_PRE_ROLL = "http://127.0.0.1/episode-preroll.mp3";
    private static final String OTHER_EPISODE = "http://127.0.0.1/episode-2.mp3";

    /**
     * Set by each test through HostSupport.launch before any helper below reads views from it.
     */
    private LauncherActivity launcher;

    private int visibility(int id) {
        return launcher.findViewById(id).getVisibility();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Scans every broadcast sent so far and lets later matches overwrite earlier ones, so it
     * yields the extra of the last broadcast with that action, or null if none was sent.
     */
    private static String lastBroadcastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : shadowOf(HostSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                value = intent.getStringExtra(extra);
            }
        }
        return value;
    }

    /**
     * Simulates an event from the media player service, sent only to this app's package; the tests
     * pass context 0 with the radio bar and 1 with an episode.
     */
    private static void serviceEvent(int event, int context, String extra, int value) {
        HostSupport.app().sendBroadcast(new Intent(MediaPlayerService.ACTION_EVENT)
                .setPackage(HostSupport.app().getPackageName()).putExtra(MediaPlayerService.EXTRA_EVENT, event)
                .putExtra(MediaPlayerService.EXTRA_CONTEXT, context).putExtra(extra, value));
        // Waits so the receiver has handled the event before the caller reads the views.
        HostSupport.idle(50);
    }

    @Test
    public void radioPlayerBarControlsThePlayer() throws Exception {
        // Writes an 8x8 PNG to a temporary file and stores its file URI as the profile logo, so
        // the station image has a real bitmap to show.
        File logo = File.createTempFile("logo", ".png");
        logo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HostSupport.storeProfile("", "", logo.toURI().toString());
        launcher = HostSupport.launch();
        AudioServiceController controller = HostSupport.inject(AudioServiceController.class);
        ImageView station = launcher.findViewById(R.id.station_image_view);
        // The drawable arrives asynchronously, so the test polls the main thread until it is a
        // bitmap before asserting.
        HostSupport.awaitMain(() -> station.getDrawable() instanceof BitmapDrawable);
        assertTrue(station.getDrawable() instanceof BitmapDrawable);
        station.performClick();
        assertEquals("http://127.0.0.1/site", lastBroadcastExtra("com.mirabex.WGTKFM.sliderOrCurrentMasterItemClicked", "action_url"));
        launcher.findViewById(R.id.menu_image_view).performClick();
        assertEquals("Open menu", lastBroadcastExtra("com.mirabex.WGTKFM.menuItemClicked", "com.mirabex.WGTKFM.menuItemExtras"));
        launcher.findViewById(R.id.bottom_share_image_view).performClick();
        assertEquals("Share", lastBroadcastExtra("com.mirabex.WGTKFM.menuItemClicked", "com.mirabex.WGTKFM.menuItemExtras"));

        // The clicks below walk the bar through loading, then the pause layout, then the play
        // layout and back; each wait lets the controller react before a visibility is read.
        launcher.findViewById(R.id.pause_image_button).performClick();
        HostSupport.idle(50);
        assertEquals(View.VISIBLE, visibility(R.id.loading_view_layout));
        // A 42 percent buffering event with context 0 must show as the text "42%".
        serviceEvent(MediaPlayerService.EVENT_BUFFERING_PERCENT, 0, MediaPlayerService.BUFFER_PERCENT, 42);
        assertEquals("42%", text(launcher.getWindow().getDecorView(), R.id.buffering_text_view));
        launcher.findViewById(R.id.connect_image_button).performClick();
        HostSupport.idle(50);
        assertEquals(View.VISIBLE, visibility(R.id.pause_view_layout));
        launcher.findViewById(R.id.pause_image_button).performClick();
        HostSupport.idle(300);
        assertEquals(View.VISIBLE, visibility(R.id.play_view_layout));
        launcher.findViewById(R.id.play_image_button).performClick();
        HostSupport.idle(50);
        assertEquals(MediaPlayerService.STATE_STOPPED, HostSupport.service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.pause_view_layout));

        // Muting drops the volume to 0 and swaps the icon; unmuting restores the earlier 5, so the
        // controller keeps the value from before muting.
        controller.setVolume(5);
        ImageView mute = launcher.findViewById(R.id.bottom_mute_image_view);
        mute.performClick();
        assertEquals(0, controller.getVolume());
        assertEquals(R.drawable.speaker_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(5, controller.getVolume());
        assertEquals(R.drawable.speaker, shadowOf(mute.getDrawable()).getCreatedFromResId());

        ((SeekBar) launcher.findViewById(R.id.volume_bar_player_seekbar)).setProgress(controller.getMaxVolume());
        // Moving the seek bar to its maximum sets the controller volume to the maximum, which the
        // label shows as "100%".
        assertEquals(controller.getMaxVolume(), controller.getVolume());
        assertEquals("100%", text(launcher.getWindow().getDecorView(), R.id.bottom_volume_menu_text_view));

        launcher.findViewById(R.id.bottom_volume_menu_image_view).performClick();
        View volumeBar = launcher.findViewById(R.id.volume_bar_layout);
        Animation slide = volumeBar.getAnimation();
        // Samples the slide at time 0: a positive Y translation in its matrix means the menu
        // starts below its final place.
        slide.initialize(volumeBar.getMeasuredWidth(), volumeBar.getMeasuredHeight(), 0, 0);
        Transformation start = new Transformation();
        slide.getTransformation(0, start);
        float[] matrix = new float[9];
        start.getMatrix().getValues(matrix);
        assertTrue("the menu slides in from below", matrix[Matrix.MTRANS_Y] > 0);
        // Resetting and restarting on the first frame lets the animation run again from the start
        // after the sample, so the menu can finish and both layouts end up GONE.
        slide.reset();
        slide.setStartTime(Animation.START_ON_FIRST_FRAME);
        assertEquals(View.VISIBLE, visibility(R.id.volume_bar_layout));
        assertEquals(View.VISIBLE, visibility(R.id.main_volume_menu_clickable));
        HostSupport.idle(400);
        HostSupport.awaitMain(() -> visibility(R.id.volume_bar_layout) == View.GONE);
        assertEquals(View.GONE, visibility(R.id.volume_bar_layout));
        assertEquals(View.GONE, visibility(R.id.main_volume_menu_clickable));

        // Schedules a player error 1000 ms into the stream; the 1500 ms wait covers the error and
        // the reconnect that must follow, which the dialog message reports.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(HostSupport.STREAM)).scheduleErrorAtOffset(1000, 1, 0);
        controller.playRadio();
        HostSupport.idle(1500);
        assertEquals(launcher.getString(R.string.stream_reconnected), HostSupport.latestDialogMessage());
    }

    /**
     * Registers each address with its length in milliseconds, so playback, seek bar maximum and
     * the pre-roll switch run on these durations.
     */
    private void launchWithEpisodes() throws Exception {
        HostSupport.storeProfile("", "", "");
        launcher = HostSupport.launch();
        HostSupport.addMedia(EPISODE, 120000);
        HostSupport.addMedia(EPISODE_PRE_ROLL, 3000);
        HostSupport.addMedia(OTHER_EPISODE, 3000);
    }

    /**
     * Attaches the inflated episode layout to the launcher root, so it sits in the window before
     * the controller takes it; the tests pass an empty preRoll for an episode with no pre-roll.
     */
    private ViewGroup addEpisodeView(String id, String url, String preRoll) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(launcher).inflate(R.layout.episode_player, null);
        ((ViewGroup) launcher.findViewById(R.id.launcher_root)).addView(view);
        HostSupport.inject(AudioUiController.class).addEpisodePlayerView(view, id, url, preRoll, false);
        return view;
    }

    private static void assertEpisodePlays(String url, int state) {
        HostSupport.assertPlays(url, 1, state);
    }

    @Test
    public void episodePlaysPreRollThenEpisodePausesAndResumes() throws Exception {
        launchWithEpisodes();
        // Snapshots the timer threads already alive, so only the ones this test starts are counted
        // later.
        Set<Thread> earlierTimers = progressTimers();
        ViewGroup view = addEpisodeView("ep-1", EPISODE, EPISODE_PRE_ROLL);
        SeekBar seekBar = view.findViewById(R.id.episode_seekbar);
        View button = view.findViewById(R.id.episode_button_frame_layout);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.episode_start_time_textview).getVisibility());

        button.performClick();
        HostSupport.idle(300);
        assertEpisodePlays(EPISODE_PRE_ROLL, MediaPlayerService.STATE_PLAYING);
        assertEquals(View.VISIBLE, view.findViewById(R.id.episode_pause_image_view).getVisibility());
        // 3000 ms is the pre-roll's length, after which the episode itself plays and the seek bar
        // maximum equals its 120000 ms length.
        HostSupport.idle(3000);
        assertEpisodePlays(EPISODE, MediaPlayerService.STATE_PLAYING);
        assertEquals(View.VISIBLE, view.findViewById(R.id.episode_start_time_textview).getVisibility());
        assertEquals(120000, seekBar.getMax());

        serviceEvent(MediaPlayerService.EVENT_BUFFERING_PERCENT, 1, MediaPlayerService.BUFFER_PERCENT, 50);
        // 50 percent of the 120000 ms maximum gives a secondary progress of 60000.
        assertEquals(60000, seekBar.getSecondaryProgress());

        HostSupport.idle(5000);
        HostSupport.awaitMain(() -> seekBar.getProgress() >= 5000);
        int shown = seekBar.getProgress();
        assertTrue(shown >= 5000);
        // Worked case: at 5300 ms shown, the start text is "0:05"; 120000 - 5300 = 114700, 114 s
        // remain, minus 60 gives the end text "1:54".
        assertEquals(String.format("0:%02d", shown / 1000), text(view, R.id.episode_start_time_textview));
        assertEquals(String.format("1:%02d", (120000 - shown) / 1000 - 60), text(view, R.id.episode_end_time_textview));

        button.performClick();
        HostSupport.idle(50);
        assertEpisodePlays(EPISODE, MediaPlayerService.STATE_PAUSED);
        // Position kept at pause; after 2000 ms paused, resuming must land within 100 ms of it, so
        // pausing holds the position.
        int kept = HostSupport.service.getPosition();
        assertEquals(View.VISIBLE, view.findViewById(R.id.episode_play_image_view).getVisibility());
        HostSupport.idle(2000);
        button.performClick();
        HostSupport.idle(50);
        assertEpisodePlays(EPISODE, MediaPlayerService.STATE_PLAYING);
        assertTrue(HostSupport.service.getPosition() - kept < 100);

        View forward = view.findViewById(R.id.episode_forward_button);
        int before = HostSupport.service.getPosition();
        HostSupport.touch(forward, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding forward counts up until the start text reads "0:3" (at least 30 s shown);
        // releasing must then put the player at least 30000 ms ahead.
        HostSupport.awaitMain(() -> text(view, R.id.episode_start_time_textview).startsWith("0:3"));
        HostSupport.touch(forward, MotionEvent.ACTION_UP, 1, 1);
        HostSupport.idle(50);
        assertTrue(HostSupport.service.getPosition() >= before + 30000);

        // A second press keeps a hold running, so both the position and counting timers are alive
        // when dispose is called.
        HostSupport.touch(forward, MotionEvent.ACTION_DOWN, 1, 1);
        HostSupport.idle(50);
        Set<Thread> started = progressTimers();
        started.removeAll(earlierTimers);
        assertTrue(started.size() >= 2);
        HostSupport.inject(AudioUiController.class).dispose();
        HostSupport.awaitMain(() -> earlierTimers.containsAll(progressTimers()));
        assertTrue("dispose stops the position and counting timers", earlierTimers.containsAll(progressTimers()));
    }

    /**
     * Checks every thread in the JVM, matching the names UpdateProgressUpdateTimer and
     * SetProgressUpdateTimer.
     */
    private static Set<Thread> progressTimers() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("(UpdateProgress|SetProgress)UpdateTimer")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void preRollFailingMidwayStartsTheEpisodeAtItsStart() throws Exception {
        launchWithEpisodes();
        // Fails the 3000 ms pre-roll at 1500 ms; after 2000 ms the episode must be playing and
        // under 1000 ms in, so it started from 0 instead of from where the pre-roll broke off.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(EPISODE_PRE_ROLL)).scheduleErrorAtOffset(1500, 1, 0);
        addEpisodeView("ep-1", EPISODE, EPISODE_PRE_ROLL).findViewById(R.id.episode_button_frame_layout).performClick();
        HostSupport.idle(2000);
        assertEpisodePlays(EPISODE, MediaPlayerService.STATE_PLAYING);
        assertTrue(HostSupport.service.getPosition() < 1000);
    }

    @Test
    public void switchedEpisodeEndsAndInterruptedStreamPlaysAgain() throws Exception {
        launchWithEpisodes();
        // Radio plays first, so the episodes interrupt the stream and the stream must come back,
        // with context 0, once the 3000 ms second episode has ended.
        HostSupport.inject(AudioServiceController.class).playRadio();
        HostSupport.idle(300);

        ViewGroup first = addEpisodeView("ep-1", EPISODE, "");
        first.findViewById(R.id.episode_button_frame_layout).performClick();
        HostSupport.idle(2300);
        assertEpisodePlays(EPISODE, MediaPlayerService.STATE_PLAYING);

        ViewGroup second = addEpisodeView("ep-2", OTHER_EPISODE, "");
        assertEquals(View.VISIBLE, second.findViewById(R.id.episode_start_time_textview_background).getVisibility());
        second.findViewById(R.id.episode_button_frame_layout).performClick();
        HostSupport.idle(300);
        assertEpisodePlays(OTHER_EPISODE, MediaPlayerService.STATE_PLAYING);

        HostSupport.idle(3000);
        assertEquals(HostSupport.STREAM, HostSupport.service.getUrl());
        assertEquals(0, HostSupport.service.getContext());

        HostSupport.inject(AudioServiceController.class).changeEpisodeUrl("ep-1", EPISODE, "");
        HostSupport.inject(AudioServiceController.class).playEpisode();
        HostSupport.idle(300);
        // The first episode had played about 2000 ms before the switch, so selecting it again must
        // resume from there instead of from 0.
        assertTrue(HostSupport.service.getPosition() >= 2000);
    }
}
