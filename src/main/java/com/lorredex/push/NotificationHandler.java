package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * The app extends this to take part in notifications: choose the activity a notification opens,
 * react to a click, and change or veto a notification before it is shown.
 */
public class NotificationHandler {

    /**
     * The activity to open for the notification, or null to keep the default one.
     */
    public Class getActivityClass(ChabokNotification notification) {
        // The default never picks an activity, so the default one is always used.
        return null;
    }

    /**
     * Called when the notification was clicked or dismissed; false keeps the app from opening.
     */
    public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
        // By default, every click or dismiss lets the app open.
        return true;
    }

    /**
     * Called before the notification is shown; false keeps it from being shown.
     */
    public boolean buildNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // By default, every notification is shown with the builder unchanged.
        return true;
    }
}
