/*
 * Handles player events while a breaking news item plays in place of the radio stream, mapping
 * each one to a UI update and a controller call. Start clears the stream interrupt flag, shows the
 * radio as playing and marks breaking news as playing. Stop only acts while the state controller
 * reports breaking news in progress. Every recognised stop first halts the periodic news UI timer.
 * Interrupt and user stops end the news through onBreakingNewsFinishPlaying, while end and error
 * stops call playBreakingNews.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

	public MediaServiceBreakingNewsFilter(AudioServiceController controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return "BreakingNewsFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_BREAKING_NEWS;
	}
	
	@Override
	public boolean onBufferingNative() {
		// Buffering is shown as radio buffering only while non-radio audio is reported playing;
		// otherwise false is returned.
		if (audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingRadio", null);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.setStreamInterrupt(false);

		audioServiceController.log("Start native: breaking news");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PlayRadio", null);
		audioServiceController.setBreakingNewsPlaying(true);
		return true;
	}

	@Override
	public boolean onStopNative(int stopState, int position) {
		audioServiceController.log("Stop breaking news");

		if (audioServiceController.getStateController().isProcessingBreakingNews()) {
			audioServiceController.log("Stopping news....");

			// Interrupt and user stops differ only in that an interrupt also sets the stream
			// interrupt flag; both switch the UI to paused and report the news finished with the
			// current elapsedRealtime.
			if(stopState == MediaPlayerService.STOP_BY_INTERRUPT) {
				audioServiceController.log("Stop news by interupt");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setStreamInterrupt(true);
				audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
				
			} else if (stopState == MediaPlayerService.STOP_BY_USER) {
				audioServiceController.log("Stop news by User");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
				
			} else if (stopState == MediaPlayerService.STOP_BY_END) {
				// End and error both call playBreakingNews instead of onBreakingNewsFinishPlaying;
				// only the end branch also sets the playing flag.
				audioServiceController.log("Stop news by end");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.playBreakingNews();

			} else if (stopState == MediaPlayerService.STOP_BY_ERROR) {
				audioServiceController.log("Stop news by error - play");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.playBreakingNews();

			} else { // stop context - unknown
				// An unrecognised stop state only logs: the timer keeps running and nothing is
				// reported finished.
				audioServiceController.log("Stop news, stop context - unknown");
			}
		} else {
			// we are already done with the news
			audioServiceController.log("Stop breaking news, beacuse finished");
		}

		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		audioServiceController.log("Paused breaking news - call finished");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		// Pause reports the news finished with the same arguments as a user stop.
		audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: breaking news - call next");
		// Resume hands control to runNextPlay instead of resuming the news item.
		audioServiceController.runNextPlay();
		return true;
	}
}
