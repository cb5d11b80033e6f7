/*
 * Stand-in for the audience measurement service: it only records, in the log, when the stream
 * starts and stops playing.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

public class NielsenHelper {

    public void play() {
        LogFactory.get().i(NielsenHelper.class, "Measurement: play");
    }

    public void stop() {
        LogFactory.get().i(NielsenHelper.class, "Measurement: stop");
    }
}
