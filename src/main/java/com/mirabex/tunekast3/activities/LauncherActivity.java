/*
 * Loads the stored station profile, or on first run builds it from resources and stores it. It
 * then hands the profile to the audio UI controller, initializes it, attaches the radio player bar
 * and pushes the car screen as the first child.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import roboguice.inject.InjectView;

/**
 * The start screen: sets the player up with the station profile, shows the radio player bar and
 * opens car mode inside itself.
 */
public class LauncherActivity extends BaseExtendedActivity {

    @InjectView(R.id.launcher_root)
    private ViewGroup rootLayout;
    @InjectView(R.id.radio_player_root)
    private ViewGroup playerView;

    @Inject
    private AudioUiController audioUiController;
    @Inject
    private StorageDAO storageDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);

        StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
        // With nothing stored, the profile is built from the app's resources and saved, so later
        // starts read the stored one.
        if (profile == null) {
            profile = StationProfile.fromSettings(getResources());
            storageDAO.storeDataWithParam(profile, Boolean.FALSE);
        }
        audioUiController.configure(this, profile);
        audioUiController.initialize(this, 0);
        // The player bar attached here is detached in onDestroy before the activity goes away.
        audioUiController.addRadioPlayerView(playerView, rootLayout);

        // Car mode runs as a child of this group, so back from it goes through
        // BaseExtendedActivity's onBackPressed.
        pushActivity(new Intent(this, CarActivity.class));
    }

    @Override
    protected void onDestroy() {
        audioUiController.removeRadioPlayerView(playerView);
        super.onDestroy();
    }
}
