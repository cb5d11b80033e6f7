package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how an audio weather report goes; the stored state is what played before it.
 */
public interface WeatherAudioListener {

    void setStoredAudioServiceState(Object data);

    void onFailReceiveWeather();

    void onFailReceiveLocation();

    void onAudioStopped();

    void onErrorFromService(String errorCode);
}
