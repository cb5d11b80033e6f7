/*
 * Turns requests for radio, episodes, breaking news, weather reports and alarm intros into play
 * calls on the media service facade, each tagged with its own context id. The service's broadcast
 * events come back and are routed by that id to one filter per context. initialize must run first:
 * it sets the application context, main handler, audio manager and filters, registers the receiver
 * and binds the service. Radio, weather and alarm intro playback read the station profile set by
 * configure. Shared flags live in AudioStateController and in fields here, and the last UI
 * broadcast is kept so a timer can resend it during breaking news; the alarm sound uses its own
 * MediaPlayer.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.EpisodeInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the media service for the radio, episodes, breaking news, the audio weather and the
 * alarm. Each service event goes to the filter of its context, and the filters answer through
 * this controller; the UI hears the results as broadcasts sent by updateUi.
 */
@Singleton
public class AudioServiceController {
    /**
     * These ids are tagged on every play call and echoed back in the service's events.
     * CONTEXT_RADIO equals the service's stream context, so only the radio gets the service's
     * reconnect.
     */
    public static final int CONTEXT_RADIO = 0;
    public static final int CONTEXT_EPISODE = 1;
    public static final int CONTEXT_AD_BEFORE_STREAM = 2;
    public static final int CONTEXT_BREAKING_NEWS = 4;
    public static final int CONTEXT_WEATHER_AUDIO = 6;
    public static final int CONTEXT_ALARM_INTRO = 7;

    @Inject
    private AudioStateController stateController;
    @Inject
    private MediaServiceFacade mediaServiceFacade;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private NielsenHelper nielsenHelper;

    private Context appContext;
    private Handler mainHandler;
    private AudioManager audioManager;
    private StationProfile stationProfile;
    /**
     * Holds one filter per context id, filled by initialize and emptied by dispose; events of a
     * context with no filter are only logged.
     */
    private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();
    /**
     * Volatile so that reads on other threads see the last state written by updateUi.
     */
    private volatile String currentUiState;
    private volatile Bundle currentUiExtras;
    /**
     * Set from outside through setStreamInterrupt; runNextPlay and the end of breaking news
     * restart the stream while it is set.
     */
    private volatile boolean streamInterrupt;
    /**
     * Starts as an episode with no id, url or pre-roll, and previousEpisodeInfo begins as the same
     * object.
     */
    private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null);
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    /**
     * Id of the episode last asked for; the receiver records it as the loaded episode when the
     * episode context starts.
     */
    private String requestedEpisodeId = "";
    /**
     * Saved positions keyed by episode id; each is removed when used, so a position applies to one
     * later play only.
     */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();
    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;
    private Timer breakingNewsTimer;
    private MediaPlayer alarmPlayer;
    /**
     * True only between a successful prepare and shutdownAlarm, and the play and stop methods do
     * nothing while it is false.
     */
    private boolean alarmPrepared;

    private final TunekastReceiver mediaServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 defaults mark a broadcast without these extras; no filter is kept under -1,
            // so such an event is logged as not handled.
            int event = intent.getIntExtra(MediaPlayerService.EXTRA_EVENT, -1);
            int filterContext = intent.getIntExtra(MediaPlayerService.EXTRA_CONTEXT, -1);
            // Reconnects go straight to the UI and never reach a filter.
            if (event == MediaPlayerService.EVENT_RECONNECTED) {
                updateUi(AudioUiController.RECONNECTED_STREAM, null);
                return;
            }
            // On any episode-context start, pre-roll or episode, the requested id becomes the
            // facade's loaded episode, which isEpisodeSame and saveLastEpisodePosition read.
            if (filterContext == CONTEXT_EPISODE && event == MediaPlayerService.EVENT_START) {
                mediaServiceFacade.setEpisodeAudioUrl(requestedEpisodeId);
            }
            MediaServiceFilter filter = filters.get(filterContext);
            if (filter == null || !dispatch(filter, event, intent)) {
                log("Event " + event + " of context " + filterContext + " not handled");
            }
        }
    };

    private boolean dispatch(MediaServiceFilter filter, int event, Intent intent) {
        // Stream events go to the Clib methods and all others to the Native ones; a stream pause
        // or resume is reported as not handled.
        boolean stream = filter.getFilterContext() == CONTEXT_RADIO;
        int position = intent.getIntExtra(MediaPlayerService.EXTRA_POSITION, 0);
        // A missing percent or stop state reaches the filter as -1 unchanged.
        int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1);
        int stopState = intent.getIntExtra(MediaPlayerService.EXTRA_STOP_STATE, -1);
        switch (event) {
            case MediaPlayerService.EVENT_BUFFERING:
                return stream ? filter.onBufferingClib() : filter.onBufferingNative();
            case MediaPlayerService.EVENT_BUFFERING_PERCENT:
                return stream ? filter.onStreamBuffering(percent) : filter.onBufferingPercentNative(percent);
            case MediaPlayerService.EVENT_START:
                return stream ? filter.onStartClib() : filter.onStartNative();
            case MediaPlayerService.EVENT_STOP:
                return stream ? filter.onStopClib(stopState) : filter.onStopNative(stopState, position);
            case MediaPlayerService.EVENT_PAUSE:
                return !stream && filter.onPauseNative(position);
            case MediaPlayerService.EVENT_RESUME:
                return !stream && filter.onResumeNative();
            default:
                return false;
        }
    }

    /**
     * params must be a StationProfile; any other type fails the cast.
     */
    public void configure(Context context, Object params) {
        this.stationProfile = (StationProfile) params;
    }

    /**
     * Creates the filters, listens to the media service and binds it.
     */
    public void initialize(Context context, int initContext) {
        log("Initialize in context " + initContext);
        appContext = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        radioFilter.setNielsenHelper(nielsenHelper);
        MediaServiceFilter[] all = {radioFilter, new MediaServiceEpisodeFilter(this),
                new MediaServiceAdBeforeStreamFilter(this), new MediaServiceBreakingNewsFilter(this),
                new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this)};
        for (MediaServiceFilter filter : all) {
            // Filters are keyed by their own context, so two filters with the same context would
            // leave only the later one.
            filters.put(filter.getFilterContext(), filter);
        }
        mediaServiceReceiver.registerReceiver(appContext, new IntentFilter(MediaPlayerService.ACTION_EVENT));
        mediaServiceFacade.bind(appContext);
    }

    public void dispose() {
        // The timer and alarm stop first, then the receiver is unregistered before unbinding; with
        // the receiver gone, clearing the filters can no longer drop an event.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        shutdownAlarm();
        mediaServiceReceiver.unregisterReceiver(appContext);
        mediaServiceFacade.unbind(appContext);
        filters.clear();
    }

    public void isReadyAsync(Runnable action, Handler callbackHandler) {
        mediaServiceFacade.whenReady(action, callbackHandler);
    }

    public boolean getRawIsMediaServiceAvalable() {
        return mediaServiceFacade.isAvailable();
    }

    public Context getAppContext() {
        return appContext;
    }

    public AudioStateController getStateController() {
        return stateController;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    /**
     * Remembers the action as the current UI state and broadcasts it with its extras.
     */
    public void updateUi(String action, Bundle extras) {
        // State and extras are stored before sending, so the breaking news timer can resend
        // exactly this broadcast.
        currentUiState = action;
        currentUiExtras = extras;
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setPackage keeps the UI broadcast inside the app.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    // ------------------------------------------ Service state ------------------------------------------

    public int getRawAudioServiceState() {
        return mediaServiceFacade.getState();
    }

    public int getRawAudioServiceContext() {
        return mediaServiceFacade.getContext();
    }

    public String getCurrentServiceUrl() {
        return mediaServiceFacade.getUrl();
    }

    public boolean isBuffering() {
        return mediaServiceFacade.getState() == MediaPlayerService.STATE_BUFFERING;
    }

    private boolean isActiveIn(int context) {
        // Both conditions must hold: a stopped service counts as active in no context, whatever
        // its context value.
        return mediaServiceFacade.getState() != MediaPlayerService.STATE_STOPPED
                && mediaServiceFacade.getContext() == context;
    }

    /**
     * The radio plays when its stream, its pre-roll ad or breaking news is active in the service.
     */
    public boolean isRadioPlaying() {
        return isActiveIn(CONTEXT_RADIO) || isActiveIn(CONTEXT_AD_BEFORE_STREAM) || isActiveIn(CONTEXT_BREAKING_NEWS);
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    /**
     * Whether the radio side plays something other than its stream: the pre-roll ad or news.
     */
    public boolean isPlayingNotRadio() {
        // Reads the state controller's flags rather than the service, so this is true while a
        // pre-roll or news run is in progress, even between items.
        return stateController.isProcessingPreRollAudio() || stateController.isProcessingBreakingNews()
                || stateController.isBreakingNewsPlaying();
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    // ------------------------------------------ Radio ------------------------------------------

    /**
     * Starts the radio: the station's pre-roll ad first when it has one, then the stream.
     */
    public void playRadio() {
        String preRollUrl = stationProfile.getPreRollUrl();
        // The ad plays at most once until resetStartSequence clears audioAdPlayed, and it is
        // marked played before the play call. For example, with a pre-roll url the first playRadio
        // plays the ad and a second one plays the stream.
        if (!TextUtils.isEmpty(preRollUrl) && !stateController.isAudioAdPlayed()) {
            stateController.setProcessingPreRollAudio(true);
            stateController.setAudioAdPlayed(true);
            mediaServiceFacade.play(preRollUrl, CONTEXT_AD_BEFORE_STREAM, 0);
        } else {
            playStream();
        }
    }

    private void playStream() {
        mediaServiceFacade.play(stationProfile.getStreamUrl(), CONTEXT_RADIO, 0);
    }

    public void pauseRadio() {
        if (isRadioPlaying()) {
            // The radio is stopped, not paused, so the next start goes through playRadio or
            // playStream again; this also ends a pre-roll ad or news item.
            mediaServiceFacade.stop();
        }
    }

    /**
     * The audioAdPlayed value passed in decides whether the next playRadio plays the ad again;
     * false lets it play again.
     */
    public void onPreRollAudioFinished(long finishTime, boolean audioAdPlayed, boolean continueToStream) {
        log("Pre-roll finished at " + finishTime);
        stateController.setProcessingPreRollAudio(false);
        stateController.setAudioAdPlayed(audioAdPlayed);
        if (continueToStream) {
            playStream();
        }
    }

    /**
     * Plays the stream again when something interrupted it.
     */
    public void runNextPlay() {
        // Without the interrupt flag set, this does nothing.
        if (streamInterrupt) {
            playStream();
        }
    }

    public void resetStartSequence() {
        stateController.setProcessingPreRollAudio(false);
        stateController.setAudioAdPlayed(false);
    }

    // ------------------------------------------ Volume ------------------------------------------

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Flags 0 change the music volume without showing volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolumePercent() {
        // Integer percent of the music stream: for example, volume 7 of a maximum of 15 gives 700
        // / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // ------------------------------------------ Episodes ------------------------------------------

    /**
     * Makes the episode the current one and the current one the previous; the same id again keeps
     * its state.
     */
    public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl) {
        // previousEpisodeInfo always takes the current object, even when the id repeats, and then
        // both fields hold the same object. The id match ignores case, and an empty id always
        // makes a new info. For example, with "Ep1" current, a call with "ep1" keeps the current
        // info and its pre-roll progress.
        previousEpisodeInfo = episodeInfo;
        if (TextUtils.isEmpty(episodeId) || !episodeId.equalsIgnoreCase(episodeInfo.getEpisodeId())) {
            episodeInfo = new EpisodeInfo(episodeId, episodeUrl, prerollUrl);
        }
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /**
     * Resumes the current episode when the service holds it paused; otherwise plays its pre-roll
     * first when it has one, then the episode from its saved position.
     */
    public void playEpisode() {
        EpisodeInfo info = episodeInfo;
        // A resume happens only when the paused episode in the service is this same id; otherwise
        // a new play follows.
        if (isEpisodeSame() && mediaServiceFacade.getContext() == CONTEXT_EPISODE
                && mediaServiceFacade.getState() == MediaPlayerService.STATE_PAUSED) {
            mediaServiceFacade.resume();
            return;
        }
        // The id is recorded before play, so the START event can mark it as loaded.
        requestedEpisodeId = info.getEpisodeId();
        // Only the episode branch sets EPISODE_PLAYING, so calling again while the request is
        // PREROLL_PLAYING plays the pre-roll once more.
        if (info.getPrerollRequest() != EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING
                && !TextUtils.isEmpty(info.getPrerollUrl())) {
            info.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PREROLL_PLAYING);
            mediaServiceFacade.play(info.getPrerollUrl(), CONTEXT_EPISODE, 0);
        } else {
            info.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING);
            // remove rather than get: a saved 120000 ms starts the episode 2 minutes in once, and
            // the next plain play starts at 0.
            Integer position = episodePositions.remove(info.getEpisodeId());
            mediaServiceFacade.play(info.getEpisodeUrl(), CONTEXT_EPISODE, position == null ? 0 : position);
        }
    }

    public void pauseEpisode() {
        if (isEpisodePlaying()) {
            mediaServiceFacade.pause();
        }
    }

    public void stopEpisode() {
        if (isActiveIn(CONTEXT_EPISODE)) {
            mediaServiceFacade.stop();
        }
    }

    /**
     * Keeps the position for the episode that the service has loaded; its next play starts there.
     */
    public void saveLastEpisodePosition(int position) {
        // Keyed by the loaded episode id the receiver stored on start, which is the same key
        // playEpisode removes by.
        episodePositions.put(mediaServiceFacade.getEpisodeAudioUrl(), position);
    }

    public boolean isEpisodeSame() {
        String loaded = mediaServiceFacade.getEpisodeAudioUrl();
        return !TextUtils.isEmpty(loaded) && loaded.equalsIgnoreCase(episodeInfo.getEpisodeId());
    }

    public boolean isEpisodePlaying() {
        int state = mediaServiceFacade.getState();
        // Buffering counts as playing here, so pauseEpisode also asks for a pause while the
        // episode buffers.
        return mediaServiceFacade.getContext() == CONTEXT_EPISODE
                && (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
    }

    public boolean isEpisodeStopped() {
        return !isActiveIn(CONTEXT_EPISODE);
    }

    public boolean isEpisodeAdComplete() {
        // The ad counts as complete when the episode itself was started or the episode has no
        // pre-roll at all.
        return episodeInfo.getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING
                || TextUtils.isEmpty(episodeInfo.getPrerollUrl());
    }

    public void seekPlayingPosition(int position) {
        mediaServiceFacade.seekTo(position);
    }

    public int getEpisodePosition() {
        // Other contexts report 0, so an episode view never shows the position or length of the
        // radio or news.
        return mediaServiceFacade.getContext() == CONTEXT_EPISODE ? mediaServiceFacade.getPosition() : 0;
    }

    public int getEpisodeDuration() {
        return mediaServiceFacade.getContext() == CONTEXT_EPISODE ? mediaServiceFacade.getDuration() : 0;
    }

    // ------------------------------------------ Breaking news ------------------------------------------

    /**
     * Plays the next breaking news item; with none left the news are finished and an interrupted
     * stream plays again.
     */
    public void playBreakingNews() {
        // Each call plays the next queued item; with none left, the news ends with
        // continueToStream set to true.
        String url = stateController.pollBreakingNews();
        if (url == null) {
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
            return;
        }
        // Only the first item of a run records whether the stream was active, and it must do so
        // before play() replaces the stream in the service.
        if (!stateController.isProcessingBreakingNews()) {
            stateController.setStreamBeforeBreakingNews(isActiveIn(CONTEXT_RADIO));
            stateController.setProcessingBreakingNews(true);
        }
        mediaServiceFacade.play(url, CONTEXT_BREAKING_NEWS, 0);
        // The timer restarts with each item, and the start method cancels any earlier one.
        startTimerForPeriodicallyBreakingNewsUIUpdate();
    }

    public void onBreakingNewsFinishPlaying(long finishTime, boolean breakingNewsPlaying, boolean continueToStream) {
        log("Breaking news finished at " + finishTime);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        stateController.setProcessingBreakingNews(false);
        stateController.setBreakingNewsPlaying(breakingNewsPlaying);
        stateController.clearBreakingNews();
        // The stream resumes when the caller allows it and the stream was interrupted or playing
        // before the news; the flag is cleared afterwards for the next run.
        if (continueToStream && (streamInterrupt || stateController.isStreamBeforeBreakingNews())) {
            playStream();
        }
        stateController.setStreamBeforeBreakingNews(false);
    }

    public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
        stateController.setBreakingNewsPlaying(breakingNewsPlaying);
    }

    /**
     * Sends the current UI state again each second while a news item plays.
     */
    private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Cancelling first means at most one timer runs.
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        breakingNewsTimer = new Timer("BreakingNewsUiTimer");
        breakingNewsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts, so updateUi runs on the main thread; the first
                // resend comes after 1 s and then one every 1 s.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentUiState != null) {
                            updateUi(currentUiState, currentUiExtras);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        if (breakingNewsTimer != null) {
            breakingNewsTimer.cancel();
            breakingNewsTimer = null;
        }
    }

    // ------------------------------------------ Weather audio ------------------------------------------

    /**
     * Stores what plays now with the listener, asks the weather service for the report at the
     * current location off the main thread, then plays it; each failure goes to the listener.
     */
    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        // null means nothing was playing; otherwise the context id is stored, which restoreCurrent
        // later reads back.
        listener.setStoredAudioServiceState(mediaServiceFacade.getState() == MediaPlayerService.STATE_STOPPED
                ? null : Integer.valueOf(mediaServiceFacade.getContext()));
        LocationPair location = locationProvider.getLastestLocationPair();
        if (location == null) {
            listener.onFailReceiveLocation();
            return;
        }
        // Locale.US keeps the decimal point a dot, and %.4f rounds to four places, so latitude
        // 52.520008 becomes 52.5200.
        final String address = String.format(Locale.US, "%s?lat=%.4f&lon=%.4f",
                stationProfile.getWeatherServiceUrl(), location.getLatitude(), location.getLongitude());
        // The network read runs on its own thread, and the result is handed to the main thread, so
        // listener calls and weatherAudio are only touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherAudio result = null;
                try {
                    result = WeatherAudio.fromJson(readText(address));
                } catch (IOException | JSONException e) {
                    LogFactory.get().e(AudioServiceController.class, "Weather service failed: " + address, e);
                }
                final WeatherAudio weather = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // null means reading or parsing failed; an error code from the service
                        // goes to the listener instead of playing.
                        if (weather == null) {
                            listener.onFailReceiveWeather();
                        } else if (weather.getErrorCode() != null) {
                            listener.onErrorFromService(weather.getErrorCode());
                        } else {
                            weatherAudio = weather;
                            continuePlayAudioWeather();
                        }
                    }
                });
            }
        }, "WeatherAudioRequest").start();
    }

    private static String readText(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and each read may take 10 s; a timeout reaches the caller as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream, then decodes
            // the bytes as UTF-8.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs after the stream is closed, on success and on failure.
            connection.disconnect();
        }
    }

    /**
     * Plays the next part of the report: lead, forecast, then the pre-roll when there is one; with
     * nothing left the listener hears that the audio stopped.
     */
    public void continuePlayAudioWeather() {
        WeatherAudio weather = weatherAudio;
        // Each part's flag is set before its play call, so every call moves one step: lead,
        // forecast, pre-roll if any, then the end. A report without a pre-roll ends on the third
        // call.
        if (!weather.isLeadAudioStarted()) {
            weather.setLeadAudioStarted(true);
            mediaServiceFacade.play(weather.getLeadAudioUrl(), CONTEXT_WEATHER_AUDIO, 0);
        } else if (!weather.isForecastAudioStarted()) {
            weather.setForecastAudioStarted(true);
            mediaServiceFacade.play(weather.getForecastAudioUrl(), CONTEXT_WEATHER_AUDIO, 0);
        } else if (!weather.isPreRollAudioStarted() && weather.hasPreRollAudio()) {
            weather.setPreRollAudioStarted(true);
            mediaServiceFacade.play(weather.getPreRollAudioUrl(), CONTEXT_WEATHER_AUDIO, 0);
        } else if (weatherAudioListener != null) {
            weatherAudioListener.onAudioStopped();
            // The stored state is cleared once the report has ended.
            weatherAudioListener.setStoredAudioServiceState(null);
        }
    }

    /**
     * Plays again what played before the weather report, as stored by startWeatherAudio.
     */
    public void restoreCurrent(Object storedState) {
        // null, stored when nothing played before the report, restores nothing.
        if (!(storedState instanceof Integer)) {
            return;
        }
        int context = (Integer) storedState;
        if (context == CONTEXT_EPISODE) {
            playEpisode();
        } else if (context == CONTEXT_RADIO) {
            playStream();
        } else {
            // Any other context, such as an ad or breaking news, restarts the radio through
            // playRadio, which plays the pre-roll first if it has not been played.
            playRadio();
        }
    }

    public boolean isWeatherAudioPlay() {
        return weatherAudio != null && isActiveIn(CONTEXT_WEATHER_AUDIO);
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    // ------------------------------------------ Alarm ------------------------------------------

    /**
     * Prepares the alarm sound, an asset or a file, on a player of its own; onPrepared runs when
     * it is ready.
     */
    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, final Runnable onPrepared) {
        // Releases any earlier alarm player and clears alarmPrepared, so a failed prepare leaves
        // the alarm silent instead of playing an old sound.
        shutdownAlarm();
        alarmPlayer = new MediaPlayer();
        // Alarm usage plays the sound as an alarm, apart from the media player in the service.
        alarmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
        alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // alarmPrepared is set only in this callback, so play calls made before it do
                // nothing.
                alarmPrepared = true;
                if (onPrepared != null) {
                    onPrepared.run();
                }
            }
        });
        try {
            if (soundFromAssets) {
                AssetFileDescriptor descriptor = appContext.getAssets().openFd(alarmFileName);
                alarmPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                alarmPlayer.setDataSource(alarmFileName);
            }
            alarmPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; alarmPrepared stays false, so continueAlarmIntro plays the
            // stream instead of the alarm.
            LogFactory.get().e(AudioServiceController.class, "Can't prepare alarm " + alarmFileName, e);
        }
    }

    /**
     * The same value goes to both channels; before prepareAlarm, nothing happens.
     */
    public void setAlarmVolume(float value) {
        if (alarmPlayer != null) {
            alarmPlayer.setVolume(value, value);
        }
    }

    public void playAlarmOnce() {
        playAlarm(false);
    }

    public void playAlarmLoop() {
        playAlarm(true);
    }

    private void playAlarm(boolean loop) {
        // loop decides whether the sound repeats until stopPlayAlarm.
        if (alarmPrepared) {
            alarmPlayer.setLooping(loop);
            alarmPlayer.start();
        }
    }

    public void stopPlayAlarm() {
        if (alarmPrepared && alarmPlayer.isPlaying()) {
            // Pause and rewind rather than stop, so the player stays prepared and the next play
            // starts at the beginning.
            alarmPlayer.pause();
            alarmPlayer.seekTo(0);
        }
    }

    public void shutdownAlarm() {
        // The flag is cleared first, so no play call reaches the released player.
        alarmPrepared = false;
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * Plays the alarm intro; when it ends continueAlarmIntro takes over.
     */
    public void playAlarmIntro(String url) {
        // The intro plays in its own context, so its events reach only the alarm intro filter.
        mediaServiceFacade.play(url, CONTEXT_ALARM_INTRO, 0);
    }

    /**
     * After the intro the stream plays, or the prepared alarm sound in a loop when the intro
     * failed.
     */
    public void continueAlarmIntro(boolean introFailed) {
        // The stream plays when the intro succeeded or when no alarm sound is ready.
        if (introFailed && alarmPrepared) {
            playAlarmLoop();
        } else {
            playStream();
        }
    }
}
