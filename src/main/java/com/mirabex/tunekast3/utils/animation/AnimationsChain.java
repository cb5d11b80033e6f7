package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * View animations that run one after another; the listener hears the start of the first and the
 * end of the last.
 */
public class AnimationsChain {
    private final List<View> views = new ArrayList<View>();
    private final List<Animation> animations = new ArrayList<Animation>();
    private final AnimationEndAdapter listener;

    public AnimationsChain(AnimationEndAdapter listener) {
        this.listener = listener;
    }

    public AnimationsChain add(View view, Animation animation) {
        views.add(view);
        animations.add(animation);
        return this;
    }

    public void startAnimation() {
        start(0);
    }

    private void start(final int index) {
        final Animation animation = animations.get(index);
        animation.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (index == 0 && listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (index + 1 < animations.size()) {
                    start(index + 1);
                } else if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        views.get(index).startAnimation(animation);
    }
}
