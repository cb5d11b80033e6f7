package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts runnables to its handler until dispoce() is called or its owner is closed; later posts
 * are dropped, so no callback touches views of a screen that is gone.
 */
public class HandlerWrapper {
    private final Handler handler;
    private final ClosableEntity owner;
    private volatile boolean disposed;

    public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
        this.handler = handler;
        this.owner = owner;
    }

    public void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && (owner == null || !owner.isClosed())) {
                    runnable.run();
                }
            }
        });
    }

    public void dispoce() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
