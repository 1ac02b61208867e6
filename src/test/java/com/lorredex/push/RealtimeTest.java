/*
 * Runs the client's realtime jobs end to end on a Robolectric device: connecting, publishing,
 * subscribing to channels and events, tracking, keep-alive alarms, connectivity and boot
 * receivers, and offline handling. Each test opens the example activity through connect(), which
 * waits for the client to report CONNECTED with its subscriptions settled, and optionally calls
 * login() to switch to a fresh user. A listener registered before every test records the latest
 * ConnectionStatus and every delivered message in shared fields, which the helpers poll through
 * Host.runUntil. Backend state such as events, installations and codes is read back over
 * Host.admin to check what actually reached the server.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import mqtt.KeepAliveMqttClient;

/** The realtime jobs over MQTT, driven through AdpPushClient against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    private AdpPushClient client;
    private ActivityController<MainActivity> activity;
    /**
     * Latest status reported by the client; helpers set it to null before an action so a later
     * wait can only be satisfied by a fresh report.
     */
    private final AtomicReference<ConnectionStatus> status = new AtomicReference<>();
    /**
     * Copy-on-write so the tests can iterate it while deliveries are still being appended.
     */
    private final List<ChabokMessage> got = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        client = AdpPushClient.get();
        // The client is handed a plain object whose onEvent overloads receive status changes and
        // messages respectively.
        client.addListener(new Object() {
            public void onEvent(ConnectionStatus connectionStatus) {
                status.set(connectionStatus);
            }

            public void onEvent(ChabokMessage message) {
                got.add(message);
            }
        });
    }

    /** Opens the app; gives the guest user once connected with its topics subscribed. */
    private String connect() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Three conditions together: an installation id exists, the status is CONNECTED, and the
        // stored subscription set is no longer dirty, so the topics have been subscribed and not
        // just the socket opened.
        Host.runUntil("the connection", 20000, () -> client.getInstallationId() != null
                && status.get() == ConnectionStatus.CONNECTED && !PushPreferences.isSubscriptionDirty(Host.app()));
        return client.getUserId();
    }

    /** Logs a new user in (which checks Play services again) and waits for its own connection. */
    private String login() {
        // nanoTime keeps user names unique across tests that share one backend.
        String user = "user" + System.nanoTime();
        AtomicReference<String> loggedIn = new AtomicReference<>();
        client.login(user, new Callback<String>() {
            @Override
            public void onSuccess(String userId) {
                // Clearing the status here makes the following wait require a CONNECTED report
                // made after the login, not the one left over from the guest connection.
                status.set(null);
                loggedIn.set(userId);
            }

            @Override
            public void onFailure(Throwable cause) {
                // On failure the stored text differs from the user name, so the assertEquals below
                // fails and shows the cause.
                loggedIn.set("failed: " + cause);
            }
        });
        Host.runUntil("the login", 20000, () -> loggedIn.get() != null);
        assertEquals(user, loggedIn.get());
        Host.runUntil("the connection as " + user, 20000, () -> status.get() == ConnectionStatus.CONNECTED
                && !PushPreferences.isSubscriptionDirty(Host.app()));
        return user;
    }

    private void awaitStatus(ConnectionStatus expected) {
        Host.runUntil("status " + expected, 20000, () -> status.get() == expected);
    }

    private void action(String action) {
        // Reset first so awaitStatus cannot pass on a status reported before this action.
        status.set(null);
        PushService.performAction(Host.app(), action);
    }

    /**
     * Counts only PushMessage deliveries with exactly this body, so a duplicate delivery gives 2
     * and a dropped one gives 0.
     */
    private int received(String body) {
        int count = 0;
        for (ChabokMessage message : got) {
            if (message instanceof PushMessage && body.equals(((PushMessage) message).getBody())) count++;
        }
        return count;
    }

    private void awaitReceived(String... bodies) {
        for (String body : bodies) Host.runUntil("message " + body, 20000, () -> received(body) > 0);
    }

    /** Sends one more message to the user and waits for it, so that what was sent before had its chance. */
    private void roundTrip(String user) {
        String body = "sentinel " + UUID.randomUUID();
        client.publish(user, "default", body, new Result<>());
        awaitReceived(body);
        // The extra 300 ms lets any late deliveries land before a test counts what it expects to
        // be absent.
        Host.runFor(300);
    }

    /**
     * Builds the message JSON by concatenation with a random id; body must not contain quotes, and
     * more is inserted raw after the body field, so it must begin with a comma, as in
     * ",\"expireAt\":123".
     */
    private static PushMessage message(String user, String body, String more) throws Exception {
        return PushMessage.fromJson("{\"id\":\"" + UUID.randomUUID() + "\",\"user\":\"" + user
                + "\",\"channel\":\"default\",\"body\":\"" + body + "\"" + more + "}", null);
    }

    /** The events the backend recorded whose text mentions the given word. */
    private static List<JSONObject> events(String word) {
        // Fetches every recorded event on each call and matches on the whole JSON text, so callers
        // pass words made unique with nanoTime.
        JSONArray all = (JSONArray) Host.admin("GET", "events", null);
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).toString().contains(word)) found.add(all.optJSONObject(i));
        }
        return found;
    }

    private static void awaitEvents(String word, int count) {
        Host.runUntil(count + " events " + word, 20000, () -> events(word).size() >= count);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action, checking that it
     * targets PushService, or null when none is scheduled.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
                return alarm;
            }
        }
        return null;
    }

    private static void network(boolean connected, int type) {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network info, then broadcasts CONNECTIVITY_ACTION so the app's
        // receivers react to the change.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Play services on the device: the app is no longer sticky unless it asks to be. */
    private static void playServices() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.versionCode = 12451000;
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        services.applicationInfo.enabled = true;
        shadowOf(Host.app().getPackageManager()).installPackage(services);
    }

    @Test
    public void startConnectsAndSubscribesItsTopics() throws Exception {
        // Enabled before connecting so that the delivery topic is among the topics subscribed on
        // connect.
        client.enableDeliveryTopic();
        connect();
        String user = login();
        Result<ConnectionStatus> reported = new Result<>();
        client.getStatus(reported);
        assertEquals(ConnectionStatus.CONNECTED, reported.await());
        assertTrue(client.isConnected());

        client.publish(user, "default", "on a stored channel", new Result<>());
        // Uses the installation id as the channel, which the client must also be subscribed to.
        client.publish(user, client.getInstallationId(), "on the installation", new Result<>());
        awaitReceived("on a stored channel", "on the installation");

        MqttClient backend = new MqttClient("ssl://sandbox.push.example:4443", "backend-" + UUID.randomUUID(), new MemoryPersistence());
        backend.connect();
        // Published at QoS 1 and not retained on the delivery topic for this app and user; the
        // client is expected to turn it into a DeliveryMessage carrying the id from the payload.
        backend.publish("app/" + client.getAppId() + "/delivery/" + user + "/m1", "{\"id\":\"delivered-1\"}".getBytes(), 1, false);
        backend.disconnect();
        Host.runUntil("the delivery report", 20000, () -> got.stream().anyMatch(m -> m instanceof DeliveryMessage && "delivered-1".equals(m.getId())));
    }

    @Test
    public void publishReachesTheAddressedUser() throws Exception {
        String user = connect();
        String channel = "news" + System.nanoTime();
        Result<String> subscribed = new Result<>();
        client.subscribe(channel, subscribed);
        subscribed.await();
        // Covers the three publish forms: user and channel, a prebuilt PushMessage, and a public
        // channel name.
        Result<Boolean> toUser = new Result<>(), asMessage = new Result<>(), toChannel = new Result<>();
        client.publish(user, "default", "to the user", toUser);
        client.publish(message(user, "as a message", ""), asMessage);
        client.publish(channel, "to the channel", toChannel);
        awaitReceived("to the user", "as a message", "to the channel");
        assertEquals(true, toUser.await());
        assertEquals(true, asMessage.await());
        assertEquals(true, toChannel.await());

        Intent broadcast = null;
        // Keeps the last matching broadcast; the body extra holds the whole message as JSON, which
        // is why its body field is parsed out below.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (AdpPushClient.PUSH_MSG_RECEIVED_INTENT.equals(intent.getAction())
                    && intent.getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY").contains("to the user")) broadcast = intent;
        }
        assertEquals("default", broadcast.getStringExtra("com.lorredex.push.client.MSGRECVD_TOPIC"));
        assertEquals("to the user", new JSONObject(broadcast.getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY")).getString("body"));
    }

    @Test
    public void duplicateAndExpiredMessagesAreDroppedAndSlashesRefused() throws Exception {
        String user = connect();
        PushMessage once = message(user, "once", "");
        Result<Boolean> first = new Result<>(), second = new Result<>(), expired = new Result<>();
        client.publish(once, first);
        first.await();
        awaitReceived("once");
        // The same PushMessage instance keeps its id, so this second publish must be dropped as a
        // duplicate.
        client.publish(once, second);
        // expireAt one second in the past, so the message is already expired when it arrives.
        client.publish(message(user, "expired", ",\"expireAt\":" + (System.currentTimeMillis() - 1000)), expired);
        second.await();
        expired.await();
        roundTrip(user);
        assertEquals(1, received("once"));
        assertEquals(0, received("expired"));

        Result<Boolean> channel = new Result<>(), recipient = new Result<>();
        // Both a channel and a recipient containing a slash must fail through the callback with a
        // Throwable.
        client.publish("a/b", "x", channel);
        client.publish("a/b", "default", "x", recipient);
        assertTrue(channel.await() instanceof Throwable);
        assertTrue(recipient.await() instanceof Throwable);
    }

    @Test
    public void subscribeAndUnsubscribeAChannel() throws Exception {
        String user = connect();
        String channel = "news" + System.nanoTime();
        Result<Object> subscribed = new Result<>();
        client.subscribe(channel, subscribed);
        // The subscribe callback answers with the string "true", while unsubscribe below answers
        // with the Boolean true.
        assertEquals("true", subscribed.await());
        assertTrue(Arrays.asList(client.getSubscriptions()).contains(channel));
        // The backend stores public channels with a "public/" prefix.
        Host.runUntil("the subscription at the backend", 20000, () -> backendSubscriptions().contains("public/" + channel));
        client.publish(channel, "while subscribed", new Result<>());
        awaitReceived("while subscribed");

        Result<Object> unsubscribed = new Result<>();
        client.unsubscribe(channel, unsubscribed);
        assertEquals(true, unsubscribed.await());
        assertFalse(Arrays.asList(client.getSubscriptions()).contains(channel));
        Host.runUntil("the subscription gone at the backend", 20000, () -> !backendSubscriptions().contains("public/" + channel));
        Result<Object> after = new Result<>();
        client.publish(channel, "after unsubscribing", after);
        after.await();
        roundTrip(user);
        assertEquals(0, received("after unsubscribing"));
    }

    private List<Object> backendSubscriptions() {
        JSONArray subscriptions = ((JSONObject) Host.admin("GET", "installations/" + client.getInstallationId(), null)).optJSONArray("subscriptions");
        List<Object> list = new CopyOnWriteArrayList<>();
        // A missing subscriptions array gives an empty list rather than a failure.
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) list.add(subscriptions.opt(i));
        return list;
    }

    @Test
    public void eventsAreSubscribedPublishedAndUnsubscribed() throws Exception {
        String user = connect();
        String name = "ping" + System.nanoTime();
        Result<Object> subscribed = new Result<>();
        client.subscribeEvent(name, subscribed);
        assertEquals("true", subscribed.await());
        client.publishEvent(name, new JSONObject().put("level", 1));
        Host.runUntil("the event", 20000, () -> got.stream().anyMatch(m -> m instanceof EventMessage && name.equals(((EventMessage) m).getEventName())));
        // Only one EventMessage has been delivered at this point, so findFirst picks the one just
        // published.
        EventMessage event = (EventMessage) got.stream().filter(m -> m instanceof EventMessage).findFirst().get();
        // The subject of a published event is the publishing installation's id.
        assertEquals(client.getInstallationId(), event.getSubject());
        assertEquals(1, new JSONObject(event.getBody()).getJSONObject("data").getInt("level"));
        awaitEvents(name, 1);
        assertEquals("event", events(name).get(0).getString("kind"));

        Result<Object> unsubscribed = new Result<>();
        client.unsubscribeEvent(name, unsubscribed);
        assertEquals("true", unsubscribed.await());
        client.publishEvent(name, new JSONObject().put("level", 2));
        // The backend still records the second publish, making two events, yet after unsubscribing
        // it must not be delivered, so exactly one EventMessage stays in got.
        awaitEvents(name, 2);
        roundTrip(user);
        assertEquals(1, got.stream().filter(m -> m instanceof EventMessage).count());
    }

    @Test
    public void tracksReachTheTrackTopic() throws Exception {
        connect();
        String id = client.getInstallationId(), run = String.valueOf(System.nanoTime());
        Bundle bundle = new Bundle();
        bundle.putString("screen", "main");
        client.track("bundle" + run, bundle);
        client.track("json" + run, new JSONObject().put("screen", "main"));
        client.trackPurchase("purchase" + run, new ChabokEvent(10, "USD"));
        // A negative revenue is expected to be ignored, while 5 is sent as a Purchase event.
        client.trackRevenue(-1);
        client.trackRevenue(5);
        for (String name : new String[]{"bundle", "json", "purchase"}) {
            awaitEvents(name + run, 1);
            JSONObject event = events(name + run).get(0);
            assertEquals("track", event.getString("kind"));
            assertEquals(id, event.getString("subject"));
        }
        assertEquals("main", events("bundle" + run).get(0).getJSONObject("data").getJSONObject("data").getString("screen"));
        assertEquals("USD", events("purchase" + run).get(0).getJSONObject("data").getJSONObject("data").getString("currency"));
        // Four events mention the installation id: bundle, json, purchase and the one revenue of
        // 5; the pause then gives an event for -1 time to appear before the count below.
        awaitEvents(id, 4);
        Host.runFor(300);
        List<JSONObject> revenues = events("\"eventName\":\"Purchase\",\"subject\":\"" + id);
        assertEquals(1, revenues.size());
        assertEquals(5, revenues.get(0).getJSONObject("data").getJSONObject("data").getInt("value"));
    }

    @Test
    public void offlinePublishesAndTracksAreKept() throws Exception {
        String background = "background" + System.nanoTime();
        // Called before any connection; the data is expected in the installation's eventData once
        // registered.
        client.publishBackground(background, new JSONObject().put("from", "a service"));
        String user = connect();
        JSONObject installation = (JSONObject) Host.admin("GET", "installations/" + client.getInstallationId(), null);
        assertTrue(installation.getJSONArray("eventData").toString().contains(background));

        KeepAliveMqttClient live = PushConnectionManager.connection.client;
        // Swaps in a client that reports the live connection state but fails every publish with a
        // lost connection, so the publish path sees a connected client that cannot send.
        PushConnectionManager.connection.client = new KeepAliveMqttClient("tcp://127.0.0.1:1", "dropped", new MemoryPersistence()) {
            @Override
            public boolean isConnected() {
                return live.isConnected();
            }

            @Override
            public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
                throw new MqttException(MqttException.REASON_CODE_CONNECTION_LOST);
            }
        };
        Result<Boolean> failed = new Result<>();
        client.publish(user, "default", "failed on a dropped connection", failed);
        assertTrue(failed.await() instanceof Throwable);
        // The real client is restored before the next publish so that only the "+" in the channel
        // can cause its failure.
        PushConnectionManager.connection.client = live;
        Result<Boolean> refused = new Result<>();
        // "+" is an MQTT wildcard, so the MQTT client refuses this topic.
        client.publish(user, "news+sports", "refused by the broker client", refused);
        assertTrue(refused.await() instanceof Throwable);

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        client.publish(user, "default", "while disconnected", new Result<>());
        String name = "offline" + System.nanoTime();
        client.track(name, new JSONObject().put("screen", "main"));
        awaitEvents(name, 1);
        // With the connection down, the track goes over REST.
        assertEquals("rest", events(name).get(0).getString("via"));

        action("RECONNECT");
        // Both the message that failed on the swapped client and the one sent while disconnected
        // are delivered after the reconnect.
        awaitReceived("failed on a dropped connection", "while disconnected");
        Host.runFor(300);
        // Still one event, so the REST track is not sent a second time over MQTT after
        // reconnecting.
        assertEquals(1, events(name).size());
        Host.runUntil("the refused message kept for the next connection", 5000, () -> String.valueOf(
                PushPreferences.getSharedPreferences(Host.app()).getStringSet("offlineCache", null)).contains("/news+sports_:_"));
    }

    @Test
    public void pushCommandsInMessageData() throws Exception {
        String user = connect();
        // Commands travel in the message data under chabokCmd; here they set the mobile-data and
        // wifi keep-alive intervals in seconds.
        client.publish(message(user, "command", ",\"data\":{\"chabokCmd\":\"set-ka-data 120\"}"), new Result<>());
        client.publish(message(user, "command", ",\"data\":{\"chabokCmd\":\"set-ka-wifi 90\"}"), new Result<>());
        Host.runUntil("the keepalive settings", 20000, () -> PushPreferences.getSharedPreferences(Host.app()).getInt("ka-data", 0) == 120
                && PushPreferences.getSharedPreferences(Host.app()).getInt("ka-wifi", 0) == 90);
        network(true, ConnectivityManager.TYPE_WIFI);
        // A jdoe command naming the user and the word echoed should produce a message with the
        // body echoed.
        client.publish(message(user, "command", ",\"data\":{\"chabokCmd\":\"jdoe " + user + " echoed\"}"), new Result<>());
        awaitReceived("echoed");
        // Command messages themselves are never delivered as messages.
        assertEquals(0, received("command"));
        // On wifi the keep-alive is scheduled 90 s ahead: the ka-wifi value of 90 times 1000 gives
        // 90000 ms.
        assertEquals(90000, alarm("KEEP_ALIVE").triggerAtTime - SystemClock.elapsedRealtime());
        network(true, ConnectivityManager.TYPE_MOBILE);
        alarms().fireAlarm(alarm("KEEP_ALIVE"));
        Host.runUntil("the keepalive rescheduled", 20000, () -> alarm("KEEP_ALIVE") != null);
        // After switching to mobile and firing the alarm, the rescheduled alarm uses ka-data: 120
        // s, so 120000 ms ahead.
        assertEquals(120000, alarm("KEEP_ALIVE").triggerAtTime - SystemClock.elapsedRealtime());
    }

    @Test
    public void serviceActionsAlarmsAndReceivers() throws Exception {
        // Installed before connecting so that the service runs without stickiness.
        playServices();
        connect();
        login();
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("KEEP_ALIVE");
        alarms().fireAlarm(keepAlive);
        Host.runUntil("the keepalive rescheduled", 20000, () -> alarm("KEEP_ALIVE") != null);

        action("RESTART");
        awaitStatus(ConnectionStatus.CONNECTED);

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        Result<ConnectionStatus> reported = new Result<>();
        client.getStatus(reported);
        assertEquals(ConnectionStatus.DISCONNECTED, reported.await());
        // Going offline and back online on wifi must reconnect a disconnected client.
        network(false, ConnectivityManager.TYPE_WIFI);
        network(true, ConnectivityManager.TYPE_WIFI);
        awaitStatus(ConnectionStatus.CONNECTED);

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // A screen off then on cycle must also reconnect.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitStatus(ConnectionStatus.CONNECTED);

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // Port ":1" makes the next start fail to connect, which schedules a RECONNECT alarm; the
        // working port is restored before the alarm fires.
        PushPreferences.getSharedPreferences(Host.app()).edit().putString("port", ":1").commit();
        action("START");
        Host.runUntil("a reconnect alarm", 20000, () -> alarm("RECONNECT") != null);
        PushPreferences.getSharedPreferences(Host.app()).edit().putString("port", ":4443").commit();
        alarms().fireAlarm(alarm("RECONNECT"));
        awaitStatus(ConnectionStatus.CONNECTED);

        // Sending the activity to the background schedules the BackgroundTimeExceeded alarm.
        activity.pause().stop();
        ShadowAlarmManager.ScheduledAlarm background = alarm("BackgroundTimeExceeded");
        status.set(null);
        alarms().fireAlarm(background);
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // After the background timeout the keep-alive alarm is cancelled, and a network change in
        // the next 500 ms does not reconnect.
        assertNull(alarm("KEEP_ALIVE"));
        network(true, ConnectivityManager.TYPE_WIFI);
        Host.runFor(500);
        assertEquals(ConnectionStatus.DISCONNECTED, status.get());
    }

    @Test
    public void bootStartsAStickyServiceUnlessTheSdkIsDisabled() throws Exception {
        playServices();
        connect();
        login();
        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        status.set(null);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Not sticky, so a boot broadcast alone must leave the status untouched.
        Host.runFor(500);
        assertNull(status.get());
        client.setSticky(true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitStatus(ConnectionStatus.CONNECTED);

        action("DISCONNECT");
        awaitStatus(ConnectionStatus.DISCONNECTED);
        // With the SDK disabled, neither boot nor an explicit START may start a service, a publish
        // never calls back, and a track records no event.
        AdpPushClient.setDisableSdk(true);
        status.set(null);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PushService.performAction(Host.app(), "START");
        // Idling the main looper runs any pending work before the started-service queue is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        Result<Boolean> published = new Result<>();
        client.publish(client.getUserId(), "default", "disabled", published);
        String name = "disabled" + System.nanoTime();
        client.track(name);
        Host.runFor(500);
        assertNull(status.get());
        assertNull(published.value);
        assertEquals(0, events(name).size());
    }

    /** A callback that keeps what it was given: the value, or the failure. */
    static final class Result<T> implements Callback<T> {
        /**
         * Volatile because callbacks write it while await polls it; null means no callback yet.
         */
        volatile Object value;

        @Override
        public void onSuccess(T given) {
            // A null success is stored as the string "null" so that await can tell a call that
            // delivered null from no call at all.
            value = given == null ? "null" : given;
        }

        @Override
        public void onFailure(Throwable cause) {
            value = cause;
        }

        Object await() {
            // Returns the stored value, which is either a success value or a Throwable, so callers
            // check for failure with instanceof.
            Host.runUntil("the callback", 20000, () -> value != null);
            return value;
        }
    }
}
