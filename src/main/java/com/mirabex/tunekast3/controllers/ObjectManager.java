package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * Holds the contract of objects that the app manages by a fixed name.
 */
public final class ObjectManager {

    private ObjectManager() {
    }

    public interface ManagedObject {

        int getName();

        void configure(Context context, Object params);
    }
}
