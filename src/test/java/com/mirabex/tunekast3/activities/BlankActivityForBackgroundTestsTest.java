/*
 * Drives the background-test screen through its three stop types, building it each time from an
 * intent that carries the stop type and, for the timed type, a timeout in ms. The timed cases poll
 * a countdown label with awaitMain while real time passes. The broadcast case sends the stop
 * action and checks that the screen finishes.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.HostSupport;
import com.mirabex.tunekast3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The background-test screen closes after its countdown, or on the stop broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest {
    private ActivityController<BlankActivityForBackgroundTests> screen;

    @After
    public void destroyScreen() {
        screen.destroy();
    }

    private BlankActivityForBackgroundTests start(int stopType, int timeout) {
        Intent intent = new Intent(HostSupport.app(), BlankActivityForBackgroundTests.class)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, stopType);
        // A timeout of zero or less leaves the extra out entirely; the default-timeout and
        // broadcast tests pass 0.
        if (timeout > 0) {
            intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout);
        }
        screen = Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
        return screen.get();
    }

    private static String countdown(BlankActivityForBackgroundTests screen) {
        return ((TextView) screen.findViewById(R.id.additional_text_view)).getText().toString();
    }

    @Test
    public void closesAfterItsTimeout() throws Exception {
        // 2000 ms shows as 2 sec at once. The test then waits for the 1 sec tick, checks that the
        // screen is still open, and waits for it to finish.
        BlankActivityForBackgroundTests screen = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 2000);
        assertEquals("Activity will stop after : 2 sec", countdown(screen));

        HostSupport.awaitMain(() -> countdown(screen).endsWith(": 1 sec"));
        assertFalse(screen.isFinishing());
        HostSupport.awaitMain(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());

        // Over two more seconds of real time plus a looper step would give a further countdown
        // tick room to post another toast, so a count of exactly one shows that the countdown
        // ended.
        Thread.sleep(2100);
        HostSupport.idle(50);
        assertEquals("the countdown stops at its end", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void defaultCountdownIsThirtySeconds() throws Exception {
        BlankActivityForBackgroundTests screen = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_DEFAULT_TIMEOUT, 0);
        assertEquals("Called for default timer (30)",
                ((TextView) screen.findViewById(R.id.call_type_text)).getText().toString());
        // The first tick after start turns 30 into 29 while the screen stays open.
        HostSupport.awaitMain(() -> countdown(screen).endsWith(": 29 sec"));
        assertEquals("Activity will stop after : 29 sec", countdown(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void broadcastTypeClosesOnStopBroadcast() {
        BlankActivityForBackgroundTests screen = start(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, 0);
        HostSupport.idle(100);
        assertFalse(screen.isFinishing());

        // setPackage limits delivery to this app's package, and the idle that follows lets the
        // delivery run on the main looper before isFinishing is read.
        HostSupport.app().sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP)
                .setPackage(HostSupport.app().getPackageName()));
        HostSupport.idle(100);
        assertTrue(screen.isFinishing());
    }
}
