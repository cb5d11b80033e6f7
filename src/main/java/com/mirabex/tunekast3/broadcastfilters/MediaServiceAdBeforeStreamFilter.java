/*
 * Reacts to player events while a pre-roll ad plays before the radio stream, turning each one into
 * a UI update and a call back into the controller. Start clears the stream interrupt flag and
 * shows the radio as playing. Stop, pause and resume decide how the pre-roll ends. Stop only acts
 * while the state controller reports the pre-roll as in progress, so a stop that arrives after the
 * ad is over only logs. Each finish path passes SystemClock.elapsedRealtime, a monotonic clock
 * since boot, to onPreRollAudioFinished.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

	public MediaServiceAdBeforeStreamFilter(AudioServiceController controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return "AdBeforeStreamFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_AD_BEFORE_STREAM;
	}
	
	@Override
	public boolean onBufferingNative() {
		// Buffering is shown as radio buffering only while the controller reports non-radio audio
		// playing; otherwise false is returned and no UI update is sent.
		if (audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingRadio", null);
			return true;
		}
		return false;
	}

	@Override
	public boolean onStartNative() {
		// Cleared on every start; only the STOP_BY_INTERRUPT branch of onStopNative sets it again.
		audioServiceController.setStreamInterrupt(false);

		audioServiceController.log("Start native: ad before stream");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PlayRadio", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stopState, int position) {
		audioServiceController.log("Stop ad before stream");

		if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
			// The played flag is reset on every path inside this block, including an unknown stop
			// state, before the stop cause is examined.
			audioServiceController.getStateController().setAudioAdPlayed(false);
			audioServiceController.log("Stopping Ad Audio....");

			// Interrupt and user stops both switch the UI to paused and pass false as the last
			// argument; end and error stops send no UI update and pass true, so an ad that ends
			// and one that fails finish the same way.
			if(stopState == MediaPlayerService.STOP_BY_INTERRUPT) {
				audioServiceController.log("Ad Audio Stop by interupt");
				audioServiceController.setStreamInterrupt(true);
				audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
				audioServiceController.onPreRollAudioFinished(SystemClock
						.elapsedRealtime(), false, false);

			} else if (stopState == MediaPlayerService.STOP_BY_USER) {
				audioServiceController.log("Ad Audio Stop by user");
				audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

			} else if (stopState == MediaPlayerService.STOP_BY_END) {
				audioServiceController.log("Ad Audio Stop by end");
				audioServiceController.onPreRollAudioFinished(SystemClock
						.elapsedRealtime(), false, true);

			} else if (stopState == MediaPlayerService.STOP_BY_ERROR) {
				audioServiceController.log("Ad Audio Stop by error");
				audioServiceController.onPreRollAudioFinished(SystemClock
						.elapsedRealtime(), false, true);

			} else { // stop context - unknown
				// An unrecognised stop state only logs; the pre-roll is not reported as finished.
				audioServiceController.log("Stop preRoll, stop context - unknown");
			}
		} else {
			// we are already done with the ad before stream, or it did not start
			audioServiceController.log("Stop preRoll, beacuse finished or Not started");
		}

		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused ad before strea - call finished");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		// A pause is handled like a user stop: the UI shows paused and the pre-roll is reported
		// finished with both flags false.
		audioServiceController.onPreRollAudioFinished(SystemClock
				.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: ad before stream - call next");
		// Resume does not restart the ad; control goes to runNextPlay instead.
		audioServiceController.runNextPlay();
		return true;
	}
}
