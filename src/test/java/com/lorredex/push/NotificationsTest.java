/*
 * Tests the push client's notifications, badges, channels and notification clicks under
 * Robolectric. Before each test, listen adds a recording Handler and an event listener to the
 * client. The tests then drive MainActivity through its lifecycle and feed messages either
 * straight into the connection's messageArrived or through a real MQTT broker. They check the
 * results in the shadow NotificationManager, in the started activities, in the shared preferences
 * and in the backend records fetched with Host.admin. Asynchronous results are awaited with
 * Host.runUntil, which takes a condition and a time limit; the helpers read the shared heard list
 * and status reference.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;

import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Notifications, badges and notification clicks as the example app and its user meet them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** An activity that a notification handler chooses. */
    public static class OtherActivity extends Activity {
    }

    /** A handler that records what the library asks of it. */
    static class Handler extends NotificationHandler {
        /**
         * Holds the ids passed to buildNotification in call order, vetoed ones included, so tests
         * can count how many times a message was built.
         */
        final List<String> built = new ArrayList<>();
        final List<String> opened = new ArrayList<>();
        /**
         * Holds the one id whose notification buildNotification refuses; while it is null, nothing
         * is vetoed, because equals(null) is false.
         */
        String veto;

        @Override
        public Class getActivityClass(ChabokNotification notification) {
            // Every notification is routed to OtherActivity, which the tests expect both as the
            // intent extra and as the activity that gets started.
            return OtherActivity.class;
        }

        @Override
        public boolean notificationOpened(ChabokNotification notification, ChabokNotificationAction action) {
            // Records each open as the id and the action type joined by a space, for example "abc
            // Opened", and the tests compare the list's string form.
            opened.add(notification.getId() + " " + action.type);
            return true;
        }

        @Override
        public boolean buildNotification(ChabokNotification notification, android.support.v4.app.NotificationCompat.Builder builder) {
            built.add(notification.getId());
            // Returning false for the vetoed id is what keeps that message from showing in
            // notificationRules.
            return !notification.getId().equals(veto);
        }
    }

    private final Handler handler = new Handler();
    /**
     * Holds the PushMessage, BadgeUpdate and NotificationState events in arrival order; received,
     * badges and states filter it by type.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Holds only the latest ConnectionStatus event; openAndConnect waits for it to become
     * CONNECTED.
     */
    private final AtomicReference<ConnectionStatus> status = new AtomicReference<>();
    private AdpPushClient client;

    @Before
    public void listen() {
        // The handler and listener are added before every test, so recording starts before the
        // test's first step.
        client = AdpPushClient.get();
        client.addNotificationHandler(handler);
        // The listener's public onEvent receives every event: ConnectionStatus only updates status
        // and is never added to heard.
        client.addListener(new Object() {
            public void onEvent(Object event) {
                if (event instanceof ConnectionStatus) status.set((ConnectionStatus) event);
                if (event instanceof PushMessage || event instanceof BadgeUpdate || event instanceof NotificationState) heard.add(event);
            }
        });
    }

    @Test
    public void backgroundMessageShowsItsNotificationOnce() throws Exception {
        // The app is connected first and only then moved to the background through pause and stop,
        // which the isBackground check confirms.
        ActivityController<MainActivity> app = openAndConnect();
        app.pause().stop();
        assertTrue(client.isBackground());

        String id = UUID.randomUUID().toString();
        String message = message(id, "Hello", new JSONObject().put("title", "Greeting"));
        // Publishing through a real broker sends the message down the network delivery path
        // instead of calling messageArrived directly.
        publishAsBackend(client.getUserId(), message);
        Host.runUntil("the notification", 20000, () -> notifications().size() == 1);
        // The same message with the same id is sent a second time, and the single notification
        // checked below shows that the duplicate was ignored.
        publishAsBackend(client.getUserId(), message);
        String fence = UUID.randomUUID().toString();
        // A silent fence message follows the duplicate on the same topic; once the fence is
        // received, the duplicate has been handled too, so the one-notification check does not
        // race it.
        publishAsBackend(client.getUserId(), new JSONObject(message(fence, "fence", null)).put("notify", false).toString());
        Host.runUntil("the next message", 20000, () -> received(fence) != null);

        Notification notification = notifications().get(0);
        assertEquals("Greeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon must be nonzero, or the small-icon comparison below could pass on two zeros.
        assertTrue(Host.app().getApplicationInfo().icon != 0);
        assertEquals(Host.app().getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals("default", notification.getChannelId());
        // A click is a broadcast to the opened receiver, which carries the chosen activity and the
        // message id as extras, so the activity is not opened directly.
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChabokNotificationOpenedReceiver.class.getName(), content.getComponent().getClassName());
        assertEquals(OtherActivity.class.getName(), content.getStringExtra(AdpPushClient.ACTIVITY_KEY));
        assertEquals(id, content.getStringExtra("messageId"));
        // The message was built exactly once despite the duplicate, and the silent fence was never
        // built.
        assertEquals("[" + id + "]", handler.built.toString());
    }

    @Test
    public void notificationRules() throws Exception {
        handler.veto = "vetoed";
        // Three messages arrive: the first is vetoed by the handler, the second is silent through
        // notify false, and only the third may give a notification.
        arrive(message("vetoed", "No", null));
        arrive(new JSONObject(message("silent", "Quiet", null)).put("notify", false).toString());
        arrive(message("shown", "Yes", null));
        Host.runUntil("the allowed notification", 10000, () -> notifications().size() == 1);
        assertEquals("Yes", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // no title: the app's label
        assertEquals("Push Example", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A vetoed message is not marked as notified, while the shown id is stored in the "notifs"
        // string set of the client's preferences.
        assertFalse(AdpPushClient.hasNotified("vetoed"));
        assertTrue(client.getSharedPreferences().getStringSet("notifs", null).contains("shown"));

        // Notifying again for an id already in "notifs" must not build it again; the later message
        // then shows that processing went on.
        client.notifyNewMessage(PushMessage.fromJson(message("shown", "Yes", null), "default"));
        arrive(message("after", "Later", null));
        Host.runUntil("the later notification", 10000, () -> notifications().size() == 2);
        // The extra wait gives a late duplicate build time to happen, so it would be counted.
        Host.runFor(200);
        // The count is three builds: vetoed, shown and after. The second notification for shown
        // added none, and the silent message added none.
        assertEquals(3, handler.built.size());
        assertEquals(1, Collections.frequency(handler.built, "shown"));

        // other apps' notifications are hidden only when the manifest's meta-data enables it
        android.os.Bundle meta = new android.os.Bundle();
        meta.putString(AdpPushClient.USE_BADGE_COUNT, "enable");
        // The meta-data Bundle is set on the shadow package info and then changed in place, so the
        // second check sees the added key without another install.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).applicationInfo.metaData = meta;
        // USE_BADGE_COUNT alone leaves the filter off; only SHOW_ONLY_CHABOK_NOTIFICATIONS set to
        // "enable" turns it on.
        assertFalse(client.preventShowNonChabokNotifications());
        meta.putString(AdpPushClient.SHOW_ONLY_CHABOK_NOTIFICATIONS, "enable");
        assertTrue(client.preventShowNonChabokNotifications());
    }

    @Test
    public void clickOpensTheActivityAndInfluencesTheNextTrack() throws Exception {
        openAndConnect();
        String id = UUID.randomUUID().toString();
        arrive(message(id, "Open me", null));
        // The test waits until the backend has recorded the "shown" event, so the click happens
        // after the display has been tracked.
        Host.runUntil("the notification reported as shown", 20000, () -> notificationEvent(id, "shown") != null);

        notifications().get(0).contentIntent.send();
        // One step lets the content intent's broadcast be delivered and the receiver start the
        // activity.
        Host.step();
        Intent opened = lastStartedActivity();
        assertEquals(OtherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("messageId"));
        assertEquals(id, client.getLastNotificationData().getId());
        assertEquals(ChabokNotificationAction.ActionType.Opened, client.getLastNotificationAction().type);
        assertEquals("[" + id + " Opened]", handler.opened.toString());

        // A track sent after the click must carry an influence object naming the clicked message,
        // with direct set to true.
        client.track("after-click");
        Host.runUntil("the track at the backend", 20000, () -> event("after-click") != null);
        JSONObject influence = event("after-click").getJSONObject("data").getJSONObject("influence");
        assertEquals(id, influence.getString("messageId"));
        assertTrue(influence.getBoolean("direct"));
    }

    @Test
    public void actionButtonOpensItsUrlAndDismissIsReported() throws Exception {
        openAndConnect();
        String id = UUID.randomUUID().toString();
        JSONArray actions = new JSONArray().put(new JSONObject().put("id", "offer").put("title", "See").put("url", "example.org/offer"));
        arrive(message(id, "Act", new JSONObject().put("actions", actions)));
        Host.runUntil("the notification reported as shown", 20000, () -> notificationEvent(id, "shown") != null);
        Notification notification = notifications().get(0);

        notification.actions[0].actionIntent.send();
        Host.runUntil("the action reported", 20000, () -> notificationEvent(id, "opened") != null);
        Intent opened = lastStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/offer", opened.getDataString());
        // Pressing the action also removes the notification from the manager, and the action's id
        // is reported as the last action.
        assertEquals(0, notifications().size());
        assertEquals("offer", client.getLastNotificationAction().actionID);

        // The delete intent comes from the notification captured earlier, since the manager no
        // longer lists it.
        notification.deleteIntent.send();
        Host.step();
        assertEquals(ChabokNotificationAction.ActionType.Dismissed, client.getLastNotificationAction().type);
        Host.runUntil("the dismissal at the backend", 20000, () -> notificationEvent(id, "dismissed") != null);
    }

    @Test
    public void badgeCountsInBackgroundAndResetsOnForeground() {
        client.incBadge();
        client.incBadge();
        assertEquals(2, client.getBadge());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity brings the app to the foreground, which, with auto reset on,
        // clears the badge of 2.
        assertEquals(0, client.getBadge());
        client.incBadge();
        assertEquals(0, client.getBadge());

        client.setAutoResetBadge(false);
        app.pause().stop();
        client.incBadge();
        app.start().resume();
        assertEquals(1, client.getBadge());
        client.resetBadge();
        assertEquals(0, client.getBadge());
        // The badge runs through these values: two background increments give 2, the foreground
        // reset gives 0, a later increment keeps 0, an increment with auto reset off gives 1 and
        // survives resume, and resetBadge gives 0. The heard list is [1, 2, 0, 1, 0], so the
        // increment in the foreground posted no BadgeUpdate.
        assertEquals("[1, 2, 0, 1, 0]", badges().toString());
    }

    @Test
    public void notificationChannelsFollowSubscriptions() throws Exception {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id stays "default", while its name and importance follow the "alerts"
        // setting.
        client.setDefaultNotificationChannel("alerts");
        assertEquals("Alerts", manager.getNotificationChannel("default").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("default").getImportance());

        openAndConnect();
        // Subscribing creates a channel named after the topic with its first letter capitalized,
        // "news" giving "News", and unsubscribing deletes that channel.
        client.subscribe("news", ignored());
        assertEquals("News", manager.getNotificationChannel("news").getName().toString());
        client.unsubscribe("news", ignored());
        assertNull(manager.getNotificationChannel("news"));

        client.updateNotificationSettings("news", "ding.mp3", false);
        Host.runUntil("the settings at the backend", 20000, () -> installation().has("notificationSettings"));
        JSONObject settings = installation().getJSONObject("notificationSettings").getJSONObject("news");
        assertEquals("ding.mp3", settings.getString("sound"));
        // The alert flag reaches the backend as the string "false", not as a JSON boolean.
        assertEquals("false", settings.getString("alert"));
    }

    @Test
    public void inAppMessagesOfAFreshStartWaitForTheForeground() throws Exception {
        // the system restarts the sticky service before the app is opened
        Host.app().startService(new Intent(Host.app(), PushService.class));
        // The step lets the started service create the connection, so arrive reuses it instead of
        // starting the service itself.
        Host.step();
        arrive(new JSONObject(message("in-app", "Welcome", null)).put("inApp", true).put("notify", false).toString());
        // With no activity open, the in-app message is held back, and it must arrive only after
        // MainActivity is set up.
        assertNull(received("in-app"));

        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runUntil("the in-app message", 5000, () -> received("in-app") != null);
    }

    @Test
    public void gcmMessageInBackgroundGivesANotificationState() throws Exception {
        // The "known" message is shown first, so the later GCM event for it is expected to report
        // canceled.
        arrive(message("known", "Seen", null));
        eventbus.EventBus.getDefault().post(new GcmMessageEvent(new Intent().putExtra("messageId", "new")));
        eventbus.EventBus.getDefault().post(new GcmMessageEvent(new Intent().putExtra("messageId", "known")));
        // The states are read right after posting, with no wait.
        List<NotificationState> states = states();
        assertEquals(2, states.size());
        assertEquals("new", states.get(0).getIntent().getStringExtra("messageId"));
        assertTrue(states.get(0).isCanNofity());
        assertFalse(states.get(0).isCanceled());
        assertTrue(states.get(1).isCanceled());

        Robolectric.buildActivity(MainActivity.class).setup();
        eventbus.EventBus.getDefault().post(new GcmMessageEvent(new Intent().putExtra("messageId", "other")));
        // Once the app is in the foreground, a GCM event adds no NotificationState, so the count
        // stays at 2.
        assertEquals(2, states().size());
    }

    @Test
    public void protectedAppsByManufacturerAndTheirDialog() {
        ShadowBuild.setManufacturer("HUAWEI");
        // Two of the three manufacturer strings are expected to report protected-app support; the
        // lowercase third is not.
        assertTrue(client.hasProtectedAppSupport());
        ShadowBuild.setManufacturer("Xiaomi");
        assertTrue(client.hasProtectedAppSupport());
        ShadowBuild.setManufacturer("samsung");
        assertFalse(client.hasProtectedAppSupport());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityInfo protect = new ActivityInfo();
        protect.packageName = "com.huawei.systemmanager";
        protect.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        // Registering the protect activity in the shadow package manager gives the client a
        // settings screen it can offer.
        shadowOf(Host.app().getPackageManager()).addOrUpdateActivity(protect);
        client.showProtectedAppSettings(activity, "Example", "Protected apps", "Please allow");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Please allow", shadowOf(dialog).getMessage().toString());
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.dismiss();
        // Reset clears the last dialog, so the null check below can only fail on a dialog shown
        // after it.
        ShadowAlertDialog.reset();
        client.showProtectedAppSettings(activity, "Example", "Protected apps", "Please allow");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private ActivityController<MainActivity> openAndConnect() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Both registration and a CONNECTED status are required, and status is set only by the
        // listener added in listen.
        Host.runUntil("the connection", 20000, () -> client.isRegistered() && status.get() == ConnectionStatus.CONNECTED);
        return app;
    }

    /**
     * Returns a callback that ignores both outcomes, for calls whose effects the tests check
     * elsewhere.
     */
    private static Callback<Object> ignored() {
        return new Callback<Object>() {
            @Override
            public void onSuccess(Object value) {
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        };
    }

    private static String message(String id, String body, JSONObject data) throws Exception {
        // putOpt leaves out "data" when it is null, so such messages carry no data key at all.
        return new JSONObject().put("id", id).put("body", body).put("channel", "default")
                .put("createdAt", System.currentTimeMillis()).putOpt("data", data).toString();
    }

    /** A message as the connection receives it from the broker. */
    private static void arrive(String json) throws Exception {
        // The connection is created once by starting PushService, and later arrivals reuse it.
        if (PushConnectionManager.connection == null) {
            Host.app().startService(new Intent(Host.app(), PushService.class));
            Host.step();
        }
        // The topic is fixed and not taken from the client's user id, unlike the topic in
        // publishAsBackend.
        PushConnectionManager.connection.messageArrived("app/example-app/user/someone/default", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** What the backend publishes to a user. */
    private static void publishAsBackend(String user, String json) throws Exception {
        // A new client id on each call keeps this publisher from taking over another session with
        // the same id, and memory persistence stores nothing on disk.
        MqttClient backend = new MqttClient("ssl://sandbox.push.example:4443", "backend-" + UUID.randomUUID(), new MemoryPersistence());
        backend.connect();
        // QoS 1 delivers at least once, and retained false means later subscribers do not get this
        // message again.
        backend.publish("app/example-app/user/" + user + "/default", json.getBytes(StandardCharsets.UTF_8), 1, false);
        backend.disconnect();
        backend.close();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent lastStartedActivity() {
        Intent last = null;
        // Drains the shadow's queue of started activities and keeps the last one, so earlier
        // launches such as MainActivity are skipped and the queue is left empty.
        for (Intent next; (next = shadowOf(Host.app()).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    private PushMessage received(String id) {
        // Loops over a copy of heard, so an event the listener adds during the loop cannot break
        // it.
        for (Object event : new ArrayList<>(heard)) {
            if (event instanceof PushMessage && id.equals(((PushMessage) event).getId())) return (PushMessage) event;
        }
        return null;
    }

    private List<Integer> badges() {
        List<Integer> badges = new ArrayList<>();
        for (Object event : heard) if (event instanceof BadgeUpdate) badges.add(((BadgeUpdate) event).getBadge());
        return badges;
    }

    private List<NotificationState> states() {
        List<NotificationState> states = new ArrayList<>();
        for (Object event : heard) if (event instanceof NotificationState) states.add((NotificationState) event);
        return states;
    }

    private JSONObject installation() {
        return (JSONObject) Host.admin("GET", "installations/" + client.getInstallationId(), null);
    }

    /** The backend's event of this installation with the given name. */
    private JSONObject event(String name) {
        JSONArray all = (JSONArray) Host.admin("GET", "events", null);
        for (int i = 0; i < all.length(); i++) {
            JSONObject event = all.optJSONObject(i);
            // Both the event name and the installation as subject must match, so events with the
            // same name from other installations are skipped.
            if (name.equals(event.optString("eventName")) && client.getInstallationId().equals(event.optString("subject"))) return event;
        }
        return null;
    }

    /** The backend's notification event (type 1) of the message with the given status, sent alone or with others. */
    private static JSONObject notificationEvent(String messageId, String status) {
        JSONArray all = (JSONArray) Host.admin("GET", "events", null);
        for (int i = 0; i < all.length(); i++) {
            JSONObject data = all.optJSONObject(i).optJSONObject("data");
            JSONArray sent = data == null ? null : data.optJSONArray("eventData");
            // An event has either a single payload under data.data or a batch in data.eventData
            // whose entries each hold a data object. With no eventData, the loop runs once over
            // data itself; otherwise it runs over each batch entry.
            for (int j = 0; data != null && j < (sent == null ? 1 : sent.length()); j++) {
                JSONObject inner = (sent == null ? data : sent.optJSONObject(j)).optJSONObject("data");
                // A match needs the same message id and status, for example "shown" or
                // "dismissed", inside the inner data object.
                if (inner != null && messageId.equals(inner.optString("messageId")) && status.equals(inner.optString("status"))) return inner;
            }
        }
        return null;
    }
}
