// Stand-in for Google Play services' geofencing API: keeps the fences added, listens to the device's
// android.location.LocationManager while any are kept, and on each fix that takes the device into or out of a
// fence's circle sends that fence's PendingIntent an intent that GeofencingEvent reads. Expired fences drop.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        final long expiresAt;
        /** Null until the first fix after the fence was added. */
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger, long expiresAt) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = expiresAt;
        }
    }

    private final List<Fence> fences = new ArrayList<>();
    private Context context;
    private LocationManager listening;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }
    };

    /**
     * Each call reports success, with no cap on how many fences are kept. Play services answers
     * with an error status once an app would hold more than 100 fences.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent intent) {
        context = client.getContext();
        long now = SystemClock.elapsedRealtime();
        for (Geofence geofence : request.geofences) {
            remove(geofence.requestId);
            long expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : now + geofence.expirationDuration;
            fences.add(new Fence(geofence, intent, request.initialTrigger, expiresAt));
        }
        listenWhileFencesKept();
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String id : requestIds) {
            remove(id);
        }
        listenWhileFencesKept();
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    private void remove(String requestId) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            if (it.next().geofence.requestId.equals(requestId)) {
                it.remove();
            }
        }
    }

    private void listenWhileFencesKept() {
        if (!fences.isEmpty() && listening == null) {
            listening = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listening.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } else if (fences.isEmpty() && listening != null) {
            listening.removeUpdates(listener);
            listening = null;
        }
    }

    private synchronized void check(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (now >= fence.expiresAt) {
                it.remove();
                continue;
            }
            Geofence geofence = fence.geofence;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            // Only enter and exit are worked out, so a fence that asks for the dwell transition
            // never reports one here. Play services reports dwell after the fence's loitering
            // delay.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            boolean changed = fence.inside == null ? (fence.initialTrigger & transition) != 0 : fence.inside != inside;
            fence.inside = inside;
            if (changed && (geofence.transitionTypes & transition) != 0) {
                send(fence, transition, location);
            }
        }
        listenWhileFencesKept();
    }

    private void send(Fence fence, int transition, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_IDS, new String[]{fence.geofence.requestId});
        fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            fence.intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent has no one left to tell.
        }
    }
}
