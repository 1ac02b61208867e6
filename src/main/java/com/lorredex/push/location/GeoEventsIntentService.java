package com.lorredex.push.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Reads the geofencing event an intent carries and hands it to onEnteredGeofences,
 * onExitedGeofences or onError.
 */
public abstract class GeoEventsIntentService extends IntentService {
    /**
     * The name goes to IntentService, which gives it to its worker thread.
     */
    public GeoEventsIntentService() {
        this("GeoEventsIntentService");
    }

    public GeoEventsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands over a null intent when it is restarted without one.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Also null when the intent carries no geofencing event.
        if (event == null) {
            return;
        }
        // On error, no geofence or location is read.
        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }
        // The ids keep the order of the triggering geofences.
        List<Geofence> geofences = event.getTriggeringGeofences();
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        Location location = event.getTriggeringLocation();
        int transition = event.getGeofenceTransition();
        // Other transitions, such as dwell, are dropped without a call.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids, location);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(ids, location);
        }
    }

    protected abstract void onEnteredGeofences(String[] geofenceIDs, Location location);

    protected abstract void onExitedGeofences(String[] geofenceIDs, Location location);

    protected abstract void onError(int error);
}
