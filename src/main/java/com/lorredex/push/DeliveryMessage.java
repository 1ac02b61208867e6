package com.lorredex.push;

/**
 * A delivery report that arrived on a delivery topic. Its id is the "id" of the JSON body.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String subject;
    private final String body;

    public DeliveryMessage(String subject, String body) {
        this.subject = subject;
        this.body = body;
        // The id comes only from the body; the subject takes no part in it.
        this.id = idOf(body);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_DELIVERY_RECEIVED_INTENT;
    }
}
