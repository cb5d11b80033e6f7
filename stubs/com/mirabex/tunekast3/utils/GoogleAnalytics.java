/*
 * Stand-in for the analytics service: it only records, in the log, the events it is told.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static void sendEvent(Context context, String event) {
        LogFactory.get().i(GoogleAnalytics.class, "Event: " + event);
    }
}
