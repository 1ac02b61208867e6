/*
 * Listens for connectivity-change broadcasts and passes each one to a NetworkChangeListener while
 * a partial wake lock is held. The receiver registers itself in its constructor, first on the
 * application context and, if that throws, on the given context. It remembers which context
 * accepted the registration so that unregister removes it from the same one.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

    private NetworkChangeListener listener;
    private Context appContext;

    public NetworkConnectionIntentReceiver(Context context, NetworkChangeListener listener) {
        this.listener = listener;
        appContext = context;

        // With a null context the receiver is never registered and appContext stays null. A later
        // unregister then throws inside its own try block, and that exception is caught and
        // printed.
        if (context == null) {
            Log.w(AdpPushClient.TAG, "NetworkConnectionIntentReceiver: Context is null");
            return;
        }

        try {
            context.getApplicationContext()
            .registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // appContext is switched to the application context only after registration there
            // succeeds. If the fallback path runs instead, appContext stays the context that was
            // passed in.
            appContext = context.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired before the listener is called and released after it returns,
        // so the device stays awake while the listener runs synchronously.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
        wl.acquire();
        listener.onChange(context, intent);
        wl.release();
    }

    public void unregister() {
        try {
            appContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
