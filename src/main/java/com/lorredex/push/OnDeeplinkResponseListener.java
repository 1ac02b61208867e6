package com.lorredex.push;

import android.net.Uri;

/**
 * Receives a deferred deep link; returns true to have it launched.
 */
public interface OnDeeplinkResponseListener {
    /**
     * Returning false asks for the link not to be launched.
     */
    boolean launchReceivedDeeplink(Uri uri);
}
