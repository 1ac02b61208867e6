/*
 * Tracks screen on and off broadcasts in PushConnectionManager's static screenOn flag. Turning the
 * screen off cancels this manager's pending reconnects, and turning it on asks
 * PushConnectionManager to resume the connection.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {

    final PushConnectionManager connectionManager;
    
    ScreenStateReceiver(PushConnectionManager pushConnectionManager) {
        connectionManager = pushConnectionManager;
    }

    public final void onReceive(Context context, Intent intent) {
        // Actions other than screen off and screen on leave both the flag and the connection
        // unchanged.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            AdpLogger.i(PushConnectionManager.TAG, "Screen Off");
            PushConnectionManager.screenOn = false;
            connectionManager.cancelReconnect();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            AdpLogger.i(PushConnectionManager.TAG, "Screen On");
            PushConnectionManager.screenOn = true;
            PushConnectionManager.resumeConnection();
        }
    }
}
