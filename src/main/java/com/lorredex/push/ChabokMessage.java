package com.lorredex.push;

import org.json.JSONObject;

/**
 * A message that arrived on the realtime connection: its id, the channel (or topic) it came on,
 * and the broadcast action it is announced with.
 */
public abstract class ChabokMessage {
    protected String id;
    protected String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The broadcast action this message is announced with; the same for every ChabokMessage here.
     */
    public String getIntentType() {
        return AdpPushClient.PUSH_MSG_RECEIVED_INTENT;
    }

    /**
     * The "id" of a JSON object body, or null when the body is not one or has none.
     */
    static String idOf(String body) {
        // A parse failure gives null instead of throwing.
        try {
            return new JSONObject(body).optString("id", null);
        } catch (Exception e) {
            return null;
        }
    }
}
