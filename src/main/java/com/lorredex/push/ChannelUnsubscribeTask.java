/*
 * Unsubscribes from a channel topic off the main thread. doInBackground calls unsubscribe on the
 * client of the static PushConnectionManager connection, then refreshes the given manager's
 * subscriptions, and onPostExecute reports the result on the UI thread. Any exception in either
 * step is logged and passed to the callback's onFailure from the background thread, so
 * onSuccess(true) runs only when both steps finished without throwing.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class ChannelUnsubscribeTask extends AsyncTask<Void, Void, Boolean> {

    final String topic;
    final Callback callback;
    final PushConnectionManager connectionManager;
    
    ChannelUnsubscribeTask(PushConnectionManager connectionManager, String topic, Callback callback) {
        this.connectionManager = connectionManager;

        this.topic = topic;
        this.callback = callback;
    }

    protected final Boolean doInBackground(Void params[]) {
        boolean unsubscribed;

        try {
            PushConnectionManager.connection.client.unsubscribe(topic);
            PushConnectionManager.refreshSubscriptions(connectionManager);
            unsubscribed = true;
        } catch (Exception exception) {
            unsubscribed=false;
            AdpLogger.e(PushConnectionManager.TAG, "Unsubscribe Error ", exception);
            callback.onFailure(exception);
        }

        return Boolean.valueOf(unsubscribed);
    }

    protected final void onPostExecute(Boolean flag) {
        if (flag) {
            callback.onSuccess(true);
        }
    }
}
