package com.mirabex.tunekast3.utils;

import android.content.Context;

/**
 * An object that is initialized with a context once, and closed again by dispose.
 */
public interface ClosableEntity {

    void initialize(Context context, int initContext);

    boolean isInitialized();

    void dispose();

    boolean isClosed();
}
