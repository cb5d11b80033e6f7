package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the media service events of one context id. The stream (context 0) events come through
 * the Clib methods and onStreamBuffering, all others through the Native methods. Each method
 * returns true when it handled the event; here none does.
 */
public abstract class MediaServiceFilter {
	protected final AudioServiceController audioServiceController;

	public MediaServiceFilter(AudioServiceController controller) {
		this.audioServiceController = controller;
	}

	public abstract String getName();

	public abstract int getFilterContext();

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onStreamBuffering(int percent) {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	public boolean onStopClib(int state) {
		return false;
	}

	public boolean onBufferingNative() {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	public boolean onStopNative(int stopState, int position) {
		return false;
	}

	public boolean onPauseNative(int position) {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}
}
