/*
 * A test-only screen that closes itself in one of three ways, chosen by the EXTRA_STOP_TYPE int
 * extra: on a stop broadcast, after a timeout taken from EXTRA_STOP_TIMEOUT, or, for a missing or
 * unknown type, after DEFAULT_STOP_TIMEOUT. The timed paths share the timer and timeout fields
 * between createStopTimer, which starts the countdown, and cancelTimer, which onDestroy also
 * calls. The broadcast path only registers stopReceiver, and onDestroy unregisters it.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class BlankActivityForBackgroundTests extends Activity {

    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
    public static final int STOP_TYPE_BY_TIMEOUT = 1;
    public static final int STOP_TYPE_BY_BROADCAST = 2;

    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";

    public static final int DEFAULT_STOP_TIMEOUT = 1000 * 30;

    public static final String BROADCAST_ACTION_STOP = "com.mirabex.WGTKFM.BROADCAST_ACTION_STOP";

    private Timer timer;
    private long timeout;
    private TextView currentTypeTextView;
    private TextView callTypeTextView;
    private TextView additionalTextView;
    private TunekastReceiver stopReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_for_background_tests);

        currentTypeTextView = (TextView) findViewById(R.id.title_text);
        callTypeTextView = (TextView) findViewById(R.id.call_type_text);
        additionalTextView = (TextView) findViewById(R.id.additional_text_view);

        // A missing extra yields STOP_TYPE_BY_DEFAULT_TIMEOUT, and any unlisted value also falls
        // into the default branch.
        int reason = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);

        switch (reason) {
            case STOP_TYPE_BY_BROADCAST:
                // Only this branch creates stopReceiver, so onDestroy's null check skips
                // unregistering on the timed paths; no timer is started here and the text views
                // keep their layout text.
                stopReceiver = new TunekastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        finish();
                    }
                };
                stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
                break;
            case STOP_TYPE_BY_TIMEOUT:
                // This local shadows the timeout field, which createStopTimer sets. A missing
                // extra gives -1, which the first tick turns into -1001, so the activity finishes
                // after one second.
                int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
                callTypeTextView.setText("Called for timer (" + timeout + ")");
                additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
                createStopTimer(timeout);
                break;
            case STOP_TYPE_BY_DEFAULT_TIMEOUT:
            default:
                callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
                additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");

                createStopTimer(DEFAULT_STOP_TIMEOUT);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        if (stopReceiver != null) {
            stopReceiver.unregisterReceiver(this);
        }
        super.onDestroy();
    }

    /**
     * Nulling the reference makes repeat calls, such as from onDestroy after a restart of the
     * timer, do nothing.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Replaces any running timer, then ticks once a second starting one second from now. Each tick
     * takes 1000 ms off the remaining time and, once 500 ms or less is left, stops ticking and
     * finishes the activity.
     * For 3000 ms the ticks leave 2000 and 1000 (both shown) and then 0, which finishes.
     */
    private void createStopTimer(long timeBeforeStop) {
        cancelTimer();
        timeout = timeBeforeStop;

        timer = new Timer("BlankActivityForBackgroundTimer");
        // The task runs on the Timer's own thread, so every view change and finish() is sent
        // through runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeout -= 1000;
                if (timeout <= 500) {
                    cancel();
                    BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
                            finish();
                        }
                    });

                } else {
                    BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
                        }
                    });
                }
            }
        }, 1000, 1000);
    }
}
