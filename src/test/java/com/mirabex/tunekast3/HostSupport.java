package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.LauncherActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import roboguice.RoboGuice;

/**
 * The host's part for the tests: what Robolectric needs to run child activities, the bound media
 * service and the simulated media player.
 */
public final class HostSupport {
    public static final String STREAM = "http://127.0.0.1/stream.mp3";
    public static final String PRE_ROLL = "http://127.0.0.1/preroll.mp3";

    private HostSupport() {
    }

    public static MediaPlayerService service;

    /** Starts the app as a user does: the launcher, with car mode inside it. */
    public static LauncherActivity launch() throws Exception {
        // Frames follow the looper clock, so the endless pulse of a playing player stays bounded.
        ShadowChoreographer.setPaused(true);
        service = bindableMediaService();
        allowChildActivities();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle(1000);
        return launcher;
    }

    /** The car mode screen inside the launcher; its getParent() answers the launcher. */
    public static CarActivity carMode(LauncherActivity launcher) {
        CarActivity carMode = (CarActivity) launcher.getLocalActivityManager().getCurrentActivity();
        shadowOf(carMode).setParent(launcher);
        return carMode;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A single tap, confirmed once the double tap time is over. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        idle(400);
    }

    public static void doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        idle(100);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        idle(400);
    }

    public static String latestDialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T inject(Class<T> type) {
        return RoboGuice.getBaseApplicationInjector(app()).getInstance(type);
    }

    /** Advances the main looper by the time, a frame at a time, so animations run their frames. */
    public static void idle(long millis) {
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 16);
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the main looper a frame at a time until done, for up to 8 s of other threads' posts; a
     * frame lifts the traversal barrier that holds posts back.
     */
    public static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(16);
        }
    }

    public static void assertPlays(String url, int context) {
        assertPlays(url, context, MediaPlayerService.STATE_PLAYING);
    }

    public static void assertPlays(String url, int context, int state) {
        org.junit.Assert.assertEquals(url, service.getUrl());
        org.junit.Assert.assertEquals(context, service.getContext());
        org.junit.Assert.assertEquals(state, service.getState());
    }

    /** A simulated source of the given length in ms, ready 100 ms after it is asked for. */
    public static void addMedia(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /** Stores the station profile that the launcher restores. */
    public static void storeProfile(String preRoll, String weather, String logo) {
        inject(StorageDAO.class).storeDataWithParam(
                new StationProfile(logo, "", "http://127.0.0.1/site", STREAM, preRoll, weather), Boolean.FALSE);
    }

    /** Makes the media service bindable and returns it. */
    public static MediaPlayerService bindableMediaService() {
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaPlayerService.class), service.onBind(null));
        addMedia(STREAM, 600000);
        addMedia(PRE_ROLL, 5000);
        return service;
    }

    /**
     * Lets LocalActivityManager start children at SDK 35: the activity thread gets a system
     * context, and the package manager answers getSdkSandboxPackageName.
     */
    public static void allowChildActivities() throws Exception {
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
        Context base = app().getBaseContext();
        setField(threadClass, thread, "mSystemContext", base);
        Field managerField = threadClass.getDeclaredField("sPackageManager");
        managerField.setAccessible(true);
        Object wrapped = wrapPackageManager(managerField.get(null));
        managerField.set(null, wrapped);
        PackageManager contextManager = base.getPackageManager();
        for (Class<?> c = contextManager.getClass(); c != null; c = c.getSuperclass()) {
            try {
                setField(c, contextManager, "mPM", wrapped);
                break;
            } catch (NoSuchFieldException e) {
                // the field lies in a superclass
            }
        }
    }

    private static Object wrapPackageManager(final Object manager) throws ClassNotFoundException {
        Class<?> type = Class.forName("android.content.pm.IPackageManager");
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("getSdkSandboxPackageName")) {
                return "com.android.sdksandbox";
            }
            try {
                return method.invoke(manager, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

}
