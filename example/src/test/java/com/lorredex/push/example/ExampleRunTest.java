/*
 * Drives the example app through one device session inside Robolectric. Opening MainActivity
 * brings the app up, and Host turns the device while the test waits for registration and a
 * CONNECTED status. It then logs in a fresh user, publishes to that user and waits for the message
 * to come back. Finally it tracks an event and checks through the admin API that the backend holds
 * the event and the installation's user. A listener shares the latest status and message with the
 * waits through atomic references.
 */
package com.lorredex.push.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the example app against the backend stand-in, as a device would: the app is opened, a
 * user logs in, publishes a message to itself, receives it back through the broker, and tracks an
 * event. Prints what the library reports; the stand-in prints what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {

    @Test
    public void registersConnectsReceivesAndTracks() throws Exception {
        // Written by the listener and read by the wait conditions; AtomicReference makes values
        // set off the test thread visible to the polling loop.
        final AtomicReference<ConnectionStatus> status = new AtomicReference<>();
        final AtomicReference<PushMessage> received = new AtomicReference<>();
        final AdpPushClient client = AdpPushClient.get();
        // The two onEvent overloads are told apart by parameter type: one keeps the newest
        // ConnectionStatus, the other the newest PushMessage.
        client.addListener(new Object() {
            public void onEvent(ConnectionStatus connectionStatus) {
                status.set(connectionStatus);
            }

            public void onEvent(PushMessage message) {
                received.set(message);
            }
        });

        // setup runs the activity through create, start and resume, so the app reaches the
        // foreground before the first wait.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runUntil("a registered guest", 20000, () -> client.isRegistered() && client.getInstallationId() != null);
        Host.runUntil("the connection", 20000, () -> status.get() == ConnectionStatus.CONNECTED);
        System.out.println("[example] installation id: " + client.getInstallationId() + ", guest user: " + client.getUserId() + ", status: " + status.get());

        // The time-based suffix gives each run a user the backend has not seen, so the
        // installation's userId check at the end can only pass through this login.
        final String user = "alice" + System.currentTimeMillis();
        final AtomicReference<String> loggedIn = new AtomicReference<>();
        client.login(user, new Callback<String>() {
            @Override
            public void onSuccess(String userId) {
                // Clearing the status means the next wait needs a CONNECTED reported after the
                // login, not the guest connection's earlier one.
                status.set(null);
                loggedIn.set(userId);
            }

            @Override
            public void onFailure(Throwable cause) {
                loggedIn.set("failed: " + cause);
            }
        });
        Host.runUntil("the login", 20000, () -> loggedIn.get() != null);
        assertEquals(user, loggedIn.get());
        Host.runUntil("the connection as " + user, 20000, () -> status.get() == ConnectionStatus.CONNECTED);
        System.out.println("[example] logged in as " + client.getUserId() + ", installation id: " + client.getInstallationId() + ", status: " + status.get());

        // Publishing to the logged-in user's own id on channel "default" makes this client the
        // receiver, so the message arrives back through the broker.
        client.publish(user, "default", "Hello from the example", new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean published) {
                System.out.println("[example] message published");
            }

            @Override
            public void onFailure(Throwable cause) {
                System.out.println("[example] publish failed: " + cause);
            }
        });
        Host.runUntil("the message back", 20000, () -> received.get() != null);
        System.out.println("[example] message received on " + received.get().getChannel() + ": " + received.get().getBody());
        assertEquals("Hello from the example", received.get().getBody());

        client.track("example-opened", new JSONObject().put("screen", "main"));
        // Each poll makes one admin call, so the wait lasts until the backend has recorded at
        // least one event of this name.
        Host.runUntil("the tracked event at the backend", 20000, () -> events("example-opened").length() > 0);
        JSONObject installation = (JSONObject) Host.admin("GET", "installations/" + client.getInstallationId(), null);
        System.out.println("[example] backend holds installation " + installation.getString("id") + " of user " + installation.getString("userId"));
        System.out.println("[example] backend recorded event " + events("example-opened").get(0));
        assertEquals(user, installation.getString("userId"));
        assertNotNull(received.get().getId());
        assertTrue(client.isRegistered());
    }

    /**
     * Returns the backend's recorded events whose eventName equals name, in backend order;
     * non-object entries are skipped, and an empty array means none matched.
     */
    private static JSONArray events(String name) {
        JSONArray all = (JSONArray) Host.admin("GET", "events", null);
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i) != null && name.equals(all.optJSONObject(i).optString("eventName"))) {
                matching.put(all.optJSONObject(i));
            }
        }
        return matching;
    }
}
