/*
 * Handles player events for an alarm intro clip, keeping the UI in its paused radio state during
 * buffering, start, pause and resume. Only stop has a result that depends on its input: it returns
 * true for user, end and error stops and false for any other state, and only end and error let the
 * alarm go on.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

	public MediaServiceAlarmIntroFilter(AudioServiceController controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return "AlarmIntroFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_ALARM_INTRO;
	}
	
	@Override
	public boolean onStopNative(int stopState, int position) {
		boolean done = false;
		if (stopState == MediaPlayerService.STOP_BY_USER) {
			// stopped by user - nothing to continue
			done = true;
			// A user stop logs at error level and never calls continueAlarmIntro, so the alarm
			// sequence stops here.
			LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
		} else if (stopState == MediaPlayerService.STOP_BY_END) {
			// intro reached its end
			done = true;
			// End and error both continue the alarm; the argument tells continueAlarmIntro whether
			// the intro failed, false on end and true on error.
			audioServiceController.continueAlarmIntro(false);
		} else if (stopState == MediaPlayerService.STOP_BY_ERROR) {
			// intro failed to play
			done = true;
			audioServiceController.continueAlarmIntro(true);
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
		audioServiceController.log("Start Alarm Intro");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}
	
	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused Alarm intro");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Alarm intro");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		return true;
	}
	

}
