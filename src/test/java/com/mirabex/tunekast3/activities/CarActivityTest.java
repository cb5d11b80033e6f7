/*
 * Runs car mode inside a launched launcher and checks how it follows the shared
 * AudioServiceController, touches on its background view, the location flag and providers, and its
 * exit paths. Location state is set through the injected SharedPreferences key gps_enabled and the
 * shadow LocationManager. Each check then reads the newest label text, alert dialog, toast,
 * broadcast or started activity.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.HostSupport;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Car mode inside the launcher: the status label, the volume drag, the weather's location
 * failures, the exit button and the location dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

    /**
     * commit writes the flag at once, before the next tap or launch reads it; the dialog test
     * shows the app's own dialogs writing the same key.
     */
    private static void allowLocation(boolean allowed) {
        HostSupport.inject(SharedPreferences.class).edit().putBoolean("gps_enabled", allowed).commit();
    }

    private static LocationManager locationManager() {
        return (LocationManager) HostSupport.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void statusLabelFollowsPlayer() throws Exception {
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        TextView label = carMode.findViewById(R.id.car_mode_status_label);
        AudioServiceController controller = HostSupport.inject(AudioServiceController.class);

        // Each pair is a UI event and the label it must produce. The order walks radio and episode
        // through buffering, playing and stopped, and shows that resuming an episode reads
        // Connecting… just as buffering does.
        String[][] steps = {{AudioUiController.BUFFERING_RADIO, "Connecting…"},
                {AudioUiController.PLAY_RADIO, "Playing"}, {AudioUiController.PAUSE_EPISODE, "Stopped"},
                {AudioUiController.RESUME_EPISODE, "Connecting…"}, {AudioUiController.PLAY_EPISODE, "Playing"},
                {AudioUiController.STOP_EPISODE, "Stopped"}};
        for (String[] step : steps) {
            // The 100 ms idle lets the update reach the label before it is read; the event name
            // serves as the assertion message, so a failure names the step.
            controller.updateUi(step[0], null);
            HostSupport.idle(100);
            assertEquals(step[0], step[1], label.getText().toString());
        }

        // Reconnecting is checked through the latest toast, whose text must be the
        // stream_reconnected string.
        controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        HostSupport.idle(100);
        assertEquals(carMode.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelStartsFromControllerState() throws Exception {
        HostSupport.launch();
        // The update goes out before the second launcher and its car mode exist, so the Playing
        // label must come from state the controller kept, not from a live update.
        HostSupport.inject(AudioServiceController.class).updateUi(AudioUiController.PLAY_EPISODE, null);
        LauncherActivity second = org.robolectric.Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HostSupport.idle(100);
        TextView label = HostSupport.carMode(second).findViewById(R.id.car_mode_status_label);
        assertEquals("Playing", label.getText().toString());
    }

    @Test
    public void horizontalDragChangesVolume() throws Exception {
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        AudioServiceController controller = HostSupport.inject(AudioServiceController.class);
        controller.setVolume(2);
        View background = carMode.findViewById(R.id.car_mode_background);
        // The laid-out width sets the drag scale: a move of half the width must add half the
        // maximum volume, so a maximum of 14 takes the volume from 2 to 9.
        float width = background.getWidth();

        HostSupport.touch(background, MotionEvent.ACTION_DOWN, 10, 100);
        HostSupport.touch(background, MotionEvent.ACTION_MOVE, 10 + width / 2, 100);
        HostSupport.touch(background, MotionEvent.ACTION_UP, 10 + width / 2, 100);

        assertEquals(2 + controller.getMaxVolume() / 2, controller.getVolume());
    }

    @Test
    public void doubleTapShowsEachLocationFailure() throws Exception {
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        View background = carMode.findViewById(R.id.car_mode_background);

        // Each of the three checks relaxes one condition in turn: first the flag is off, then both
        // providers are off, then GPS is on but no fix was simulated. Each case gives its own
        // dialog text.
        allowLocation(false);
        HostSupport.doubleTap(background);
        assertEquals(carMode.getString(R.string.gps_disallowed), HostSupport.latestDialogMessage());

        allowLocation(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HostSupport.doubleTap(background);
        assertEquals(carMode.getString(R.string.gps_disabled_all_providers), HostSupport.latestDialogMessage());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HostSupport.doubleTap(background);
        assertEquals(carMode.getString(R.string.gps_get_location_problems), HostSupport.latestDialogMessage());
    }

    @Test
    public void exitSlidesOutPopsAndBroadcastsClosed() throws Exception {
        LauncherActivity launcher = HostSupport.launch();
        CarActivity carMode = HostSupport.carMode(launcher);

        carMode.findViewById(R.id.car_mode_exit).performClick();
        // One second of frames lets the exit slide-out finish before the launcher's child and the
        // broadcasts are read.
        HostSupport.idle(1000);

        assertTrue(carMode.isFinishing());
        assertNull(launcher.getLocalActivityManager().getCurrentActivity());
        // Any broadcast with the car-mode-closed action and a CarMode type extra counts, however
        // many others were sent.
        boolean closed = false;
        for (Intent intent : shadowOf(HostSupport.app()).getBroadcastIntents()) {
            closed |= "com.mirabex.WGTKFM.actionCarModeClosed".equals(intent.getAction())
                    && "CarMode".equals(intent.getStringExtra("EXTRA_CAR_MODE_TYPE"));
        }
        assertTrue(closed);
    }

    @Test
    public void backAsksCarModeToClose() throws Exception {
        LauncherActivity launcher = HostSupport.launch();
        CarActivity carMode = HostSupport.carMode(launcher);
        // Back goes to the launcher, which must finish its car mode child while staying open
        // itself.
        launcher.onBackPressed();
        HostSupport.idle(1000);
        assertTrue(carMode.isFinishing());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void locationDialogsStoreChoiceAndOpenSettings() throws Exception {
        // Both providers are off before launch, so the launcher shows its location dialog during
        // start-up.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HostSupport.launch();
        SharedPreferences preferences = HostSupport.inject(SharedPreferences.class);

        AlertDialog enable = ShadowAlertDialog.getLatestAlertDialog();
        // On this first dialog the negative button stores gps_enabled as true and leads on to a
        // second dialog, which must be a new instance.
        enable.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HostSupport.idle(100);
        assertTrue(preferences.getBoolean("gps_enabled", false));

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings != enable);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostSupport.idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(HostSupport.app()).getNextStartedActivity().getAction());

        // Clearing the dialog record lets the next launch show that a stored choice suppresses the
        // dialog. Removing the key brings the dialog back, and its positive button then stores
        // false.
        ShadowAlertDialog.reset();
        HostSupport.carMode(HostSupport.launch());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        preferences.edit().remove("gps_enabled").commit();
        HostSupport.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostSupport.idle(100);
        assertFalse(preferences.getBoolean("gps_enabled", true));
    }
}
