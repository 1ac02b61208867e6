package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class PushConnectionManager$6 extends AsyncTask<Void, Void, Boolean> {

    final String eventName;
    final Callback callback;
    final PushConnectionManager connectionManager;
    
    PushConnectionManager$6(PushConnectionManager connectionManager, String s, Callback callback) {
        this.connectionManager = connectionManager;

        eventName = s;
        this.callback = callback;
    }

    protected final Boolean doInBackground(Void params[]) {
        boolean isRegistered;

        try {
            Log.d(PushConnectionManager.TAG, "Subscribing on event " + eventName);
            PushConnectionManager.connection.client.unsubscribe(eventName);
            PushConnectionManager.refreshSubscriptions(connectionManager);
            isRegistered = true;
        } catch (Exception exception) {
            isRegistered=false;
            AdpLogger.e(PushConnectionManager.TAG, "unSubscription Error ", exception);
            callback.onFailure(exception);
        }

        return Boolean.valueOf(isRegistered);
    }

    protected final void onPostExecute(Boolean flag) {
        if (flag) {
            callback.onSuccess("true");
        }
    }
}
