/*
 * Reacts to connectivity changes for a PushConnectionManager: if the manager reports a network it
 * reconnects, otherwise it cancels any pending reconnect.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

final class NetworkStateCallback implements NetworkChangeListener {

    final PushConnectionManager connectionManager;
    
    NetworkStateCallback(PushConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public final void onChange(Context context, Intent intent) {
        // Locking on the PushConnectionManager class makes the availability check and the
        // reconnect or cancel one step, as seen by other code that synchronizes on that class.
        synchronized (PushConnectionManager.class) {
            if (PushConnectionManager.isNetworkAvailable(connectionManager)) {
                AdpLogger.i(PushConnectionManager.TAG, "Network available");
                PushConnectionManager.reconnect(connectionManager);
            } else {
                AdpLogger.i(PushConnectionManager.TAG, "Network un-available");
                connectionManager.cancelReconnect();
            }
        }
    }
}
