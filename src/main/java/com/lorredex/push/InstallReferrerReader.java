/*
 * Reads the Play install referrer once and passes the referrer string and its two timestamps to a
 * ReferrerCallback. The constructor schedules the first startConnection on a Timer right away. The
 * Install Referrer client then reports back through onInstallReferrerSetupFinished or
 * onInstallReferrerServiceDisconnected. Retryable outcomes go through scheduleRetry, which queues
 * another startConnection on the same Timer. referrerRead stops new connections once the callback
 * has run. Non-retry outcomes and an exhausted retry limit close the client and cancel the timer.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallReferrerReader implements InstallReferrerStateListener {
    private final Context context;
    private final ReferrerCallback referrerCallback;

    /**
     * Runs the first attempt and every retry. Once cancelled, a Timer takes no further tasks.
     */
    private Timer retryTimer;
    /**
     * Counts retries already scheduled; scheduleRetry keeps it at no more than 2.
     */
    private int retryCount;
    private InstallReferrerClient referrerClient;
    /**
     * Set only after the callback has received a referrer. It is checked before building a new
     * client and before scheduling a retry.
     */
    private final AtomicBoolean referrerRead;

    public InstallReferrerReader(Context context, ReferrerCallback referrerCallback) {
        this.retryTimer = new Timer();
        this.context = context;
        this.referrerCallback = referrerCallback;
        this.referrerRead = new AtomicBoolean(false);

        // A delay of 0 runs the first attempt on the timer thread as soon as possible, not on the
        // constructor's caller.
        retryTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                startConnection();
            }
        }, 0);

        retryCount = 0;
    }

    /**
     * With an existing client, it first tries a reflective no-argument startConnection and returns
     * if that succeeds. On failure, or with no client, any old client is closed. Then, unless the
     * referrer was already read or context is null, a new client is built with this object as the
     * listener.
     */
    public void startConnection() {
        if (referrerClient != null) {
            try {
                AdvertisingIdProvider.invokeMethod(referrerClient, "startConnection");
                return;
            } catch (Exception e) {
                AdpLogger.e(AdpLogger.TAG, "Call to Play startConnection error: " + e.getMessage(), e);
            }
        }

        closeReferrerClient();

        if (referrerRead.get()) {
            AdpLogger.d(AdpLogger.TAG, "Install referrer has already been read");
        } else if (context != null) {

            try {
                referrerClient = InstallReferrerClient.newBuilder(context).build();
                // The result arrives later through the listener methods, not as a return value.
                referrerClient.startConnection(this);
            } catch (Exception exception) {
                AdpLogger.e(AdpLogger.TAG, "startConnection error (" + exception.getMessage() +
                        ") thrown by (" + exception.getClass().getCanonicalName() + ")", exception);
            }
        }
    }

    private void closeReferrerClient() {
        if (referrerClient == null) {
            return;
        }
        try {
            AdvertisingIdProvider.invokeMethod(referrerClient, "endConnection");
            AdpLogger.d(AdpLogger.TAG, "Install Referrer API connection closed");
        } catch (Exception e) {
            AdpLogger.d(AdpLogger.TAG, "closeReferrerClient error " + e.getMessage() + "thrown by " + e.getClass().getCanonicalName());
        }
        // Cleared even when endConnection fails, so a later startConnection builds a new client
        // instead of reusing this one.
        referrerClient = null;
    }

    public void onInstallReferrerSetupFinished(int responseCode) {

        boolean doRetry = false;

        switch (responseCode) {
            // All but OK, FEATURE_NOT_SUPPORTED and unknown codes retry.
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                AdpLogger.d(AdpLogger.TAG, "Play Store service is not connected now. Retrying ...");
                doRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // getInstallReferrer may throw RemoteException. That case sets doRetry instead
                    // of reporting a referrer.
                    ReferrerDetails details = referrerClient.getInstallReferrer();
                    String referrer = details.getInstallReferrer();
                    long refClickTime = details.getReferrerClickTimestampSeconds();
                    long installBeginTime = details.getInstallBeginTimestampSeconds();

                    referrerCallback.onInstallReferrerRead(
                            referrer,
                            refClickTime,
                            installBeginTime
                    );

                    // Set only after the callback returns. From then on, startConnection and
                    // scheduleRetry stop without reconnecting.
                    referrerRead.set(true);
                    AdpLogger.d(AdpLogger.TAG, "Install Referrer read successfully. Closing connection");
                } catch (RemoteException exception) {
                    AdpLogger.e(AdpLogger.TAG, "Couldn't get install referrer from client (" + exception.getMessage() + "). Retrying...", exception);
                    doRetry = true;
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                AdpLogger.d(AdpLogger.TAG, "Could not initiate connection to the Install Referrer service. Retrying...");
                doRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                AdpLogger.d(AdpLogger.TAG, "Install Referrer API not supported by the installed Play Store app. Closing connection");
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                AdpLogger.d(AdpLogger.TAG, "Install Referrer API general errors caused by incorrect usage. Retrying...");
                doRetry = true;
                break;
            default:
                AdpLogger.d(AdpLogger.TAG, "Unexpected response code of install referrer response: " + responseCode + ". Closing connection");
                break;
        }

        if (doRetry) {
            scheduleRetry();
        } else {
            closeReferrerClient();
            // Cancelling also drops any retry still queued on this timer.
            retryTimer.cancel();
        }
    }

    /**
     * A lost connection counts against the same retry limit as failed setup codes.
     */
    public void onInstallReferrerServiceDisconnected() {
        AdpLogger.d(AdpLogger.TAG, "Connection to install referrer service was lost. Retrying ...");
        scheduleRetry();
    }

    /**
     * Allows at most 2 retries, 3 seconds apart, so 3 attempts in total; past the limit the client
     * is closed.
     */
    private void scheduleRetry() {
        if (referrerRead.get()) {
            AdpLogger.d(AdpLogger.TAG, "Install referrer has already been read");
            closeReferrerClient();
            return;
        }

        // Trace: with retryCount 0 and then 1, the check passes and the count becomes 1 and then
        // 2. The next call sees 3 > 2 and stops, giving the first attempt plus two retries.
        if (retryCount + 1 > 2) {
            AdpLogger.d(AdpLogger.TAG, "Limit number of retry of 2 for install referrer surpassed");
            closeReferrerClient();
            retryTimer.cancel();
            return;
        }

        retryCount++;
        AdpLogger.d(AdpLogger.TAG, "Retry number " + retryCount + " to connect to install referrer API");

        // The 3000 ms delay runs on the same timer thread, which then calls startConnection again.
        retryTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                startConnection();
            }
        }, 3000);
    }
}
