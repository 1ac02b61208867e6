package com.lorredex.push;

import android.net.Uri;

/**
 * Receives a deferred deep link (returns true to have it launched) and the referral label.
 */
public interface DeferredDataListener {
    /**
     * Returning false asks for the link not to be launched.
     */
    boolean launchReceivedDeeplink(Uri uri);

    void onReferralReceived(String referralLabel);
}
