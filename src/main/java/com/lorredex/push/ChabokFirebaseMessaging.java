/*
 * Turns a ChabokNotification into a shown system notification, and turns the user's later response
 * back into library events. sendNotification puts the notification's extras into broadcast
 * PendingIntents for open, dismiss and each action button. The receiver hands that intent to
 * handleClickNotification, which reads flags set at send time to tell the three apart. Both sides
 * report to AdpPushClient and post CommunicateEvents on the default EventBus. A click also stores
 * an influence record and its timestamp in influenceClickTs.
 */
package com.lorredex.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorredex.push.service.ChabokNotificationOpenedReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import eventbus.EventBus;

/**
 * Shows push notifications and handles their clicks, dismissals and action buttons, which come
 * back through ChabokNotificationOpenedReceiver.
 */
public final class ChabokFirebaseMessaging {

    private static final String TAG = ChabokFirebaseMessaging.class.getName();

    /**
     * These actions keep one notification's pending intents distinct; buttons append their index
     * to the prefix, so button 0 and button 1 do not replace each other.
     */
    private static final String ACTION_OPEN = "com.lorredex.push.NOTIFICATION_OPENED";
    private static final String ACTION_DISMISS = "com.lorredex.push.NOTIFICATION_DISMISSED";
    private static final String ACTION_BUTTON = "com.lorredex.push.NOTIFICATION_ACTION_";

    /**
     * clickTs of the influence stored by a click in this process, 0 before any; read by
     * EventStorage.isDirectInfluence.
     */
    static volatile long influenceClickTs;

    /**
     * The class offers static methods only.
     */
    private ChabokFirebaseMessaging() {
    }

    /**
     * Firebase messaging is not part of this build, so the topic of a public channel is only
     * logged.
     */
    static void subscribe(String channel) {
        AdpLogger.d(TAG, "No Firebase messaging: not subscribing topic " + channelFromTopic(channel));
    }

    static void unsubscribe(String channel) {
        AdpLogger.d(TAG, "No Firebase messaging: not unsubscribing topic " + channelFromTopic(channel));
    }

    /**
     * Display name of a channel: its name without the "public/" or "private/" (or user) part.
     */
    static String channelFromTopic(String channel) {
        // lastIndexOf gives -1 when there is no slash, so a bare name comes back whole;
        // "private/u1/news" gives "news".
        return channel.substring(channel.lastIndexOf('/') + 1);
    }

    /**
     * Builds the notification, lets the notification handlers prepare (or veto) it and shows it.
     * A click, a dismissal or an action button sends its extras to
     * ChabokNotificationOpenedReceiver.
     */
    static void sendNotification(Context context, Class activityClass, ChabokNotification notif) {
        AdpPushClient client = AdpPushClient.get();
        // The id keys both the shown notification and the pending intents' request codes; a
        // notification with no id uses the current time cut to an int.
        int notificationId = notif.getId() != null ? notif.getId().hashCode() : (int) System.currentTimeMillis();

        // This is the notification's own bundle, so the activity name added here is also seen by
        // later callers of getExtras and goes into every pending intent below.
        Bundle extras = notif.getExtras();
        if (activityClass != null) {
            extras.putString(AdpPushClient.ACTIVITY_KEY, activityClass.getName());
        }

        CharSequence title = notif.getTitle();
        // Without a title, the app's label is shown.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }

        // The content intent carries the extras as they are, while the delete intent carries a
        // copy flagged as a dismissal; that flag is how the handler tells the two apart.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(client.getNotificationIconSilhouette())
                .setContentTitle(title)
                .setContentText(notif.getText())
                .setNumber(notif.getBadge())
                .setExtras(extras)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(receiverIntent(context, ACTION_OPEN, notificationId, extras))
                .setDeleteIntent(receiverIntent(context, ACTION_DISMISS, notificationId, dismissExtras(extras)));

        // Notification channels exist from Android O on, so older versions get no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationChannel(client, extras.getString("channel")));
        }

        // The actions string is a JSON array of {id, title, url}. Each button gets its own copy of
        // the extras with the button flags and that action's id, title and url; missing keys stay
        // null. If parsing fails, the error is logged, buttons added before the failure stay, and
        // the notification is still shown.
        String actions = extras.getString("actions");
        if (actions != null) {
            try {
                JSONArray array = new JSONArray(actions);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject action = array.getJSONObject(i);
                    Bundle actionExtras = new Bundle(extras);
                    actionExtras.putBoolean(PushConstants.CHABOK_ACTION_BUTTON, true);
                    actionExtras.putBoolean("action_button", true);
                    actionExtras.putString(PushConstants.ACTION_ID, action.optString("id", null));
                    actionExtras.putString(PushConstants.ACTION_TITLE, action.optString("title", null));
                    actionExtras.putString(PushConstants.ACTION_URL, action.optString("url", null));
                    builder.addAction(0, action.optString("title"),
                            receiverIntent(context, ACTION_BUTTON + i, notificationId, actionExtras));
                }
            } catch (JSONException e) {
                AdpLogger.e(TAG, "Invalid notification actions " + actions, e);
            }
        }

        // A veto happens before anything is shown, so a vetoed notification is neither recorded
        // nor reported.
        if (!client.prepareNotification(notif, builder)) {
            AdpLogger.d(TAG, "A notification handler kept notification " + notif.getId() + " from being shown");
            return;
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        // The id is recorded only after the notification is shown, and the shown event is posted
        // last.
        client.addNotifiedMessage(notif.getId());
        EventBus.getDefault().post(new CommunicateEvent(notificationEvent(notif.getId(), "shown", null),
                PushEventType.ShownNotification));
    }

    /**
     * Handles a click, dismissal or action button of a notification: tells the notification
     * handlers, stores the influence of a click, posts the event and then opens the clicked url
     * or the notification's activity.
     */
    public static void handleClickNotification(Context context, Intent intent) {
        // An intent without extras is handled as an open with no message id.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        AdpPushClient client = AdpPushClient.get();
        String messageId = extras.getString("messageId");

        ChabokNotificationAction action;
        // The dismiss flag is checked first; extras with neither flag count as an open, whose url
        // is the message's clickUrl.
        if (extras.getBoolean(PushConstants.CHABOK_DISMISS_NOTIFICATION, false)) {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.Dismissed, null, null);
        } else if (extras.getBoolean(PushConstants.CHABOK_ACTION_BUTTON, false)) {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.ActionTaken,
                    extras.getString(PushConstants.ACTION_ID), extras.getString(PushConstants.ACTION_URL));
        } else {
            action = new ChabokNotificationAction(ChabokNotificationAction.ActionType.Opened,
                    null, extras.getString(PushConstants.CLICK_URL));
        }

        // The client is told of every kind of action, dismissals included; its answer only decides
        // whether something is opened afterwards.
        boolean launch = client.notificationOpened(extras, action);

        // A dismissal posts its event and stops: it stores no influence and opens nothing.
        if (action.type == ChabokNotificationAction.ActionType.Dismissed) {
            EventBus.getDefault().post(new CommunicateEvent(notificationEvent(messageId, "dismissed", action),
                    PushEventType.DismissedNotification));
            return;
        }

        // The stored influence and influenceClickTs share one timestamp, and both are written
        // before the opened event is posted.
        long clickTs = System.currentTimeMillis();
        JSONObject influence = new JSONObject();
        try {
            influence.put("messageId", messageId);
            influence.put("clickTs", clickTs);
            if (action.actionID != null) {
                influence.put("actionId", action.actionID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventStorage.storeInfluence(influence);
        influenceClickTs = clickTs;

        EventBus.getDefault().post(new CommunicateEvent(notificationEvent(messageId, "opened", action),
                PushEventType.ClickedNotification));

        // When the client declines the launch, the stored influence and the posted event still
        // stand.
        if (!launch) {
            return;
        }

        // A url wins over the activity: a button's own url, or for a plain open the clickUrl.
        if (action.actionUrl != null && !action.actionUrl.isEmpty()) {
            client.launchSingleTaskUri(action.actionUrl, "Open notification url");
            return;
        }

        Class activityClass = null;
        try {
            // The client's choice of activity comes first; the class name put into the extras at
            // send time is the fallback.
            activityClass = client.getNotifActivityClass(extras);
            if (activityClass == null && extras.getString(AdpPushClient.ACTIVITY_KEY) != null) {
                activityClass = Class.forName(extras.getString(AdpPushClient.ACTIVITY_KEY));
            }
        } catch (ClassNotFoundException e) {
            AdpLogger.e(TAG, "Notification activity not found", e);
        }
        if (activityClass == null) {
            AdpLogger.w(TAG, "No activity to open for notification " + messageId);
            return;
        }
        Intent open = new Intent(context, activityClass);
        // NEW_TASK lets a non-activity context, such as a broadcast receiver's, start the
        // activity, and CLEAR_TOP reuses an instance already on the task. The notification's
        // extras go along to the opened activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtras(extras);
        context.startActivity(open);
    }

    private static Bundle dismissExtras(Bundle extras) {
        // This is a copy, so the content intent's bundle stays without the dismiss flag.
        Bundle b = new Bundle(extras);
        b.putBoolean(PushConstants.CHABOK_DISMISS_NOTIFICATION, true);
        return b;
    }

    /**
     * A broadcast to ChabokNotificationOpenedReceiver; the action keeps the open, dismiss and
     * button intents of one notification apart, the request code those of different ones.
     */
    private static PendingIntent receiverIntent(Context context, String action, int notificationId, Bundle extras) {
        Intent intent = new Intent(context, ChabokNotificationOpenedReceiver.class);
        intent.setAction(action);
        intent.putExtras(extras);
        intent.putExtra("notificationId", notificationId);
        // FLAG_UPDATE_CURRENT makes a repeat for the same notification and action replace the
        // extras of the existing pending intent; on Android M and later the intent is also made
        // immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, notificationId, intent, flags);
    }

    /**
     * The notification channel of the message's channel (by its full name, then its display
     * name) if the app has one, otherwise "default", which is created when missing.
     */
    private static String notificationChannel(AdpPushClient client, String channel) {
        // For example, channel "public/news" with only a "news" channel defined uses "news"; a
        // null channel goes straight to the default.
        if (channel != null) {
            if (client.hasNotificationChannel(channel)) {
                return channel;
            }
            if (client.hasNotificationChannel(channelFromTopic(channel))) {
                return channelFromTopic(channel);
            }
        }
        if (!client.hasNotificationChannel(PushConstants.DEFAULT_CHANNEL)) {
            client.createNotificationChannel(PushConstants.DEFAULT_CHANNEL, PushConstants.DEFAULT_CHANNEL,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
        return PushConstants.DEFAULT_CHANNEL;
    }

    /**
     * Event data of type 1 (notification): the message id, what happened to it ("shown",
     * "opened" or "dismissed") and the action button id if one was tapped.
     */
    private static JSONObject notificationEvent(String messageId, String status, ChabokNotificationAction action) {
        // Each event gets a new random id and its creation time in milliseconds, so repeated
        // actions on one message stay separate events.
        JSONObject event = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("id", UUID.randomUUID().toString());
            data.put("createdAt", System.currentTimeMillis());
            data.put("messageId", messageId);
            data.put("status", status);
            if (action != null && action.actionID != null) {
                data.put("actionId", action.actionID);
            }
            event.put("type", 1);
            event.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }
}
