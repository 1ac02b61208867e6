/*
 * Checks the library's LocationManager on Robolectric's location and notification shadows. It
 * covers the gps requests the manager makes to the platform, fixes reaching listeners, callback
 * intents and the backend, timed tracking, geofences delivered by push, stop and resume, and which
 * fix is kept as best. start installs a Play services package entry and waits for the manager to
 * connect, and online opens MainActivity and waits for registration and a CONNECTED status. fix
 * feeds simulated fixes and elapse moves the main looper's clock. The geofence tests count pushes
 * and echoed geofence messages in two fields, so each push waits for its own echo.
 */
package com.lorredex.push.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushMessage;
import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** The app's service that addCallbackIntent names. */
    public static class CallbackService extends Service {
        static final List<Intent> received = new ArrayList<>();

        @Override
        public int onStartCommand(Intent intent, int flags, int id) {
            received.add(intent);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Keeps each location in arrival order; the other callbacks are not checked.
     */
    static class Updates implements OnLocationUpdateListener {
        final List<Location> locations = new ArrayList<>();

        public void onLocationUpdated(Location location) {
            locations.add(location);
        }

        public void onGeofencesRegisteredSuccessful() {
        }

        public void onConnected(Bundle bundle) {
        }

        public void onSuspended() {
        }

        public void onConnectionFailed(ConnectionResult result) {
        }
    }

    /**
     * The platform location service; its shadow lets the tests push fixes and read the requests
     * the manager made.
     */
    private final android.location.LocationManager device =
            (android.location.LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);

    /** A device with Play services: the app inits the location manager, which connects. */
    private LocationManager start(boolean permitted) {
        Application app = Host.app();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 12451000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // Registering a Play services package entry makes the device look as if it has Play
        // services.
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Fine location is granted only on request; the permission test passes false and expects
        // no requests.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = LocationManager.init(app);
        Host.runUntil("the location client's connection", 5000, manager::isConnected);
        return manager;
    }

    /** The app opened, registered and connected to the backend. */
    private AdpPushClient online() {
        final AtomicReference<ConnectionStatus> status = new AtomicReference<>();
        AdpPushClient client = AdpPushClient.get();
        // A plain object whose onEvent takes a ConnectionStatus; the wait below needs the client
        // to deliver status changes to it.
        client.addListener(new Object() {
            public void onEvent(ConnectionStatus connectionStatus) {
                status.set(connectionStatus);
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runUntil("the registration", 20000, () -> client.isRegistered() && client.getInstallationId() != null);
        Host.runUntil("the connection", 20000, () -> status.get() == ConnectionStatus.CONNECTED);
        return client;
    }

    private void fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the fix is as fresh as one just
        // taken.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(device).simulateLocation(location);
        Host.runFor(300);
    }

    /** Time passes on the device's clock while it runs. */
    private static boolean elapse(long millis) {
        // Moves the main looper's clock ahead and runs one Host step; returning true lets runUntil
        // conditions chain it with &&, so elapse(500) && ... moves the clock 500 ms on each poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.step();
        return true;
    }

    private List<android.location.LocationRequest> requests() {
        // Active requests for gps only; an empty list means the manager is asking for nothing.
        return shadowOf(device).getLocationRequests("gps");
    }

    @Test
    public void singleLocationReachesListenerCallbackIntentAndBackend() throws Exception {
        CallbackService.received.clear();
        online();
        LocationManager manager = start(true);
        Updates updates = new Updates();
        manager.addListener(updates);
        manager.addCallbackIntent(new Intent(Host.app(), CallbackService.class));
        // A single request: once a fix arrives it must reach the listener, the callback intent
        // under LOCATION_KEY and the backend, and its platform request must then be gone.
        manager.requestSingleLocation(null);
        Host.step();
        assertEquals(1, requests().size());

        fix(35.7, 51.4);
        Host.runUntil("the location update", 5000, () -> elapse(500) && !updates.locations.isEmpty());
        assertEquals(35.7, updates.locations.get(0).getLatitude(), 1e-9);
        Host.runUntil("the callback intent", 5000, () -> !CallbackService.received.isEmpty());
        Location sent = CallbackService.received.get(0).getParcelableExtra(LocationManager.LOCATION_KEY);
        assertEquals(51.4, sent.getLongitude(), 1e-9);
        String installation = AdpPushClient.get().getInstallationId();
        Host.runUntil("the geo event at the backend", 20000, () -> geoEvents(installation).contains("\"lat\":35.7"));
        assertTrue(requests().isEmpty());
    }

    private static String geoEvents(String installation) {
        JSONArray all = (JSONArray) Host.admin("GET", "events", null);
        StringBuilder geo = new StringBuilder();
        for (int i = 0; i < all.length(); i++) {
            String event = all.optJSONObject(i).toString();
            // Matched on the event's JSON text, which must mention geo and this installation's id.
            if (event.contains("\"geo\"") && event.contains(installation)) geo.append(event);
        }
        return geo.toString();
    }

    @Test
    public void trackingRestartsWithStoredIntervalAndStopsAfterItsDuration() {
        LocationManager manager = start(true);
        final List<LocationMode> modes = new ArrayList<>();
        AdpPushClient.get().addListener(new Object() {
            public void onEvent(LocationMode mode) {
                modes.add(mode);
            }
        });
        Updates updates = new Updates();
        manager.addListener(updates);
        CallbackService.received.clear();
        manager.addCallbackIntent(new Intent(Host.app(), CallbackService.class));
        long started = System.currentTimeMillis();
        // The assertions read the arguments as a 2 s window, a 30 s interval and 10 m. The first
        // request has interval 0 for a prompt fix, then comes 30000 ms and 10 m after that fix,
        // and the window counts as over after 2100 ms.
        manager.startTrackingMe(2, 30, 10);
        Host.step();
        assertEquals(0, requests().get(0).getIntervalMillis());

        fix(35.7, 51.4);
        Host.runUntil("the first update", 5000, () -> elapse(500) && updates.locations.size() == 1);
        elapse(600);
        assertEquals(30000, requests().get(0).getIntervalMillis());
        assertEquals(10, requests().get(0).getMinUpdateDistanceMeters(), 1e-6);
        manager.requestSingleLocation(null);
        Host.step();
        // A single request during tracking leaves the tracking interval in place and raises no
        // mode event.
        assertEquals(30000, requests().get(0).getIntervalMillis());
        assertTrue(modes.isEmpty());

        Host.runUntil("the end of the tracking window", 5000, () -> System.currentTimeMillis() - started > 2100);
        // 31000 ms moves the clock past the 30 s interval, so the next fix is due.
        elapse(31000);
        manager.addCallbackIntent(new Intent(Host.app(), CallbackService.class));
        fix(35.8, 51.5);
        Host.runUntil("the last update", 5000, () -> elapse(100) && updates.locations.size() == 2);
        assertEquals(35.8, updates.locations.get(1).getLatitude(), 1e-9);
        Host.runUntil("the second callback", 5000, () -> CallbackService.received.size() == 2);
        assertEquals(35.8, ((Location) CallbackService.received.get(1).getParcelableExtra(LocationManager.LOCATION_KEY)).getLatitude(), 1e-9);
        assertEquals(1, modes.size());
        // The first fix after the window still reaches the listener and the callback intent, then
        // tracking ends with one TRACKING_STOPPED event and no platform request left.
        assertEquals(LocationMode.TRACKING_STOPPED, modes.get(0));
        assertTrue(requests().isEmpty());
    }

    private int pushes;

    private void push(AdpPushClient client, JSONObject geofence) throws Exception {
        // A message for this user on the default channel with notify false; the fence travels in
        // data.geofence.
        JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("body", "fence")
                .put("user", client.getUserId()).put("channel", "default").put("notify", false)
                .put("createdAt", System.currentTimeMillis()).put("data", new JSONObject().put("geofence", geofence));
        // The publish result is ignored; the echoed message counted in received shows delivery.
        client.publish(PushMessage.fromJson(message.toString(), "default"), new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean published) {
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
        // Counts this push, then waits until as many geofence messages have come back, so each
        // push waits for its own.
        final int expected = ++pushes;
        Host.runUntil("the geofence push", 20000, () -> received >= expected);
    }

    private int received;

    private AdpPushClient onlineWithFences() {
        AdpPushClient client = online();
        client.addListener(new Object() {
            public void onEvent(PushMessage message) {
                // Only messages carrying geofence data count, so other pushes do not advance the
                // wait.
                if (message.getData() != null && message.getData().has("geofence")) received++;
            }
        });
        return client;
    }

    private static JSONObject fence(String id, double lat, double lng) throws Exception {
        // A fence of r 100 centered at [lat, lng] with count 2; the enter-exit test shows that
        // count allows one enter and one exit notification.
        return new JSONObject().put("id", id).put("center", new JSONArray().put(lat).put(lng)).put("r", 100)
                .put("count", 2).put("enter", "Welcome to " + id).put("exit", "Bye from " + id);
    }

    private List<String> shown() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // Cancelling all after reading means each call sees only notifications posted since the
        // previous call.
        nm.cancelAll();
        return texts;
    }

    private String nextShown() {
        final List<String> texts = new ArrayList<>();
        // addAll returns true once any text was read, which ends the wait; exactly one text must
        // have appeared.
        Host.runUntil("a notification", 5000, () -> texts.addAll(shown()));
        assertEquals(1, texts.size());
        return texts.get(0);
    }

    private void assertNothingShown() {
        Host.runFor(300);
        assertEquals(new ArrayList<String>(), shown());
    }

    @Test
    public void geofencePushNotifiesOnEnterAndExitUntilItsCountRunsOut() throws Exception {
        AdpPushClient client = onlineWithFences();
        start(true);
        push(client, fence("shop", 35.7, 51.4).put("expire", System.currentTimeMillis() + 3600000));
        fix(35.7, 51.4);
        assertEquals("Welcome to shop", nextShown());
        // 0.1 degree of latitude is about 11 km, far outside r 100, so this fix is an exit.
        fix(35.8, 51.4);
        assertEquals("Bye from shop", nextShown());
        // The count of 2 is spent, so entering and leaving again show nothing.
        fix(35.7, 51.4);
        assertNothingShown();
        fix(35.8, 51.4);
        fix(35.7, 51.4);
        assertNothingShown();
    }

    @Test
    public void removalPushAndExpiredPushLeaveNoFence() throws Exception {
        AdpPushClient client = onlineWithFences();
        LocationManager manager = start(true);
        // With expire 1000 ms in the past this fence must never fire, and gone is then removed by
        // a push that carries only its id.
        push(client, fence("old", 36.0, 51.0).put("expire", System.currentTimeMillis() - 1000));
        push(client, fence("gone", 36.5, 51.0));
        push(client, new JSONObject().put("id", "gone"));
        push(client, fence("kept", 37.0, 51.0));
        fix(36.0, 51.0);
        fix(36.5, 51.0);
        assertNothingShown();
        fix(37.0, 51.0);
        assertEquals("Welcome to kept", nextShown());
        manager.removeGeofenceById("kept");
    }

    @Test
    public void stopEndsUpdatesUnlessInBackgroundModeAndResumeRestartsThem() {
        LocationManager manager = start(true);
        manager.startLocationUpdates(new LocationParams.Builder().setAccuracy(LocationAccuracy.MEDIUM)
                .setInterval(5000).setDistance(0).build());
        Host.step();
        assertEquals(5000, requests().get(0).getIntervalMillis());
        // Without background mode, stop removes the 5000 ms request, and resume reconnects and
        // asks for the same parameters again.
        manager.stop();
        Host.step();
        assertTrue(requests().isEmpty());
        manager.resume();
        Host.runUntil("the reconnection", 5000, manager::isConnected);
        assertEquals(5000, requests().get(0).getIntervalMillis());

        // In background mode, stop leaves both the request and the connection in place.
        manager.enableBackgroundMode();
        manager.stop();
        Host.step();
        assertEquals(1, requests().size());
        assertTrue(manager.isConnected());
    }

    @Test
    public void getLastLocationGivesTheDevicesLastFix() {
        LocationManager manager = start(true);
        Location known = new Location("gps");
        known.setLatitude(10);
        shadowOf(device).setLastKnownLocation("gps", known);
        // With no fix handled by the manager, it answers with the device's last known gps fix.
        assertEquals(10, manager.getLastLocation().getLatitude(), 1e-9);
    }

    private static Location at(String provider, long seconds, float accuracy) {
        Location location = new Location(provider);
        location.setTime(1_000_000_000_000L + seconds * 1000);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixReplacesTheBestOneWhenMuchNewerOrMoreAccurateOrNewerAndNotMuchWorse() {
        // Init without start: handleLocation is called directly, so no Play services entry or
        // connection is set up.
        LocationManager manager = LocationManager.init(Host.app());
        Location best = at("gps", 0, 50);
        manager.handleLocation(best);
        // Against the best fix at 0 s with accuracy 50, a fix 180 s older is kept out despite
        // accuracy 1. A network fix 10 s newer at 150 is kept out too, and so is a gps fix 10 s
        // newer at 300.
        manager.handleLocation(at("gps", -180, 1));
        manager.handleLocation(at("network", 10, 150));
        manager.handleLocation(at("gps", 10, 300));
        assertSame(best, manager.getLastLocation());
        // Same provider, 10 s newer, and 150 against 50 counts as not much worse, so it replaces
        // the best.
        Location newerNotMuchWorse = at("gps", 10, 150);
        manager.handleLocation(newerNotMuchWorse);
        assertSame(newerNotMuchWorse, manager.getLastLocation());
        // 5 s older than the current best but 100 against 150 is more accurate, so it wins.
        Location olderMoreAccurate = at("network", 5, 100);
        manager.handleLocation(olderMoreAccurate);
        assertSame(olderMoreAccurate, manager.getLastLocation());
        // 195 s newer wins even at 1000; a later fix with equal time and accuracy does not replace
        // it.
        Location muchNewer = at("gps", 200, 1000);
        manager.handleLocation(muchNewer);
        assertSame(muchNewer, manager.getLastLocation());
        manager.handleLocation(at("gps", 200, 1000));
        assertSame(muchNewer, manager.getLastLocation());
    }

    @Test
    public void withoutPermissionNoUpdatesAreAskedAndAWarningIsLogged() {
        LocationManager manager = start(false);
        // A device fix exists, yet without permission getLastLocation must still give null.
        shadowOf(device).setLastKnownLocation("gps", new Location("gps"));
        manager.requestSingleLocation(null);
        Host.step();
        assertTrue(requests().isEmpty());
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationManager")) {
            warned |= item.type == android.util.Log.WARN && item.msg.contains("Permission check failed");
        }
        assertTrue(warned);
        assertNull(manager.getLastLocation());
    }
}
