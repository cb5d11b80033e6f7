/*
 * Runs car mode taps end to end through the bound media service. A single tap plays the stored
 * pre-roll and then the stream, and a second tap stops it. A double tap plays an audio weather
 * report for a simulated position, fetched from a local WeatherService whose address is stored in
 * the station profile. Each wait is sized from HostSupport.addMedia, which makes a source ready
 * 100 ms after it is requested, so an idle covers that source's length plus a margin.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.HostSupport;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.weatherservice.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Car mode's taps through the media engine: play and pause, and the audio weather
 * report, with the weather service stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModePlaybackTest {
    private static final String AUDIO = "http://127.0.0.1/audio";
    private WeatherService weatherService;

    @Before
    public void startWeatherService() throws Exception {
        // A new service is created for each test; its address is read through getAddress, and the
        // @After method stops it.
        weatherService = new WeatherService(0, AUDIO);
    }

    @After
    public void stopWeatherService() {
        weatherService.stop();
    }

    private static void placeAt(double latitude, double longitude) {
        // Turns on the location flag and the GPS provider, then feeds one GPS fix stamped with the
        // current time.
        HostSupport.inject(SharedPreferences.class).edit().putBoolean("gps_enabled", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) HostSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void tapPlaysPreRollThenStreamAndSecondTapPauses() throws Exception {
        // The profile is stored before launch, so the launcher restores it with this pre-roll and
        // with no weather address or logo.
        HostSupport.storeProfile(HostSupport.PRE_ROLL, "", "");
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        View background = carMode.findViewById(R.id.car_mode_background);
        TextView label = carMode.findViewById(R.id.car_mode_status_label);

        HostSupport.tap(background);
        // The tap's own 400 ms plus 300 ms covers the 100 ms the pre-roll needs to become ready;
        // it then plays in context 2 with the label already at Playing.
        HostSupport.idle(300);
        HostSupport.assertPlays(HostSupport.PRE_ROLL, 2);
        assertEquals("Playing", label.getText().toString());

        // 5300 ms carries playback past the pre-roll's 5000 ms end and leaves a margin for the
        // stream to prepare and play in context 0.
        HostSupport.idle(5300);
        HostSupport.assertPlays(HostSupport.STREAM, 0);
        assertEquals("Playing", label.getText().toString());

        HostSupport.tap(background);
        assertEquals(MediaPlayerService.STATE_STOPPED, HostSupport.service.getState());
        assertEquals("Stopped", label.getText().toString());
    }

    @Test
    public void doubleTapPlaysWeatherReportThenWhatPlayedBefore() throws Exception {
        // Registers the lead, forecast and preroll files under AUDIO for the area key that the
        // report is expected to request at the position set below, each as a 2000 ms source.
        String area = "38_-78";
        for (String part : new String[]{"lead", "forecast", "preroll"}) {
            HostSupport.addMedia(AUDIO + "/" + part + "/" + area + ".mp3", 2000);
        }
        HostSupport.storeProfile("", weatherService.getAddress(), "");
        placeAt(38.9, -77.04);
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        HostSupport.inject(AudioServiceController.class).playRadio();
        HostSupport.idle(300);
        HostSupport.assertPlays(HostSupport.STREAM, 0);

        HostSupport.doubleTap(carMode.findViewById(R.id.car_mode_background));
        // awaitMain polls in real time until the service reaches context 6. After that, each 2100
        // ms idle moves past one 2000 ms part, and after the third part the stream returns in
        // context 0.
        HostSupport.awaitMain(() -> HostSupport.service.getContext() == 6);
        HostSupport.idle(300);
        HostSupport.assertPlays(AUDIO + "/lead/" + area + ".mp3", 6);
        HostSupport.idle(2100);
        HostSupport.assertPlays(AUDIO + "/forecast/" + area + ".mp3", 6);
        HostSupport.idle(2100);
        HostSupport.assertPlays(AUDIO + "/preroll/" + area + ".mp3", 6);
        HostSupport.idle(2100);
        HostSupport.assertPlays(HostSupport.STREAM, 0);
    }

    @Test
    public void weatherFailuresShowTheirMessages() throws Exception {
        HostSupport.storeProfile("", weatherService.getAddress(), "");
        // While the service is running, this position must end in the incorrect-location message;
        // after stop, the same double tap must end in the service-unavailable message.
        placeAt(51.5, -0.12);
        CarActivity carMode = HostSupport.carMode(HostSupport.launch());
        View background = carMode.findViewById(R.id.car_mode_background);

        HostSupport.doubleTap(background);
        HostSupport.awaitMain(() -> carMode.getString(R.string.weather_incorrect_location).equals(HostSupport.latestDialogMessage()));
        assertEquals(carMode.getString(R.string.weather_incorrect_location), HostSupport.latestDialogMessage());

        weatherService.stop();
        HostSupport.doubleTap(background);
        HostSupport.awaitMain(() -> carMode.getString(R.string.weather_service_unavalable).equals(HostSupport.latestDialogMessage()));
        assertEquals(carMode.getString(R.string.weather_service_unavalable), HostSupport.latestDialogMessage());
    }
}
