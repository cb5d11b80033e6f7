package com.mirabex.tunekast3.activities;

/**
 * A child screen that closes itself, for instance with an animation, when back is pressed.
 */
public interface ResponsibleForClose {

    void closeActivity();
}
