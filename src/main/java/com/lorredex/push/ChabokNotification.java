package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A notification to show or that was clicked: id, title, text, badge and the extras that the
 * click brings back (messageId, title, message, androidBadge and, for a push message, channel,
 * clickUrl and actions).
 */
public class ChabokNotification {
    private final String id;
    private final String title;
    private final String text;
    private final int badge;
    private final Bundle extras;
    private final PushMessage message;

    /**
     * For a push message: title, clickUrl and actions (a JSON array of {id, title, url}) come from
     * its data.
     */
    public ChabokNotification(PushMessage message, int badge) {
        JSONObject data = message.getData();
        this.id = message.getId();
        // Null when there is no data or no title; sendNotification then shows the app's label.
        this.title = data != null ? data.optString("title", null) : null;
        this.text = message.getBody();
        this.badge = badge;
        this.message = message;
        this.extras = baseExtras(id, title, text, badge);
        // Always set, even to null, so the notification channel can be looked up from it.
        extras.putString("channel", message.getChannel());
        if (data != null) {
            // Only a clickUrl that is present is stored, so a missing one stays absent rather than
            // empty.
            if (data.has(PushConstants.CLICK_URL)) {
                extras.putString(PushConstants.CLICK_URL, data.optString(PushConstants.CLICK_URL));
            }
            if (data.optJSONArray("actions") != null) {
                // Kept as JSON text in the bundle and parsed back into buttons by
                // sendNotification.
                extras.putString("actions", data.optJSONArray("actions").toString());
            }
        }
    }

    public ChabokNotification(String id, String title, String text, int badge) {
        this(id, title, text, badge, null);
    }

    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.badge = badge;
        this.message = null;
        // A given bundle is used as it is, without the base keys, and sending the notification
        // adds ACTIVITY_KEY to it.
        this.extras = extras != null ? extras : baseExtras(id, title, text, badge);
    }

    private static Bundle baseExtras(String id, String title, String text, int badge) {
        Bundle b = new Bundle();
        b.putString("messageId", id);
        b.putString("title", title);
        b.putString("message", text);
        // The badge is stored as a string, e.g. 3 as "3".
        b.putString("androidBadge", String.valueOf(badge));
        return b;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBadge() {
        return badge;
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * The push message this notification was made for, or null.
     */
    public PushMessage getMessage() {
        return message;
    }
}
