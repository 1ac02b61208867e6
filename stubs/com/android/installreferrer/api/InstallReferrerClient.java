// Stand-in for the Play install referrer library's InstallReferrerClient. The device's store is the app's
// SharedPreferences file "install_referrer": "referrer" (String), "referrer_click_timestamp_seconds" and
// "install_begin_timestamp_seconds" (long). Connecting answers OK when the store holds a referrer and
// SERVICE_UNAVAILABLE otherwise.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("install_referrer", Context.MODE_PRIVATE);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = store().contains("referrer");
        // Reports at once, inside this call; the library reports OK only later, once its bind to
        // the store's service connects.
        listener.onInstallReferrerSetupFinished(connected
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            // The library throws IllegalStateException here, not RemoteException.
            throw new RemoteException("Not connected to the install referrer service");
        }
        SharedPreferences store = store();
        return new ReferrerDetails(store.getString("referrer", null),
                store.getLong("referrer_click_timestamp_seconds", 0),
                store.getLong("install_begin_timestamp_seconds", 0));
    }
}
