package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the app through the Application's activity life cycle. The app is in
 * the foreground while one of its activities is started; the listeners hear each change, after the
 * state has changed.
 */
final class ForegroundManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Created once and registered with the Application once; later calls return the same object.
     */
    private static ForegroundManager instance;

    /**
     * Copy-on-write, so a listener may be added or the list cleared while listeners are being
     * called.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<AppListener>();
    /**
     * Touched only from lifecycle callbacks, which Android calls on the main thread.
     */
    private int startedActivities;
    /**
     * Volatile so that isForeground and isBackground, called on other threads, see the latest
     * change.
     */
    private volatile boolean foreground;
    private String activeActivityClassName;

    /**
     * The application context is used, so any Context of the app works as the argument.
     */
    static synchronized ForegroundManager get(Context context) {
        if (instance == null) {
            instance = new ForegroundManager();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void addListener(AppListener listener) {
        listeners.add(listener);
    }

    void removeListeners() {
        listeners.clear();
    }

    boolean isForeground() {
        return foreground;
    }

    boolean isBackground() {
        return !foreground;
    }

    String getActiveActivityClassName() {
        return activeActivityClassName;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivityClassName = activity.getClass().getName();
        // Starts are counted rather than single activities checked. Moving between two activities
        // starts the next before stopping the last, so the count stays above 0 and no background
        // change fires.
        if (startedActivities++ == 0) {
            foreground = true;
            for (AppListener listener : listeners) {
                listener.onBecameForeground(activity.getClass());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivityClassName = activity.getClass().getName();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below 0 when a stop arrives for an activity started
        // before this was registered.
        if (startedActivities > 0 && --startedActivities == 0) {
            foreground = false;
            for (AppListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
