/*
 * Immutable set of station addresses, built directly or from the app's string resources by
 * fromSettings. Being Serializable, it can be written and read back through Java serialization,
 * and its fixed serialVersionUID keeps such copies readable while the fields stay compatible.
 */
package com.mirabex.tunekast3.models;

import android.content.res.Resources;

import com.mirabex.tunekast3.R;

import java.io.Serializable;

/**
 * The station's addresses: its logo and web site, its stream, the pre-roll ad before the stream
 * (none when empty) and the weather service.
 */
public class StationProfile implements Serializable {
    /**
     * Changing this value makes copies serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String logoUrl;
    private final String logoMd5;
    private final String webSiteUrl;
    private final String streamUrl;
    private final String preRollUrl;
    private final String weatherServiceUrl;

    public StationProfile(String logoUrl, String logoMd5, String webSiteUrl, String streamUrl,
                          String preRollUrl, String weatherServiceUrl) {
        this.logoUrl = logoUrl;
        this.logoMd5 = logoMd5;
        this.webSiteUrl = webSiteUrl;
        this.streamUrl = streamUrl;
        this.preRollUrl = preRollUrl;
        this.weatherServiceUrl = weatherServiceUrl;
    }

    /**
     * The profile that ships with the app, from its settings.
     */
    public static StationProfile fromSettings(Resources resources) {
        // The arguments must keep the constructor's order: logo, logo md5, web site, stream,
        // pre-roll, weather service; each resource is read once, at call time.
        return new StationProfile(resources.getString(R.string.station_logo_url),
                resources.getString(R.string.station_logo_md5),
                resources.getString(R.string.station_web_site_url),
                resources.getString(R.string.station_stream_url),
                resources.getString(R.string.station_pre_roll_url),
                resources.getString(R.string.station_weather_service_url));
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPreRollUrl() {
        return preRollUrl;
    }

    public String getWeatherServiceUrl() {
        return weatherServiceUrl;
    }
}
