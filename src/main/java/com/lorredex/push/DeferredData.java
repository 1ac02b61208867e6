package com.lorredex.push;

import android.net.Uri;

/**
 * Deferred deep link and referral label of an install, as the server gives them.
 */
public class DeferredData {
    private final Uri deepLink;
    private final String label;

    /**
     * Either value may be null when the server sends none; see Installation.deferredDeepLink.
     */
    public DeferredData(Uri deepLink, String label) {
        this.deepLink = deepLink;
        this.label = label;
    }

    public Uri getDeepLink() {
        return deepLink;
    }

    public String getLabel() {
        return label;
    }
}
