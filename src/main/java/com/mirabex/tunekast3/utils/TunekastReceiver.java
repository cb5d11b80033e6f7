package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Broadcast receiver for the app's own broadcasts; it is registered as not exported.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    public void registerReceiver(Context context, IntentFilter filter) {
        context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }
}
