package com.lorredex.push;

/**
 * Observes the app coming to the foreground and going to the background.
 */
public interface AppListener {
    /**
     * activityClass is passed as the class of the activity reported.
     */
    void onBecameForeground(Class activityClass);

    void onBecameBackground();
}
