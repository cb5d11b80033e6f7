/*
 * Handles player events for episode playback, where an optional pre-roll plays first and the
 * episode itself follows. The episode info's preroll request value is the shared state. Pause and
 * interrupted stops save the playback position only when it equals
 * PREROLL_REQUEST_EPISODE_PLAYING. A normal stop during PREROLL_REQUEST_PREROLL_PLAYING switches
 * it to episode playing and starts the episode. Stop always sends a stopped-episode UI update
 * first, then splits on the stop state into normal stops (end, user, error), interrupt-like
 * states, and unknown states that only log.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.EpisodeInfo;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

	public MediaServiceEpisodeFilter(AudioServiceController controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return "EpisodeFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_EPISODE;
	}
	
	@Override
	public boolean onBufferingNative() {
		// The reverse of the radio-side filters: episode buffering is shown unless the radio's
		// pre-roll or breaking news is in progress.
		if (!audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingEpisode", null);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start native: play file");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PlayEpisode", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stopState, int position) {
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.StoppedEpisode", null);
		audioServiceController.log("Stop episode");
		
		if (stopState != MediaPlayerService.STOP_BY_END
				&& stopState != MediaPlayerService.STOP_BY_USER
				&& stopState != MediaPlayerService.STOP_BY_ERROR) {

			// STOP_BY_INTERRUPT and the literal values 4 and 5 take the interrupt path; any other
			// state not caught above only logs.
			if (stopState != MediaPlayerService.STOP_BY_INTERRUPT
					&& stopState != 4
					&& stopState != 5) {
				audioServiceController.log("Stop episode: unknown stop context = " + stopState);
			} else {
				// interrupted: keep the position if the episode itself was playing
				audioServiceController.log("Stop episode: stop context = " + stopState);
				String currentId = audioServiceController.getEpisodeInfo().getEpisodeId();
				String prevId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

				// The ids are compared without regard to case, and nothing is saved if either is
				// null or empty. When the ids match, the current episode's request is checked,
				// otherwise the previous episode's; in both cases the stop position is saved only
				// if that request is PREROLL_REQUEST_EPISODE_PLAYING.
				if (!TextUtils.isEmpty(currentId) && !TextUtils.isEmpty(prevId)) {
					if (currentId.equalsIgnoreCase(prevId)) {
						audioServiceController.log("Stop episode: episode was interupted stop context = " + stopState);

						if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING) {
							audioServiceController.saveLastEpisodePosition(position);
						}
					} else {
						audioServiceController.log("Stop episode: episode was changed stop context = " + stopState);

						if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING) {
							audioServiceController.saveLastEpisodePosition(position);
						}
					}

				}
			}
		} else {
			audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
			// probably preroll audio finished
			if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_PREROLL_PLAYING) {
				// The request is switched before playEpisode, so the episode's own later stop
				// takes the else branch below instead of coming back here and restarting it.
				audioServiceController.getEpisodeInfo().setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING);
				audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

				// The episode itself starts from its beginning, not at the pre-roll's position.
				audioServiceController.saveLastEpisodePosition(0);

				Bundle dataUi = new Bundle();
				// A second stopped-episode update, now carrying EPISODE_HIDE_TRACK as false,
				// follows the one sent at the top of the method.
				dataUi.putBoolean("EPISODE_HIDE_TRACK", false);
				audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.StoppedEpisode", dataUi);

				audioServiceController.playEpisode();
			} else {
				// otherwise the episode audio itself stopped
				if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING
						|| audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_NONE) {
					// The stored episode URL is emptied once the episode itself stops; runNextPlay
					// is called only when the stream interrupt flag is set, otherwise nothing new
					// is started.
					audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
					if (audioServiceController.isStreamInterrupt()) {
						audioServiceController.log("Stop episode: and call next play");
						audioServiceController.runNextPlay();
					} else {
						audioServiceController.log("Stop episode: and call next play");
						// stay in pause, until user presses play
					}
				}
				// Logged on every path through this branch, including after the URL has been
				// cleared.
				audioServiceController.log("Stop episode: no, wait user action.");
			}
		}

		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		// Only the episode proper records its position; pausing during a pre-roll saves nothing.
		if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_EPISODE_PLAYING) {
			audioServiceController.saveLastEpisodePosition(position);
		}

		audioServiceController.log("Paused episode");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseEpisode", null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: episode");
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.ResumeEpisode", null);
		return true;
	}
	
	@Override
	public boolean onBufferingPercentNative(int percent) {
		// The percent is forwarded in a Bundle under BUFFER_PERCENT only while an episode is
		// reported playing; otherwise false is returned and no update is sent.
		if (audioServiceController.isEpisodePlaying()) {
			Bundle dataUi = new Bundle();
			dataUi.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
			audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingEpisodePercent", dataUi);
			return true;
		}

		return false;
	}
}
