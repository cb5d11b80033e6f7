/*
 * Stand-in for the outside logging library com.axhive.logging, which no registry serves: only
 * the members this project calls, logging through android.util.Log with the class name as tag.
 */
package com.axhive.logging;

import android.util.Log;

public final class LogFactory {
    private static final LogFactory INSTANCE = new LogFactory();

    private LogFactory() {
    }

    public static LogFactory get() {
        return INSTANCE;
    }

    public void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message, Throwable throwable) {
        Log.e(source.getSimpleName(), message, throwable);
    }
}
