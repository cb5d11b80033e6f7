package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.ViewContainer;


/**
 * Sizes views for the screen width: a fixed width or height from the layout, made for a screen
 * DESIGN_WIDTH_DP wide, is scaled by the real width. The key is also the view tag key that marks
 * a view as done, so a second call does not scale it twice.
 */
@Singleton
public class UiCalculations {
    public static final float DESIGN_WIDTH_DP = 360f;

    @Inject
    private Application application;

    public void setup(int key, Activity activity) {
        setup(key, activity.findViewById(key));
    }

    public void setup(int key, ViewContainer viewContainer) {
        setup(key, viewContainer.getView(key));
    }

    public void setup(int key, View view) {
        if (view == null || view.getTag(key) != null) {
            return;
        }
        view.setTag(key, Boolean.TRUE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        float scale = metrics.widthPixels / (DESIGN_WIDTH_DP * metrics.density);
        if (params.width > 0) {
            params.width = Math.round(params.width * scale);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * scale);
        }
        view.setLayoutParams(params);
    }
}
