/*
 * Gives screens a handler wrapper on the main looper that lives from onCreate to onDestroy. It
 * also builds horizontal slide animations for opening and closing a view, wrapped in a chain
 * together with the listener the subclass passes.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public abstract class AnimatedOpenActivity extends RoboActivity {
    /**
     * Slide length in milliseconds, used for both directions.
     */
    public static final int SLIDING_DURATION = 300;

    protected HandlerWrapper handlerWrapper;
    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected AudioUiController audioUiController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wrapper is created before super.onCreate, so it already exists while the
        // superclass's creation runs.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        handlerWrapper.dispoce();
        super.onDestroy();
    }

    protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
        // X offsets are fractions of the view's own width: 1 places it one width to the right and
        // 0 at its laid-out place, so opening slides in from the right.
        return getSlidingAnimationChain(view, 1f, 0f, listener);
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
        return getSlidingAnimationChain(view, 0f, 1f, listener);
    }

    private AnimationsChain getSlidingAnimationChain(View view, float fromX, float toX, AnimationEndAdapter listener) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(SLIDING_DURATION);
        // Fill-after keeps the view at the end offset once the animation stops, so a closed view
        // stays off screen.
        animation.setFillAfter(true);
        return new AnimationsChain(view, animation, listener);
    }
}
