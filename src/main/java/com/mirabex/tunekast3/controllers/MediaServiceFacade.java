/*
 * Wraps a bound MediaPlayerService so that callers can send playback commands and read its state
 * without tracking the binding themselves. bind asks the system for the service; when it connects,
 * the service is stored and every action queued by whenReady is handed to the handler given with
 * it. Commands go through getService, which logs an error and skips the call while unbound, and
 * reads fall back to fixed defaults. All access to the service reference and the queue holds this
 * object's lock, while queued actions and service commands run outside it.
 */
package com.mirabex.tunekast3.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.axhive.logging.LogFactory;
import com.mirabex.media.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound media service, and which episode it has loaded. Until the service is bound it plays
 * nothing and answers stopped.
 */
public class MediaServiceFacade {
    /**
     * Null while unbound; set on connect and cleared on disconnect or unbind, always under this
     * object's lock.
     */
    private MediaPlayerService service;
    private String episodeAudioUrl = "";
    /**
     * Actions waiting for a connection; onServiceConnected drains and empties it under the lock.
     */
    private final List<Runnable> readyActions = new ArrayList<Runnable>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The queue is copied and cleared under the lock and run outside it, so the lock is
            // not held while actions post to their handlers; an action added after this point sees
            // the service set and runs at once.
            List<Runnable> actions;
            synchronized (MediaServiceFacade.this) {
                // The cast throws ClassCastException unless the binder is the service's
                // LocalBinder.
                service = ((MediaPlayerService.LocalBinder) binder).getService();
                actions = new ArrayList<Runnable>(readyActions);
                readyActions.clear();
            }
            for (Runnable action : actions) {
                action.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (MediaServiceFacade.this) {
                // The facade answers as unbound again; actions queued from now on wait for the
                // next connection.
                service = null;
            }
        }
    };

    public void bind(Context context) {
        context.bindService(new Intent(context, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        // Android does not call onServiceDisconnected for an explicit unbind, so the reference is
        // cleared here.
        context.unbindService(connection);
        synchronized (this) {
            service = null;
        }
    }

    public synchronized boolean isAvailable() {
        return service != null;
    }

    /**
     * Runs the action on the handler once the service is bound; at once when it is.
     */
    public void whenReady(final Runnable action, final Handler handler) {
        // Both the queued path and the immediate path hand the action to the handler, never
        // running it on the caller's thread.
        Runnable post = new Runnable() {
            @Override
            public void run() {
                handler.post(action);
            }
        };
        // The check and the enqueue share the lock with onServiceConnected, so an action cannot be
        // queued after the queue was drained while the service is already set.
        synchronized (this) {
            if (service == null) {
                readyActions.add(post);
                return;
            }
        }
        post.run();
    }

    /**
     * After logging, it returns null, and each command below then does nothing.
     */
    private synchronized MediaPlayerService getService() {
        if (service == null) {
            LogFactory.get().e(MediaServiceFacade.class, "Media service is not bound");
        }
        return service;
    }

    public void play(String url, int context, int position) {
        MediaPlayerService current = getService();
        if (current != null) {
            current.play(url, context, position);
        }
    }

    public void pause() {
        MediaPlayerService current = getService();
        if (current != null) {
            current.pause();
        }
    }

    public void resume() {
        MediaPlayerService current = getService();
        if (current != null) {
            current.resume();
        }
    }

    public void stop() {
        MediaPlayerService current = getService();
        if (current != null) {
            current.stop();
        }
    }

    public void seekTo(int position) {
        MediaPlayerService current = getService();
        if (current != null) {
            current.seekTo(position);
        }
    }

    /**
     * Defaults while unbound: stopped state here, context -1, position and duration 0, url null.
     */
    public synchronized int getState() {
        return service == null ? MediaPlayerService.STATE_STOPPED : service.getState();
    }

    public synchronized int getContext() {
        return service == null ? -1 : service.getContext();
    }

    public synchronized int getPosition() {
        return service == null ? 0 : service.getPosition();
    }

    public synchronized int getDuration() {
        return service == null ? 0 : service.getDuration();
    }

    public synchronized String getUrl() {
        return service == null ? null : service.getUrl();
    }

    /**
     * The id of the episode that the service has loaded, the value that episode views compare
     * with their own id; empty when none is, or when it played to its end.
     */
    public synchronized String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    /**
     * No null check; the field starts as an empty string, and whatever is set here is what
     * getEpisodeAudioUrl returns.
     */
    public synchronized void setEpisodeAudioUrl(String episodeAudioUrl) {
        this.episodeAudioUrl = episodeAudioUrl;
    }
}
