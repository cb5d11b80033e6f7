/*
 * Wraps one MediaPlayer behind a bound service. play() stores the address, context id and start
 * position, prepare() builds a fresh player and prepares it asynchronously, and the player
 * callbacks move the state from buffering to playing to stopped. Every change goes out as an
 * app-local broadcast with the event and the context current when it was sent, so listeners can
 * tell whose playback it concerns. All public methods and callbacks are synchronized on the
 * service. Each callback first checks that it comes from the current player, so events from a
 * released player are dropped.
 */
package com.mirabex.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.axhive.logging.LogFactory;

import java.io.IOException;

/**
 * Plays one address at a time on a MediaPlayer, in a context id that tells who asked for it, and
 * broadcasts each event as ACTION_EVENT with the context it belongs to. A stream (context 0) that
 * fails after it started is reconnected once.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    public static final String ACTION_EVENT = "com.mirabex.media.MediaPlayerService.EVENT";
    public static final String EXTRA_EVENT = "EVENT";
    public static final String EXTRA_CONTEXT = "CONTEXT";
    public static final String EXTRA_STOP_STATE = "STOP_STATE";
    public static final String EXTRA_POSITION = "POSITION";
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

    public static final int EVENT_BUFFERING = 0;
    public static final int EVENT_BUFFERING_PERCENT = 1;
    public static final int EVENT_START = 2;
    public static final int EVENT_PAUSE = 3;
    public static final int EVENT_RESUME = 4;
    public static final int EVENT_STOP = 5;
    public static final int EVENT_RECONNECTED = 6;

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PAUSED = 3;

    public static final int STOP_BY_USER = 0;
    public static final int STOP_BY_END = 1;
    public static final int STOP_BY_INTERRUPT = 2;
    public static final int STOP_BY_ERROR = 3;

    public static final int STREAM_CONTEXT = 0;

    /**
     * LocalBinder hands out the service object itself, so a client bound in the same process calls
     * its methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private int state = STATE_STOPPED;
    private int context;
    private String url;
    private int startPosition;
    /**
     * reconnecting marks a reconnect in progress so onPrepared sends EVENT_RECONNECTED;
     * reconnected records that this play has already used its one reconnect.
     */
    private boolean reconnecting;
    private boolean reconnected;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Plays the address in the context from the position in ms; whatever played before stops as
     * interrupted.
     */
    public synchronized void play(String url, int context, int position) {
        // The old playback is stopped before the fields are reassigned, so its stop broadcast
        // still carries the old context and position.
        if (state != STATE_STOPPED) {
            stopPlayer(STOP_BY_INTERRUPT);
        }
        this.url = url;
        this.context = context;
        this.startPosition = position;
        // Each new play gets its own chance to reconnect.
        reconnected = false;
        prepare();
    }

    private void prepare() {
        // Each attempt gets a new player, and the callbacks compare against this field, so a late
        // callback from an earlier player is ignored.
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        // Buffering is announced before setDataSource. If that call or prepareAsync throws,
        // listeners see EVENT_BUFFERING and then EVENT_STOP with STOP_BY_ERROR and position 0.
        state = STATE_BUFFERING;
        sendEvent(EVENT_BUFFERING, null, 0);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogFactory.get().e(MediaPlayerService.class, "Can't play " + url, e);
            stopPlayer(STOP_BY_ERROR);
        }
    }

    public synchronized void pause() {
        // Only a playing player pauses, and the pause event carries the position in ms so the
        // receiver can keep it.
        if (state == STATE_PLAYING) {
            player.pause();
            state = STATE_PAUSED;
            sendEvent(EVENT_PAUSE, EXTRA_POSITION, player.getCurrentPosition());
        }
    }

    public synchronized void resume() {
        if (state == STATE_PAUSED) {
            player.start();
            state = STATE_PLAYING;
            sendEvent(EVENT_RESUME, null, 0);
        }
    }

    public synchronized void stop() {
        if (state != STATE_STOPPED) {
            stopPlayer(STOP_BY_USER);
        }
    }

    public synchronized void seekTo(int position) {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            player.seekTo(position);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getContext() {
        return context;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized int getPosition() {
        // Outside playing and paused, the player may be null or still preparing, so 0 is returned
        // instead of asking it.
        return state == STATE_PLAYING || state == STATE_PAUSED ? player.getCurrentPosition() : 0;
    }

    public synchronized int getDuration() {
        return state == STATE_PLAYING || state == STATE_PAUSED ? player.getDuration() : 0;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A start position of 0 plays from the beginning and any positive value seeks first; for
        // example play(url, 1, 90000) starts 90 s in.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        player.start();
        state = STATE_PLAYING;
        // RECONNECTED goes out before START, so listeners know the start that follows is a
        // reconnect.
        if (reconnecting) {
            reconnecting = false;
            sendEvent(EVENT_RECONNECTED, null, 0);
        }
        sendEvent(EVENT_START, null, 0);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            stopPlayer(STOP_BY_END);
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        LogFactory.get().e(MediaPlayerService.class, "Player error " + what + "/" + extra + " on " + url);
        // Only a stream that was already playing is reconnected. An error while first buffering,
        // or a second error after a reconnect, stops with STOP_BY_ERROR. For example, a playing
        // stream that fails once is prepared again and sends BUFFERING, then RECONNECTED and
        // START. If the new player fails while still buffering, it stops instead.
        if (context == STREAM_CONTEXT && state == STATE_PLAYING && !reconnected) {
            reconnected = true;
            reconnecting = true;
            // The reconnected stream starts without seeking.
            startPosition = 0;
            release();
            prepare();
        } else {
            stopPlayer(STOP_BY_ERROR);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    @Override
    public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == player) {
            sendEvent(EVENT_BUFFERING_PERCENT, BUFFER_PERCENT, percent);
        }
    }

    private void stopPlayer(int stopState) {
        // The position is read before release because getPosition needs the player; a natural end
        // reports 0.
        int position = stopState == STOP_BY_END ? 0 : getPosition();
        release();
        state = STATE_STOPPED;
        // Clearing reconnecting keeps a later play from announcing a reconnect it never made.
        reconnecting = false;
        Intent intent = new Intent(ACTION_EVENT);
        intent.putExtra(EXTRA_STOP_STATE, stopState);
        sendEvent(intent, EVENT_STOP, EXTRA_POSITION, position);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendEvent(int event, String extra, int value) {
        sendEvent(new Intent(ACTION_EVENT), event, extra, value);
    }

    private void sendEvent(Intent intent, int event, String extra, int value) {
        // setPackage keeps the broadcast inside this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_EVENT, event);
        // The context is read when the event is sent, so events after play() reassigns it carry
        // the new context.
        intent.putExtra(EXTRA_CONTEXT, context);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        sendBroadcast(intent);
    }
}
