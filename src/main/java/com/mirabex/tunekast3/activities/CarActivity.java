/*
 * A car-mode playback screen that slides open and closed through animation chains and is driven by
 * touch gestures on its background. A receiver maps audio-controller broadcast actions to a status
 * label, after setupAudioStatusBar seeds that label from the controller's current state. On the
 * background, a confirmed single tap toggles radio play and pause, a horizontal scroll changes the
 * volume in proportion to screenWidth, and a double tap starts weather audio once location is
 * allowed and available. The gps_enabled preference, set by the location dialog, gates the double
 * tap. When the activity finishes it broadcasts a car-mode-closed action.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Closing goes through closeActivity, which plays the slide-out animation before the parent
 * removes this activity.
 */
public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {
    /**
     * Created in onCreate with a CustomGestureDetector; it is fed every touch on the background
     * view.
     */
    private GestureDetector detector;

    @InjectView(R.id.car_mode_exit)
    private View exitButton;
    @InjectView(R.id.car_mode_status_label)
    private TextView playStatusLabel;
    @InjectView(R.id.car_mode_background)
    private View backgroundImage;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private TestingHelper testingHelper;
    @Inject
    private StorageDAO storageDAO;

    @Inject
    private AudioServiceController controller;

    /**
     * RootLayout of screen
     */
    private RelativeLayout rootLayout;

    /**
     * The divisor in onScroll. It first holds the ScreenWidth extra or the display width, then the
     * layout's measured width once the open animation ends.
     */
    private float screenWidth;


    //  ---------------------------------------- Open/close window--------------------------------------------------------------
    private boolean closePressed;


    //  ---------------------------------------- Audio window--------------------------------------------------------------
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // BufferingRadio is matched with equals and the other actions with equalsIgnoreCase.
            // ResumeEpisode shows "connecting" rather than "playing", and ReconnectedStream shows
            // a toast but leaves the label as it is.
            String intentAction = intent.getAction();

            if ("com.mirabex.WGTKFMAudioUiController.BufferingRadio".equals(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.PlayRadio".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WGTKFMAudioUiController.PauseRadio".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WGTKFMAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WGTKFMAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WGTKFMAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WGTKFMAudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction)) {
                CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
            }
        }
    };


    /**
     * Lists the same ten actions the receiver tests for; an action absent here never reaches
     * onReceive.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter res = new IntentFilter();
        res.addAction("com.mirabex.WGTKFMAudioUiController.BufferingEpisode");
        res.addAction("com.mirabex.WGTKFMAudioUiController.BufferingEpisodePercent");
        res.addAction("com.mirabex.WGTKFMAudioUiController.BufferingRadio");
        res.addAction("com.mirabex.WGTKFMAudioUiController.PlayEpisode");
        res.addAction("com.mirabex.WGTKFMAudioUiController.PlayRadio");
        res.addAction("com.mirabex.WGTKFMAudioUiController.PauseEpisode");
        res.addAction("com.mirabex.WGTKFMAudioUiController.PauseRadio");
        res.addAction("com.mirabex.WGTKFMAudioUiController.ResumeEpisode");
        res.addAction("com.mirabex.WGTKFMAudioUiController.StoppedEpisode");
        res.addAction("com.mirabex.WGTKFMAudioUiController.ReconnectedStream");

        return res;
    }

    /**
     * The label is not set during this call but when the posted Runnable later runs through
     * handlerWrapper; stringId is a string resource id.
     */
    private void changeStatus(final int stringId) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                playStatusLabel.setText(stringId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);

        // Falls back to the display width in pixels when the launching intent has no ScreenWidth
        // extra.
        int intentWidth = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        detector = new GestureDetector(new CustomGestureDetector());
        // Returning false leaves the touch unconsumed after the detector has seen it.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });

        // Posting defers the slide-in until the handler runs it, after onCreate has finished
        // setting up views and sizes.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                getOpenAnimationChain().startAnimation();
            }
        });

        setupAudioStatusBar();
        setupSizes(intentWidth);

        // Location is asked for once; when it is allowed with every provider off, the settings
        // dialog follows.
        if (!preferences.contains("gps_enabled")) {
            // onDialogNo is null, so a refusal only stores false. Every answer writes gps_enabled,
            // so this dialog appears only until it has been answered once.
            showEnableGPSDialog(new Runnable() {
                @Override
                public void run() {
                    if (!locationProvider.isAnyLocationProviderEnabled()) {
                        showGPSSettingsDialog();
                    }
                }
            }, null);
        }
    }

    /**
     * The service flag is checked first: when it is false the label is "stopped" whatever the UI
     * state. With the service up, an empty state shows "connecting", and any state not listed
     * falls to "stopped".
     */
    private void setupAudioStatusBar() {
        if (!controller.getRawIsMediaServiceAvalable()) {
            changeStatus(R.string.car_mode_status_stopped);
        } else {
            String controllerUiState = controller.getCurrentUiState();

            if (TextUtils.isEmpty(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.BufferingRadio".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.BufferingEpisode".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.BufferingEpisodePercent".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WGTKFMAudioUiController.PlayRadio".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.PlayEpisode".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WGTKFMAudioUiController.PauseRadio".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.ResumeEpisode".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.PauseEpisode".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.StoppedEpisode".equals(controllerUiState)
                    || "com.mirabex.WGTKFMAudioUiController.ReconnectedStream".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else {
                changeStatus(R.string.car_mode_status_stopped);
            }
        }

        // The receiver is registered only after the initial label is chosen, so later broadcasts
        // override it; onDestroy unregisters it.
        audioServiceReceiver.registerReceiver(this, getIntentFilter());
    }

    //getting layout
    private RelativeLayout getLayout() {

        // Looked up once and cached until onDestroy clears it.
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
        }
        return rootLayout;

    }

    //start animation on open activity
    private AnimationsChain getOpenAnimationChain() {
        // When the slide-in ends the layout is made visible and setupSizes runs again with the
        // measured width, replacing the width used in onCreate.
        return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                getLayout().setVisibility(View.VISIBLE);
                setupSizes(getLayout().getMeasuredWidth());
            }
        });
    }

    //scales the exit button to the given screen width
    private void setupSizes(float screenWidth) {
        // The exit button keeps its designed share of the default width and its aspect ratio. For
        // example, a default width of 480, an exit size of 120x60 and a screen of 720 give a ratio
        // of 0.25, so w is 180 and h is 90; the int casts drop fractions.
        float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
        this.screenWidth = screenWidth;
        float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
        float aspect = exitHeight / exitWidth;
        float exitWidthRatio = exitWidth / defaultWidth;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
        float w = exitWidthRatio * screenWidth;
        float h = w * aspect;
        params.width = (int) w;
        params.height = (int) h;
        exitButton.setLayoutParams(params);

        // These setup calls repeat on every setupSizes call, so they run both in onCreate and
        // after the open animation.
        uiCalculations.setup(R.id.car_mode_background_play, this);
        uiCalculations.setup(R.id.car_mode_background_volume, this);
        uiCalculations.setup(R.id.car_mode_background_weather, this);
    }

    //    ----------------------------------------- Lifecycle callbacks ---------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // The broadcast is sent only when the pause comes from finishing, not for an ordinary
        // pause, and goes out through the application context.
        if (isFinishing()) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WGTKFM.actionCarModeClosed");
            intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
            getApplicationContext().sendBroadcast(intent);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    //	------------------------------------------- Closin/opening window callbacks ------------------------------------------------------------
	private AnimationsChain getCloseAnimationChain() {
		// getParent() must be a BaseExtendedActivity; when the slide-out ends it pops this
		// activity.
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((BaseExtendedActivity) getParent()).popActivity();

            }
        });
    }

	@Override
	public void closeActivity() {
		// closePressed is never reset, so only the first call animates and later taps on exit do
		// nothing.
		if(!closePressed) {
			closePressed = true;
			getCloseAnimationChain().startAnimation();
		}
	}

//	----------------------------------------------- Life cycle callbacks ----------------------------------------------
	
	@Override
	protected void onDestroy() {
		// The cleared reference makes getLayout look the view up again if it is called later.
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
        super.onDestroy();

	}



    /**
     * The positive button, labelled "don't allow", stores false and runs onDialogNo. The negative
     * button, labelled "ok", stores true and runs onDialogYes. Cancelling counts as a refusal.
     * Either Runnable may be null, and commit writes the preference before the Runnable runs.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message)
                .setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        if (onDialogNo != null) {
                            onDialogNo.run();
                        }
                    }
                })
                .setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preferences.edit().putBoolean("gps_enabled", true).commit();
                        if (onDialogYes != null) {
                            onDialogYes.run();
                        }
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                preferences.edit().putBoolean("gps_enabled", false).commit();
                if (onDialogNo != null) {
                    onDialogNo.run();
                }
            }
        }).create().show();
    }

    /**
     * Back cannot dismiss this dialog. When launchGPSOptions returns false a message box explains
     * that the settings could not be opened, and the cancel button cancels the dialog, whose
     * cancel listener dismisses it.
     */
    public void showGPSSettingsDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.gps_disabled_all_providers)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_open_settings_button,
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {
                                if (!locationProvider.launchGPSOptions()) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel_button,
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Only double tap, scroll and confirmed single tap act; every other callback returns false or
     * is empty.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // The checks run in order: preference allowed, any provider on, a last known location.
            // The first one that fails shows its own message. The location only gates the request
            // and is not passed on, and nothing starts if weather audio is already playing.
            boolean gpsAllowed = preferences.getBoolean("gps_enabled", false);

            if (gpsAllowed) {
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    final LocationPair point = locationProvider.getLastestLocationPair();

                    if (point != null) {

                        final AudioServiceController audioController = audioUiController.getController();


                        if (!audioController.isWeatherAudioPlay()) {
                            audioController.startWeatherAudio(new WeatherAudioListener() {

                                // Holds the state handed over through setStoredAudioServiceState
                                // so that onAudioStopped can give it back to restoreCurrent.
                                private Object audioServiceStoreData;

                                @Override
                                public void setStoredAudioServiceState(Object data) {
                                    audioServiceStoreData = data;
                                }

                                @Override
                                public void onFailReceiveWeather() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                                }

                                @Override
                                public void onFailReceiveLocation() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                                }

                                @Override
                                public void onAudioStopped() {
                                    audioController.restoreCurrent(audioServiceStoreData);
                                }

                                @Override
                                public void onErrorFromService(String errorCode) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                                }
                            });

                        }

                    } else {
                        DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                    }
                } else {
                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
                }
            } else {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
            }

            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a drag to the right gives a
            // positive val and raises the volume. With screenWidth 800 and a max volume of 15,
            // distanceX -80 gives val 0.1 and adds 1 (1.5 truncated). A step of -40 adds 0 (0.75
            // truncated), so slow drags made of small steps may not change the volume.
            float val = -(distanceX / screenWidth);

            int newVolume = controller.getVolume() + (int) (controller.getMaxVolume() * val);
            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
            // The sum is handed over unclamped, so it can fall below zero or exceed the max when
            // the drag is long.
            controller.setVolume(newVolume);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only a tap confirmed not to be part of a double tap toggles the radio, so a double
            // tap does not also pause or play.
            if (controller.isRadioPlaying()) {
                controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
            } else {
                controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
