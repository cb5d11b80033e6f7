/*
 * Parses one answer of the weather service, then keeps playback flags that callers set as each
 * clip starts or fails. fromJson is the only way the addresses get filled; the flags start false
 * and change only through their setters.
 */
package com.mirabex.tunekast3.utils.weather;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio weather report for one location: its lead, forecast and optional pre-roll addresses,
 * which of them have started and which failed. The weather service answers with a JSON object of
 * those addresses, or with an "error" code.
 */
public class WeatherAudio {
    private String leadAudioUrl;
    private String forecastAudioUrl;
    private String preRollAudioUrl;
    private String errorCode;
    private boolean leadAudioStarted;
    private boolean forecastAudioStarted;
    private boolean preRollAudioStarted;
    private boolean leadAudioPlayError;
    private boolean forecastAudioPlayError;

    public static WeatherAudio fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        WeatherAudio result = new WeatherAudio();
        // Any "error" key marks an error answer whatever its value, for example {"error":5} gives
        // code "5"; the addresses then stay null and no other key is read.
        result.errorCode = object.optString("error", null);
        if (result.errorCode == null) {
            // getString throws JSONException when "lead" or "forecast" is missing, so an answer
            // without an error must carry both.
            result.leadAudioUrl = object.getString("lead");
            result.forecastAudioUrl = object.getString("forecast");
            // A missing "preroll" leaves null; hasPreRollAudio treats both null and an empty
            // string as no pre-roll.
            result.preRollAudioUrl = object.optString("preroll", null);
        }
        return result;
    }

    public String getLeadAudioUrl() {
        return leadAudioUrl;
    }

    public String getForecastAudioUrl() {
        return forecastAudioUrl;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public boolean hasPreRollAudio() {
        return !TextUtils.isEmpty(preRollAudioUrl);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isLeadAudioStarted() {
        return leadAudioStarted;
    }

    public void setLeadAudioStarted(boolean leadAudioStarted) {
        this.leadAudioStarted = leadAudioStarted;
    }

    public boolean isForecastAudioStarted() {
        return forecastAudioStarted;
    }

    public void setForecastAudioStarted(boolean forecastAudioStarted) {
        this.forecastAudioStarted = forecastAudioStarted;
    }

    public boolean isPreRollAudioStarted() {
        return preRollAudioStarted;
    }

    public void setPreRollAudioStarted(boolean preRollAudioStarted) {
        this.preRollAudioStarted = preRollAudioStarted;
    }

    public void setLeadAudioPlayError(boolean leadAudioPlayError) {
        this.leadAudioPlayError = leadAudioPlayError;
    }

    public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
        this.forecastAudioPlayError = forecastAudioPlayError;
    }
}
