/*
 * Handles player events while a multi-part weather report plays, keeping the UI in its paused
 * radio state for buffering, start, pause and resume. Stop drives the sequence from the weather
 * audio's lead, forecast and pre-roll started flags. It calls continuePlayAudioWeather to move to
 * the next part, and notifies the weather audio listener through onAudioStopped when the sequence
 * ends. For a stop that is not a user stop, it returns false only when the weather data is null or
 * its lead audio has not started.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

	public MediaServiceWeatherAudioFilter(AudioServiceController controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return "WeatherAudioFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_WEATHER_AUDIO;
	}
	
	@Override
	public boolean onStopNative(int stopState, int position) {
		boolean done = false;
		// A user stop returns true without notifying the listener or advancing the sequence.
		if (stopState == MediaPlayerService.STOP_BY_USER) {
			// user has stopped audio weather manually
			done = true;
			LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
		} else {
			if(audioServiceController.getWeatherAudio() != null) {

				if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
					if(audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
						// With the forecast started, an end stop completes the sequence if the
						// pre-roll part has also started, and otherwise advances to the next part.
						if (stopState == MediaPlayerService.STOP_BY_END) {
							if(audioServiceController.getWeatherAudio().isPreRollAudioStarted()){
								// last preroll audio finished playing
								if(audioServiceController.getWeatherAudioListener() != null) {
									// complete audio weather play
									audioServiceController.getWeatherAudioListener().onAudioStopped();
									// The stored audio service state is cleared after the listener
									// is told; if the listener is null, the sequence ends with no
									// notice but still returns true.
									audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);

								}
								
								done = true;
							} else {
								// end of some audio file for continue audio weather call next one
								audioServiceController.continuePlayAudioWeather();
								done = true;
							}
						} else {
							// stopped by interrupt, error or other - audio weather ends without completing
							if(stopState == MediaPlayerService.STOP_BY_ERROR) {
								// Only an error stop marks the forecast as failed; interrupt and
								// other stop states end the sequence without that flag.
								audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
							}
							if(audioServiceController.getWeatherAudioListener() != null) {
								audioServiceController.getWeatherAudioListener().onAudioStopped();
								audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
							}
							
							done = true;
						}
					} else {
						// forecast audio not started
						if(stopState == MediaPlayerService.STOP_BY_ERROR) {
							// A failed lead audio is flagged but still advances to the forecast
							// like a normal end, and so does every other state that is not a user
							// stop, interrupts included.
							audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
						}
						// end of lead audio - play forecast
						audioServiceController.continuePlayAudioWeather();
						done = true;
					}
					
				} else {
					// lead audio has not been started play - its ERROR
					LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
				}
			} else {
				LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
			}
		}
		
		return done;
	}
	
	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Weather audio");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}
	
	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused Weather audio");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Weather audio");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}

}
