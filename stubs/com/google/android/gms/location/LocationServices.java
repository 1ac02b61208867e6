// Stand-in for Google Play services' LocationServices: the entry points of the fused location and geofencing
// APIs that this host serves from the device's android.location.LocationManager.
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
