/*
 * Handles a broadcast sent when a notification or one of its action buttons is tapped. The click
 * is always passed on for handling. An action button tap also cancels the notification.
 */
package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.lorredex.push.AdpLogger;
import com.lorredex.push.ChabokFirebaseMessaging;

public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AdpLogger.d(AdpLogger.TAG, "----> Broadcast received a notification action with " + intent);
        ChabokFirebaseMessaging.handleClickNotification(context, intent);
        if (intent.getBooleanExtra("action_button", false)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Without a notificationId extra, the notification with ID 1 is cancelled.
            int id = intent.getIntExtra("notificationId", 1);
            notificationManager.cancel(id);
        }
    }
}
