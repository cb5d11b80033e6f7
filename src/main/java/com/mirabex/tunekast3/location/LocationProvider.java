/*
 * Answers location questions from the system LocationManager, which it fetches afresh from the
 * injected Application on each call. It tells whether GPS or network location is on, opens the
 * settings screen, and picks the newest cached fix of the enabled providers without asking for a
 * new one.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The device location through Android's LocationManager.
 */
@Singleton
public class LocationProvider {

    @Inject
    private Application application;

    private LocationManager getLocationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Opens the system location settings; false when no screen can show them.
     */
    public boolean launchGPSOptions() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The activity is started from an Application context, not an Activity, which Android
        // allows only with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            application.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean isAnyLocationProviderEnabled() {
        LocationManager manager = getLocationManager();
        // Only these two providers count; the passive provider alone gives false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest last known fix of the enabled providers, or null when none has one.
     */
    public LocationPair getLastestLocationPair() {
        LocationManager manager = getLocationManager();
        Location latest = null;
        // getProviders(true) lists only enabled providers; a fix with time 1000 replaces one with
        // 900, while an equal time keeps the one found first.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        // Only latitude and longitude are kept; accuracy and time are dropped.
        return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
    }
}
