package com.lorredex.push;

import android.os.AsyncTask;

final class PushConnectionManager$15 extends AsyncTask<Void, Void, Boolean> {

    final String eventName;
    final Callback callback;
    final PushConnectionManager connectionManager;
    
    PushConnectionManager$15(PushConnectionManager connectionManager, String s, Callback callback) {
        this.connectionManager = connectionManager;

        eventName = s;
        this.callback = callback;
    }

    protected final Boolean doInBackground(Void params[]) {
        boolean isRegistered;

        try {
            PushConnectionManager.connection.client.unsubscribe(eventName);
            PushConnectionManager.refreshSubscriptions(connectionManager);
            isRegistered = true;
        } catch (Exception exception) {
            isRegistered=false;
            AdpLogger.e(PushConnectionManager.TAG, "Unsubscribe Error ", exception);
            callback.onFailure(exception);
        }

        return Boolean.valueOf(isRegistered);
    }

    protected final void onPostExecute(Boolean flag) {
        if (flag) {
            callback.onSuccess(true);
        }
    }
}
