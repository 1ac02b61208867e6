// Stand-in for Google Play services' fused location API: each request listens to the device's
// android.location.LocationManager and sends every fix to the request's PendingIntent as a LocationResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, android.location.LocationListener> requests = new HashMap<>();

    public synchronized PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                                     final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        removeLocationUpdates(client, callbackIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fillIn = new Intent();
                new LocationResult(Collections.singletonList(location)).writeTo(fillIn);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, callbackIntent);
                }
            }
        };
        requests.put(callbackIntent, listener);
        platform(context).requestLocationUpdates(request.getProvider(), request.getInterval(),
                request.getSmallestDisplacement(), listener, Looper.getMainLooper());
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        android.location.LocationListener listener = requests.remove(callbackIntent);
        if (listener != null) {
            platform(client.getContext()).removeUpdates(listener);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    /**
     * Only the GPS provider's last known fix is read here, so this gives null whenever GPS has
     * none, even if another provider has a fix. Play services instead returns the most recent
     * location available from any of its sources.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return platform(client.getContext()).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private static LocationManager platform(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
