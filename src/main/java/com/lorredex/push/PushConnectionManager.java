/*
 * Keeps one MQTT push connection for the app alive on Android. It opens the broker connection on a
 * background task, re-arms a keep-alive alarm and holds a Wi-Fi lock while traffic flows, backs
 * off reconnects after failures, and tears everything down in cleanUp. Incoming messages enter
 * through ConnectionClient.messageArrived and are parsed by topic shape. They are then filtered
 * for duplicates, in-band commands, expiry and deferred in-app delivery before being broadcast and
 * posted on the event bus. When offline, publishes and subscriptions wait on the bus for a
 * CONNECTED status, and failed non-live publishes are stored in preferences and replayed after the
 * next successful connect. The static connection wrapper and received-id buffer are shared by
 * every caller, and several methods lock on the class object.
 */
package com.lorredex.push;

import mqtt.KeepAliveMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import eventbus.EventBus;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushConnectionManager {
    static final String TAG = PushConnectionManager.class.getName();
    /**
     * Single thread used for the delayed resubscribe after a device id change, so that work runs
     * off the thread delivering the bus event.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts as true, so until a screen update arrives connectionLost treats the screen as on and
     * may reconnect.
     */
    static boolean screenOn = true;
    private static boolean energySaverMode = false;
    /**
     * Ids of messages already handled; messageArrived checks it before dispatch and mirrors it to
     * the "dataCache" preference after each new id. Built with a capacity of 200.
     */
    static Collection<String> receivedIds = new RingBuffer<String>(200);
    /**
     * Static, so the tasks, the client callbacks and getStatus all read the same wrapper.
     */
    static ConnectionClient connection;
    EventBus eventBus = EventBus.getDefault();
    /**
     * In-app messages that arrive during a fresh start are queued here as topic and body joined by
     * a separator, and persisted under "pendingInAppMsgs" until deliverInAppMessages replays them.
     */
    private Collection<String> pendingInAppMessages = new RingBuffer<String>(400);
    private String userId;
    private String installationId;
    /**
     * Used without null checks by every keep-alive and reconnect scheduling path, so it must be
     * set before any connect or reconnect is attempted.
     */
    AlarmManager alarmManager;
    /**
     * Acquired when null on connect, message arrival, delivery or a sent keep-alive, and released
     * and nulled by cancelKeepAlive.
     */
    private WifiManager.WifiLock wifiLock;
    WifiManager wifiManager;
    ConnectionListener<PushConnectionManager> binder;
    WeakHandler<PushConnectionManager> handler;
    NetworkConnectionIntentReceiver networkReceiver;
    BroadcastReceiver screenReceiver;
    Context context;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile PushConnectionManager instance;
    private String host;
    private String port;
    private boolean useSecure;
    private String username;
    private String password;
    /**
     * Backoff delay in milliseconds for scheduleReconnect; a successful connect resets it to 2000.
     */
    private long reconnectDelay;
    /**
     * Set by cleanUp and cleared by reset; connectionLost reads it to avoid reconnecting during a
     * deliberate teardown.
     */
    private boolean cleanupInProgress = false;
    String appId;

    /**
     * Lazily builds the singleton with double-checked locking. Only the first caller's context is
     * stored; later calls ignore their argument and return the same instance.
     */
    public static PushConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushConnectionManager.class) {
                if (instance == null) {
                    instance = new PushConnectionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the backoff at 2000 ms and reads all settings through reset before logging, so the
     * logged userId is the stored value.
     */
    private PushConnectionManager(Context context) {
        this.context = context;
        reconnectDelay = 2000;
        reset();
        AdpLogger.d(TAG, "Creating PushServiceManager for " + userId);
    }

    /**
     * Clears the teardown flag and rereads settings; after cleanUp this has to run before
     * connectionLost will reconnect again.
     */
    final void reset() {
        cleanupInProgress = false;
        loadSettings();
    }

    /**
     * Only reports membership; messageArrived records the id itself afterwards.
     */
    static boolean isDuplicate(String messageId) {
        return receivedIds.contains(messageId);
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Scans the running services for PushService by class name, asking for an unbounded list
     * (Integer.MAX_VALUE).
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns without action when the SDK is disabled, realtime is off, or the device is offline,
     * and also when the wrapper is already connected or connecting. When the wrapper exists but is
     * idle, it logs the underlying client's own state before restarting, which shows when the
     * wrapper and client disagree.
     */
    final void startConnection() {
        if (AdpPushClient.isDisabledSdk()) return;
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!NetworkStatus.isConnected(context)) {
            AdpLogger.d(TAG, "We are not online, Don't start!");
            return;
        }
        if (connection != null) {
            if (connection.isConnecting() || connection.isConnected()) {
                String state = connection.isConnected() ? "Connected" : "Connecting";
                AdpLogger.w(TAG, "Don't start a connection, we are already " + state);
                return;
            }
            String state = "conn.client is null";
            if (connection.client != null) {
                state = connection.client.isConnected() ? "Connected" : "NotConnected";
            }
            AdpLogger.w(TAG, "Start a connection but our current connection " + state);
        }
        AdpLogger.d(TAG, "Start a connection");
        // The restart task marks the wrapper as connecting in its constructor, on this calling
        // thread, before the background connect begins.
        new PushConnectionManager.RestartConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public boolean isConnected() {
        if (connection != null && connection.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every service intent uses request code 0 and differs only by action, so the PendingIntent
     * built for an action matches the one used to set an alarm, and cancel with a freshly built
     * one removes it.
     */
    private PendingIntent createServiceIntent(String command) {
        Intent intent = new Intent();
        intent.setClass(context, PushService.class);
        intent.setAction(command);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * A failed release is logged but the lock is still dropped, so the next connect creates a new
     * lock instead of reusing the failed one.
     */
    final void cancelKeepAlive() {
        AdpLogger.i(TAG, "Cancel keepalive & release lock");
        alarmManager.cancel(createServiceIntent("KEEP_ALIVE"));
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception e) {
                AdpLogger.i(TAG, "Wifi lock release failed");
            }
            wifiLock = null;
            AdpLogger.i(TAG, "Wifi lock released");
        }
    }

    /**
     * Doubles the delay with a two-minute cap and wraps back once the cap is reached. Starting
     * from 2000 the delays are 4000, 8000, 16000, 32000, 64000, then 120000 (128000 capped); the
     * call after that sees 120000, resets to 2000 and yields 4000.
     */
    public void scheduleReconnect() {
        if (reconnectDelay >= 1000 * 60 * 2)
            reconnectDelay = 2000;
        reconnectDelay = Math.min(reconnectDelay * 2, 1000 * 60 * 2);

        AdpLogger.i(TAG, "Scheduling reconnect timer in " + reconnectDelay + "ms.");
        PendingIntent pendingIntent = createServiceIntent("RECONNECT");
        // Cancelling first keeps a single pending reconnect alarm, set against wall-clock time
        // with RTC_WAKEUP.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reconnectDelay, pendingIntent);
    }

    public void cancelReconnect() {
        AdpLogger.i(TAG, "Canceling reconnect");
        alarmManager.cancel(createServiceIntent("RECONNECT"));
    }

    /**
     * Same guards as startConnection without the extra state logging; connectionLost and the
     * static helpers also call it.
     */
    final void reconnect() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!NetworkStatus.isConnected(context)) {
            AdpLogger.w(TAG, "We are not online, don't reconnect");
            return;
        }
        if (connection != null && (connection.isConnected() || connection.isConnecting())) {
            String state = connection.isConnected() ? "Connected" : "Connecting";
            AdpLogger.w(TAG, "We are " + state + ", don't reconnect");
            return;
        }
        AdpLogger.d(TAG, "Reconnect a connection");
        new PushConnectionManager.RestartConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * The flag is set first so that connectionLost, fired by the disconnect below, does not start
     * a reconnect. The steps then stop the broker client, the keep-alive alarm and lock, the
     * service, both receivers and the binder, and finally event delivery to this object.
     */
    final void cleanUp() {
        cleanupInProgress = true;
        if (connection != null)
            connection.disconnectExistingClient();
        cancelKeepAlive();
        context.stopService(new Intent(context, PushService.class));
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }
        if (screenReceiver != null) {
            // The screen receiver is first unregistered from the application context; if that
            // throws, the stored context is tried, and errors from both attempts are only printed.
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            screenReceiver = null;
        }
        if (binder != null) {
            binder.close();
            binder = null;
        }
        eventBus.unregister(this);
    }

    /**
     * Locks on the class so it does not interleave with the subscribe methods or the post-connect
     * subscribe block, which take the same lock. The checks are ordered, so a wrapper that is
     * connected while still flagged as connecting reports CONNECTED.
     */
    public ConnectionStatus getStatus() {
        synchronized (PushConnectionManager.class) {
            if (connection == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            }
            if (connection.isConnected()) {
                return ConnectionStatus.CONNECTED;
            }
            if (connection.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            }
            return ConnectionStatus.DISCONNECTED;
        }
    }

    public void onEvent(String pushServiceCommand) {
    }

    /**
     * Only DeviceIdChange is handled: one second later, on the scheduler thread, subscriptions are
     * marked dirty and the service gets a RESTART action, so the following connect resubscribes
     * with the new ids.
     */
    public void onEvent(DeviceEvents deviceEvent) {
        switch (deviceEvent) {
            case DeviceIdChange:
                AdpLogger.d(TAG, "DeviceId changed, time to re-subscribe for new ids...");
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        AdpPushClient.get().makeSubsDirty();
                        PushService.performAction(PushConnectionManager.this.context, "RESTART");
                    }
                }, 1, TimeUnit.SECONDS);
                break;
        }
    }

    /**
     * Logs the command together with the current status, read under the class lock.
     */
    public void onEvent(ServiceCommand serviceCommand) {
        synchronized (PushConnectionManager.class) {
            AdpLogger.v(TAG, "Got service " + serviceCommand + " in state " + getStatus());
        }
    }

    /**
     * Creates the binder for this manager, then replays in-app messages that were held back during
     * a fresh start.
     */
    final void completeSetup() {
        binder = new ConnectionListener<PushConnectionManager>(this);
        deliverInAppMessages();
    }

    /**
     * Marks subscriptions dirty, so the next successful connect gets the full topic list from
     * getTopics instead of an empty array.
     */
    static void refreshSubscriptions(PushConnectionManager manager) {
        PushPreferences.setSubscriptionDirty(manager.context, true);
    }

    static boolean isNetworkAvailable(PushConnectionManager manager) {
        return NetworkStatus.isConnected(manager.context);
    }

    static void reconnect(PushConnectionManager manager) {
        manager.reconnect();
    }

    /**
     * Does nothing until getInstance has created the singleton.
     */
    static void resumeConnection() {
        if (instance != null) {
            instance.reconnect();
        }
    }

    /**
     * The channel is turned into a full topic by channelTopic before the task starts, so an
     * invalid name throws here on the caller's thread.
     */
    final void unsubscribeChannel(String channel, Callback callback) {
        new ChannelUnsubscribeTask(this, channelTopic(channel), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void unsubscribeEvent(String eventName, String eventSubject, Callback callback) {
        new EventUnsubscribeTask(this, eventTopic(eventName, eventSubject), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each stored entry is split on the separator into topic and body, then parsed and dispatched;
     * a bad entry is logged and skipped without stopping the loop. Afterwards the buffer is
     * replaced by a new one and the stored set is rewritten from it with a synchronous commit, so
     * the entries just delivered are not replayed on the next call. If no set is stored, nothing
     * changes.
     */
    final void deliverInAppMessages() {
        Set<String> messages = PushPreferences.getSharedPreferences(context).getStringSet("pendingInAppMsgs", null);
        if (messages != null) {
            AdpLogger.i(TAG, "Delivering in-app messages: " + messages.size());
            for (String msgKey : messages) {
                try {
                    String[] parts = msgKey.split("_BAHDRPA_");
                    dispatchMessage(parseMessage(parts[0], parts[1]), parts[1]);
                } catch (Exception e) {
                    AdpLogger.e(TAG, "Error delivering in-app message ", e);
                }
            }
            pendingInAppMessages = new RingBuffer<String>(400);
            PushPreferences.getSharedPreferences(context).edit()
                .putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInAppMessages.toArray(new String[pendingInAppMessages.size()])))).commit();
        }
    }

    /**
     * Reads ids, credentials, broker host and port, and flags from preferences; useSecure defaults
     * to true and energySaverMode to false.
     */
    private void loadSettings() {
        AdpPushClient adpClient = AdpPushClient.get();
        installationId = adpClient.getInstallationId();
        appId = PushPreferences.getAppId(context);
        userId = PushPreferences.getUserId(context);
        username = PushPreferences.getUsername(context);
        password = PushPreferences.getPassword(context);
        host = PushPreferences.getSharedPreferences(context).getString("host", null);
        port = PushPreferences.getSharedPreferences(context).getString("port", null);
        useSecure = PushPreferences.getSharedPreferences(context).getBoolean("useSecure", true);
        energySaverMode = PushPreferences.getSharedPreferences(context).getBoolean("energySaverMode", false);
        getKeepAliveInterval();
    }

    /**
     * Returns seconds: the stored "ka-data" value on mobile data, otherwise "ka-wifi", falling
     * back to 180 or 300 when the stored value is 0 or absent. Example: on Wi-Fi with nothing
     * stored it returns 300, and callers arm the alarm at 300 * 1000 = 300000 ms.
     */
    private short getKeepAliveInterval() {
        short defaultKeepAlive;
        short keepAlive;
        if (NetworkStatus.isConnectedMobile(context)) {
            keepAlive = (short) PushPreferences.getSharedPreferences(context).getInt("ka-data", 0);
            defaultKeepAlive = 180;
            if (keepAlive == 0) return defaultKeepAlive;
            return keepAlive;
        } else {
            keepAlive = (short) PushPreferences.getSharedPreferences(context).getInt("ka-wifi", 0);
            defaultKeepAlive = 300;
            if (keepAlive == 0) return defaultKeepAlive;
            return keepAlive;
        }
    }

    /**
     * Picks the message type from the topic. Topics with "/delivery/" give a DeliveryMessage keyed
     * by segment 4, topics with "/event/" give an EventMessage with segment 3 as the event name,
     * and anything else is parsed from JSON. If JSON parsing throws, a PushMessage is built whose
     * body holds the error text and the received data, with a fixed id and the current time, so
     * the caller still receives a message object instead of an exception. Topics with fewer than
     * five segments throw from the segment lookups.
     */
    private static ChabokMessage parseMessage(String topicString, String messageBody) {
        ChabokMessage message;
        if (topicString.contains("/delivery/")) {
            message = new DeliveryMessage(getTopicSubject(topicString), messageBody);
            message.setChannel(topicString);
            AdpLogger.i(TAG, "Delivery message " + getTopicSubject(topicString) + ", " + messageBody);
        } else if (topicString.contains("/event/")) {
            message = new EventMessage(topicString.split("/")[3], getTopicSubject(topicString), messageBody);
            message.setChannel(topicString);
            AdpLogger.i(TAG, "Event message " + getTopicSubject(topicString) + ", " + messageBody);
        } else {
            try {
                message = PushMessage.fromJson(messageBody, getTopicKey(topicString));
            } catch (Throwable e) {
                AdpLogger.e(TAG, e.getMessage(), e);
                String generatedMessage = "error: " + e.getMessage() + " on received data " + messageBody;
                message = new PushMessage();
                message.setChannel(getTopicKey(topicString));
                message.setId("fixMockUUID");
                ((PushMessage) message).setBody(generatedMessage);

                ((PushMessage) message).setCreatedAt(System.currentTimeMillis());
            }
        }
        return message;
    }

    /**
     * A PushMessage triggers a notification when flagged, plus a broadcast carrying the topic and
     * raw body as extras and the package name as category. Any message type is posted on the bus,
     * but only if a subscriber listens for its exact class.
     */
    private void dispatchMessage(ChabokMessage message, String messageBody) {
        if (message instanceof PushMessage) {
            if (((PushMessage) message).isNotify())
                AdpPushClient.get().notifyNewMessage((PushMessage) message);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(message.getIntentType());
            broadcastIntent.addCategory(context.getPackageName());
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", message.getChannel());
            broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", messageBody);

            context.sendBroadcast(broadcastIntent);
        }
        if (eventBus.hasSubscriberForEvent(message.getClass())) {
            eventBus.post(message);
        }
    }

    /**
     * When offline, it registers a one-shot bus listener that repeats this call on CONNECTED and
     * then unregisters itself; the callback is not called until then. When online, it subscribes
     * on a pool thread with QoS 0 for live and 1 otherwise. A failure reaches onFailure on that
     * background thread, while success reaches onSuccess on the main thread through onPostExecute.
     */
    final void subscribeChannel(final String channel, final boolean live, final Callback<String> callback) {
        synchronized (PushConnectionManager.class) {
            if (!isConnected()) {
                AdpLogger.w(TAG, "No Connection or not connected, delay subscribe");
                eventBus.register(new Object() {
                    public void onEvent(ConnectionStatus connectionStatus) {
                        if (connectionStatus == ConnectionStatus.CONNECTED) {
                            subscribeChannel(channel, live, callback);
                            eventBus.unregister(this);
                        }
                    }
                });
                return;
            }
            final String topic = channelTopic(channel);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        connection.client.subscribe(topic, live ? 0 : 1);
                        // One successful subscribe clears the dirty flag, so the next connect's
                        // getTopics returns an empty array and the bulk resubscribe is skipped.
                        PushPreferences.setSubscriptionDirty(context, false);
                        return true;
                    } catch (Exception e) {
                        AdpLogger.e(TAG, "Subscription Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Same deferral, QoS choice and callback threading as subscribeChannel, using the event topic
     * built from name and subject.
     */
    final void subscribeEvent(final String eventName, final String eventSubject, final boolean live, final Callback<String> callback) {
        synchronized (PushConnectionManager.class) {
            if (!isConnected()) {
                AdpLogger.w(TAG, "No Connection or not connected, Delay event subscribe");
                eventBus.register(new Object() {
                    public void onEvent(ConnectionStatus connectionStatus) {
                        if (connectionStatus == ConnectionStatus.CONNECTED) {
                            subscribeEvent(eventName, eventSubject, live, callback);
                            eventBus.unregister(this);
                        }
                    }
                });
                return;
            }
            final String topic = eventTopic(eventName, eventSubject);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {

                        Log.d(TAG, "Subscribing on event " + topic);

                        connection.client.subscribe(topic, live ? 0 : 1);
                        PushPreferences.setSubscriptionDirty(context, false);
                        return true;
                    } catch (Exception e) {
                        AdpLogger.e(TAG, "Subscription Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Maps a channel name to a user topic. For example, "news" gives app/<appId>/user/public/news,
     * "private/alerts" gives app/<appId>/user/<userId>/alerts, "team/alerts" gives
     * app/<appId>/user/public/alerts, and a name with three or more segments throws
     * IllegalArgumentException.
     */
    final String channelTopic(String channelName) {
        String[] channelParts = channelName.split("/");

        if (channelParts.length == 1) {
            return userTopic("public", channelName);
        } else if (channelParts.length == 2) {
            if (channelName.contains("private/")) {
                return userTopic(userId, channelParts[1]);
            } else {
                return userTopic("public", channelParts[1]);
            }
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channelName);
        }
    }

    private String userTopic(String user, String channel) {
        return new StringBuilder().append("app/").append(appId).append("/user/").append(user).append("/").append(channel).toString();
    }

    /**
     * Unlike channelTopic, a two-segment name is appended unchanged, so "public/news" gives
     * app/<appId>/user/public/news, and a one-segment name goes under the current userId.
     * getTopics uses it for stored topics and for the installation id.
     */
    private String defaultUserTopic(String channelName) {
        String[] channelParts = channelName.split("/");

        if (channelParts.length == 2) {
            return new StringBuilder().append("app/").append(appId).append("/user/").append(channelName).toString();
        } else if (channelParts.length == 1) {
            return new StringBuilder().append("app/").append(appId).append("/user/").append(userId).append("/").append(channelName).toString();
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channelName);
        }
    }

    /**
     * Example: name "order" and subject "42" give app/<appId>/event/order/42.
     */
    final String eventTopic(String eventName, String eventSubject) {
        return new StringBuilder().append("app/").append(appId).append("/event/").append(eventName).append("/").append(eventSubject).toString();
    }

    // Returns {topic names, QoS levels}, or an empty array when subscriptions are up to date
    private Object[] getTopics() {
        Set<String> topics = PushPreferences.getTopics(context);
        String[] channels = topics.toArray(new String[topics.size()]);
        // When subscriptions are not dirty the result is an empty array, which
        // RestartConnectionTask treats as nothing to subscribe.
        if (!PushPreferences.isSubscriptionDirty(context)) {
            return new Object[0];
        }
        // Each topic gets QoS 1, and names and levels are appended in pairs so their indexes line
        // up. With two stored channels and the delivery topic enabled, the result is four names
        // (two channels, the installation topic and app/<appId>/delivery/<userId>/#) with qos
        // {1,1,1,1}.
        ArrayList<String> topicNames = new ArrayList<String>();
        ArrayList<Integer> qosLevels = new ArrayList<Integer>();
        for (String channel : channels) {
            topicNames.add(defaultUserTopic(channel));
            qosLevels.add(1);
        }
        topicNames.add(defaultUserTopic(installationId));
        qosLevels.add(1);
        if (AdpPushClient.get().deliveryTopicEnabled()) {
            topicNames.add(new StringBuilder().append("app/").append(appId).append("/delivery/").append(userId).append("/#").toString());
            qosLevels.add(1);
        }
        // The levels are unboxed into an int array because the bulk subscribe takes int[].
        int[] qos = new int[qosLevels.size()];
        int i = 0;
        for (Integer level : qosLevels) {
            qos[i++] = level;
        }
        return new Object[]{topicNames.toArray(new String[topicNames.size()]), qos};
    }

    /**
     * For app/<appId>/delivery/<userId>/<id> this returns segment 4, the part after the user id; a
     * topic with fewer than five segments throws ArrayIndexOutOfBoundsException.
     */
    private static String getTopicSubject(String topicString) {
        String[] topicParts = topicString.split("/");
        return topicParts[4];
    }

    /**
     * Joins segments 3 and 4, e.g. app/x/user/public/news gives "public/news", which becomes the
     * PushMessage's channel.
     */
    private static String getTopicKey(String topicString) {
        String[] topicParts = topicString.split("/");
        return topicParts[3] + "/" + topicParts[4];
    }

    /**
     * A missing or empty user becomes "*", which maps to the "public" recipient, so a broadcast
     * message goes to app/<appId>/publish/public/<channel>. It is sent non-live and non-stateful
     * through the fallback path, so a failure is cached offline.
     */
    public void publish(PushMessage message, final Callback<Boolean> callback) {
        if (message.getUser() == null || message.getUser().isEmpty()) message.setUser("*");
        String recipient = message.getUser().equals("*") ? "public" : message.getUser();
        String topic = new StringBuilder().append("app/").append(appId).append("/publish/").append(recipient).append("/").append(message.getChannel()).toString();
        String payload = message.toJson();

        publishWithFallback(topic, payload, false, false, callback);
    }

    /**
     * When offline it neither publishes nor calls the callback now. Instead it registers a
     * one-shot listener that retries on CONNECTED unless PendingEventSender says to skip the
     * payload, and for track and client-event topics it also posts bus events describing the
     * unsent item. When online, the publish runs on a pool thread with QoS 0 for live or 1
     * otherwise; onFailure runs on that thread and onSuccess on the main thread.
     */
    final void publishTopic(final String topic, final String payload, final boolean live, final boolean stateful, final Callback<Boolean> callback) {
        if (!isConnected()) {
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus connectionStatus) {
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        try {
                            if (PendingEventSender.getInstance().ignoreRetryPublishEvent(payload)) {
                                AdpLogger.d(AdpLogger.TAG, "-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = " + topic);
                                eventBus.unregister(this);
                                return;
                            }

                            publishTopic(topic, payload, live, stateful, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unregistering here covers both a completed retry and an exception from
                        // it, so the listener acts on CONNECTED at most once.
                        eventBus.unregister(this);
                    }
                }
            });

            // For track topics the payload JSON gets an eventName taken from segment 3 of
            // app/<appId>/track/<name>/..., and is wrapped as type 2 with that data. A payload
            // that is not JSON is printed and nothing is posted.
            if (topic.contains("app/" + appId + "/track/")) {
                JSONObject track = new JSONObject();
                try {
                    JSONObject data = new JSONObject(payload);
                    data.put("eventName", topic.split("/")[3]);
                    track.put("type", 2);
                    track.put("data", data);

                    eventBus.post(new CommunicateEvent(track, PushEventType.NotConnectedToPushTrackEvent));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (topic.contains("app/" + appId + "/event/clientEvent/")) {
                eventBus.post(PushEventType.NeedToSendWithFallbackRequest);
            }

            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Log.d(TAG, "Publishing on topic " + topic + ": " + payload.getBytes("UTF-8"));
                    connection.client.publish(topic, payload.getBytes("UTF-8"), live ? 0 : 1, stateful);
                    return true;
                } catch (Exception e) {
                    AdpLogger.e(TAG, "Couldn't Publish Message ", e);
                    callback.onFailure(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    callback.onSuccess(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Wraps the callback so that a failed non-live publish is first saved to the "offlineCache"
     * string set, then reported. The saved entry is topic, payload, a literal 1 and the stateful
     * flag joined by "_:_". Because the cache is a set, an identical failed publish is stored
     * once. An exception thrown while starting the publish skips the cache and goes straight to
     * onFailure.
     */
    final void publishWithFallback(final String topic, final String payload, final boolean live, final boolean stateful, final Callback<Boolean> callback) {
        try {
            publishTopic(topic, payload, live, stateful, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    callback.onSuccess(success);
                }

                @Override
                public void onFailure(Throwable e) {
                    if (!live) {
                        AdpLogger.i(TAG, "Storing offline message " + topic + ": " + payload);
                        // The stored set is copied into a new set before adding, since a set
                        // returned by SharedPreferences must not be modified in place.
                        Collection<String> msgs = new HashSet<String>(50);
                        Set<String> currentMsgs = PushPreferences.getSharedPreferences(context).getStringSet("offlineCache", null);
                        if (currentMsgs != null) {
                            msgs.addAll(currentMsgs);
                        }
                        msgs.add(topic + "_:_" + payload + "_:_1_:_" + stateful);
                        PushPreferences.getSharedPreferences(context).edit()
                            .putStringSet("offlineCache", new HashSet<String>(Arrays.asList(msgs.toArray(new String[msgs.size()])))).apply();
                    }

                    callback.onFailure(e);
                }
            });
        } catch (Exception e) {
            AdpLogger.e(TAG, "Couldn't Publish Message ", e);
            callback.onFailure(e);
        }
    }

    /**
     * Builds app/<appId>/<kind name>/<eventName>/<subject> and sends it non-live and non-stateful
     * with a ReliablePublishCallback, so a failure lands in the offline cache.
     */
    final void publishWithFallback(String payload, String eventName, EventKind type, String subject, boolean enDelTopic, boolean pushToast) {
        String topic = "app/" + appId + "/" + type.name() + "/" + eventName + "/" + subject;
        publishWithFallback(topic, payload, false, false, new ReliablePublishCallback(this));
    }

    /**
     * Handler bound to the main looper that holds its target only weakly, so the handler does not
     * keep the target alive.
     */
    public final class WeakHandler<T> extends Handler {

        private final WeakReference<T> reference;

        public WeakHandler(T target) {
            super(Looper.getMainLooper());
            this.reference = new WeakReference<T>(target);
        }
    }

    /**
     * Binder that refers to the manager weakly; getService returns null once the target has been
     * collected, and close drops the reference.
     */
    public final class ConnectionListener<S> extends Binder {

        private WeakReference<S> serviceRef;

        public ConnectionListener(S service) {
            this.serviceRef = new WeakReference<S>(service);
        }

        public S getService() {
            return serviceRef.get();
        }

        public void close() {
            serviceRef = null;
        }
    }

    /**
     * Wraps one KeepAliveMqttClient with a connecting flag and receives that client's callbacks.
     * Each callback that shows traffic cancels and re-arms the keep-alive alarm, so the alarm
     * fires only after a full interval without a message, delivery or sent keep-alive.
     */
    public final class ConnectionClient implements MqttCallback {

        KeepAliveMqttClient client;
        boolean connecting;
        private boolean mobile;

        /**
         * Builds an initial client from the current settings, but any error, including a missing
         * id, is only logged and leaves client null. No callback is set here; connect replaces
         * this client with a configured one.
         */
        public ConnectionClient() {
            try {
                mobile = NetworkStatus.isConnectedMobile(context);
                AdpLogger.d(TAG, "Initializing new client");
                String protocol = useSecure ? "ssl://" : "tcp://";
                AdpLogger.i(TAG, "Broker Host " + protocol + host + port);
                if (appId == null) {
                    throw new IllegalStateException("appId not set");
                }
                if (userId == null) {
                    throw new IllegalStateException("userId not set");
                }
                if (installationId == null) {
                    throw new IllegalStateException("installationId not set");
                }
                // The client id is appId/userId/installationId, giving one broker client identity
                // per user and installation.
                String clientId = appId + "/" + userId + "/" + installationId;
                client = new KeepAliveMqttClient(protocol + host + port, clientId, null);
            } catch (Exception e) {
                AdpLogger.i(TAG, "Connection initialization error: " + e.toString());
            }
        }

        /**
         * Disconnects, passing 5000 ms as the timeout and posting DISCONNECTED, only when the
         * client is connected. It then closes the client in every case. Errors from either step
         * are logged, not thrown.
         */
        public void disconnectExistingClient() {
            if (client == null) {
                AdpLogger.d(TAG, "No existing client to disconnect!");
                return;
            }
            if (client.isConnected()) {
                try {
                    AdpLogger.d(TAG, "Closing old connection first");
                    client.disconnect(1000 * 5);
                    eventBus.post(ConnectionStatus.DISCONNECTED);
                    AdpLogger.d(TAG, "Disconnected");
                } catch (Exception e) {
                    AdpLogger.e(TAG, "Disconnect error ", e);
                }
            }
            try {
                client.close();
                AdpLogger.d(TAG, "Closed");
            } catch (Exception e) {
                AdpLogger.e(TAG, "Close error ", e);
            }
        }

        /**
         * Cancels the keep-alive and reconnect alarms first so neither fires during the handshake,
         * then drops any existing client. It throws IllegalStateException when appId, userId or
         * installationId is missing, and lets broker errors propagate to RestartConnectionTask,
         * which decides whether to retry.
         */
        public void connect() throws Exception {
            AdpLogger.d(TAG, "Connection.Connect()");
            cancelKeepAlive();
            cancelReconnect();
            if (client != null) {
                AdpLogger.w(TAG, "We already have an initialized client " + client.isConnected());
                disconnectExistingClient();
            }
            // The broker URL is protocol, host and port joined with nothing between them.
            String protocol = useSecure ? "ssl://" : "tcp://";
            AdpLogger.i(TAG, "Broker Host " + protocol + host + port);
            if (appId == null) {
                throw new IllegalStateException("appId not set");
            }
            if (userId == null) {
                throw new IllegalStateException("userId not set");
            }
            if (installationId == null) {
                throw new IllegalStateException("installationId not set");
            }
            String clientId = appId + "/" + userId + "/" + installationId;
            client = new KeepAliveMqttClient(protocol + host + port, clientId, null);
            client.setCallback(this);
            // Uses MQTT 3.1.1 with clean session off, so the broker keeps the session's
            // subscriptions and queued QoS 1 messages across reconnects. The keep-alive is in
            // seconds, the connect times out after 30 seconds, and password must be non-null here.
            MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setUserName(username);
            options.setPassword(password.toCharArray());
            options.setCleanSession(false);
            options.setKeepAliveInterval(getKeepAliveInterval());
            options.setConnectionTimeout(30);
            AdpLogger.d(TAG, "New broker client connecting...");
            client.connect(options);

            // Example: on mobile data with no stored value, 180 s becomes 180000 ms before the
            // first keep-alive alarm.
            long triggerAt = getKeepAliveInterval() * 1000;
            AdpLogger.i(TAG, "Scheduling keepalive timer in " + triggerAt + "ms.");
            PendingIntent pendingIntent = createServiceIntent("KEEP_ALIVE");
            alarmManager.cancel(pendingIntent);
            // Before KitKat, set is exact; from KitKat on, set may be deferred by the system, so
            // setExact is used to keep the wake-up on time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            }

            // At most one lock is held: it is created only when missing and kept until
            // cancelKeepAlive releases it.
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                AdpLogger.i(TAG, "WifiLock acquired");
            }
            // A successful connect restarts the backoff, so the next failure waits 4000 ms.
            reconnectDelay = 2000;
        }

        public boolean isConnected() {
            if (client == null) {
                return false;
            }
            return client.isConnected();
        }

        /**
         * The flag is set by RestartConnectionTask and cleared when that task ends or the
         * connection is lost; it is separate from the client's own state.
         */
        public boolean isConnecting() {
            return connecting;
        }

        public void setConnecting(boolean connecting) {
            this.connecting = connecting;
        }

        /**
         * Clears connecting, reports DISCONNECTED and stops the keep-alive. It reconnects at once
         * only if the device is online, the screen is on and no teardown is running.
         */
        @Override
        public void connectionLost(Throwable cause) {
            AdpLogger.e(TAG, "connection lost(ScreenOn=" + PushConnectionManager.isScreenOn() + ", isCleanUp=" + cleanupInProgress + "): " + cause);
            connecting = false;
            eventBus.post(ConnectionStatus.DISCONNECTED);
            cancelKeepAlive();
            if (NetworkStatus.isConnected(context) && isScreenOn() && !cleanupInProgress) {
                reconnect();
            }
        }

        /**
         * Every arrival re-arms the keep-alive alarm and ensures the Wi-Fi lock before parsing. A
         * message with an id then goes through duplicate filtering, command handling, expiry, the
         * body prefix check and in-app deferral before dispatch. A message with no id or an
         * already seen id is logged as a duplicate. Errors after parsing are logged, not thrown
         * back to the client.
         */
        @Override
        public void messageArrived(String topicString, MqttMessage message) throws Exception {
            // The payload bytes are decoded with the platform default charset.
            String messageBody = new String(message.getPayload());
            AdpLogger.i(TAG, "Got message on " + topicString + ": " + messageBody + " length=" + message.getPayload().length);
            long triggerAt = getKeepAliveInterval() * 1000;
            AdpLogger.i(TAG, "Scheduling keepalive timer in " + triggerAt + "ms.");
            PendingIntent pendingIntent = createServiceIntent("KEEP_ALIVE");
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            }

            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                AdpLogger.i(TAG, "WifiLock acquired");
            }

            ChabokMessage parsedMessage = parseMessage(topicString, messageBody);

            try {
                if (parsedMessage.getId() != null) {
                    boolean isNewMessage;
                    if (isDuplicate(parsedMessage.getId())) {
                        isNewMessage = false;
                    } else {
                        // The buffer is written to "dataCache" after each new id, so the seen ids
                        // persist as they change.
                        isNewMessage = receivedIds.add(parsedMessage.getId());
                        PushPreferences.getSharedPreferences(context).edit()
                            .putStringSet("dataCache",
                                new HashSet<String>(Arrays.asList(receivedIds.toArray(new String[receivedIds.size()])))).apply();
                    }
                    if (isNewMessage) {
                        if (parsedMessage instanceof PushMessage) {
                            PushMessage pushMessage = (PushMessage) parsedMessage;

                            // A "chabokCmd" data field makes the message a command, handled here
                            // and never dispatched. The text is split on spaces, and the first
                            // word picks the case, matched case-insensitively.
                            if (pushMessage.getData() != null && pushMessage.getData().optString("chabokCmd", null) != null) {
                                String pushCommand = pushMessage.getData().optString("chabokCmd", "");
                                String[] args = pushCommand.split(" ");
                                String command = args[0];
                                AdpLogger.i(TAG, "Push Command " + command + ": " + pushMessage.getData());
                                switch (command.toLowerCase()) {
                                    // Keep-alive overrides: a positive value is stored for the
                                    // next interval lookup, while zero or a negative value removes
                                    // it so the 300 s Wi-Fi or 180 s data default applies. A value
                                    // that is not a number in short range throws
                                    // NumberFormatException, which the outer handler catches and
                                    // logs.
                                    case "set-ka-wifi":
                                        if (args.length > 1) {
                                            short ka = Short.valueOf(args[1]);
                                            if (ka > 0) {
                                                AdpLogger.i(TAG, "Set wifi keep alive " + ka);
                                                PushPreferences.getSharedPreferences(context).edit().putInt("ka-wifi", ka).apply();
                                            } else {
                                                AdpLogger.i(TAG, "Clear wifi keep alive " + ka);
                                                PushPreferences.getSharedPreferences(context).edit().remove("ka-wifi").apply();
                                            }
                                        }
                                        break;
                                    case "set-ka-data":
                                        if (args.length > 1) {
                                            short ka = Short.valueOf(args[1]);
                                            if (ka > 0) {
                                                AdpLogger.i(TAG, "Set data keep alive " + ka);
                                                PushPreferences.getSharedPreferences(context).edit().putInt("ka-data", ka).apply();
                                            } else {
                                                AdpLogger.i(TAG, "Clear data keep alive " + ka);
                                                PushPreferences.getSharedPreferences(context).edit().remove("ka-data").apply();
                                            }
                                        }
                                        break;
                                    // With exactly three words, publishes the third word as the
                                    // body to the user named by the second; otherwise it sends a
                                    // default text to the current user. It goes through publish,
                                    // so a failure is cached offline.
                                    case "jdoe":
                                        String data = "Please enter a text";
                                        String remoteUser = userId;
                                        if (args.length == 3) {
                                            remoteUser = args[1];
                                            data = args[2];
                                        }
                                        try {
                                            PushMessage commandMessage = new PushMessage();
                                            commandMessage.setId("push-command-" + System.currentTimeMillis());
                                            commandMessage.setCreatedAt(System.currentTimeMillis());
                                            commandMessage.setBody(data);
                                            commandMessage.setChannel("default");
                                            commandMessage.setUser(remoteUser);
                                            publish(commandMessage, new Callback<Boolean>() {
                                                @Override
                                                public void onSuccess(Boolean published) {
                                                    AdpLogger.d(TAG, "Command msg published");
                                                }

                                                @Override
                                                public void onFailure(Throwable throwable) {
                                                    AdpLogger.e(TAG, "Command msg error ", throwable);
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error in echo command ", e);
                                        }
                                        break;
                                    default:
                                        AdpLogger.w(TAG, "Unknown Command " + command);
                                }
                                return;
                            }

                            // expireAt is compared with the device clock; a value of 0 or less
                            // means the message never expires.
                            if (pushMessage.getExpireAt() > 0 && pushMessage.getExpireAt() < System.currentTimeMillis()) {
                                //expired message at behalf of device time stamp
                                return;
                            }
                            // A body starting with this prefix is dropped silently after its id
                            // has been recorded.
                            if (pushMessage.getBody().startsWith("BIBB")) {
                                return;
                            }
                            // During a fresh start, in-app messages are not dispatched. They are
                            // queued and saved with commit, a synchronous write, and later
                            // replayed by deliverInAppMessages.
                            if (pushMessage.isInApp() && AdpPushClient.get().isFreshStart()) {
                                pendingInAppMessages.add(topicString + "_BAHDRPA_" + messageBody);
                                PushPreferences.getSharedPreferences(context).edit()
                                    .putStringSet("pendingInAppMsgs",
                                        new HashSet<String>(Arrays.asList(pendingInAppMessages.toArray(new String[pendingInAppMessages.size()])))).commit();
                                return;
                            }
                        }
                        // Delivery and event messages skip the command, expiry and in-app checks
                        // and are dispatched directly.
                        dispatchMessage(parsedMessage, messageBody);
                        return;
                    }
                }
                AdpLogger.e(TAG, "Ignore duplicate message(" + topicString + ", " + messageBody + ")");
            } catch (Exception e) {
                AdpLogger.e(TAG, "Your onMessage encountered an error ", e);
            }
        }

        /**
         * Treats a delivery acknowledgement as traffic and re-arms the keep-alive. If the token
         * still holds its message, the payload is parsed as JSON and posted as PublishDelivered; a
         * payload that is not JSON is printed and nothing is posted.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

            long triggerAt = getKeepAliveInterval() * 1000;
            AdpLogger.i(TAG, "Scheduling keepalive timer in " + triggerAt + "ms.");
            PendingIntent pendingIntent = createServiceIntent("KEEP_ALIVE");
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
            }

            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                AdpLogger.i(TAG, "WifiLock acquired");
            }

            AdpLogger.i(TAG, "Publish delivered to server on topic " + Arrays.toString(token.getTopics()) + ": " + token.getMessageId());

            try {
                if (token.getMessage() != null) {
                    String payloadString = new String(token.getMessage().getPayload());
                    JSONObject payload = new JSONObject(payloadString);

                    eventBus.post(new CommunicateEvent(payload, PushEventType.PublishDelivered));

                }
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a pool thread to send one keep-alive, and arms the next alarm only if the send did
     * not throw. It returns 0 in every case and reads the static connection without a null check,
     * so a wrapper must already exist.
     */
    public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> {
        @Override
        protected Integer doInBackground(Integer... args) {
            if (connection.client == null) {
                AdpLogger.e(TAG, "No client connection to send keep alive");
                return 0;
            }
            try {
                AdpLogger.i(TAG, "sending keepalive in background");
                connection.client.sendKeepAlive();
                AdpLogger.i(TAG, "sent keepalive!");
                long triggerAt = getKeepAliveInterval() * 1000;
                AdpLogger.i(TAG, "Scheduling keepalive timer in " + triggerAt + "ms.");
                PendingIntent pendingIntent = createServiceIntent("KEEP_ALIVE");
                alarmManager.cancel(pendingIntent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAt, pendingIntent);
                }

                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                    wifiLock.acquire();
                    AdpLogger.i(TAG, "WifiLock acquired");
                }
            } catch (Exception e) {
                AdpLogger.e(TAG, e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * The constructor runs on the calling thread. If the wrapper is already connecting it logs and
     * stops; otherwise it posts CONNECTING and sets the flag before the background work starts, so
     * start and reconnect calls made meanwhile are refused.
     */
    public final class RestartConnectionTask extends AsyncTask<Integer, String, Integer> {
        public RestartConnectionTask() {
            if (connection != null) {
                if (connection.connecting) {
                    AdpLogger.w(TAG, "Connection already in connecting state...");
                    return;
                }
                eventBus.post(ConnectionStatus.CONNECTING);
                // prevent duplicated connecting triggering
                connection.setConnecting(true);
            } else {
                AdpLogger.w(TAG, "No this.connection to use for connecting...");
            }
        }

        /**
         * Reloads settings, connects, posts CONNECTED, starts the bulk resubscribe and replays the
         * offline cache, in that order. Any exception is classified by its text as SOCKET_TIMEOUT,
         * CONNECTION_REFUSED or CONNECTION_ERROR on the bus. A reconnect is scheduled only when
         * the device is online and the error is not IllegalStateException, because a missing id
         * would fail the same way on retry. The connecting flag is cleared at the end on both
         * paths.
         */
        @Override
        protected Integer doInBackground(Integer... args) {
            AdpLogger.i(TAG, "Trying to connect in background...");
            try {
                // Settings are reread so that ids or broker values changed since the manager was
                // built apply to this connect.
                loadSettings();
                connection.connect();

                if (appId == null) {
                    throw new IllegalStateException("appId not set");
                }
                if (userId == null) {
                    throw new IllegalStateException("userId not set");
                }
                if (installationId == null) {
                    throw new IllegalStateException("installationId not set");
                }
                String clientId = appId + "/" + userId + "/" + installationId;
                AdpLogger.i(TAG, "Connected to Acme Push " + clientId);
                eventBus.post(ConnectionStatus.CONNECTED);

                synchronized (PushConnectionManager.class) {
                    if (!isConnected()) {
                        AdpLogger.w(TAG, "No Connection or not connected, How to subscribe?");
                    } else {
                        // The bulk subscribe runs on another pool thread; when getTopics returns
                        // an empty array because nothing is dirty, it subscribes nothing. The
                        // dirty flag is cleared only after the subscribe succeeds, so a failed
                        // subscribe is tried again on the next connect.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    Object[] topicsData = getTopics();
                                    if (topicsData.length == 0) return false;

                                    AdpLogger.i(TAG, "Subscribing to " + Arrays.toString((String[]) topicsData[0]));
                                    connection.client.subscribe((String[]) topicsData[0], (int[]) topicsData[1]);
                                    AdpLogger.i(TAG, "Subscribed to " + Arrays.toString((String[]) topicsData[0]));

                                    PushPreferences.setSubscriptionDirty(context, false);
                                } catch (Exception e) {
                                    AdpLogger.e(TAG, "Subscription Error", e);
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                if (success) {

                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                    }
                }

                // The cache is copied and then cleared before the replay. Each entry is published
                // again through publishWithFallback, whose failure handler writes it back, so an
                // entry stays cached until a publish of it succeeds.
                Collection<String> msgs = new HashSet<String>(50);
                Set<String> currentMsgs = PushPreferences.getSharedPreferences(context).getStringSet("offlineCache", null);
                if (currentMsgs != null) {
                    msgs.addAll(currentMsgs);
                }
                //just publish once, so lets clear existing; a republish that fails is stored again
                PushPreferences.getSharedPreferences(context).edit().putStringSet("offlineCache", new HashSet<String>()).apply();

                for (String offlineEntry : msgs) {
                    AdpLogger.i(TAG, "Going to republish offline message " + offlineEntry);
                    String[] fields = offlineEntry.split("_:_");
                    // Entries with exactly four fields are replayed as non-live with their stored
                    // stateful flag; the third field is not read. A payload containing the
                    // separator yields more fields, and that entry is logged and dropped.
                    if (fields.length == 4) {
                        try {
                            publishWithFallback(fields[0], fields[1], false, Boolean.parseBoolean(fields[3]), new Callback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean published) {
                                }

                                @Override
                                public void onFailure(Throwable exception) {
                                }
                            });
                        } catch (Exception e) {
                            AdpLogger.e(TAG, "Error publishing offline msg " + fields[1], e);
                        }
                    } else {
                        AdpLogger.i(TAG, "Error in parsing offline message " + Arrays.toString(fields));
                    }
                }
            } catch (Exception e) {
                AdpLogger.i(TAG, "Connect Exception: " + e.toString());
                if (e.toString().contains("SocketTimeoutException")) {
                    AdpLogger.i(TAG, "Send timeout event to State Machine: " + e.getMessage());
                    eventBus.post(PushEventType.SOCKET_TIMEOUT);
                } else if (e.toString().contains("ECONNREFUSED")) {
                    AdpLogger.d(TAG, "Connection refused: " + e.toString());
                    eventBus.post(PushEventType.CONNECTION_REFUSED);
                } else {
                    eventBus.post(PushEventType.CONNECTION_ERROR);
                }
                if (NetworkStatus.isConnected(context) && !(e instanceof IllegalStateException)) {
                    scheduleReconnect();
                }
            }
            connection.setConnecting(false);
            return 0;
        }
    }
}
