/*
 * Launches the app without storing any profile in the test and checks what start-up produces. A
 * station profile is stored with the station_stream_url resource as its stream URL, and the
 * controller reports the media service as available. Car mode is the current child with a Stopped
 * label. The player bar's play control is visible, and its volume text ends in a percent sign.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.HostSupport;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher sets the player up with the shipped station profile, binds the
 * media service, shows the radio player bar and car mode inside itself. It prints what the screen
 * shows, so it is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startShowsPlayerBarAndCarMode() throws Exception {
        LauncherActivity launcher = HostSupport.launch();

        // The profile is read back with the same Boolean.FALSE parameter that
        // HostSupport.storeProfile uses; since this test stores none, the launcher must have
        // stored it.
        StationProfile seeded = (StationProfile) HostSupport.inject(StorageDAO.class)
                .restoreDataWithParam(StationProfile.class, Boolean.FALSE);
        assertNotNull(seeded);
        assertEquals(launcher.getString(R.string.station_stream_url), seeded.getStreamUrl());
        assertTrue(HostSupport.inject(AudioServiceController.class).getRawIsMediaServiceAvalable());

        Activity carMode = launcher.getLocalActivityManager().getCurrentActivity();
        assertTrue(carMode instanceof CarActivity);
        TextView status = carMode.findViewById(R.id.car_mode_status_label);
        View playButton = launcher.findViewById(R.id.pause_view_layout);
        TextView volume = launcher.findViewById(R.id.bottom_volume_menu_text_view);
        assertEquals("Stopped", status.getText().toString());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertTrue(volume.getText().toString().endsWith("%"));

        // Prints the status, the play button's text and the volume, taken from the same views the
        // assertions checked.
        System.out.println("Launcher screen: car mode status \"" + status.getText() + "\"; player bar: \""
                + ((TextView) launcher.findViewById(R.id.pause_image_button)).getText() + "\" button shown, volume "
                + volume.getText());
    }
}
