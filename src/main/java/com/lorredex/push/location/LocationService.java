/*
 * Receives location and geofence intents and forwards them to the LocationManager returned by
 * LocationManager.init. A location result is handed to the manager on the main thread, while
 * geofence enter and exit callbacks call the manager directly. Errors are only logged.
 */
package com.lorredex.push.location;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorredex.push.AdpLogger;
import com.google.android.gms.location.LocationResult;

public class LocationService extends GeoEventsIntentService {
    public LocationService() {
    }

    public LocationService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // extractResult returns null when the intent holds no location result, and then the
        // location step is skipped.
        final LocationResult result = LocationResult.extractResult(intent);
        if (result != null) {
            final Location location = result.getLastLocation();
            AdpLogger.d("LocationService", "FGEOFGEOFGEOFGEOFGEOFGEOFGEOFGEOFGEO onHandleIntent " + location);
            final LocationManager manager = LocationManager.init(getApplicationContext());
            // handleLocation runs later on the main looper rather than in this method, so the
            // location is kept in a final local for the Runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.handleLocation(location);
                }
            });
        }
        // The intent also goes to the superclass, whether or not it held a location result.
        super.onHandleIntent(intent);
    }

    @Override
    protected void onEnteredGeofences(String[] geofenceIDs, Location location) {
        // Logs the count and first ID, or "empty" for a null or zero-length array.
        Log.d("LocationService", "User entered to geo fence " + (geofenceIDs != null && geofenceIDs.length > 0 ? "size: " + geofenceIDs.length + " ,index_0: " + geofenceIDs[0] : "empty") + ". " +
                "onEnteredGeofences: called");
        LocationManager.init(getApplicationContext()).onEnteredGeofences(geofenceIDs, location);
    }

    @Override
    protected void onExitedGeofences(String[] geofenceIDs, Location location) {
        Log.d("LocationService", "User exited from geo fence. onExitedGeofences: called");
        LocationManager.init(getApplicationContext()).onExitedGeofences(geofenceIDs, location);
    }

    @Override
    protected void onError(int error) {
        Log.d("LocationService", "onError: called, errorCode: " + error);
    }
}
