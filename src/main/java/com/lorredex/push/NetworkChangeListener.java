package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Called by NetworkConnectionIntentReceiver on each connectivity change.
 */
public interface NetworkChangeListener {
    /**
     * Called both when a network appears and when it goes away.
     */
    void onChange(Context context, Intent intent);
}
