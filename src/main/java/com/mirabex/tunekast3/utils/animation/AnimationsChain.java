package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view animation that starts on request; the listener hears its start and its end.
 */
public class AnimationsChain {
    private final View view;
    private final Animation animation;
    private final AnimationEndAdapter listener;

    public AnimationsChain(View view, Animation animation, AnimationEndAdapter listener) {
        this.view = view;
        this.animation = animation;
        this.listener = listener;
    }

    public void startAnimation() {
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
