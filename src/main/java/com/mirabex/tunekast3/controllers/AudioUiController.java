/*
 * Binds the app's radio-stream player views and episode player views to an AudioServiceController
 * and keeps them in step with playback. Buttons, seek bars and the volume menu wired here call
 * into the controller. A broadcast receiver registered in initialize takes the controller's play,
 * pause, buffering and stop actions and redraws every registered view through updateRadioUi,
 * updateEpisodeUi and the progress helpers. Views live in two maps of ViewContainer keyed by their
 * host ViewGroup, which addRadioPlayerView and addEpisodePlayerView fill and the synchronized
 * update methods read. Timer tasks for episode position, hold-to-skip preview, volume polling and
 * volume-menu auto-close pass their view work to a HandlerWrapper built on a main-looper Handler.
 * initialize must run before views are added; dispose unregisters the receiver, clears both maps
 * and stops the volume, counting and position timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Broadcast action names that the audio service side sends and that audioServiceReceiver
     * dispatches on. Each one is added to the filter in getIntentFilter, so changing a value here
     * changes which intents reach this controller.
     */
    public static final String BUFFERING_EPISODE = "com.mirabex.WGTKFMAudioUiController.BufferingEpisode";

    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.WGTKFMAudioUiController.BufferingEpisodePercent";

    public static final String BUFFERING_RADIO = "com.mirabex.WGTKFMAudioUiController.BufferingRadio";

    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.WGTKFMAudioUiController.BufferingStreamPercent";

    public static final String EPISODE_INFO = "com.mirabex.WGTKFMAudioUiController.EpisodeInfo";

    /**
     * Boolean extra read only for PAUSE_EPISODE and STOP_EPISODE. When the extras bundle is
     * present, true hides the time labels and disables seeking on all episode views, and false or
     * an absent key shows and enables them.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    public static final String PAUSE_EPISODE = "com.mirabex.WGTKFMAudioUiController.PauseEpisode";

    public static final String PAUSE_RADIO = "com.mirabex.WGTKFMAudioUiController.PauseRadio";

    public static final String PLAY_EPISODE = "com.mirabex.WGTKFMAudioUiController.PlayEpisode";

    public static final String PLAY_RADIO = "com.mirabex.WGTKFMAudioUiController.PlayRadio";

    public static final String RESUME_EPISODE = "com.mirabex.WGTKFMAudioUiController.ResumeEpisode";

    public static final String STOP_EPISODE = "com.mirabex.WGTKFMAudioUiController.StoppedEpisode";

    public static final String RECONNECTED_STREAM = "com.mirabex.WGTKFMAudioUiController.ReconnectedStream";

    public static final String STREAM_ERROR = "com.mirabex.WGTKFMAudioUiController.StreamError";

    /**
     * Period in milliseconds of positionTimer, so the episode seek bar is moved to the service
     * position about once a second.
     */
    static final private int TIMER_PERIOD = 1000;
    /**
     * Period in milliseconds of countingTimer. Each tick adds currentDelta to currentPosition, so
     * with the ±30000 ms deltas used by the skip buttons the preview moves 30 seconds for each
     * second the button is held.
     */
    static final private int COUNTING_TIMER_PERIOD = 1000;
    /**
     * Each timer field is created by its start method and set to null by its cancel or stop
     * method. Every start method cancels the old timer first, so at most one timer per field is
     * running.
     */
    private Timer audioUpdateTimer;
    private Timer countingTimer;
    private Timer closeVolumeMenuTimer;
    private Timer positionTimer;
    @Inject
    private ImageLoader imageLoader;
    /**
     * Application context saved in initialize. It is used for broadcasts, resources and animation
     * loading, so it must be set before any view is registered.
     */
    private Context appContext;
    /**
     * currentDelta and currentPosition hold the state of a rewind or forward press: both are set
     * on ACTION_DOWN, the counting timer advances currentPosition, and ACTION_UP seeks to its
     * final value.
     */
    private int currentDelta;
    private int currentPosition;
    /**
     * Latest buffered position of the episode in milliseconds, written by the receiver from the
     * buffer-percent broadcast. It is volatile because the field is read and written outside the
     * controller's lock.
     */
    private volatile int maxAllowedPosition;
    private HandlerWrapper handlerWrapper;
    /**
     * True while a rewind or forward button is held. The position timer then leaves the seek bar
     * alone so that it does not overwrite the preview. The flag is read and written only while the
     * lock on this controller is held.
     */
    private boolean stopAutoRefreshSeekBar = false;
    /**
     * Guards initialize and dispose so that each one does its work once per cycle. Repeated
     * initialize calls are ignored until dispose clears the flag.
     */
    private boolean inited = false;
    private boolean isClosed;
    /**
     * -1 means the mute buttons have not muted playback; any other value is the volume to restore
     * on the next mute click. Dragging the volume bar by hand resets it to -1.
     */
    private int beforeMuteSoundLevel = -1;
    /**
     * Set on every addEpisodePlayerView call and read only by tryToSeekOn.
     */
    private boolean isLocal = false;
    @Inject
    private AudioServiceController audioServiceController;
    /**
     * Host ViewGroup to its wired ViewContainer. Registering the same ViewGroup again replaces its
     * container, and the synchronized update methods iterate these values to redraw every
     * registered player.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private UiCalculations uiCalculations;
    /**
     * Set while an error dialog pass is open, so a second message arriving before the dialog is
     * cancelled shows nothing. It is read and written only under messageBoxLocker.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    /**
     * Turns each service broadcast into UI updates. When one source starts playing or buffering,
     * the other source's views are switched to their paused look.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Radio buffering shows the spinner on the radio views and sets the episode views to
            // paused.
            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                // Buffer percent is applied only while an episode plays. It is converted to the
                // bar's scale, the episode duration in ms, for maxAllowedPosition and the seek
                // bar's secondary progress.
                if (getController().isEpisodePlaying()) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The cast to long keeps the multiply from overflowing int. For example,
                        // 40 percent of a 1,800,000 ms episode gives 72,000,000 / 100 = 720,000
                        // ms. Without the cast, any duration above about 21,474,836 ms overflows
                        // when multiplied by 100.
                        int buffer = (int) ((long) extras.getInt(MediaPlayerService.BUFFER_PERCENT)
                                * getController().getEpisodeDuration() / 100);
                        maxAllowedPosition = buffer;
                        updateProgressBuffer(buffer);
                    }
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra reads as 0. updateStreamProgress then clamps the value into 0 to
                // 100 before showing it.
                int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(percent);
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also clears every episode progress bar and time label back to
                // zero.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // Order matters here. The position timer starts first, then the service position
                // and duration set the labels and seek bar max, and only then are the play and
                // pause icons swapped.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);

            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The position timer is stopped before the reset so that it schedules no further
                // position updates that would move the cleared seek bar.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // Shows a dialog with the reconnected message on the radio player views.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * Passes configuration straight through to the audio service controller.
     */
    @Override
    public void configure(Context context, Object params) {
        this.audioServiceController.configure(context, params);
    }

    /*
     * @see com.mirabex.tunekast3.utils.ClosableEntity#initialize(android.content.Context,
     * int)
     */
    @SuppressWarnings("deprecation")
    public void initialize(Context context, int initContext) {
        // The application context is kept rather than the passed context, so this shared instance
        // does not hold on to a short-lived Activity.
        if (!inited) {
            this.appContext = context.getApplicationContext();
            isClosed = false;
            this.audioServiceController.initialize(this.appContext, initContext);
            // Timer tasks run on timer threads, so they hand all view changes to this wrapper,
            // which is built on a Handler for the main looper.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            // Registers for every action in getIntentFilter. Until this runs, no state broadcasts
            // reach the views.
            this.audioServiceReceiver.registerReceiver(this.appContext, getIntentFilter());
            // Starts polling the service volume every 500 ms so the volume bar follows changes
            // made outside the app's own controls.
            startVolumeUpdateTimer();
            inited = true;
        }
    }

    /**
     * Redraws only the radio views from the service's current state: buffering while playing gives
     * the spinner, playing gives the play look, and anything else gives the paused look. Episode
     * views are not touched.
     */
    public void updateViewAfterRecume() {
        if (this.audioServiceController.isRadioPlaying()) {
            if (this.audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    /*
     * @see com.mirabex.tunekast3.utils.ClosableEntity#isInitialized()
     */
    public boolean isInitialized() {
        return inited;
    }

    /*
     * @see com.mirabex.tunekast3.utils.ClosableEntity#dispose()
     */
    public void dispose() {
        // Runs only after a successful initialize, then undoes it: it releases the service
        // controller and the handler wrapper, unregisters the receiver, drops all registered views
        // and stops the volume, counting and position timers. isClosed stays true until the next
        // initialize.
        if (inited) {
            inited = false;
            this.audioServiceController.dispose();
            this.isClosed = true;
            handlerWrapper.dispoce();
            this.audioServiceReceiver.unregisterReceiver(appContext);
            radioViewContainers.clear();
            episodeViewContainers.clear();
            cancelVolumeUpdateTimer();
            stopCountingTimer();
            stopPositionTimer();
        }
    }

    /**
     * onPlayRadio, onPauseRadio and the alarm methods below pass straight through to
     * audioServiceController and change no UI here; the views change when the service broadcasts
     * its new state.
     */
    public void onPlayRadio() {
        this.audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        this.audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        this.audioServiceController.playEpisode();
    }

    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable onPrepared) {
        this.audioServiceController.prepareAlarm(alarmFileName, soundFromAssets, onPrepared);
    }

    public void setAlarmVolume(float value) {
        this.audioServiceController.setAlarmVolume(value);
    }

    public void playAlarmOnce() {
        this.audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        this.audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        this.audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        this.audioServiceController.shutdownAlarm();
    }

    /**
     * The episode URL and preroll are handed to the service before playEpisode, which takes no
     * arguments.
     */
    public void onPlayEpisode(String episodeId, String episodeUrl, String episodePreroll) {
        this.audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePreroll);
        this.audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        this.audioServiceController.pauseEpisode();
    }

    /**
     * Builds and wires a radio player container. rootLayout must contain volume_bar_layout and
     * main_volume_menu_clickable, because the volume menu listeners are attached to views looked
     * up there. The lock is the same one the synchronized update methods use.
     */
    public void addRadioPlayerView(ViewGroup view, ViewGroup rootLayout) {
        synchronized (this) {
            radioViewContainers.put(view, createStreamViewContainer(view, rootLayout));
        }
    }

    /**
     * Removing a view that was never registered only logs an error. The container's listeners stay
     * on the views, but the view no longer receives state updates.
     */
    public void removeRadioPlayerView(ViewGroup view) {
        synchronized (this) {
            if (radioViewContainers != null) {
                ViewContainer viewContainer = radioViewContainers.get(view);
                if (viewContainer != null) {
                    radioViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Picks how to wire an episode view from the service state. The same episode that is playing,
     * buffering or paused gets live controls synced to the service. A different episode gets a
     * single play button that switches the service over when clicked. When the service is not in
     * episode context, the new episode is set on the service at once and gets full controls. In
     * every case tracking is disabled on all episode views while the episode ad is not complete.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewGroup, String episodeId, String episodeUrl, String prerollUrl, boolean isLocal) {
        ViewContainer ret;
        this.isLocal = isLocal;
        // The service's episode audio URL value is what gets compared against episodeId below.
        String currentEpisodeId = this.audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
        int state = this.audioServiceController.getRawAudioServiceState();
        int context = this.audioServiceController.getRawAudioServiceContext();

        // Buffering counts as playing, so a view added during buffering still gets the
        // current-episode controls.
        boolean isPlaying = (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
        boolean isPaused = state == MediaPlayerService.STATE_PAUSED;
        boolean isPlayingPodcast = context == AudioServiceController.CONTEXT_EPISODE;
        // The comparison ignores case and is false whenever either value is null or empty, which
        // sends the view to the other-episode branch.
        boolean isSameId = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId) && currentEpisodeId.equalsIgnoreCase(episodeId);
        if (isPlayingPodcast) {
            if (isPlaying) {
                if (isSameId) {
                    String action;
                    // A buffering state leads to updateEpisodeUi with BUFFERING_EPISODE, which
                    // shows the spinner; otherwise the pause icon is shown.
                    if (state == MediaPlayerService.STATE_BUFFERING) {
                        action = BUFFERING_EPISODE;
                    } else {
                        action = PLAY_EPISODE;
                    }
                    ret = createEpisodeViewContainerForCurrent(viewGroup);
                    episodeViewContainers.put(viewGroup, ret);
                    if (!this.audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                    // The extras are null, so updateEpisodeUi changes only the icons and leaves
                    // the track state set just above as it is.
                    updateEpisodeUi(action, null);
                } else {
                    // Another episode is playing, so this view gets only a play button. Clicking
                    // it switches the service to this episode; isPlay is true here.
                    ret = createEpisodeViewContainerForOther(viewGroup, true, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewGroup, ret);
                    if (!this.audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else if (isPaused) {
                if (isSameId) {
                    ret = createEpisodeViewContainerForCurrent(viewGroup);
                    episodeViewContainers.put(viewGroup, ret);
                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if (!this.audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                } else {
                    ret = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewGroup, ret);
                    if (!this.audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else {
                // Service is in episode context but neither playing nor paused, for example
                // stopped: the view gets the same other-episode play button.
                ret = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
                episodeViewContainers.put(viewGroup, ret);
                if (!this.audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        } else {
            // Not in episode context, so this episode becomes the service's episode right away and
            // the view gets the full controls with their progress reset.
            this.audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
            synchronized (this) {
                ret = createEpisodeViewContainer(viewGroup);
                episodeViewContainers.put(viewGroup, ret);
                if (!this.audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }
        return ret;
    }

    /**
     * Same behaviour as removeRadioPlayerView, applied to the episode map.
     */
    public void removeEpisodePlayerView(ViewGroup view) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer viewContainer = episodeViewContainers.get(view);
                if (viewContainer != null) {
                    episodeViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Resumes the radio only when the service reports that it was interrupted; otherwise this does
     * nothing.
     */
    public void playInterruptedRadio() {
        if (this.audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return this.audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return this.audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return this.audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        this.audioServiceController.stopEpisode();
    }

    /**
     * displayRadioWaiting and displayRadioStopped change only the radio views' look and do not
     * touch the service.
     */
    public void displayRadioWaiting() {
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * The stream buttons and the volume menu are wired before the volume bar, which reads the
     * service's current volume for its first display.
     */
    private ViewContainer createStreamViewContainer(View view, ViewGroup rootLayout) {
        ViewContainer result = new ViewContainer(view);
        initializeStreamButton(result, rootLayout);
        initializeVolumeBar(result);
        return result;
    }

    /**
     * Current-episode container: the play button toggles playback, the skip buttons move by 30 s,
     * and the seek bar starts at the service's position and duration.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup view) {
        ViewContainer result = new ViewContainer(view);
        initializeEpisodePlayButtonForCurrent(result);
        initializeEpisodeForwardButton(result);
        initializeEpisodeBackButton(result);
        initializeEpisodeProgressBarForCurrent(result);
        return result;
    }

    /**
     * resetEpisodeProgress clears every container already in the map. The new container is added
     * by the caller after this returns, so its seek bar is left as initializeEpisodeProgressBar
     * set it.
     */
    private ViewContainer createEpisodeViewContainer(View view) {
        ViewContainer result = new ViewContainer(view);
        initializeEpisodePlayButton(result);
        initializeEpisodeForwardButton(result);
        initializeEpisodeBackButton(result);
        initializeEpisodeProgressBar(result);
        resetEpisodeProgress();
        return result;
    }

    /**
     * Other-episode container: the touch listeners on rewind and forward are cleared, so holding
     * them does nothing. A failure there, such as a missing button view, is logged and the rest of
     * the setup still runs.
     */
    private ViewContainer createEpisodeViewContainerForOther(ViewGroup viewToRemove, boolean isPlay, String epidodeId, String urlToPlay, String preRollUrl) {
        ViewContainer result = new ViewContainer(viewToRemove);
        initializeEpisodePlayButtonEpisodeOther(viewToRemove, result, isPlay, epidodeId, urlToPlay, preRollUrl);
        try {
            viewToRemove.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable exception) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", exception);
        }
        try {
            viewToRemove.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable exception) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", exception);
        }
        initializeEpisodeProgressBarForOther(result);
        return result;
    }

    /**
     * Wires the radio play, pause and connecting buttons, the menu, share and mute icons, and the
     * pop-up volume menu, then loads the station logo and applies the player sizes.
     */
    private void initializeStreamButton(final ViewContainer vc, final ViewGroup rootLayout) {
        View.OnClickListener streamStartListener = new View.OnClickListener() {

            public void onClick(View v) {
                // The same listener toggles on both buttons, so the service's playing state, not
                // which button was hit, decides the action.
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        };
        vc.getView(R.id.play_image_button).setOnClickListener(streamStartListener);
        vc.getView(R.id.pause_image_button).setOnClickListener(streamStartListener);
        // While connecting or buffering, tapping the spinner, its button or the percent label
        // pauses the radio.
        View.OnClickListener streamConnectingListener = new View.OnClickListener() {

            public void onClick(View v) {
                audioServiceController.pauseRadio();
            }
        };
        vc.getView(R.id.connect_image_button).setOnClickListener(streamConnectingListener);
        vc.getView(R.id.buffering_image_button).setOnClickListener(streamConnectingListener);
        vc.getView(R.id.buffering_text_view).setOnClickListener(streamConnectingListener);
        ImageView play = (ImageView) vc.getView(R.id.play_image_view_background);
        // Alpha 128 out of 255 draws the play background at about half opacity.
        play.setAlpha(128);
        // The menu and share icons only broadcast an intent naming the item; the receiver of that
        // intent does the actual work.
        vc.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WGTKFM.menuItemClicked");
                intent.putExtra("com.mirabex.WGTKFM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(intent);
            }
        });

        vc.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        });

        // Mute toggle shared by both mute icons. For example, at volume 7 the first click stores 7
        // and sets 0, and the next click restores 7 and sets the marker back to -1. Only the
        // clicked icon is redrawn here; the other one updates through the volume bar listener.
        View.OnClickListener mutePlayerButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };
        vc.getView(R.id.volume_bar_mute_image_view).setOnClickListener(mutePlayerButtonListener);
        vc.getView(R.id.bottom_mute_image_view).setOnClickListener(mutePlayerButtonListener);
        vc.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WGTKFM.menuItemClicked");
                intent.putExtra("com.mirabex.WGTKFM.menuItemExtras", "Share");
                appContext.sendBroadcast(intent);
            }
        });
        // The volume menu and its backdrop are found in rootLayout, not in the container, so they
        // belong to the screen rather than to the player view.
        final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout
                .findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout
                .findViewById(R.id.main_volume_menu_clickable);
        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_hide);
        // Opens the volume menu and stretches the transparent backdrop over the rest of the
        // screen, so a tap outside the menu closes it. measure(0, 0) passes UNSPECIFIED for both
        // sizes, which yields the menu's wrap-content height. For example, a root 1200 px tall
        // with a 300 px menu gives a 900 px backdrop. rootLayout must already have been laid out
        // for its measured height to be non-zero.
        View.OnClickListener openVolumeMenu = new View.OnClickListener() {
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout
                        .setVisibility(View.VISIBLE);
                volumeMenuLayout.measure(0, 0);
                int volumeLayoutHeight = volumeMenuLayout.getMeasuredHeight();
                int rootLayoutHeight = rootLayout.getMeasuredHeight();
                int clickableLayoutHeight = rootLayoutHeight - volumeLayoutHeight;
                ViewGroup.LayoutParams layoutParams = volumeMenuBackgroundLayout
                        .getLayoutParams();
                layoutParams.height = clickableLayoutHeight;
                volumeMenuBackgroundLayout.setLayoutParams(layoutParams);
                // When the show animation ends, the 5-second auto-close timer starts.
                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };
        vc.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
        vc.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
        // The backdrop is stored as this icon's tag so that the auto-close timer can find it and
        // click it.
        vc.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
        // Closing path shared by user taps and the auto-close timer, which calls performClick on
        // this view. It hides the backdrop, cancels any pending auto-close and hides the menu.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();
                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);
            }
        });
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });
        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        initializeStationButton(vc);
        initializePlayerSizes(vc);
    }

    /**
     * Passes each player part to uiCalculations together with a resource id; how that id sizes the
     * view is decided inside uiCalculations.
     */
    private void initializePlayerSizes(ViewContainer vc) {
        uiCalculations.setup(R.id.main_player, vc);
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, vc.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, vc.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, vc.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, vc.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size, vc.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, vc.getView(R.id.buffering_text_view));
        uiCalculations.setup(R.id.menu_image_view, vc);
        uiCalculations.setup(R.id.bottom_share_image_view, vc);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, vc);
        uiCalculations.setup(R.id.bottom_mute_image_view, vc);
        uiCalculations.setup(R.id.bottom_mute_image_view, vc.getView(R.id.volume_bar_mute_image_view));
        uiCalculations.setup(R.id.volume_bar_player_seekbar, vc);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, vc);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, vc);
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, vc.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, vc.getView(R.id.bottom_controls_layout));
        uiCalculations.setup(R.id.station_image_view, vc);
    }

    /**
     * The station profile is read from storage on a new background thread, and the logo click
     * listener is attached through handlerWrapper. If no profile is stored, neither the logo nor
     * the click handler is set.
     */
    private void initializeStationButton(final ViewContainer vc) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                final StationProfile stationProfile = (StationProfile) AudioUiController.this.storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if (stationProfile != null) {
                    loadLogoImage(vc, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
                    AudioUiController.this.handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            vc.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mirabex.WGTKFM.sliderOrCurrentMasterItemClicked");
                                    intent.putExtra("action_type", "web1");
                                    // The profile is captured by the listener, so the URL sent is
                                    // the one read when the view was registered.
                                    intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(intent);
                                }
                            });
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * The ImageView is looked up before the asynchronous load so the callback only needs the
     * captured view. The bitmap is built inside the callback and set on the view through
     * handlerWrapper. A null result or a failed decode leaves the image unchanged.
     */
    private void loadLogoImage(ViewContainer vc, final String url, final String md5) {

        final ImageView stationImageView = vc.getImageView(R.id.station_image_view);
        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
        this.imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
                if (imageLoaderResult != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    if (bitmap != null) {
                        AudioUiController.this.handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                stationImageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * The icon reflects the service's actual volume after a change, not the requested one: 0 shows
     * the muted speaker and any other level shows the normal speaker.
     */
    private void checkSoundMute(ImageView muteButton) {
        int soundLevel = this.audioServiceController.getVolume();
        if (soundLevel == 0) {
            muteButton.setImageResource(R.drawable.speaker_mute);
        } else
            muteButton.setImageResource(R.drawable.speaker);
    }

    /**
     * Pauses only when the service's episode is this one and is playing; in any other state the
     * click starts playback.
     */
    private void initializeEpisodePlayButton(final ViewContainer vc) {
        vc.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            public void onClick(View v) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    private void initializeEpisodePlayButtonForCurrent(final ViewContainer vc) {
        vc.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    onPauseEpisode();
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    /**
     * Shows or hides the time labels and enables or disables seeking on every registered episode
     * view at once.
     */
    public void episodeChangePlayerTrackState(boolean canTrack) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            if (canTrack) {
                vc.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                vc.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                vc.getView(R.id.episode_seekbar).setEnabled(true);
                vc.getView(R.id.episode_rewind_button).setEnabled(true);
                vc.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                vc.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                vc.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                vc.getView(R.id.episode_seekbar).setEnabled(false);
                vc.getView(R.id.episode_rewind_button).setEnabled(false);
                vc.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * Switching to this episode: the view's other-episode container is dropped, the service is
     * given this episode, a full container is built on the same ViewGroup and registered, the
     * spinner is shown, and then playback starts.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer vc, boolean isPlay, final String epidodeId, final String episodeUrl, final String prerollUrl) {
        vc.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            public void onClick(View v) {
                removeEpisodePlayerView(viewToRemove);
                audioServiceController.changeEpisodeUrl(epidodeId, episodeUrl, prerollUrl);
                synchronized (this) {
                    ViewContainer viewContainer = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, viewContainer);
                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * Holding forward previews +30 s per counting tick. The touch is consumed only while the
     * service's episode is this one and is playing; otherwise false lets the event pass on.
     */
    private void initializeEpisodeForwardButton(final ViewContainer vc) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
        vc.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    return handleRewindForward(event, 30000);
                }
                return false;
            }
        });
    }

    /**
     * Mirror of the forward button with a delta of -30000 ms.
     */
    private void initializeEpisodeBackButton(final ViewContainer vc) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
        vc.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
                    return handleRewindForward(event, -30000);
                }
                return false;
            }
        });
    }

    /**
     * Called on PLAY_EPISODE to set the time labels and every episode seek bar's max from the
     * service's position and duration.
     */
    private void initializeEpisodeInfoIndicators() {
        int position = audioServiceController.getEpisodePosition();
        int duration = audioServiceController.getEpisodeDuration();
        updateProgressTime(position, duration);
        updateProgressMaxPosition(duration);
    }

    /**
     * Other-episode seek bar: with no listener and a max of 0 it shows no progress and cannot
     * seek. The time labels are hidden and their background placeholders are shown instead.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer vc) {
        SeekBar progressBar = (SeekBar) vc.getView(R.id.episode_seekbar);
        progressBar.setOnSeekBarChangeListener(null);
        progressBar.setSecondaryProgress(0);
        progressBar.setMax(0);
        progressBar.setProgress(0);
        vc.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        vc.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
        vc.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        vc.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * The labels follow every progress change, including timer updates, but seeking happens only
     * when the user lets go of the bar and an episode is playing. The max is not set here; it
     * comes from the next PLAY_EPISODE.
     */
    private void initializeEpisodeProgressBar(ViewContainer vc) {
        vc.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        vc.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        vc.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        vc.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        SeekBar progressBar = (SeekBar) vc.getView(R.id.episode_seekbar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    private void initializeEpisodeProgressBarForCurrent(ViewContainer vc) {
        vc.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        vc.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        vc.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        vc.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        SeekBar progressBar = (SeekBar) vc.getView(R.id.episode_seekbar);
        // The max is set before the progress, because a SeekBar clamps progress to its current
        // max.
        progressBar.setMax(audioServiceController.getEpisodeDuration());
        progressBar.setProgress(audioServiceController.getEpisodePosition());
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });

    }

    /**
     * Drives hold-to-skip. DOWN freezes the seek bar refresh, records the delta and the service
     * position, and starts counting. UP stops counting, seeks to the previewed position and
     * resumes the refresh. CANCEL stops counting without seeking. For example, from 120000 ms with
     * -30000 the first tick fires at once and gives 90000, and each further second held gives
     * 60000, then 30000, with UP seeking to the last value. Other actions such as MOVE return
     * false.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        if (this.audioServiceController.isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = true;
                }
                this.currentDelta = delta;
                this.currentPosition = this.audioServiceController.getEpisodePosition();
                startCountingTimer();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                tryToSeekOn(this.currentPosition);
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = false;
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();
                synchronized (this) {
                    this.stopAutoRefreshSeekBar = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * STREAM_ERROR is registered here together with the actions the receiver handles.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BUFFERING_EPISODE);
        filter.addAction(BUFFERING_EPISODE_PERCENT);
        filter.addAction(BUFFERING_RADIO);
        filter.addAction(BUFFERING_STREAM_PERCENT);
        filter.addAction(PLAY_EPISODE);
        filter.addAction(PLAY_RADIO);
        filter.addAction(PAUSE_EPISODE);
        filter.addAction(PAUSE_RADIO);
        filter.addAction(RESUME_EPISODE);
        filter.addAction(STOP_EPISODE);
        filter.addAction(RECONNECTED_STREAM);
        filter.addAction(STREAM_ERROR);
        return filter;
    }

    /**
     * Restarts the position timer. Ticks start at once and repeat every TIMER_PERIOD, reading the
     * service position on the handler thread and skipping the seek bar update while a skip button
     * is held.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {

            public void run() {
                handlerWrapper.post(new Runnable() {

                    public void run() {
                        int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar;
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(position);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Each tick adds currentDelta and clamps the result between 0 and one second before the end.
     * For example, with a 300000 ms episode, 290000 + 30000 = 320000 becomes 299000. Only the time
     * labels change during the hold; the seek bar thumb stays until the seek.
     */
    synchronized protected void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }
        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {

            public void run() {
                handlerWrapper.post(new Runnable() {

                    public void run() {
                        currentPosition += currentDelta;
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        int duration = audioServiceController.getEpisodeDuration();
                        if (currentPosition > duration - 1000) {
                            currentPosition = duration - 1000;
                        }
                        updateProgressTime(currentPosition, duration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    synchronized private void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Does nothing unless an episode is playing, so releasing a skip button after playback has
     * stopped leaves the position unchanged.
     */
    public void tryToSeekOn(int position) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
        if (this.audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                audioServiceController.seekPlayingPosition(position);
            } else {
                audioServiceController.seekPlayingPosition(position);
            }
        }
    }

    /**
     * Sets up the pop-up volume bar from the service's current volume and max and keeps both mute
     * icons in step with it. Every step is skipped if the container has no volume seek bar.
     */
    private void initializeVolumeBar(ViewContainer vc) {
        final ImageView radioMuteButton = (ImageView) vc.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = (ImageView) vc.getView(R.id.bottom_mute_image_view);
        SeekBar seekBar = (SeekBar) vc.getView(R.id.volume_bar_player_seekbar);
        TextView volumeMenuVolumeLabel = (TextView) vc.getView(R.id.bottom_volume_menu_text_view);
        if (seekBar != null) {
            ScaleDrawable scaleDrawable = (ScaleDrawable) appContext.getResources().
                    getDrawable(R.drawable.volume_button);
            // A ScaleDrawable at level 0 draws nothing, so level 1 makes the thumb visible.
            scaleDrawable.setLevel(1);
            seekBar.setThumb(scaleDrawable);
            seekBar.setMax(this.audioServiceController.getMaxVolume());
            seekBar.setProgress(this.audioServiceController.getVolume());
            volumeMenuVolumeLabel.setText(this.audioServiceController.getVolumePercent() + "%");
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // On release, the volume is set again, every radio view's bar and label
                        // are refreshed, and the auto-close countdown restarts from 5 seconds.
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            audioServiceController.setVolume(seekBar.getProgress());
                            int max = audioServiceController.getMaxVolume();
                            updateVolumeSeekbar(seekBar.getProgress(), max);
                            startCloseVolumeMenuTimer();
                        }

                        // Cancelling the auto-close here keeps the menu open while the user drags.
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            cancelCloseVolumeMenuTimer();
                        }

                        // Fires for programmatic changes too, such as the 500 ms polling, so the
                        // service volume is written back on those as well. Only user drags clear
                        // the stored mute level.
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            int max = audioServiceController.getMaxVolume();
                            audioServiceController.setVolume(progress);
                            updateVolumeSeekbar(seekBar.getProgress(), max);
                            if (fromUser) {
                                beforeMuteSoundLevel = -1;
                            }
                            checkSoundMute(radioMuteButton);
                            checkSoundMute(bottomRadioMuteButton);
                        }
                    });
        }
    }

    /**
     * One-shot timer that closes the volume menu after 5000 ms by clicking the backdrop stored in
     * the menu icon's tag, for each registered radio view. A failure on one container is ignored
     * so the others still close.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();
        this.closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        this.closeVolumeMenuTimer.schedule(new TimerTask() {

            public void run() {
                handlerWrapper.post(new Runnable() {

                    public void run() {
                        for (ViewContainer vc : radioViewContainers.values()) {
                            try {
                                View volumeMenuImageButton = vc.getView(R.id.bottom_volume_menu_image_view);
                                if (volumeMenuImageButton != null && volumeMenuImageButton.getTag() != null && volumeMenuImageButton.getTag() instanceof View) {
                                    ((View) volumeMenuImageButton.getTag()).performClick();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (this.closeVolumeMenuTimer != null) {
            this.closeVolumeMenuTimer.cancel();
            this.closeVolumeMenuTimer = null;
        }
    }

    /**
     * Polls the service at a fixed rate of 500 ms starting at once, and pushes volume and max to
     * every radio view's bar and label. Any earlier timer is cancelled first.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();
        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        public void run() {
                            int max = audioServiceController.getMaxVolume();
                            int volume = audioServiceController.getVolume();
                            updateVolumeSeekbar(volume, max);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl() {
        return this.audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Exactly one of the play, loading and pause layouts is left visible for each of the three
     * actions; any other action string leaves the views unchanged. Stale animations are cleared
     * before the next layout is shown.
     */
    synchronized private void updateRadioUi(String intentAction) {
        for (ViewContainer vc : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(intentAction)) {
                View img = vc.getView(R.id.loading_image_view);
                img.clearAnimation();
                vc.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                img = vc.getView(R.id.play_image_view);
                // The play icon then fades out and in continuously while the radio plays.
                setAnimationsForView(img);
            } else if (BUFFERING_RADIO.equals(intentAction)) {
                View img = vc.getView(R.id.play_image_view);
                img.clearAnimation();
                vc.getView(R.id.play_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
                img = vc.getView(R.id.loading_image_view);
                // The spinner makes one full turn every 2000 ms and repeats until cleared. The
                // percent label and its button stay hidden until a stream-percent broadcast shows
                // them.
                img.startAnimation(getRotationAnimation(2000));
                vc.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                vc.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            } else if (PAUSE_RADIO.equals(intentAction)) {
                View img = vc.getView(R.id.play_image_view);
                img.clearAnimation();
                vc.getView(R.id.play_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.loading_image_view).clearAnimation();
                vc.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                vc.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play and resume show the pause icon, buffering shows the spinner, and pause and stop show
     * the play icon. Only pause and stop look at extras, and null extras leave the track state as
     * it was.
     */
    synchronized private void updateEpisodeUi(String intentAction, Bundle extras) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(intentAction)
                    || RESUME_EPISODE.equals(intentAction)) {
                stopAnimation(vc, R.id.episode_loading_image_view);
                vc.setVisibility(R.id.episode_play_image_view, View.GONE);
                vc.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(intentAction)) {
                vc.setVisibility(R.id.episode_play_image_view, View.GONE);
                vc.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(vc, R.id.episode_loading_image_view);

            } else if (PAUSE_EPISODE.equals(intentAction)
                    || STOP_EPISODE.equals(intentAction)) {
                stopAnimation(vc, R.id.episode_loading_image_view);
                vc.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                vc.setVisibility(R.id.episode_pause_image_view, View.GONE);
                if (extras != null) {
                    if (extras.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }

    }

    /**
     * The percent label is truncated, not rounded: for example, volume 7 of max 15 gives 46.67,
     * shown as "46%".
     */
    synchronized private void updateVolumeSeekbar(int volume, int max) {
        float realVolumePercent = ((float) volume / max) * 100;
        String realVolume = (int) realVolumePercent + "%";
        for (ViewContainer vc : radioViewContainers.values()) {
            SeekBar seekBar = (SeekBar) vc.getView(R.id.volume_bar_player_seekbar);
            TextView volumeMenuVolumeText = (TextView) vc.getView(R.id.bottom_volume_menu_text_view);
            if (seekBar != null) {
                seekBar.setProgress(volume);
            }
            if (volumeMenuVolumeText != null) {
                volumeMenuVolumeText.setText(realVolume);
            }
        }
    }

    /**
     * Out-of-range values are clamped, so 120 shows as "100%" and -5 as "0%". Showing the label
     * also reveals the buffering button hidden by BUFFERING_RADIO.
     */
    synchronized private void updateStreamProgress(int buffer) {
        if (buffer < 0) {
            buffer = 0;
        } else if (buffer > 100) {
            buffer = 100;
        }
        String bufferVal = buffer + "%";
        for (ViewContainer vc : radioViewContainers.values()) {
            TextView bufferingTextView = (TextView) vc.getView(R.id.buffering_text_view);
            bufferingTextView.setText(bufferVal);
            bufferingTextView.setVisibility(View.VISIBLE);
            vc.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The buffered amount is drawn as secondary progress, in the same millisecond scale as the
     * bar's max.
     */
    synchronized private void updateProgressBuffer(int buffer) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) vc.getView(R.id.episode_seekbar);
            seekBar.setSecondaryProgress(buffer);
        }
    }

    synchronized private void updateProgressMaxPosition(int max) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) vc.getView(R.id.episode_seekbar);
            seekBar.setMax(max);
        }
    }

    /**
     * Formats minutes and zero-padded seconds using integer division. For example, curPos 125000
     * of total 300000 shows "2:05" elapsed and 175000 remaining as "2:55".
     */
    synchronized private void updateProgressTime(int curPos, int total) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            vc.setText(R.id.episode_start_time_textview, String.format("%d:%02d",
                    (curPos / 1000) / 60, (curPos / 1000) % 60));
            vc.setText(R.id.episode_end_time_textview, String.format("%d:%02d",
                    ((total - curPos) / 1000) / 60, ((total - curPos) / 1000) % 60));
        }
    }

    synchronized private void updateProgressPosition(int position) {
        for (ViewContainer vc : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) vc.getView(R.id.episode_seekbar);
            seekBar.setProgress(position);
        }
    }

    /**
     * The labels are set to the literal "00:00" rather than the m:ss format, and the max is set to
     * 0, so the bar shows nothing until the next PLAY_EPISODE sets a duration.
     */
    synchronized private void resetEpisodeProgress() {
        for (ViewContainer vc : episodeViewContainers.values()) {
            vc.setText(R.id.episode_start_time_textview, "00:00");
            vc.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) vc.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) vc.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) vc.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The rotation starts only if the view has no animation yet, so repeated buffering broadcasts
     * do not restart the spin. Alpha 150 out of 255 dims the spinner slightly.
     */
    private void startAnimation(ViewContainer vc, int loadingImageViewId) {
        vc.setVisibility(loadingImageViewId, View.VISIBLE);
        View bufferingImage = vc.getView(loadingImageViewId);
        if (bufferingImage != null && bufferingImage.getAnimation() == null) {
            ((ImageView) bufferingImage).setAlpha(150);
            bufferingImage.startAnimation(getRotationAnimation(2000));
        }
    }

    /**
     * Hides the spinner and clears its rotation, so the next startAnimation sees no animation and
     * starts a fresh one.
     */
    private void stopAnimation(ViewContainer vc, int loadingImageViewId) {
        vc.setVisibility(loadingImageViewId, View.GONE);
        View bufferingImage = vc.getView(loadingImageViewId);
        if (bufferingImage != null && bufferingImage.getAnimation() != null) {
            bufferingImage.clearAnimation();
        }
    }

    /**
     * Rotates a full turn around the view's centre and repeats indefinitely, until clearAnimation
     * is called on the view.
     */
    private Animation getRotationAnimation(int duration) {
        Animation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(duration);
        rotation.setRepeatCount(Animation.INFINITE);
        return rotation;
    }

    /**
     * Two 2000 ms fades restart each other from their end callbacks, starting with the fade-out,
     * so the view pulses in a 4-second cycle while the radio plays.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationIn.setDuration(2000);
        animationOut.setDuration(2000);
        animationIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });
        view.startAnimation(animationOut);
    }

    /**
     * Passes the readiness check through; the service controller decides when to run action on
     * callbackHandler.
     */
    public void isReadyAsync(Runnable action, Handler callbackHandler) {
        this.audioServiceController.isReadyAsync(action, callbackHandler);
    }

    /**
     * One dialog is posted on each registered radio view's player frame, using that view's
     * context. The flag is set under the lock so that overlapping messages are dropped. The OK
     * button, the back key and a touch outside all cancel the dialog, and the first cancel clears
     * the flag.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            if (!isMessageShowing) {
                isMessageShowing = true;
                for (ViewContainer view : radioViewContainers.values()) {
                    final View v = view.getView(R.id.player_button_frame_layout);
                    if (v != null) {
                        v.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * True after dispose and false after initialize.
     */
    public boolean isClosed() {
        return this.isClosed;
    }

    public AudioServiceController getController() {
        return audioServiceController;
    }

    /**
     * Returns the fixed value 2 as this object's identifier for ObjectManager.ManagedObject.
     */
    @Override
    public int getName() {
        return 2;
    }
}
