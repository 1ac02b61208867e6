/*
 * Tracks device location and geofences for the push client through one shared Google API client
 * that uses the fused location and geofencing APIs. Location updates and geofence transitions both
 * go by one PendingIntent to LocationService, and fixes and transitions come back in through
 * handleLocation, onEnteredGeofences and onExitedGeofences. handleLocation keeps the best fix and,
 * after a wait, updateStateAndSendLocation publishes it, then ends or reshapes the request by the
 * single or tracking mode kept in shared preferences. Geofence pushes reaching onEvent add or
 * remove fences, and per-fence messages and counts in preferences limit how many transition
 * notifications are shown. Work that needs a connection is held until onConnected runs.
 */
package com.lorredex.push.location;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorredex.push.AdpLogger;
import com.lorredex.push.AdpPushClient;
import com.lorredex.push.ChabokNotification;
import com.lorredex.push.PushMessage;
import com.lorredex.push.PushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * One-shot action that onConnected runs after a connection completes and then clears, so it
     * fires at most once per connect.
     */
    interface ConnectCallback {
        void onConnect();
    }

    public static final String LOCATION_KEY = "location-key";
    /**
     * Single shared manager created by init; the context of the first init call is the one kept
     * for its whole life.
     */
    private static LocationManager instance;
    private GoogleApiClient googleApiClient;
    /**
     * While true, stop() does nothing, which keeps updates running between publications;
     * disableBackgroundMode must come before stop() for stop() to take effect.
     */
    private boolean backgroundMode = false;
    private OnLocationUpdateListener listener;
    private ConnectCallback connectCallback;
    private LocationRequest locationRequest;

    private Context context;
    /**
     * Holds the state that must outlive this object: mode, tracking settings, listening start
     * time, per-fence messages and counts, and the callback intent URI.
     */
    SharedPreferences preferences;

    private Intent callbackIntent;
    /**
     * Best fix seen since listening last restarted; null means the next fix counts as the first
     * and schedules a delayed publication.
     */
    Location lastLocation;

    private long interval;
    private float distance;
    private LocationAccuracy accuracy;
    /**
     * Milliseconds to gather fixes before publishing the best one.
     */
    long waitDuration  = 1000L;
    /**
     * Set when handleLocation publishes on its own, so the delayed runnable scheduled for the
     * first fix does not publish again.
     */
    boolean locationTimedOut = false;

    /**
     * Takes seconds and stores milliseconds, e.g. 3 becomes 3000.
     */
    public void setWaitDurationBeforePublish(long waitDuration) {
        this.waitDuration = waitDuration * 1000;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static LocationManager init(Context context){
        AdpLogger.d(LocationManager.class.getSimpleName(), "Called init in LocationManager.");
        if (instance == null){
            instance = new LocationManager(context);
        }
        return instance;
    }

    private LocationManager(Context context){
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous; onConnected runs later and drains any work queued while
        // disconnected.
        googleApiClient.connect();
        AdpPushClient.get().addListener(this);
    }

    /**
     * Handles a push whose data holds a "geofence" object: with a "center" array it sets up a
     * fence, and with only an "id" it removes that fence. A missing id, r or count, or a wrong
     * type, throws JSONException, which is caught and printed, so no fence is set.
     */
    public void onEvent(PushMessage message){
        AdpLogger.d(LocationManager.class.getSimpleName(), "Got a push, is it a geofence?");
        if(message.getData() != null && message.getData().has("geofence")){
            AdpLogger.d(LocationManager.class.getSimpleName(), "Yes it is a geofence push");
            try {
                JSONObject fenceData = message.getData().getJSONObject("geofence");

                JSONArray center = fenceData.has("center") ? fenceData.getJSONArray("center") : null;

                if(center != null){

                    // Without an expire field, the fence lasts one hour from now.
                    long expire = (fenceData.has("expire") && fenceData.get("expire") != null) ?
                        fenceData.getLong("expire") :
                        Calendar.getInstance().getTime().getTime() + DateUtils.HOUR_IN_MILLIS;

                    AdpLogger.d(LocationManager.class.getSimpleName(), "setUpGeofence "+fenceData);
                    // Center is read as [latitude, longitude]; enter and exit texts default to
                    // "entering" and "exiting" when absent.
                    setUpGeofence(new GeofenceParams.Builder()
                            .setCenter(fenceData.getString("id"), center.optDouble(0), center.optDouble(1))
                            .setExpire(expire)
                            .setRadius(fenceData.getInt("r"))
                            .build(),
                        fenceData.has("enter") ? fenceData.getString("enter") : "entering",
                        fenceData.has("exit") ? fenceData.getString("exit") : "exiting",
                        fenceData.getInt("count"));
                }else if(fenceData.has("id")){
                    AdpLogger.d(LocationManager.class.getSimpleName(), "removeGeofenceById "+fenceData.getString("id"));
                    removeGeofenceById(fenceData.getString("id"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * expire is an absolute time in epoch milliseconds, turned into the relative duration the
     * geofencing API wants, e.g. expire = now + 3600000 gives 3600000 ms. An expire at or before
     * now does nothing at all: no fence and no saved messages.
     */
    public void setUpGeofence(GeofenceParams geofenceParams, String enter, String exit, int count){
        AdpLogger.d(LocationManager.class.getSimpleName(), "setUpGeofence: called");

        long currentTime = Calendar.getInstance().getTime().getTime();

        if(geofenceParams.getExpire() - currentTime > 0){
            long expire = geofenceParams.getExpire() - currentTime;
            final Geofence geofence = new Geofence.Builder()
                    .setRequestId(geofenceParams.getId())
                    .setCircularRegion(geofenceParams.getLatitude(), geofenceParams.getLongitude(), geofenceParams.getRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(expire)
                    .build();
            // Messages and count are keyed by fence id, so a later setup with the same id
            // overwrites them; a count of zero or less is not stored, so the first transition
            // removes the fence without a notification.
            if (!TextUtils.isEmpty(enter)) {
                preferences.edit().putString("enter_message" + geofenceParams.getId(), enter).apply();
            }
            if (!TextUtils.isEmpty(exit)) {
                preferences.edit().putString("exit_message" + geofenceParams.getId(), exit).apply();
            }
            if (count > 0) {
                preferences.edit().putInt("key_count" + geofenceParams.getId(), count).apply();
            }
            if (googleApiClient.isConnected()) {
                addGeofence(geofence);
            } else {
                // While disconnected, a listener waits for the LocationEvent that onConnected
                // sends, adds the fence once and unregisters itself.
                AdpPushClient.get().addListener((new Object() {
                    public final void onEvent(LocationEvent event) {
                        LocationManager.this.addGeofence(geofence);
                        AdpPushClient.get().removeListener(this);
                    }
                }));
                googleApiClient.connect();
            }
        }
    }

    public void removeGeofenceById(String requestId) {
        List<String> geofences = new ArrayList<>();
        geofences.add(requestId);
        removeGeofencesByIds(geofences);
    }

    /**
     * Does nothing while the client is disconnected; the result callback only logs.
     */
    public void removeGeofencesByIds(List<String> requestIds) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, requestIds).setResultCallback(new ResultCallback<Status>() {
                @Override
                public final void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        AdpLogger.d(LocationManager.class.getSimpleName(), "onResult: isSuccess");
                    } else {
                        AdpLogger.d(LocationManager.class.getSimpleName(), "onResult: failed");
                    }
                }
            });
        }
    }

    private void addGeofence(Geofence geofence) {
        final ArrayList<Geofence> geofences = new ArrayList<>();
        geofences.add(geofence);
        // Uses the same PendingIntent as location updates, so transitions reach LocationService
        // too; any listener is told when registration succeeds.
        LocationServices.GeofencingApi.addGeofences(googleApiClient,
                getGeofencingRequest(geofences), createLocationPendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
            @Override
            public final void onResult(Status status) {
                if (status.isSuccess()) {
                    AdpLogger.i("LocationManager", "Registering success geo fences");
                    if (LocationManager.this.listener != null) {
                        LocationManager.this.listener.onGeofencesRegisteredSuccessful();
                        return;
                    }
                    return;
                }
                AdpLogger.e("LocationManager", "Registering geo fences failed: " + status.getStatusMessage());
            }
        });
    }

    @NonNull
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }


    /**
     * Duration and interval are seconds and distance is meters, e.g. (3600, 60, 50). A first
     * high-accuracy fix is gathered and published, then updateStateAndSendLocation restarts
     * updates at 60000 ms and 50 m until 3600 s after start_time, and then stops them.
     */
    public void startTrackingMe(long duration, long interval,float distance) {
        AdpLogger.d(LocationManager.class.getSimpleName(), "startTrackingMe: called, duration: " + duration + " ,interval: " + interval);
        preferences.edit().putString("location_mode", "Tracking").apply();
        enableBackgroundMode();
        preferences.edit().putLong("duration", duration).apply();
        preferences.edit().putFloat("distance", distance).apply();
        preferences.edit().putLong("interval", interval).apply();
        preferences.edit().putLong("start_time", Calendar.getInstance().getTimeInMillis()).apply();
        // Clearing the cached fix makes the next fix start a fresh wait-and-publish cycle in
        // handleLocation.
        lastLocation = null;
        startDefaultLocationUpdates();
    }

    /**
     * Zero interval and distance ask for fixes as fast as the provider gives them, so a first fix
     * arrives quickly.
     */
    private  void startDefaultLocationUpdates(){

        LocationParams params = new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(0)
                .setInterval(0)
                .build();
        startLocationUpdates(params);

    }

    /**
     * Interval is in milliseconds and distance in meters, and they are kept for the getters. While
     * disconnected, the request is sent from connectCallback once connected; a second call before
     * that replaces the first callback, but both store locationRequest, so the newest request is
     * used.
     */
    public void startLocationUpdates(LocationParams params) {

        AdpLogger.d(LocationManager.class.getSimpleName(), "startLocationUpdates: called");

        interval = params.getInterval();
        distance = params.getDistance();
        accuracy = params.getAccuracy();

        LocationRequest request = LocationRequest.create()
                .setFastestInterval(interval)
                .setInterval(interval)
                .setSmallestDisplacement(distance);

        switch (params.getAccuracy()){
            case HIGH:
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case MEDIUM:
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case LOW:
                request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            case LOWEST:
                request.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            // Any other value leaves the LocationRequest default priority.
            default:
                break;
        }

        locationRequest = request;

        if (googleApiClient.isConnected()){
            requestFusedLocationUpdates();
        }else {

            connectCallback = new ConnectCallback() {
                @Override
                public void onConnect() {
                    requestFusedLocationUpdates();
                }
            };
            googleApiClient.connect();
        }
    }



    /**
     * Sets single mode so that, after the first publication, updateStateAndSendLocation stops
     * updates again. Within a tracking window the call is ignored.
     */
    public void requestSingleLocation(final LocationListener listener) {
        if (isInTrackingMode()) {
            AdpLogger.d(LocationManager.class.getSimpleName(), "requestSingleLocation is ignored when in tracking mode!");
        } else {
            AdpLogger.d(LocationManager.class.getSimpleName(), "requestSingleLocation: called");
            preferences.edit().putString("location_mode", "Single").apply();
            enableBackgroundMode();
            lastLocation = null;
            startDefaultLocationUpdates();
        }
    }

    /**
     * Starts the wait window that handleLocation measures against waitDuration.
     */
    void saveListeningStartTime() {
        preferences.edit().putLong("listening_start_time", Calendar.getInstance().getTimeInMillis()).apply();
    }

    public void connect() {
        AdpLogger.d(LocationManager.class.getSimpleName(), "connect: ");
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Re-sends locationRequest, so startLocationUpdates must have set it earlier.
     */
    public void resume() {

        AdpLogger.d(LocationManager.class.getSimpleName(), "resume Connected=" + googleApiClient.isConnected());

        if (googleApiClient.isConnected()){
            requestFusedLocationUpdates();
        }else {
            connectCallback = new ConnectCallback() {
                @Override
                public void onConnect() {
                    requestFusedLocationUpdates();
                }
            };
            googleApiClient.connect();
        }
    }

    /**
     * Acts only when connected and background mode is off: it removes updates for the shared
     * PendingIntent, and the client is disconnected once removal succeeds.
     */
    public void stop() {
        AdpLogger.d(LocationManager.class.getSimpleName(), "stop");

        if (googleApiClient != null && googleApiClient.isConnected()) {

            DisconnectCallback disconnectCallback = new DisconnectCallback() {
                @Override
                public void onSuccess() {
                    AdpLogger.d(LocationManager.class.getSimpleName(), "onResult: disconnect client");
                    if (googleApiClient != null) {
                        googleApiClient.disconnect();
                    }
                }
            };

            ResultHandler resultHandler = new ResultHandler(1, disconnectCallback);

            // With background mode on, stop() neither removes updates nor disconnects. The
            // disconnect is run from the callback given to resultHandler, not directly.
            if (!backgroundMode) {

                AdpLogger.d(LocationManager.class.getSimpleName(), "stopService: called");
                PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, createLocationPendingIntent());
                resultHandler.check(result);
            }
        }
    }

    public boolean isConnected(){
        return googleApiClient.isConnected();
    }

    /**
     * Either fine or coarse permission is enough; with neither, the request is skipped and only a
     * warning is logged.
     */
    private void requestFusedLocationUpdates(){

        AdpLogger.d(LocationManager.class.getSimpleName(), "start: called, backgoundMode: " + backgroundMode);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AdpLogger.w(LocationManager.class.getSimpleName(),"Permission check failed. Please handle it in your app before setting up location");
            return;
        }

        AdpLogger.d(LocationManager.class.getSimpleName(), "startService: Creating location service request");
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, createLocationPendingIntent());

    }

    /**
     * Request code 1 and the same intent yield an equal PendingIntent on every call, which is how
     * stop() can remove the updates this registered.
     */
    private PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(context, LocationService.class);
        return PendingIntent.getService(context, 1, intent, 0);
    }

    /**
     * Returns the cached best fix first; otherwise asks the fused provider, which needs a
     * connection and a location permission, and returns null when any of these is missing.
     */
    public Location getLastLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AdpLogger.e(LocationManager.class.getSimpleName(), "No permission available to get last location");
                return null;
            }

            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (location != null ) {
                return location;
            }
            AdpLogger.e(LocationManager.class.getSimpleName(), "No location from fused getLastLocation");
        }
        return null;
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {

        AdpLogger.d(LocationManager.class.getSimpleName(), "onConnected: called");

        // The geofence listener queued by setUpGeofence waits for this event.
        AdpPushClient.get().notify(LocationEvent.CONNECTED);

        if (connectCallback != null) {
            connectCallback.onConnect();
            connectCallback = null;
        }

        if (this.listener != null) {
            this.listener.onConnected(bundle);
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (this.listener != null) {
            this.listener.onSuspended();
        }
        AdpLogger.d(LocationManager.class.getSimpleName(), "onConnectionSuspended: ");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (this.listener != null){
            this.listener.onConnectionFailed(connectionResult);
        }
        AdpLogger.d(LocationManager.class.getSimpleName(), "onConnectionFailed: ");
    }

    /**
     * Publishes lastLocation, which must be non-null (both callers check it), to the callback
     * intent, the push client and the listener, then changes the request by mode. Saving the
     * listening start time resets the wait window, so the next publication comes at least
     * waitDuration after this one.
     */
    final void updateStateAndSendLocation() {

        AdpLogger.d(LocationManager.class.getSimpleName(), "updateStateAndSendLocation: called");
        // After a new instance the field is empty, so the URI saved by addCallbackIntent is parsed
        // back.
        if (callbackIntent == null) {
            callbackIntent = restoreCallbackIntent();
        }
        if (callbackIntent != null) {
            sendPendingIntent(lastLocation);
        }

        AdpPushClient.get().notify(lastLocation);

        JSONObject geo;

        try {
            Location loc = lastLocation;
            geo = new JSONObject();
            geo.put("lat",loc.getLatitude());
            geo.put("lng",loc.getLongitude());
            geo.put("ts",loc.getTime());

            // Sent as the "geo" event with lat, lng and ts, where ts is the fix time in epoch
            // milliseconds.
            AdpPushClient.get().publishBackground("geo", geo);
        } catch (JSONException e) {
            AdpLogger.e(LocationManager.class.getSimpleName(), "Cant publish geo location event ", e);
        }

        saveListeningStartTime();

        if (listener != null) {
            listener.onLocationUpdated(lastLocation);
        }

        if (isInTrackingMode()) {
            AdpLogger.d(LocationManager.class.getSimpleName(), "updateStateAndSendLocation: isInTrackingMode");
            // Runs only once per tracking session: the runnable clears the mode, so later fixes in
            // the window skip this branch and updates keep running.
            if ("Tracking".equalsIgnoreCase(preferences.getString("location_mode", ""))) {
                disableBackgroundMode();
                // Background mode is off first so stop() really removes the default high-accuracy
                // updates before the slower tracking request replaces them.
                stop();
                // Handler posts to the calling thread's Looper, so this must run on a thread that
                // has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        preferences.edit().putString("location_mode", "").apply();
                        float distance = LocationManager.this.preferences.getFloat("distance", 0);
                        long interval = LocationManager.this.preferences.getLong("interval", 0);

                        // Here, we make interval millisecond.
                        LocationParams params = new LocationParams.Builder()
                                .setAccuracy(LocationAccuracy.HIGH)
                                .setDistance(distance)
                                .setInterval(interval * 1000)
                                .build();
                        enableBackgroundMode();
                        startLocationUpdates(params);
                    }
                }, 500);
                return;
            }
        } else if ("Single".equalsIgnoreCase(preferences.getString("location_mode", ""))
                || preferences.getLong("duration", 0) != 0) {
            AdpLogger.d(LocationManager.class.getSimpleName(), "updateStateAndSendLocation: time elapsed, provider: " + lastLocation.getProvider() + " ," + lastLocation);
            preferences.edit().putString("location_mode", "").apply();

            disableBackgroundMode();
            stop();
            AdpPushClient.get().notify(LocationMode.TRACKING_STOPPED);

            if (preferences.getLong("duration", 0) != 0) {
                preferences.edit().putLong("duration", 0).apply();
                AdpLogger.d(LocationManager.class.getSimpleName(), "updateStateAndSendLocation, tracking stopped");
            }

            // When the push client is in the background, the push service is also told to
            // disconnect.
            if(AdpPushClient.get().isBackground()){
                PushService.performAction(context, "DISCONNECT");
            }

        }



    }

    /**
     * True while start_time + duration * 1000 lies ahead, e.g. duration 3600 stays true for one
     * hour after startTrackingMe; a duration of 0 is never tracking.
     */
    private boolean isInTrackingMode() {
        long duration = preferences.getLong("duration", 0);
        long start = preferences.getLong("start_time", 0);
        // Duration is in seconds.
        return duration > 0 && (Calendar.getInstance().getTimeInMillis() - start < duration * 1000L);
    }

    public void enableLocationOnLaunch() {
        if (isInTrackingMode()) {
            AdpLogger.d(LocationManager.class.getSimpleName(), "enableLocationOnLaunch is ignored when in tracking mode!");
        } else {
            // The listener only logs; the fix itself is published through handleLocation and
            // updateStateAndSendLocation.
            requestSingleLocation(new LocationListener() {
                @Override
                public final void onLocationChanged(Location location) {
                    AdpLogger.d(LocationManager.class.getSimpleName(), "onLocationChanged for enableLocationOnLaunch called");
                }
            });
        }
    }


    /**
     * Only one listener is held; a new one replaces the previous.
     */
    public void addListener(OnLocationUpdateListener listener){
        this.listener = listener;
    }

    public void removeListener(){
        this.listener = null;

    }

    /**
     * Interval in milliseconds from the last startLocationUpdates call, 0 before any.
     */
    public long getIntervel(){
        return interval;
    }

    public float getDistance(){
        return distance;
    }

    public LocationAccuracy getAccuracy(){
        return accuracy;
    }

    public void enableBackgroundMode(){
        backgroundMode = true;
    }

    public void disableBackgroundMode(){
        AdpLogger.d(LocationManager.class.getSimpleName(), "disableBackgroundMode: called");
        backgroundMode = false;
    }

    public boolean isBackgoundModeEnabled(){
        return backgroundMode;
    }

    /**
     * Each transition with a count above zero shows a notification and lowers the count, shared
     * with exits, e.g. count 2 gives notifications for the first two transitions, and the third
     * removes the saved count, the enter message and the fence. An id with no saved count is
     * removed at once.
     */
    public void onEnteredGeofences(String[] geofenceIds, Location location) {
        AdpLogger.d(LocationManager.class.getSimpleName(), "onEnteredGeofences: called");
        for (String id : geofenceIds) {
            int count = preferences.getInt("key_count" + id, 0);
            if (count > 0) {
                AdpLogger.d(LocationManager.class.getSimpleName(), "onEnteredGeofences: count: " + count + "location = " + location);
                String message = preferences.getString("enter_message" + id, "");
                // The tag joins id and count, e.g. "shop" with count 3 becomes "shop3", so each
                // remaining count gives a different tag.
                showGeofenceNotification(id + count, id, message);
                preferences.edit().putInt("key_count" + id, count - 1).apply();
            } else {
                preferences.edit().remove("key_count" + id).apply();
                preferences.edit().remove("enter_message" + id).apply();
                removeGeofenceById(id);
            }
        }
    }

    /**
     * Same counting as onEnteredGeofences, but with the exit message; enters and exits draw on the
     * same count.
     */
    public void onExitedGeofences(String[] geofenceIds, Location location) {
        for (String id : geofenceIds) {
            int count = preferences.getInt("key_count" + id, 0);
            if (count > 0) {
                AdpLogger.d(LocationManager.class.getSimpleName(), "onExitedGeofences: count: " + count);
                String message = preferences.getString("exit_message" + id, "");
                showGeofenceNotification(id + count, id, message);
                preferences.edit().putInt("key_count" + id, count - 1).apply();
            } else {
                preferences.edit().remove("key_count" + id).apply();
                preferences.edit().remove("exit_message" + id).apply();
                removeGeofenceById(id);
            }
        }
    }

    /**
     * Tapping opens the push client's activity class, with CLEAR_TOP and SINGLE_TOP, reusing an
     * instance already on top.
     */
    private void showGeofenceNotification(String tag, String title, String message) {

        Class activityClass = AdpPushClient.get().getActivityClass();

        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Keeping the low 28 bits makes the int non-negative, and it changes with the current
        // millisecond, giving a different request code to each call.
        int id = (int) (System.currentTimeMillis() & 0xFFFFFFFL);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default").setContentTitle(title).setContentText(message).setContentIntent(contentIntent).setAutoCancel(true);

        // Any exception here, such as a missing package entry, is printed, and the builder is
        // still used with whatever was set before the failure.
        try {

            builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }


            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message)
                    .setBigContentTitle(title));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
            Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon);

            builder.setLargeIcon(imageBitmap);
            // The silhouette icon is used from Lollipop on, and the normal notification icon
            // before that.
            builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? AdpPushClient.get().getNotificationIconSilhouette()
                    : AdpPushClient.get().getNotificationIcon());

        }catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChabokNotification notification = new ChabokNotification(tag, title, message, 0);

        // Nothing is shown unless the push client's prepareNotification returns true.
        if (notificationManager != null && AdpPushClient.get().prepareNotification(notification,builder)) {
            notificationManager.notify(0, builder.build());
        }
    }


    /**
     * Wraps the fix in a bundle under LOCATION_KEY and starts the callback intent as a service, so
     * that intent must name a service.
     */
    private  void sendPendingIntent(Location location) {

        AdpLogger.d(LocationManager.class.getSimpleName(), "sendPendingIntent: called");

        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable(LOCATION_KEY, location);

            callbackIntent.putExtras(bundle);
            // Request code 0 keeps this PendingIntent apart from the LocationService one, which
            // uses 1; updating it hands on this location, not the one it was first made with.
            PendingIntent.getService(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is saved as a URI so updateStateAndSendLocation can restore it after a new
     * instance.
     */
    public void addCallbackIntent(Intent intent) {
        callbackIntent = intent;
        String uri = intent.toUri(0);
        preferences.edit().putString("host_intent_uri_key", uri).apply();
    }

    public void removeCallbackIntent() {
        callbackIntent = null;
        preferences.edit().remove("host_intent_uri_key").apply();
    }

    @Nullable
    private Intent restoreCallbackIntent() {
        String uri = preferences.getString("host_intent_uri_key", "");
        AdpLogger.d(LocationManager.class.getSimpleName(), "restoreIntent: uri: " + uri);
        if (!TextUtils.isEmpty(uri)) {
            try {
                return Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Runs for each incoming fix. With waitDuration 1000: a first fix at t=0 records the start and
     * schedules a publication at 1500; a fix at t=1200 has elapsed 1200 > 1000, so it publishes at
     * once and sets locationTimedOut, and the runnable at 1500 does nothing. If no second fix
     * arrives, the runnable publishes at 1500.
     */
    void handleLocation(Location location) {
        AdpLogger.d(LocationManager.class.getSimpleName(), "handleLocation, provider: " + location.getProvider() + " ," + location);

        // First fix since listening started: publish the best location after the wait duration.
        if (lastLocation == null) {
            saveListeningStartTime();
            locationTimedOut = false;
            // Posts to the calling thread's Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!locationTimedOut && lastLocation != null) {
                        AdpLogger.d(LocationManager.class.getSimpleName(), "run: call updateStateAndSendLocation() from handler's runnable");
                        updateStateAndSendLocation();
                    }
                }
            }, waitDuration + 500L);
        }

        // Keeps the better of the new fix and the cached one by isBetterLocation.
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
        }

        long listeningStartTime = preferences.getLong("listening_start_time", 0L);
        long elapsed = Calendar.getInstance().getTimeInMillis() - listeningStartTime;
        // A zero listening start time means the window was never started, so nothing is published
        // here.
        if (lastLocation != null && listeningStartTime != 0L && elapsed > waitDuration) {
            locationTimedOut = true;
            updateStateAndSendLocation();
        }
    }

    // Prefers newer fixes (more than two minutes apart) and otherwise more accurate ones.
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Two minutes is 120000 ms. Within that span, e.g. a cached fix at 20 m and a new one 30 s
        // later at 50 m from the same provider: accuracyDelta is 30, less accurate but not by more
        // than 200, and newer with the same provider, so it is taken; from another provider it is
        // not. A fix three minutes newer is always taken.
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast to int drops the fraction, so accuracies within 1 m, e.g. a delta of 0.7, count
        // as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        String provider = location.getProvider();
        String currentProvider = currentBestLocation.getProvider();
        // Two null providers count as the same.
        boolean isFromSameProvider = provider == null ? currentProvider == null : provider.equals(currentProvider);

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

}
