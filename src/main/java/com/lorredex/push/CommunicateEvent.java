package com.lorredex.push;

import org.json.JSONObject;

/**
 * Event data for PendingEventSender: the JSON to store and send, and what happened to it.
 */
public class CommunicateEvent {
    public final JSONObject data;
    /**
     * The caller's object is kept, not copied, so later changes to it show here.
     */
    public final PushEventType status;

    public CommunicateEvent(JSONObject data, PushEventType status) {
        this.data = data;
        this.status = status;
    }
}
