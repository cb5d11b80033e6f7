/*
 * Handles the Clib-side callbacks for radio playback, turning them into radio UI updates,
 * analytics events and calls on a helper object. Start and stop are paired. Start clears the
 * stream interrupt flag, sends radioOn_android, shows the radio as playing and calls play on the
 * helper. Stop sets the flag only on an interrupt, resets the controller's start sequence, sends
 * radioOff_android, shows the radio as paused and calls stop on the helper.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {
	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter(AudioServiceController controller) {
		super(controller);
	}

	/**
	 * Must be called before onStartClib or onStopClib, because both call the helper without a null
	 * check.
	 */
	public void setNielsenHelper(NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}
	
	@Override
	public String getName() {
		return "RadioFilter";
	}
	
	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_RADIO;
	}
	
	@Override
	public boolean onBufferingClib() {
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingRadio", null);
		return true;
	}
	
	@Override
	public boolean onStreamBuffering(int percent) {
		Bundle uiData = null;
		// A negative percent sends the update with a null Bundle, so no BUFFER_PERCENT value is
		// included; 0 and above are passed through unchanged.
		if (percent >= 0) {
			uiData = new Bundle();
			uiData.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
		}
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.BufferingStreamPercent", uiData);
		return true;
	}
	
	@Override
	public boolean onStartClib() {
		audioServiceController.setStreamInterrupt(false);
        
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
		
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PlayRadio", null);
		nielsenHelper.play();
		return true;
	}
	
	@Override
	public boolean onStopClib(int state) {
		LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

		if (state == MediaPlayerService.STOP_BY_INTERRUPT) {
			audioServiceController.log("stop c_lib, by interupt.");
			audioServiceController.setStreamInterrupt(true);
		}

		// The start sequence is reset on every stop, whatever the state; only the interrupt flag
		// depends on the state.
		audioServiceController.resetStartSequence();
        
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
		
		audioServiceController.updateUi("com.mirabex.WGTKFMAudioUiController.PauseRadio", null);
		nielsenHelper.stop();
		return true;
	}

	
}
