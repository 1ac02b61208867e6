package com.lorredex.push.location;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface OnLocationUpdateListener {
    void onLocationUpdated(Location location);

    void onGeofencesRegisteredSuccessful();

    void onConnected(Bundle bundle);

    void onSuspended();

    void onConnectionFailed(ConnectionResult connectionResult);
}
