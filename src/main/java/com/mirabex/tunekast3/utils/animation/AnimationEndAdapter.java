package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, for listeners that need only some of them.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
