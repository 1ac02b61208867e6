package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message. toJson writes and fromJson reads the same fields: id, body, user, channel,
 * createdAt, expireAt (0 for none), notify, inApp and data.
 */
public class PushMessage extends ChabokMessage {
    private String body;
    private String user;
    private long createdAt;
    private long expireAt;
    /**
     * True by default, so a message built without JSON also notifies, matching the fallback in
     * fromJson.
     */
    private boolean notify = true;
    private boolean inApp;
    private JSONObject data;

    /**
     * Reads a message; the channel given (from the topic it came on) is used when the JSON has none.
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject o = new JSONObject(json);
        PushMessage message = new PushMessage();
        // Missing fields fall back: id, body, user and data to null, timestamps to 0, notify to
        // true, inApp to false.
        message.id = o.optString("id", null);
        message.body = o.optString("body", null);
        message.user = o.optString("user", null);
        // A channel in the JSON wins over the one given.
        message.channel = o.optString("channel", channel);
        message.createdAt = o.optLong("createdAt", 0);
        message.expireAt = o.optLong("expireAt", 0);
        message.notify = o.optBoolean("notify", true);
        message.inApp = o.optBoolean("inApp", false);
        message.data = o.optJSONObject("data");
        return message;
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null id, body, user, channel or data
            // is left out. fromJson then reads it back as null, or channel as the channel given.
            o.put("id", id);
            o.put("body", body);
            o.put("user", user);
            o.put("channel", channel);
            o.put("createdAt", createdAt);
            o.put("expireAt", expireAt);
            o.put("notify", notify);
            o.put("inApp", inApp);
            o.put("data", data);
        } catch (JSONException e) {
            // The keys are literals and no value is a non-finite double, so this is not expected;
            // rethrowing unchecked keeps toJson free of a throws clause.
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isInApp() {
        return inApp;
    }

    public JSONObject getData() {
        return data;
    }
}
