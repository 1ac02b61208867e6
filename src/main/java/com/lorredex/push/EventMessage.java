package com.lorredex.push;

/**
 * An event that arrived on an event topic (app/{appId}/event/{eventName}/{subject}). Its id is the
 * "id" of the JSON body.
 */
public class EventMessage extends ChabokMessage {
    private final String eventName;
    private final String subject;
    private final String body;

    public EventMessage(String eventName, String subject, String body) {
        this.eventName = eventName;
        this.subject = subject;
        this.body = body;
        // The id comes only from the body; the event name and subject are kept as given.
        this.id = idOf(body);
    }

    public String getEventName() {
        return eventName;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
