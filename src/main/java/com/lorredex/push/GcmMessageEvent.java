package com.lorredex.push;

import android.content.Intent;

/**
 * A push message that arrived through Google's messaging, with the intent that carried it.
 */
public class GcmMessageEvent {
    private final Intent intent;

    public GcmMessageEvent(Intent intent) {
        // The intent is kept as given, not copied.
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
