package com.lorredex.push;

import android.content.Context;

/**
 * The advertising id and ad tracking setting of Google Play services, read through
 * AdvertisingIdProvider; each is null when it cannot be read.
 */
final class PlayServicesInfoHelper {

    static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) {
        // Two separate reads, so either value may be null while the other is set.
        return new GooglePlayServicesInfo(AdvertisingIdProvider.getAdvertisingId(context),
                AdvertisingIdProvider.isAdTrackingEnabled(context));
    }

    static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        /**
         * A Boolean, so that null can stand for a setting that could not be read.
         */
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        String getGpsAdid() {
            return gpsAdid;
        }

        Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
