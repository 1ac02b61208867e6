/*
 * Drives the example MainActivity against the backend and checks the installation records the
 * backend keeps. It covers a guest on first launch, the stored user on the next launch, each login
 * form with its extra data, refused user ids, logout to a new guest, and a refused registration
 * that is retried. Registration and login are checked by polling with Host.runUntil and reading
 * installations back through Host.admin. Each client test calls openRegistered first, since later
 * steps need an installation id.
 */
package com.lorredex.push.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.config.BaseConfig;
import com.lorredex.push.config.ConfigurationFactory;
import com.lorredex.push.config.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registration and login as the example app does them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** What a callback heard, in order: the value, or "failed: " and the cause. */
    @SuppressWarnings("rawtypes")
    public static final class Heard implements Callback {
        public final List<String> calls = new ArrayList<>();

        @Override
        public synchronized void onSuccess(Object value) {
            calls.add(String.valueOf(value));
        }

        @Override
        public synchronized void onFailure(Throwable cause) {
            calls.add("failed: " + cause.getMessage());
        }

        public synchronized int size() {
            return calls.size();
        }

        /**
         * Polls until at least count calls have arrived and returns the count-th one, so await(1)
         * gives calls.get(0) even if a second call lands meanwhile.
         */
        public String await(int count) {
            Host.runUntil(count + " callbacks", 20000, () -> size() >= count);
            return calls.get(count - 1);
        }
    }

    public static AdpPushClient openRegistered() {
        AdpPushClient client = AdpPushClient.get();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity starts registration; the client counts as ready only once it
        // both reports registered and has an installation id.
        Host.runUntil("the registration", 20000, () -> client.isRegistered() && client.getInstallationId() != null);
        return client;
    }

    public static JSONObject installation(AdpPushClient client) {
        return (JSONObject) Host.admin("GET", "installations/" + client.getInstallationId(), null);
    }

    /** Waits until the backend's installation of this device is saved with the given user (and key/value). */
    static JSONObject awaitSaved(AdpPushClient client, String userId, String key, Object value) {
        Host.runUntil(userId + " saved", 20000, () -> {
            JSONObject saved = installation(client);
            // A null key checks only the user; values are compared as text, so the int 2 matches a
            // stored number 2 through optString.
            return userId.equals(saved.optString("userId")) && (key == null || String.valueOf(value).equals(saved.optString(key)));
        });
        // Read again after the wait, so callers get the record as it is now.
        return installation(client);
    }

    static String unique(String name) {
        // The nanoTime suffix keeps user ids from repeating across runs against the same backend.
        return name + System.nanoTime();
    }

    @Test
    public void registersAGuestThenTheStoredUserOnTheNextLaunch() throws Exception {
        AdpPushClient client = openRegistered();
        String guest = client.getUserId();
        JSONObject first = installation(client);
        assertEquals(client.getInstallationId(), first.getString("id"));
        assertEquals(guest, first.getString("userId"));
        assertTrue(first.getBoolean("isGuest"));
        // A first launch counts 1 and has no earlier launch time to carry over.
        assertEquals(1, first.getInt("launchCount"));
        assertFalse(first.has("lastLaunchTime"));

        String user = unique("carol");
        // The client version is set before the login, and the relaunch below must still find it in
        // the backend record.
        client.setClientVersion("7.1-test");
        client.login(user);
        awaitSaved(client, user, null, null);
        String installationId = client.getInstallationId();

        // The next launch of the app: a new process that finds the stored user.
        Host.newProcess();
        // Context and environment are set before get() so the client of the new process is built
        // with them.
        AdpPushClient.setApplicationContext(Host.app());
        AdpPushClient.configureEnvironment(Environment.SANDBOX);
        AdpPushClient relaunched = AdpPushClient.get();
        Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject second = awaitSaved(relaunched, user, "launchCount", 2);
        assertEquals(installationId, relaunched.getInstallationId());
        assertEquals(user, relaunched.getUserId());
        assertFalse(second.getBoolean("isGuest"));
        assertEquals("7.1-test", second.getString("clientVersion"));
        // Each launch moves the previous launchTime into lastLaunchTime.
        assertEquals(first.getLong("launchTime"), second.getLong("lastLaunchTime"));
        assertTrue(second.getLong("launchTime") > second.getLong("lastLaunchTime"));
    }

    @Test
    public void loginInEachFormRegistersTheUserThenDoesItsPart() throws Exception {
        AdpPushClient client = openRegistered();
        String guest = client.getUserId();
        JSONObject before = installation(client);

        Heard invalid = new Heard();
        client.login("", invalid);
        client.login("bob smith", invalid);
        client.login("bob/smith", invalid);
        // 65 NUL chars, each replaced by 'b', give a 65-letter id that must be refused like the
        // empty id and the ones with a space or a slash.
        client.login(new String(new char[65]).replace('\0', 'b'), invalid);
        // No success is awaited here, so Host.runFor(1000) gives the four calls time before they
        // are checked, along with an unchanged user id and an installation record compared as
        // text.
        Host.runFor(1000);
        assertEquals(4, invalid.size());
        for (String call : invalid.calls) {
            assertTrue(call, call.startsWith("failed: "));
        }
        assertEquals(guest, client.getUserId());
        assertEquals(before.toString(), installation(client).toString());

        String withCallback = unique("dave");
        Heard heard = new Heard();
        client.login(withCallback, heard);
        assertEquals(withCallback, heard.await(1));
        // A login from a guest records the guest's id as reregisteredFrom.
        assertEquals(guest, awaitSaved(client, withCallback, null, null).getString("reregisteredFrom"));
        assertEquals(withCallback, client.getUserId());

        String withTags = unique("erin");
        client.login(withTags, new String[]{"vip", "beta"});
        Host.runUntil("the tags", 20000, () -> installation(client).has("tags"));
        // The tags must reach the backend in the order they were given.
        assertEquals("[\"vip\",\"beta\"]", installation(client).getJSONArray("tags").toString());
        assertEquals(withTags, installation(client).getString("userId"));

        String withAttributes = unique("frank");
        HashMap<String, Object> info = new HashMap<>();
        info.put("plan", "gold");
        client.login(withAttributes, info);
        awaitSaved(client, withAttributes, null, null);
        // The server answers with all of the new user's attributes: those set by the login and this one.
        HashMap<String, Object> more = new HashMap<>();
        more.put("age", 30);
        client.setUserAttributes(more);
        // Polls until the client holds both keys, the one from the login and the one from
        // setUserAttributes.
        Host.runUntil("the user's attributes", 20000, () -> client.getUserAttributes() != null
                && client.getUserAttributes().containsKey("plan") && client.getUserAttributes().containsKey("age"));
        assertEquals("gold", client.getUserAttributes().get("plan"));

        String withEvent = unique("gina");
        // The marker carries the unique user id, so this event can be picked out among all events
        // the backend holds.
        client.login(withEvent, "signed-up", new JSONObject().put("marker", withEvent));
        Host.runUntil("the event", 20000, () -> Host.admin("GET", "events", null).toString().contains(withEvent));
        assertEquals(withEvent, installation(client).getString("userId"));

        String withHash = unique("hank");
        // The two-string form sends its second argument as userHash.
        client.login(withHash, "hash-" + withHash);
        assertEquals("hash-" + withHash, awaitSaved(client, withHash, null, null).getString("userHash"));
    }

    @Test
    public void settingsTheAppDoesNotDefineReadAsUnset() {
        // A configuration with nothing set gives null for a string setting and false for a boolean
        // one.
        BaseConfig production = ConfigurationFactory.getConfiguration(Environment.PRODUCTION);
        assertNull(production.appId());
        assertFalse(production.realtime());
    }

    @Test
    public void logoutRegistersANewGuest() throws Exception {
        AdpPushClient client = openRegistered();
        String guest = client.getUserId();
        String user = unique("ivan");
        client.login(user);
        awaitSaved(client, user, null, null);

        client.logout();
        // Logout ends with a new guest whose installation is saved with isGuest true and with the
        // logged-out user as reregisteredFrom.
        Host.runUntil("the new guest", 20000, () -> installation(client).optBoolean("isGuest"));
        JSONObject saved = installation(client);
        assertEquals(client.getUserId(), saved.getString("userId"));
        assertNotEquals(guest, client.getUserId());
        assertNotEquals(user, client.getUserId());
        assertEquals(user, saved.getString("reregisteredFrom"));
    }

    @Test
    public void aRefusedInstallationFailsTheCallbackOnceAndIsRetried() throws Exception {
        AdpPushClient client = openRegistered();
        String user = unique("judy");
        Heard heard = new Heard();
        // From here the backend refuses installation requests; the finally lifts that even if the
        // wait fails, so later tests can still register.
        Host.admin("POST", "refuse", "{\"installations\":true}");
        try {
            client.login(user, heard);
            assertTrue(heard.await(1), heard.calls.get(0).startsWith("failed: "));
        } finally {
            Host.admin("POST", "refuse", "{\"installations\":false}");
        }
        long failed = System.currentTimeMillis();
        // The retry must come at least 2000 ms after the failure and must not call the callback
        // again, which the size of 1 checks.
        Host.runUntil("the retried registration", 45000, () -> user.equals(installation(client).optString("userId")));
        assertTrue(System.currentTimeMillis() - failed >= 2000);
        assertEquals(1, heard.size());
    }
}
