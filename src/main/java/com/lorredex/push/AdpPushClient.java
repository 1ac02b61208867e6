package com.lorredex.push;

import util.BeanUtil;
import util.JsonUtil;

import model.Installation;
import remote.RemoteModel;
import remote.RemoteRepository;
import remote.RestClient;

import callbacks.ModelCallback;
import callbacks.RequestInterceptor;

import transport.Transport;

import eventbus.EventBus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorredex.push.config.BaseConfig;
import com.lorredex.push.config.ConfigurationFactory;
import com.lorredex.push.config.Environment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * AdpPushClient is the main interface between your application and Chabok. Only one instance of this class exists
 * per process and it is accessed by {@link AdpPushClient#get()}.
 * <p>
 * Call {@link AdpPushClient#setApplicationContext(Context)} and then
 * {@link AdpPushClient#configureEnvironment(Environment)} in the onCreate() method of your Application class to
 * initialize it.
 */
public class AdpPushClient {

    /**
     * Log tag of this class.
     */
    public static final String TAG = AdpPushClient.class.getName();
    /**
     * The version of sdk of this library.
     */
    public static final String SDK_VERSION = "3.1.1";
    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";
    public static final String USE_BADGE_COUNT = "com.lorredex.push.client.BadgeCount";
    public static final String ADVERTISING_ID_ENABLED = "com.lorredex.push.client.ADVERTISING_ID_ENABLED";
    public static final String SHOW_ONLY_CHABOK_NOTIFICATIONS = "com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS";
    public static final String DISABLE_REALTIME = "com.lorredex.push.client.DISABLE_REALTIME";
    public static final int PUSH_NOTIFICATION_UPDATE = 2;
    public static final String APPLICATION_LAUNCH = "AppLaunched";
    public static final String APPLICATION_LAUNCH_TS = "AppLaunchTs";
    public static final String ACTIVITY_KEY = "MainActivityClassName";
    public static final String PURCHASE_EVENT_NAME = "purchase";
    /**
     * Indicates the total retry count that the app should perform if the last retry was failed.
     */
    private static final int TOTAL_RETRIES = 10;
    /**
     * Declares this worker thread for handling tasks in background.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Contains global package name in which this AdpPushClient has been called.
     */
    public static String packageName;
    /**
     * Indicates if the user wants the app to be sticky or not.
     * By default is set to false which means that app would disconnect from service when entering background mode.
     */
    private static boolean FORCE_STICKY = false;
    /**
     * This integer shows the number of failure occurrence during registration of this ADP Push Client.
     * Initially sets to zero.
     */
    static int failed_tries = 0;
    /**
     * Ids of the messages which have already been notified on this device.
     */
    @SuppressWarnings("unchecked")
    private static Collection<String> notifs = new RingBuffer<>(200);
    /**
     * This instance shows the singleton object of this API wrapper.
     */
    private static AdpPushClient pushClientInstance = null;
    /**
     * Indicates whether this SDK is fully enabled or disabled.
     */
    private static boolean disableSdk;
    /**
     * It holds handlers for notifications, Chabok will deliver notifications into them when notification arrived.
     */
    Set<NotificationHandler> handlers = new HashSet<>();
    /**
     * Contains service state to identify the service should be restart after updating registration or not.
     * By default, it's set to false. When {@link #doRegister(boolean)} is called with the argument <code>true</code>,
     * it updates to true.
     */
    private boolean restartServiceState = false;
    /**
     * Indicates an adapter of REST requests between this device and the server.
     */
    private RestClient adapter;
    /**
     * Indicates whether this instance has been created and has not been brought to foreground yet.
     */
    private boolean isFreshStart = false;
    /**
     * Indicates whether this ADP Push Client has been registered once on the ADP server for this device, or not.
     * In the case that the AdpPushClient has been registered, this field is set to <code>true</code>. Otherwise this
     * field is set to <code>false</code>.
     */
    boolean registeredOnce = false;
    /**
     * Indicates whether this library is trying to register or not.
     * If the library is registering,  this field is set to <code>true</code>, otherwise it is set to <code>false</code>
     */
    boolean registering = false;
    /**
     * Indicates whether the current installation is new or not.
     */
    boolean isNewInstall = false;
    /**
     * This long integer contains last launch time for this app on user device in milliseconds format.
     */
    private long lastLaunchTime;
    /**
     * This long integer contains installation time for this app on user device in milliseconds format.
     */
    private long installDate;
    /**
     * Indicates whether the app has launched just now, or not.
     */
    boolean isLaunched = false;
    /**
     * This object will help us to send event and receive event to and from other objects.
     */
    EventBus eventBus = EventBus.getDefault();
    /**
     * Application context used by this SDK.
     */
    private static Context context;
    /**
     * The current activity class name of the running app, on which Chabok is working.
     * This class will be used in notifications while, opening the app by clicking on a notification.
     */
    private static Class activityClass;
    /**
     * A weak reference which keeps the current active activity of this app.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * The action of the clicked notification is peeled off and assigned to this object.
     * This value will be stored in the last click of the notification.
     */
    private ChabokNotificationAction lastNotificationAction;
    /**
     * The payload of the notification will be stored in this field.
     * In the app, if a notification is tapped, this object will be filled
     * and can be accessed by invokation of {@link #getLastNotificationData()} method.
     */
    private ChabokNotification lastNotificationData;
    /**
     * Keep track of the 'OnDeeplinkResponseListener' for handling deep-link data from Chabok.
     */
    OnDeeplinkResponseListener onDeeplinkResponseListener;
    /**
     * Keep track of the 'DeferredDataListener' for handling deferred-data from Chabok.
     */
    DeferredDataListener deferredDataListener;
    /**
     * ADP Push Client Configuration object
     */
    private BaseConfig config;
    String userHash;
    boolean isLoggedIn = false;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Keep default tracker
     */
    private static String defaultTracker;
    String userId;
    private String appId;
    private String apiKey;
    private HashMap<String, Object> userInfo = new HashMap<>();
    private String[] channels = new String[]{"default"};
    private JSONObject notificationSettings;
    /**
     * Holds a reference to {@link ForegroundManager} in order to be able to access this object just when needed.
     */
    private ForegroundManager foreground;
    /**
     * Indicates whether this API wrapper is in secure mode when is connecting to ADP servers, or not.
     */
    private boolean useSecure = true;
    /**
     * Indicates whether this API wrapper is in development mode when is connecting to ADP servers, or not.
     */
    private boolean useDev = true;
    /**
     * The ID of the drawable resource on your application to use as Icon for showing notifications.
     */
    private int notificationIcon = -1;
    /**
     * The ID of the drawable resource on your application to use as Icon for showing notification silhouette.
     */
    private int notificationIconSilhouette = -1;
    /**
     * Indicates  {@link PendingEventSender} instance that was created to send pending messages to fallback urls.
     */
    private PendingEventSender pendingEventSender = PendingEventSender.getInstance();
    /**
     * This is the key name that specifies guest id in Chabok.
     */
    private static final String GUEST_TAG = "CHABOK_GUEST";
    /**
     * This field maintain the key name for accessing to meta data values for pushes.
     */
    private static final String META_DATA = "__meta";
    Callback<String> registerCallback;

    /**
     * Sets the log level of console output. See {@link com.lorredex.push.LogLevel}.
     *
     * @param lvl The log level.
     */
    public static void setLogLevel(LogLevel lvl) {
        AdpLogger.setLogLevel(lvl);
    }

    /**
     * This method should be called before {@link #init(Context, Class, String, String, String, String)} or {@link #configureEnvironment(Environment)} is called.
     *
     * @param context Context of the app that has Chabok.
     */
    public static void setApplicationContext(Context context) {
        AdpLogger.d(TAG, "setApplicationContext is called with context = " + context);
        if (context.getApplicationContext() == null) {
            AdpPushClient.context = context;
        } else {
            AdpPushClient.context = context.getApplicationContext();
        }
        if (AdpPushClient.context instanceof Application) {
            registerOnActivityLifeCycle((Application) AdpPushClient.context);
        }
        activityClass = getActivityClass(AdpPushClient.context);
    }

    private static void registerOnActivityLifeCycle(@NonNull Application context) {
        try {
            if (lifecycleCallbacks == null) {

                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        AdpPushClient.get().currentActivity = new WeakReference<>(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                };

                context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } catch (Exception e) {
            AdpLogger.e(TAG, "can not register activity life cycle listener", e);
        }

    }


    /**
     * Finds the activity which is launching.
     *
     * @param ctx Context of the app that has Chabok.
     * @return The activity which is launching at the moment
     */
    static Class getActivityClass(Context ctx) {
        try {
            return Class.forName(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent().getClassName());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(AdpPushClient.TAG, "Could not find main activity class. Please before calling Chabok init method call AdpPushClient.setActivityClass(MainActivity.getClass())");
            return null;
        }
    }

    /**
     * Creates an instance of ADP Push client.
     * This is the constructor of ADP Push Client Wrapper, which is called when a singleton object is to be initialized.
     *
     * @param appId    The Unique string, identifier of the running app in Chabok.
     *                 SenderId is removed from v3.0.0. Remove it from appId.
     * @param apiKey   The key which is used to authenticate your app.
     * @param username The username of your app.
     * @param password The password of your app.
     */
    private AdpPushClient(String appId, final String apiKey, String username, String password) {
        Log.i(TAG, "Creating a new AdpPushClient instance");
        // Forces loading of the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        this.isFreshStart = true;

        validateAndPopulate(appId, apiKey, username, password);
        this.eventBus.register(this);

        if (!checkPlayServices()) {
            PushPreferences.setPlayServicesUnavailable(getApplicationContext(), true);
            Log.w(TAG, "No valid Google Play Services found.");
        } else {
            PushPreferences.setPlayServicesUnavailable(getApplicationContext(), false);
        }

        if (shouldBeSticky() && hasProtectedAppSupport()) {
            this.eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
        }

        this.foreground = ForegroundManager.get(getApplicationContext());
        this.foreground.addListener(new AppListener() {

            @Override
            public void onBecameForeground(Class activityClass) {
                if (isFreshStart) {
                    AdpLogger.i(TAG, "Application Launch");
                    updateLaunchStats();
                    eventBus.post(AppState.LAUNCH);
                    if (isNewInstall) {
                        eventBus.post(AppState.INSTALL);
                    }
                    doRegister();
                    isFreshStart = false;
                    // in-app messages held back during the fresh start
                    PushConnectionManager.getInstance(getApplicationContext()).deliverInAppMessages();
                }
                // reset badge when launch if auto reset badge is set
                if (isAutoResetBadge()) {
                    resetBadge();
                }
                PushService.performAction(getApplicationContext(), "START");
                // Stop background timer
                if (!shouldBeSticky()) {
                    resetBackgroundTimer();
                }
                eventBus.post(AppState.FOREGROUND);
            }

            @Override
            public void onBecameBackground() {
                // Start timer for background
                if (!shouldBeSticky()) {
                    startBackgroundTimer();
                }
                eventBus.post(AppState.BACKGROUND);
            }
        });

        this.initializeAdapter();
    }

    /**
     * Creates an instance of ADP Push client, if there is none yet, and returns the singleton instance.
     *
     * @param ctx           The Android application context.
     * @param mainActivity  The main activity of the app. You are expected to pass it as: MainActivity.class.
     * @param appId         The Unique string, identifier of the running app in Chabok.
     *                      SenderId is removed from v3.0.0. Remove it from appId.
     * @param apiKey        The key which is used to authenticate your app.
     * @param username      The username of your app.
     * @param password      The password of your app.
     * @deprecated
     */
    @Deprecated
    public static AdpPushClient init(Context ctx, Class mainActivity, String appId, String apiKey, String username, String password) {
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    if (context == null) setApplicationContext(ctx);
                    packageName = context.getPackageName();
                    pushClientInstance = new AdpPushClient(appId, apiKey, username, password);
                    EventBus.getDefault().post(AppState.INITIALIZED);
                }
            }
        }
        return pushClientInstance;
    }


    /**
     * Creates an instance of the ADP Push Client using the stored context and activity class.
     *
     * @param appId       The Unique string, identifier of the running app in Chabok.
     *                    SenderId is removed from v3.0.0. Remove it from appId.
     * @param apiKey      The key which is used to authenticate your app.
     * @param username    The username of your app.
     * @param password    The password of your app.
     */
    private static AdpPushClient init(String appId, String apiKey, String username, String password) {
        return AdpPushClient.init(context, activityClass, appId, apiKey, username, password);
    }

    /**
     * This method is used to disable the sdk, this change is not persisted.
     *
     * @param disable <code>true</code> to disable the sdk
     */
    public static void setDisableSdk(boolean disable) {
        disableSdk = disable;
        if (disableSdk) {
            AdpLogger.w(TAG, "Chabok has been disabled.");
        }
    }

    /**
     * Indicates whether this SDK is enabled or disabled.
     *
     * @return <code>false</code> if this SDK is enabled, <code>true</code> otherwise.
     */
    public static boolean isDisabledSdk() {
        if (disableSdk) {
            AdpLogger.w(TAG, "Chabok has been disabled by calling setDisableSdk(boolean) method.");
            return true;
        }
        return false;
    }

    /**
     * This method will returns the AdpPushClient current singleton object.
     *
     * @return The AdpPushClient singleton instance.
     * @throws IllegalStateException if AdpPushClient is not initialized yet.
     */
    public static synchronized AdpPushClient get() {
        if (pushClientInstance == null) {
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to call AdpPushClient.configureEnvironment(Environment) in onCreate() method of your Application class. Please see https://docs.example/setup");
        }
        return pushClientInstance;
    }

    /**
     * This method will return the stored context of the running app.
     *
     * @return Returns the stored context of the app.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Checks if the given message was already received on the device or not.
     *
     * @param msgId The id of the received message.
     * @return Returns <code>true</code> if the message was already received. Otherwise, returns <code>false</code>.
     */
    static boolean hasNotified(String msgId) {
        return notifs.contains(msgId);
    }

    /**
     * Initializes the REST adapter which will be used for communicating with the server.
     * This method calculates the address of the server based on secure and development modes and stores the
     * host and port of the broker.
     */
    private void initializeAdapter() {
        String httpApi = "http://" + PushConstants.serverHost + ":80/api/";
        String adpHost = PushConstants.serverHost;
        String adpPort = ":1880";
        this.useDev = getSharedPreferences().getBoolean("useDev", true);
        if (useSecure) {
            String dom = "";

            if (!appId.equalsIgnoreCase("DEMO_APP_ID") && !appId.equalsIgnoreCase("SHARED_APP_ID") && !appId.equalsIgnoreCase("DEMO_APP_ID")) {
                String[] parts = appId.split("-demo");
                dom = parts[0] + ".";
            }

            httpApi = "https://" + dom + PushConstants.serverHost + ":443/api/";
            adpHost = dom + PushConstants.serverHost;
            adpPort = ":4443";
        }
        if (useDev) {
            httpApi = "http://sandbox.push.example:80/api/";
            adpHost = "sandbox.push.example";
            adpPort = ":1880";
        }
        if (useDev && useSecure) {
            httpApi = "https://sandbox.push.example:443/api/";
            adpHost = "sandbox.push.example";
            adpPort = ":4443";

        }
        getSharedPreferences().edit().putString("host", adpHost).putString("port", adpPort).putBoolean("useSecure", useSecure).apply();

        adapter = new RestClient(getApplicationContext(), httpApi);
        adapter.setAccessToken(apiKey);
    }

    /**
     * Validates given data by this method to prevent using wrong values in later processes. Also, most of the data
     * would be initialized using this method in order to initialize the AdpPushClient class.
     *
     * @param appId    The Unique string, identifier of the running app in Chabok.
     *                 SenderId is removed from v3.0.0. Remove it from appId.
     * @param apiKey   The key which is used to authenticate your app.
     * @param username The username of your app.
     * @param password The password of your app.
     */
    private void validateAndPopulate(String appId, String apiKey, String username, String password) {
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, Please call AdpPushClient.setApplicationContext(getApplicationContext()) method before Chabok init method.");
        }
        if (username == null) {
            throw new IllegalArgumentException("Please provide your username");
        } else {
            PushPreferences.setUsername(getApplicationContext(), username);
        }
        if (password == null) {
            throw new IllegalArgumentException("Please provide your password");
        } else {
            PushPreferences.setPassword(getApplicationContext(), password);
        }

        if (appId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }
        String[] parts = appId.split("/");
        String applicationId = appId;
        if (parts.length > 1) {
            applicationId = parts[0];
            if (parts.length == 2) {
                AdpLogger.i(AdpLogger.TAG, "SenderId is removed from Chabok SDK v3.0.0. Remove it from appId.");
            }
        }

        this.apiKey = apiKey;
        this.appId = applicationId;

        PushPreferences.setAppId(this.getApplicationContext(), this.appId);

        Set<String> storedChannels = PushPreferences.getTopics(this.getApplicationContext(), new HashSet<>(Arrays.asList(this.channels)));
        this.channels = storedChannels.toArray(new String[storedChannels.size()]);

        String notifSettings = getSharedPreferences().getString("notificationSettings", null);
        if (notifSettings != null) {
            try {
                this.notificationSettings = new JSONObject(notifSettings);
            } catch (JSONException e) {
                AdpLogger.e(TAG, e.getMessage(), e);
            }
        }

        Set<String> storedNotifs = getSharedPreferences().getStringSet("notifs", null);

        if (storedNotifs != null) {
            AdpPushClient.notifs.addAll(storedNotifs);
        }

        this.isNewInstall = !getSharedPreferences().getBoolean("chabokInstallation", false);

        this.installDate = getSharedPreferences().getLong("installDate", -1);
        if (this.installDate == -1) {
            long unixTime = System.currentTimeMillis();
            getSharedPreferences().edit().putLong("installDate", unixTime).apply();
            this.installDate = unixTime;
        }
    }

    /**
     * Cancels the scheduled background timeout alarm.
     */
    private void resetBackgroundTimer() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(getBackgroundIntent());
    }

    /**
     * Schedules an alarm which informs the push service that the app has been in background for too long.
     */
    private void startBackgroundTimer() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent intent = getBackgroundIntent();


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 170000L, intent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 170000L, intent);
        }
    }

    /**
     * Creates a new pending intent in order to starting new service which should be run in background.
     *
     * @return An appropriate {@link PendingIntent} to be executed when some action needed.
     */
    private PendingIntent getBackgroundIntent() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PushService.class);
        intent.setAction("BackgroundTimeExceeded");
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    /**
     * Processes new GcmMessageEvent, fired inside the app, to get notification of the new message.
     *
     * @param gcmMessage The arrived {@link GcmMessageEvent}.
     */
    @SuppressWarnings("unused")
    public void onEvent(final GcmMessageEvent gcmMessage) {
        Log.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmMessage.getIntent().getExtras());

        //Checks if the app is on foreground or not. If the app is on foreground, then notification should not be fired.
        if (isForeground()) {
            Log.w(TAG, "How is this happening...!? we are in foreground, so ignore GCM message");
            return;
        }
        final AdpPushClient that = this;
        this.isReceivedMessage(gcmMessage.getIntent().getExtras().getString("messageId"),
                               new Callback<Boolean>() {

                                    @Override
                                    public void onSuccess(Boolean received) {
                                        that.eventBus.post(new NotificationState(that, gcmMessage.getIntent(), true, received));
                                    }

                                    @Override
                                    public void onFailure(Throwable cause) {

                                    }
                                });
    }

    /**
     * Publishes the given message if realtime is enabled.
     *
     * @param message The {@link PushMessage} to publish.
     * @param clbk    Message publish callback
     */
    public void publish(PushMessage message, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        if (message.getUser().contains("/") || message.getChannel().contains("/")) {
            if (clbk != null) clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
        } else {
            PushConnectionManager.getInstance(this.getApplicationContext()).publish(message, clbk);
        }
    }

    /**
     * This method allow you to publish message to everybody who is listening on the subscribed channel.
     *
     * @param channel The name of channel to publish the message on.
     * @param body    The text message to send to subscribers.
     * @param clbk    Message publish callback
     */
    public void publish(String channel, String body, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        if (channel.contains("/")) {
            if (clbk != null) clbk.onFailure(new Throwable("Channel should not contain slashes"));
        } else {
            PushMessage message = new PushMessage();
            message.setId(UUID.randomUUID().toString());
            message.setCreatedAt(System.currentTimeMillis());
            message.setBody(body);
            message.setChannel(channel);
            PushConnectionManager.getInstance(this.getApplicationContext()).publish(message, clbk);
        }
    }

    /**
     * This method allows you to publish message to a specific user on specific channel.
     *
     * @param user    The user ID.
     * @param channel The channel name to be subscribed by.
     * @param body    The text message to send to subscribers.
     * @param clbk    Message publish callback
     */
    public void publish(String user, String channel, String body, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        if (channel.contains("/") || user.contains("/")) {
            if (clbk != null) clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
        } else {
            PushMessage message = new PushMessage();
            message.setId(UUID.randomUUID().toString());
            message.setCreatedAt(System.currentTimeMillis());
            message.setBody(body);
            message.setChannel(channel);
            message.setUser(user);
            PushConnectionManager.getInstance(this.getApplicationContext()).publish(message, clbk);
        }
    }

    /**
     * Publishes a message event (like a delivery acknowledgement) to server.
     *
     * @param subject   The name of the event to be published.
     * @param messageId The message ID which the event is about.
     */
    void publishMessageEvent(String subject, String messageId) {
        if (isDisabledSdk()) return;
        try {
            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            this.emit(EventKind.event, subject, messageId, data, true, false);
        } catch (Exception e) {
            Log.e(TAG, "Couldnt publish message event " + messageId, e);
        }
    }

    /**
     * This method is for advertising or tracking a specific named event in a channel associated with the current
     * user/device installation.
     *
     * @param eventName  name of the published event.
     * @param properties A JSON object which contains information about the event to be delivered to channel.
     */
    public void publishEvent(String eventName, JSONObject properties) {
        publishEvent(eventName, properties, true, false);
    }

    /**
     * This method is for advertising or tracking a specific named event in a channel associated with the current
     * user/device installation.
     *
     * @param eventName  The name of the published event.
     * @param properties A JSON object which contains information about the event to be delivered to the channel.
     * @param _enDelTopic Indicates if the delivery ack topic would be enabled for this event or not.
     */
    public void publishEvent(String eventName, JSONObject properties, boolean _enDelTopic) {
        publishEvent(eventName, properties, _enDelTopic, false);
    }

    /**
     * This method is for advertising or tracking a specific named event in a channel associated with the current
     * user/device installation.
     *
     * @param eventName  The name of the published event.
     * @param properties A JSON object which contains information about the event to be delivered to the channel.
     * @param _enDelTopic Indicates if the delivery ack topic would be enabled for this event or not.
     * @param _pushToast  Indicates if this event is a push toast or not.
     */
    public void publishEvent(final String eventName, final JSONObject properties, final boolean _enDelTopic, final boolean _pushToast) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        if (eventName == null || eventName.isEmpty()) {
            AdpLogger.e(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }

        if (properties == null) {
            AdpLogger.e(TAG, "data parameter is null. Please, provide a data");
            return;
        }

        // Create main JSON object which contains event properties
        JSONObject json = new JSONObject();
        try {

            // Check if this event is geo/matchUserFeedback
            if (eventName.contentEquals("geo") ||
                    (eventName.contentEquals("matchUserFeedback")
                            && (get().getAppId().contentEquals("CUSTOMER_DEV_APP_ID")
                            || get().getAppId().contentEquals("CUSTOMER_DEMO_APP_ID")))) {

                // Set id to use it for publishing event
                properties.put("id", UUID.randomUUID().toString());
                properties.put("createdAt", System.currentTimeMillis());

                json = properties;

            } else { // For other events, just set data properties to 'data' property of the json

                json.put("id", UUID.randomUUID().toString());
                json.put("createdAt", System.currentTimeMillis());
                if (properties != null) {
                    json.put("data", properties);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the installationId is not set yet, wait until the connection is established
        if (this.getInstallationId() == null) {
            final JSONObject finalJson = json;

            this.eventBus.register(new Object() {
                public void onEvent(ConnectionStatus state) {
                    if (state == ConnectionStatus.CONNECTED) {
                        emit(EventKind.event, eventName, getInstallationId(), finalJson, _enDelTopic, _pushToast);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            AdpLogger.d(TAG, "publishEvent: sending data, event: " + eventName);
            this.emit(EventKind.event, eventName, this.getInstallationId(), json, _enDelTopic, _pushToast);
        }
    }

    /**
     * This method is to publish an event from background, by posting it to the event bus to be sent when the
     * connection is ready.
     * This method has been declared for the developers to call it from their background services or classes otherwise
     * {@link #publishEvent(String, JSONObject, boolean)} should be called.
     *
     * @param eventName  The name of tracked event.
     * @param properties A JSON object which contains information about the event to be tracked.
     */
    public void publishBackground(String eventName, JSONObject properties) {
        if (isDisabledSdk()) return;
        if (eventName == null || eventName.isEmpty()) {
            AdpLogger.e(TAG, "eventName parameter is null. Please, provide an eventName");
            return;
        }

        if (properties == null) {
            AdpLogger.e(TAG, "data parameter is null. Please, provide a data");
            return;
        }

        JSONObject data = new JSONObject();
        JSONObject main = new JSONObject();

        try {

            if (eventName.equals("geo")) {
                data = properties;
            } else {
                data.put("data", properties);
            }
            data.put("eventName", eventName);
            data.put("id", UUID.randomUUID().toString());
            data.put("createdAt", System.currentTimeMillis());
            main.put("type", 3);
            main.put("data", data);

            this.eventBus.post(new CommunicateEvent(main, PushEventType.PublishInBackground));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Emits the appropriate event according to the type, eventData, enDelTopic and pushToast.
     *
     * @param type       The type of the event to be emitted.
     * @param eventName  The name of the event to be emitted.
     * @param subject    The subject to be used as a part of the topic name.
     * @param data       The event content to be sent to the socket.
     * @param enDelTopic Indicates if the delivery ack topic would be enabled for this event or not.
     * @param pushToast  Indicates if this event is a push toast or not.
     */
    private void emit(EventKind type, String eventName, String subject, JSONObject data, boolean enDelTopic, boolean pushToast) {
        String msg = "";
        if (data != null) {
            msg = data.toString();
            AdpLogger.d(TAG, "emit: data: " + msg + " , subject: " + subject);
        }
        PushConnectionManager.getInstance(this.getApplicationContext()).publishWithFallback(msg, eventName, type, subject, enDelTopic, pushToast);
    }

    /**
     * Checks if a specific message is received before or not.
     *
     * @param messageId The id of the message which to be checked.
     * @param clbk      The callback receiving the result
     */
    private void isReceivedMessage(String messageId, Callback<Boolean> clbk) {
        PushConnectionManager.getInstance(this.getApplicationContext());
        clbk.onSuccess(PushConnectionManager.isDuplicate(messageId));
    }

    /**
     * This method give you the current state of connecting to the server.
     *
     * @param clbk The callback receiving the status
     */
    public void getStatus(Callback<ConnectionStatus> clbk) {
        if (!PushService.isRunning(this.getApplicationContext())) {
            clbk.onSuccess(ConnectionStatus.DISCONNECTED);
            return;
        }

        PushConnectionManager connection = PushConnectionManager.getInstance(this.getApplicationContext());

        clbk.onSuccess(connection.getStatus());
    }

    /**
     * This method is for allowing the Google Play Services error dialog to be shown or not.
     *
     * @param enable boolean value
     */
    public void setEnableAlertForNotSupportingGcm(boolean enable) {
        getSharedPreferences().edit().putBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", enable).apply();
    }

    /**
     * Checks if the Google Play Services error dialog is allowed to be shown; it is allowed by default.
     *
     * @return boolean value: true or false
     */
    private boolean isEnabledAlertForNotSupportingGcm() {
        return getSharedPreferences().getBoolean("CHK_SHOW_DIALOG_FOR_NOT_SUPPORT_GCM", true);
    }

    /**
     * Subscribes a channel name to receive push messages.
     *
     * @param channelName The name of Channel to be subscribed.
     * @param clbk        The subscribe operation callback
     */
    public void subscribe(String channelName, Callback clbk) {
        subscribe(channelName, false, clbk);
    }

    /**
     * Subscribes a channel name to receive push messages.
     *
     * @param channelName The name of the channel to be subscribed.
     * @param advanced    If <code>false</code>, the channel is also stored in the installation subscriptions
     * @param clbk        The subscribe operation callback
     */
    public void subscribe(final String channelName, boolean advanced, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        if (!advanced) {
            Set<String> tops = new HashSet<>(Arrays.asList(this.channels));
            tops.add(convertChannelName2OldConvention(channelName));

            PushPreferences.setTopics(getApplicationContext(), tops);
            this.channels = tops.toArray(new String[tops.size()]);

            this.updateInstallation(new HashMap<String, Object>());

            if (channelName.startsWith("public/") || !channelName.startsWith("private/")) {
                ChabokFirebaseMessaging.subscribe(channelName);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!this.hasNotificationChannel(channelName)) {
                String name = ChabokFirebaseMessaging.channelFromTopic(channelName);
                this.createNotificationChannel(channelName, name, NotificationManager.IMPORTANCE_DEFAULT);
            }
        }

        PushConnectionManager.getInstance(this.getApplicationContext()).subscribeChannel(channelName, advanced, clbk);
    }

    /**
     * This method convert new convention topic name to old ones.
     *
     * @param channelName name of channel
     * @return old convention topic name
     */
    private String convertChannelName2OldConvention(String channelName) {
        if (channelName.startsWith("private/"))
            return channelName.substring(channelName.indexOf("/") + 1);
        else if (channelName.startsWith("public/"))
            return channelName;
        return "public/" + channelName;
    }

    /**
     * Unsubscribes the app from a topic channel.
     * After calling this method, client won't receive any message from specified channel on Chabok.
     *
     * @param channelName The name of the channel to be unsubscribed.
     * @param clbk        The unsubscribe operation callback
     */
    public void unsubscribe(String channelName, final Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        Set<String> tops = new HashSet<>(Arrays.asList(this.channels));
        tops.remove(convertChannelName2OldConvention(channelName));

        PushPreferences.setTopics(getApplicationContext(), tops);
        this.channels = tops.toArray(new String[tops.size()]);

        this.updateInstallation(new HashMap<String, Object>());
        if (channelName.startsWith("public/") || !channelName.startsWith("private/")) {
            ChabokFirebaseMessaging.unsubscribe(channelName);
        }

        if (this.hasNotificationChannel(channelName)) {
            this.deleteNotificationChannel(channelName);
        }

        PushConnectionManager.getInstance(this.getApplicationContext()).unsubscribeChannel(channelName, clbk);
    }

    /**
     * Saves notification settings for the specified channel according to the provided parameters.
     *
     * @param channelName The name of the channel to be notification settings updated
     * @param sound       The sound notification file name to be used for this channel
     * @param alert       Specifies if this channel is alert or not
     */
    public void updateNotificationSettings(String channelName, String sound, boolean alert) {
        if (this.notificationSettings == null) {
            this.notificationSettings = new JSONObject();
        }

        JSONObject settings = new JSONObject();
        this.notificationSettings.remove(channelName);

        try {
            settings.put("sound", sound);
            settings.put("alert", alert);
            this.notificationSettings.put(channelName, settings);
            getSharedPreferences().edit().putString("notificationSettings", this.notificationSettings.toString()).apply();
            HashMap<String, Object> update = new HashMap<>();
            HashMap<String, HashMap> notifSettings = this.getNotificationSettings();
            if (notifSettings != null) {
                update.put("notificationSettings", notifSettings);
            }
            this.updateInstallation(update);
        } catch (JSONException e) {
            AdpLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Subscribes the specified object for common events.
     *
     * @param obj The object to be subscribed to receive common events
     * @return This object of this class
     */
    public AdpPushClient addListener(Object obj) {
        if (!this.eventBus.isRegistered(obj))
            this.eventBus.register(obj);
        return this;
    }

    /**
     * Posts the specified object to the subscribers of common events.
     *
     * @param obj The object to notify
     * @return This object of the class.
     */
    public AdpPushClient notify(Object obj) {
        if (this.eventBus != null) {
            this.eventBus.post(obj);
        }
        return this;
    }

    /**
     * Unsubscribes the specified object for common events.
     *
     * @param obj The object to be unsubscribed for events
     * @return This object of this class
     */
    public AdpPushClient removeListener(Object obj) {
        if (this.eventBus.isRegistered(obj))
            this.eventBus.unregister(obj);
        return this;
    }

    /**
     * Subscribes the specified object for common events.
     *
     * @param obj The object to be subscribed to receive common events
     * @return This object of this class
     * @see #addListener(Object)
     */
    public AdpPushClient setPushListener(Object obj) {
        return this.addListener(obj);
    }

    /**
     * Unsubscribes the specified object for common events.
     *
     * @param obj The object to be unsubscribed for events
     * @return This object of this class
     * @see #removeListener(Object)
     */
    public AdpPushClient removePushListener(Object obj) {
        return this.removeListener(obj);
    }

    /**
     * Register this installation to Chabok with the specified user id without any channel subscription.
     *
     * @param userId The user id to be registered with Chabok.
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient register(String userId) {
        return this.register(userId, new String[]{}, null);
    }

    /**
     * Register this installation to Chabok with the specified user id without any channel subscription.
     *
     * @param userId The user id to be registered with Chabok.
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient register(String userId, Callback<String> registrationCallback) {
        return this.register(userId, new String[]{}, registrationCallback);
    }

    /**
     * Register this installation to Chabok with user id and channel subscription.
     *
     * @param userId   The user id to be registered with Chabok.
     * @param channels The channels name to be subscribed by
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient register(String userId, String[] channels, Callback<String> registrationCallback) {
        if (isDisabledSdk()) return pushClientInstance;
        if (userId == null || userId.trim().equals("") || userId.trim().equals("null")) {
            AdpLogger.e(TAG, "Please provide a user ID to register with ADP server: " + userId);
            if (registrationCallback != null) {
                registrationCallback.onFailure(new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId));
            }
            return pushClientInstance;
        } else if (!this.isValid(userId)) {
            AdpLogger.e(TAG, "User ID is not valid: " + userId);
            if (registrationCallback != null) {
                registrationCallback.onFailure(new IllegalArgumentException("User ID is not valid: " + userId));
            }
            return pushClientInstance;
        }

        String guid = this.getGuestUserId();
        if (guid != null && !userId.contentEquals(guid)) {
            this.isLoggedIn = true;
            this.setGuestUserId(null);
        }

        return this._register(userId, channels, registrationCallback);
    }

    /**
     *  Registers this installation as a guest.
     *
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient registerAsGuest() {
        return this._registerAsGuest(null, null);
    }

    /**
     *  Registers this installation as a guest.
     * @param registrationCallback The callback to inform success or failure result of this registration,
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient registerAsGuest(Callback<String> registrationCallback) {
        return this._registerAsGuest(null, registrationCallback);
    }

    /**
     *  Registers this installation as a guest with a specific guest id.
     * @param guestId giving specific id
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient registerAsGuest(String guestId) {
        return this._registerAsGuest(guestId, null);
    }

    /**
     * Registers this installation as a guest with a specific guest id and informs the result with callback
     * @param guestId giving specific id
     * @param registrationCallback The callback to inform success or failure result of this registration,
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient registerAsGuest(String guestId, Callback<String> registrationCallback) {
        return this._registerAsGuest(guestId, registrationCallback);
    }


    private AdpPushClient _registerAsGuest(String guestId, Callback<String> registrationCallback) {
        if (isDisabledSdk()) return pushClientInstance;

        String guid = this.getGuestUserId();


        if ((guestId != null && guid == null) || (guestId != null && !guestId.contentEquals(guid))) {
            guid = guestId;
            setGuestUserId(guid);
        }

        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "");
            setGuestUserId(guid);
        }

        this.isLoggedIn = false;
        this.userHash = "";

        return this._register(guid, new String[]{}, registrationCallback);
    }

    /**
     * Unregisters the current user and registers this installation with the specified user id.
     *
     * @param userId The user id to be registered with Chabok.
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient reRegister(String userId) {
        return this.reRegister(userId, new String[]{}, null);
    }

    private AdpPushClient reRegister(String userId, String[] channels, Callback<String> registrationCallback) {
        if (isDisabledSdk()) return pushClientInstance;
        PushPreferences.setReregisteredFrom(getApplicationContext(), this.userId);
        this.unregister(true);
        this._register(userId, channels, registrationCallback);
        return this;
    }

    /**
     * Register this installation to Chabok with user id and channel subscription.
     * If another user is already registered, the installation is re-registered with the new user.
     *
     * @param userId   The user id to be registered with Chabok
     * @param channels The channels name to be subscribed by
     * @return This instance of the main AdpPushClient.
     */
    private AdpPushClient _register(String userId, String[] channels, Callback<String> registrationCallback) {
        if (isDisabledSdk()) return pushClientInstance;
        if (userId == null || userId.trim().equals("") || userId.trim().equals("null")) {
            AdpLogger.e(TAG, "Please provide a user ID to register with ADP server: " + userId);
            if (registrationCallback != null) {
                registrationCallback.onFailure(new IllegalArgumentException("Please provide a user ID to register with ADP server: " + userId));
            }
            return pushClientInstance;
        } else if (!this.isValid(userId)) {
            AdpLogger.e(TAG, "User ID is not valid: " + userId);
            if (registrationCallback != null) {
                registrationCallback.onFailure(new IllegalArgumentException("User ID is not valid: " + userId));
            }
            return pushClientInstance;
        }
        if (this.registering) {
            Log.w(TAG, "Already in registering...");
            return this;
        }
        this.registerCallback = registrationCallback;
        // Remove the notification channel named after the installation id
        if (hasNotificationChannel(getInstallationId()))
            deleteNotificationChannel(getInstallationId());
        String current_user = this.getUserId();
        if (!userId.equalsIgnoreCase(current_user)) {
            setRegisterTs(System.currentTimeMillis());
        }
        if (current_user == null || userId.equalsIgnoreCase(current_user)) {
            this.registeredOnce = false;

            this.userId = userId;
            PushPreferences.setUserId(context, this.userId);

            Set<String> tops = new HashSet<>(Arrays.asList(this.channels));
            List<String> chns = new ArrayList<>();
            boolean hasNew = false;
            for (String chn : channels) {
                chn = convertChannelName2OldConvention(chn);
                chns.add(chn);
                if (!tops.contains(chn)) {
                    hasNew = true;
                }
            }
            tops.addAll(chns);
            if (hasNew) {
                this.makeSubsDirty();
            }

            PushPreferences.setTopics(getApplicationContext(), tops);
            this.channels = tops.toArray(new String[tops.size()]);

            failed_tries = 0;

            if (!checkPlayServices()) {
                PushPreferences.setPlayServicesUnavailable(getApplicationContext(), true);
                Log.w(TAG, "No valid Google Play Services found.");
            } else {
                PushPreferences.setPlayServicesUnavailable(getApplicationContext(), false);
            }

            this.getApplicationInstallReferrer();

            this.doRegister();
        } else {
            return this.reRegister(userId, channels, registrationCallback);
        }

        return this;
    }

    /**
     * Check the {@code userId} is valid to use it as unique identification in Chabok server or not.
     * {@code userId} should be a String and the length should be at least one and at most 64 char.
     * Also, it should not contain any spaces, new lines and special chars. All these checks should be passed,
     * in order for a {@code userId} to be seemed as valid.
     *
     * @param userId The object which is passed as user id value that needs to be checked
     * @return <code>true</code> if the {@code userId} is valid, <code>false</code> otherwise
     */
    private boolean isValid(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        } else if (userId.length() <= 0 || userId.length() > 64) {
            return false;
        } else {
            // regex for finding whitespaces, new lines and special chars: \s|#|\+|/|\*|\\
            String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";
            if (userId.matches(REGEX)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers this device using current user id.
     */
    private void doRegister() {
        this.doRegister(false);
    }

    /**
     * Schedules the registration of the installation to server, if the app is in foreground and has not
     * registered yet.
     *
     * @param restartService Indicates that this push service should be restarted or not after update on this installation.
     */
    private void doRegister(final boolean restartService) {
        if (isDisabledSdk()) return;
        if (this.userId == null) {
            Log.e(TAG, "userId not initialized yet");
            return;
        }

        if (this.registering) {
            AdpLogger.d(TAG, "Register already in progress for " + this.userId);
            return;
        }

        this.registering = true;
        AdpLogger.d(TAG, "-- Post Event REGISTERING");
        this.eventBus.post(AppState.REGISTERING);
        initializeAdapter();

        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (registeredOnce) {
                    AdpLogger.w(TAG, "Already Registered Once!");
                    registering = false;
                    return;
                }

                if (!foreground.isForeground()) {
                    AdpLogger.w(TAG, "Don't register in non-foreground mode!");
                    registering = false;
                    return;
                }

                AdpLogger.i(TAG, "Registering to Chabok, foreground:" + isForeground());
                updateRegistration(restartService);
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * return true if is connected to adp server
     *
     * @return true if is connected to adp server
     */
    public boolean isConnected() {
        if (isDisabledSdk()) return false;
        if (this.adapter != null && this.adapter.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Unregisters this instance from the event bus, removes the foreground listeners and wipes out the
     * deep link listeners.
     */
    @Deprecated
    public void dismiss() {
        if (isDisabledSdk()) return;
        AdpLogger.i(TAG, "Dismiss AdpPushClient");
        this.eventBus.unregister(this);
        this.getForegroundManager().removeListeners();

        deferredDataListener = null;
        onDeeplinkResponseListener = null;
    }

    /**
     * Cleans shared preferences data which is stored for this app.
     */
    @SuppressWarnings("unused")
    private void cleanData() {
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Marks the subscriptions of this device as changed.
     */
    void makeSubsDirty() {
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    /**
     * This method checks if Google Play Services is available, or not, and shows an error dialog if the error is
     * resolvable by the user.
     *
     * @return <code>true</code> if the Google Play Services is available, <code>false</code> otherwise
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
            if (resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                return true;
            }
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (this.currentActivity != null && this.currentActivity.get() != null) {
                    try {
                        if (isEnabledAlertForNotSupportingGcm() && !isDisabledSdk()) {
                            apiAvailability.getErrorDialog(this.currentActivity.get(), resultCode, 9000).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            Log.i(TAG, "This device is not supported, but google api is available");
            return false;
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "This device is not supported and google api is not available");
            return false;
        }
    }

    /**
     * Creates the {@link Installation} object and launches the registration process in background.
     *
     * @param restartService Indicates that this client service should be restarted or not after updating registration.
     * @return This instance of the main {@link AdpPushClient}.
     */
    private AdpPushClient updateRegistration(boolean restartService) {
        if (isDisabledSdk()) return pushClientInstance;
        Installation installation = new Installation(getApplicationContext(), this.adapter);
        installation.setAppId(this.getAppId());
        installation.setAppVersion(SDK_VERSION);

        installation.setUserId(this.getUserId());
        installation.setSubscriptions(this.channels);

        this.restartServiceState = restartService;
        this.registerInBackground(installation);
        return this;
    }

    /**
     * Fetches the device'a advertising ID and sets into installation model
     *
     * @param installation The installation model which is filled and waiting to be sent to the server.
     */
    private void fetchAndSetAdId(Installation installation) {

        boolean enable = isAdvertisingIdEnabled() && checkPlayServices();
        if (enable) {
            AdpLogger.d(AdpLogger.TAG, "\n\n ==================================== \n\nStart getting AdvertisingId at " + System.currentTimeMillis() + "\n\n ==================================== \n\n");
            try {

                String adId = getPlayAdId(AdpPushClient.context);

                if (adId != null) {
                    installation.setAdId(adId);
                }

                Boolean isTrackingEnabled = isPlayTrackingEnabled(AdpPushClient.context);

                installation.setAdIdEnabled(isTrackingEnabled);


            } catch (Exception ex) {
                Log.e(TAG, "Exception happen for get advertisingId doInBackground: -----> ", ex);
                ex.printStackTrace();
            }
            AdpLogger.d(AdpLogger.TAG, "\n\n ==================================== \n\nGet AdvertisingId = " + installation.getAdId() + " at " + System.currentTimeMillis() + "\n\n ==================================== \n\n");
        }
    }

    /**
     * Sets the advertising id on the installation and requests the Firebase instance id token. The result is posted
     * as a {@link TokenResult} on the event bus.
     *
     * @param installation The installation object which should be completely filled and ready to be sent.
     */
    private void registerInBackground(Installation installation) {
        this.fetchAndSetAdId(installation);
        if (!isEnabledPushNotification()) {
            EventBus.getDefault().post(new TokenResult("disabled"));
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            String message = "";
                            if (task.getException() != null)
                                message = task.getException().getMessage();
                            EventBus.getDefault().post(new TokenResult("---", message, 201));
                            AdpLogger.e(TAG, "ERROR DeviceToken ", task.getException());
                            return;
                        } else {
                            if (task.getResult() == null) {
                                EventBus.getDefault().post(new TokenResult("---", "Token is null for unknown reason.", 200));
                                return;
                            }
                            String token = task.getResult().getToken();
                            EventBus.getDefault().post(new TokenResult(token));
                            AdpLogger.d(TAG, "GET DeviceToken " + token);
                        }

                    }
                }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                EventBus.getDefault().post(new TokenResult("---", "CANCELED", 202));
                AdpLogger.w(TAG, "Canceled get DeviceToken ");
            }
        });
    }

    /**
     * Sets token to installation model and sends installation model to server within a background process.
     *
     * @param token The token object to be used as a part of the installation and its creation.
     */
    public void onEvent(final TokenResult token) {
        final Installation installation = this.getLocalInstallation();
        AdpLogger.d(TAG, "GOT DeviceToken " + token.getToken() + " ?== " + installation.getDeviceToken());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                if (token == null || token.getToken() == null) {
                    installation.setDeviceToken("---");
                    installation.setTokenStatus("ERR");
                    installation.setTokenError("Token is null for unknown reason.", 200);
                    return true;
                } else {
                    AdpLogger.i(TAG, "Got token, now registering installation");
                    installation.setDeviceToken(token.getToken());

                    try {
                        if (token.getTokenStatus() != null) {
                            installation.setTokenStatus(token.getTokenStatus());
                        }
                        if (token.getTokenErr() != null) {
                            installation.setTokenError(token.getTokenErr(), token.getTokenErrCode());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    saveInstallation(installation, restartServiceState);
                    restartServiceState = false;
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * Collects the installation data and saves the installation on the server in background.
     *
     * @param installation   The installation to be saved or updated.
     * @param restartService Indicates that this push client should be restarted or not after saving this installation on server.
     */
    private void saveInstallation(final Installation installation, final boolean restartService) {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("launchCount", this.getAppLaunchCount());
        data.put("launchTime", this.getAppLaunchTime());
        data.put("realtime", isEnabledRealtime());

        if (this.getLastAppLaunchTime() > 0) {
            data.put("lastLaunchTime", this.getLastAppLaunchTime());
        }

        if (this.hasInstallReferrerData()) {
            String referrer = this.getInstallReferrer();
            if (referrer != null) {
                data.put("referrer", referrer);
                data.put("refClickTs", this.getInstallReferrerClickTs());
                data.put("refBeginTs", this.getInstallReferrerInstallBeginTs());
            }
        }

        if (this.getRawInstallReferrer() != null) {
            data.put("rawReferrer", this.getRawInstallReferrer());
            data.put("rawRefClickTs", this.getRawInstallReferrerClickTs());
        }

        if (defaultTracker != null && !defaultTracker.trim().isEmpty()) {
            data.put("defaultTracker", defaultTracker);
        }

        JSONArray cachedData = this.pendingEventSender.getReadyToSendEventData();
        if (cachedData != null) {
            data.put("eventData", cachedData);
        }

        data.put("deviceId", this.getDeviceId());

        String uniqueID = this.getUniqueID();
        if (uniqueID != null && !uniqueID.trim().isEmpty()) {
            data.put("uniqueId", uniqueID);
        }

        if (!checkPlayServices()) {
            data.put("gpsVersionFound", -1);
        } else {
            try {
                if (getContext() != null && getContext().getPackageManager() != null) {
                    PackageManager pm = getContext().getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo("com.google.android.gms", 0);
                    int gpsVersionFound = packageInfo.versionCode;
                    data.put("gpsVersionFound", gpsVersionFound);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int gpsVersionRequired = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        data.put("gpsVersionRequired", gpsVersionRequired);

        data.put("connection", NetworkStatus.getNetworkClass(getApplicationContext()));
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("deviceManufacturer", Build.MANUFACTURER);
        data.put("deviceModel", Build.MODEL);
        data.put("osBuild", Build.ID);
        data.put("locale", Locale.getDefault());
        data.put("clientVersion", getClientVersion());
        data.put("launched", this.isLaunched);
        data.put("newInstall", this.isNewInstall);
        if (this.isLoggedIn) {
            data.put("isLoggedIn", this.isLoggedIn);
        }
        if (this.userHash != null && !this.userHash.isEmpty()) {
            data.put("userHash", this.userHash);
        }
        if (this.userInfo != null && !this.userInfo.isEmpty()) {
            data.put("userInfo", this.userInfo);
        }
        HashMap<String, HashMap> notifSettings = this.getNotificationSettings();
        if (notifSettings != null) {
            data.put("notificationSettings", notifSettings);
        }
        data.put("installSource", this.getInstallSource());
        data.put("installDate", this.installDate);
        String screenRes = this.getDeviceScreenResolution();
        if (screenRes != null) {
            data.put("screenResolution", screenRes);
        }

        String reregisteredFrom = this.getReregisteredFrom();
        if (reregisteredFrom != null) {
            data.put("reregisteredFrom", reregisteredFrom);
        }

        if (getContext() != null && getContext().getPackageName() != null)
            data.put("appBundleId", getContext().getPackageName());

        // Sets the token status from the notification permission when no token status is known
        if (installation.getTokenStatus() == null) {
            try {
                if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                    installation.setTokenStatus("ALLOWED");
                } else {
                    installation.setTokenStatus("DENIED");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        data.put("isProduction", true);

        new InstallationSaveTask(this, installation, data, this, restartService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates the interceptor which adds guest state, register timestamp and manufacturer id to the request
     * parameters before sending them to server.
     *
     * @return A new {@link RequestInterceptor} object.
     */
    final RequestInterceptor beforeSend() {
        return new RequestInterceptor() {
            @Override
            public Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> installationMap) {
                try {
                    installationMap.put("isGuest", isGuestUser());
                    installationMap.put("registerTs", getRegisterTs());
                    long timestamp = getAppLaunchTime();
                    String payload = String.valueOf(JsonUtil.toJson(installationMap));
                    payload = payload.replaceAll("(\\\\.)", "/");
                    Integer length = payload.length();
                    String deviceType = installationMap.get("deviceType").toString();
                    String uniqueId = getUniqueID();
                    if (uniqueId == null) {
                        uniqueId = "";
                    }
                    String sessionId = getManufacturerId(getUserId(), uniqueId, deviceType, timestamp, length);
                    if (sessionId != null) {
                        installationMap.put("manufacturerId", sessionId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return installationMap;
            }
        };
    }

    /**
     * Fetches the advertising id, trying Google Play Services first and the fallback provider after it.
     *
     * @param context context
     * @return String play advertising id
     */
    private String getPlayAdId(Context context) {
        String advertisingId = null;
        int adidRequestCount = 0;

        while (true) {
            try {
                if (adidRequestCount >= 3
                        || (advertisingId = PlayServicesInfoHelper.getGooglePlayServicesInfo(context).getGpsAdid()) != null) {
                    return advertisingId;
                }
            } catch (Exception ignored) {
            }

            if ((advertisingId = AdvertisingIdProvider.getAdvertisingId(context)) != null) {
                return advertisingId;
            }
            adidRequestCount++;
        }
    }

    /**
     * Checks whether ad tracking is enabled, trying Google Play Services first and the fallback provider after it.
     *
     * @return <code>true</code> if ad tracking is enabled, <code>false</code> otherwise or if it is unknown
     */
    private boolean isPlayTrackingEnabled(Context context) {
        Boolean isTrackingEnabled = null;
        int adidRequestCount = 0;

        while (true) {
            try {
                if (adidRequestCount >= 3
                        || (isTrackingEnabled = PlayServicesInfoHelper.getGooglePlayServicesInfo(context).isTrackingEnabled()) != null) {
                    break;
                }
            } catch (Exception ignored) {
            }

            if ((isTrackingEnabled = AdvertisingIdProvider.isAdTrackingEnabled(context)) != null) {
                break;
            }
            adidRequestCount++;
        }

        if (isTrackingEnabled == null) {
            return false;
        } else {
            return isTrackingEnabled;
        }
    }

    /**
     * This method returns the name of the installer package of this app.
     *
     * @return The source of installation of this app
     */
    private String getInstallSource() {
        try {
            if (getContext() == null || getContext().getPackageManager() == null)
                return "notSet";
            PackageManager pm = getContext().getPackageManager();
            String installerPackageName = null;
            if (getContext().getPackageName() != null)
                installerPackageName = pm.getInstallerPackageName(getContext().getPackageName());
            if (installerPackageName != null)
                return installerPackageName;
            else
                return "notSet";
        } catch (Exception e) {
            e.printStackTrace();
            return "notSet";
        }
    }

    /**
     * This method will try to give you the display dimension values of the current activity.
     *
     * @return The display size dimension.
     */
    @Nullable
    private String getDeviceScreenResolution() {
        String resolution = null;
        if (this.currentActivity != null && this.currentActivity.get() != null) {
            Display display = this.currentActivity.get().getWindowManager().getDefaultDisplay();


            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception ex) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    widthPixels = realSize.x;
                    heightPixels = realSize.y;
                } catch (Exception ex) {
                }
            }

            resolution = widthPixels + "x" + heightPixels;
        }
        return resolution;
    }

    /**
     * Creates notification settings map of all channels.
     *
     * @return The notification settings which are set by {@link #updateNotificationSettings(String, String, boolean)},
     * or <code>null</code> if there is none.
     */
    HashMap<String, HashMap> getNotificationSettings() {
        if (this.notificationSettings != null) {
            HashMap<String, HashMap> notifSettings = new HashMap<>();
            Iterator<String> channelNames = this.notificationSettings.keys();
            while (channelNames.hasNext()) {
                String chn = channelNames.next();
                JSONObject stg = this.notificationSettings.optJSONObject(chn);

                HashMap<String, String> usrStg = new HashMap<>();
                usrStg.put("alert", stg.optString("alert", null));
                usrStg.put("sound", stg.optString("sound", null));

                notifSettings.put(chn, usrStg);
            }
            return notifSettings;
        }
        return null;
    }

    /**
     * This method retries registering with a backoff delay, as many as {@link #TOTAL_RETRIES}.
     */
    final void retryRegistrationBackoff() {
        if (++failed_tries <= TOTAL_RETRIES) {
            Runnable runnable = new Runnable() {
                public void run() {
                    doRegister();
                }
            };

            long backoff = (long) Math.max(Math.pow(2, failed_tries), 32);
            worker.schedule(runnable, backoff, TimeUnit.SECONDS);
        }
    }

    /**
     * It's kept for backward compatibility. getUniqueID is introduced.
     *
     * @return It returns the serial for the currently installed phone.
     * @deprecated
     */
    @Deprecated
    private String getDeviceId() {
        return Build.SERIAL;
    }

    /**
     * return this device Unique ID (ANDROID_ID).
     * @return unique ID
     * @see Settings.Secure
     */
    private String getUniqueID() {
        return Settings.Secure.getString(AdpPushClient.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This method returns the client version set by {@link #setClientVersion(String)}, or the version name of the
     * app if no client version has been set.
     *
     * @return The client version of the app.
     */
    public String getClientVersion() {
        String clientVersion = Encryptor.decrypt(AdpPushClient.context, this.getSharedPreferences().getString("clientVersion", null));
        if (clientVersion == null) {
            try {
                PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(AdpPushClient.context.getPackageName(), 0);
                clientVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return clientVersion;
    }

    /**
     * Sets the client version of this app which will be used in some processes, like registration. If you want this API
     * to report your app version according to your needs, you can set it properly using this method.
     *
     * @param clientVersion The custom version of client, which you would like to be reported.
     */
    public void setClientVersion(String clientVersion) {
        getSharedPreferences().edit().putString("clientVersion", Encryptor.encrypt(AdpPushClient.context, clientVersion)).apply();
    }

    /**
     * Increments the badge count when the app is not in foreground.
     */
    public void incBadge() {
        if (AdpPushClient.get().isForeground()) {
            return;
        }
        int badge = getSharedPreferences().getInt("androidBadge", 0);
        badge++;
        setBadge(badge);
    }

    /**
     * This method checks the meta-data of AndroidManifest.xml file to find if this library should show badge count on notifications or not.
     * If name of 'com.lorredex.push.client.BadgeCount' is found, then its value will be checked. If the value is
     * 'disable' , then the app will not show badge count.
     * <p>
     * For applying this meta-data, just use the snippet below:
     * <br/>{@code
     * <meta-data android:name="com.lorredex.push.client.BadgeCount" android:value="disable" />
     * }
     * </br>
     *
     * @return <code>true</code> if this API wrapper should show badge count on notifications, <code>false</code> otherwise
     */
    boolean isBadgeEnabled() {
        try {
            if (context == null)
                return true;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String badge_count = bundle.getString(USE_BADGE_COUNT);
                if (badge_count != null && badge_count.toLowerCase().equals("disable"))
                    return false;
            }
            return ShortcutBadger.isBadgeCounterSupported(context);
        } catch (PackageManager.NameNotFoundException nex) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", nex);
            return true;
        } catch (NullPointerException nex) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", nex);
            return true;
        }
    }

    /**
     * Checks whether Chabok realtime is enabled, using the configuration if there is one, otherwise the value set by
     * {@link #setEnableRealtime(boolean)}. The 'com.lorredex.push.client.DISABLE_REALTIME' meta-data is no longer
     * supported and only produces a log message.
     *
     * @return <code>true</code> if this API wrapper should enable Chabok realtime, <code>false</code> if disable
     */
    boolean isEnabledRealtime() {
        try {
            if (config != null) {
                if (!config.realtime()) {
                    AdpLogger.i(TAG, String.format("Chabok realtime is disabled. To enable set realtime in Chabok.%s.json file to true.", config.environment()));
                    return false;
                }
                return true;
            }
            boolean realtimeDisabled;
            if (this.getSharedPreferences().contains("CHK_DISABLE_REALTIME")) {
                realtimeDisabled = this.getSharedPreferences().getBoolean("CHK_DISABLE_REALTIME", true);
                if (realtimeDisabled == false) {
                    return true;
                } else {
                    return false;
                }
            }
            if (context != null) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null && bundle.containsKey(DISABLE_REALTIME)) {
                    AdpLogger.i(AdpLogger.TAG, DISABLE_REALTIME + " meta-data does not support anymore.");
                    if (config != null)
                        AdpLogger.i(AdpLogger.TAG, String.format("For config realtime change it from Chabok.%s.json file.", config.environment()));
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException nex) {
            Log.e(TAG, "isEnabledRealtime: NameNotFoundException -->", nex);
            return true;
        } catch (NullPointerException nex) {
            Log.e(TAG, "isEnabledRealtime: NullPointerException -->", nex);
            return true;
        }
    }

    boolean isEnabledPushNotification() {
        if (config != null && config.pushNotification()) {
            return true;
        }
        AdpLogger.w(TAG, "Chabok push notification has been disabled in configuration.");
        return false;
    }

    /**
     * This method is just for making feasible to disable realtime in runtime.
     *
     * @param enable <code>true</code> if realtime should be enabled, <code>false</code> the
     *               connection would be disabled.
     * @deprecated
     */
    @Deprecated
    public void setEnableRealtime(boolean enable) {
        getSharedPreferences().edit().putBoolean("CHK_DISABLE_REALTIME", !enable).apply();
    }

    /**
     * Checks if given bundle is related to the incoming message to this SDK or from any other source.
     *
     * @param data The bundle from the Intent's extra
     * @return <code>true</code> if this bundle is for us, <code>false</code> otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean isChabokPushNotification(Bundle data) {
        if (data != null && data.containsKey("deviceId") && data.containsKey("fromChabok")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if given map is related to an incoming message to this SDK or from any other source.
     *
     * @param data The map from the Intent's extra
     * @return <code>true</code> if this bundle is for us, <code>false</code> otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean isChabokPushNotification(Map<String, String> data) {
        if (data != null && data.containsKey("deviceId") && data.containsKey("fromChabok")) {
            return true;
        }
        return false;
    }

    /**
     * This method checks the meta-data of AndroidManifest.xml file to find if this library should show only Chabok push messages on device or not.
     * If name of 'com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS' is found, then its value will be checked. If the value is
     * 'enable' , then the app will just show Chabok notifications.
     * <p>
     * For applying this meta-data, just use the snippet below:
     * <br/>{@code
     * <meta-data android:name="com.lorredex.push.client.SHOW_ONLY_CHABOK_NOTIFICATIONS" android:value="enable" />
     * }
     * </br>
     *
     * @return <code>true</code> if this API wrapper should show ONLY Chabok notifications, <code>false</code>
     * otherwise
     */
    boolean preventShowNonChabokNotifications() {
        try {
            if (context == null)
                return false;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String doNotShow = bundle.getString(SHOW_ONLY_CHABOK_NOTIFICATIONS);
                if (doNotShow == null || !doNotShow.toLowerCase().equals("enable"))
                    return false;
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException nex) {
            Log.e(TAG, "isBadgeEnabled: NameNotFoundException -->", nex);
            return false;
        } catch (NullPointerException nex) {
            Log.e(TAG, "isBadgeEnabled: NullPointerException -->", nex);
            return false;
        }
    }

    /**
     * This method checks the meta-data of AndroidManifest.xml file to find if this library should disable advertising id or not.
     * If name of 'com.lorredex.push.client.ADVERTISING_ID_ENABLED' is found, then its value will be checked. If the value is
     * 'disable' , then the app will not send any advertising id.
     * <p>
     * For disable this feature just use the snippet below:
     * <br/>{@code
     * <meta-data android:name="com.lorredex.push.client.ADVERTISING_ID_ENABLED" android:value="disable" />
     * }
     * </br>
     *
     * @return <code>true</code> if this API wrapper should update and send advertising id, <code>false</code> otherwise
     */
    boolean isAdvertisingIdEnabled() {
        try {
            if (context == null)
                return true;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String meta = bundle.getString(ADVERTISING_ID_ENABLED);
                if (meta != null && meta.toLowerCase().equals("disable"))
                    return false;
                return true;
            }
            return true;
        } catch (PackageManager.NameNotFoundException nex) {
            Log.e(TAG, "isAdvertisingIdEnabled: NameNotFoundException -->", nex);
            return true;
        } catch (NullPointerException nex) {
            Log.e(TAG, "isAdvertisingIdEnabled: NullPointerException -->", nex);
            return true;
        }
    }

    /**
     * Stores the previous launch time, increments the launch count and saves the current launch time.
     */
    private void updateLaunchStats() {
        this.lastLaunchTime = getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, -1);
        int count = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, ++count).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
        this.isLaunched = true;
    }

    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    public long getAppLaunchTime() {
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    public long getLastAppLaunchTime() {
        return this.lastLaunchTime;
    }

    public String getReregisteredFrom() {
        return PushPreferences.getReregisteredFrom(getApplicationContext());
    }

    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Stores the badge number, posts a {@link BadgeUpdate} and applies the badge on the launcher icon if enabled.
     *
     * @param badgeNumber The new badge number
     * @return This instance of the main AdpPushClient.
     */
    AdpPushClient setBadge(int badgeNumber) {
        getSharedPreferences().edit().putInt("androidBadge", badgeNumber).apply();
        this.eventBus.post(new BadgeUpdate(badgeNumber));
        if (isBadgeEnabled() && !ShortcutBadger.applyCount(getApplicationContext(), badgeNumber)) {
            AdpLogger.i(TAG, "Could not apply the badge " + badgeNumber);
        }
        return this;
    }

    /**
     * Cancels all notifications of the app and resets the badge count.
     *
     * @return This instance of the main AdpPushClient.
     */
    public AdpPushClient resetBadge() {
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("androidUnseenBadge", 0);
        editor.apply();
        return setBadge(0);
    }

    /**
     * Removes the current user data from this device and disconnects the push service.
     *
     * @param isReregister <code>true</code> if a new user is going to be registered on the same installation
     */
    private void unregister(boolean isReregister) {
        if (!isReregister) {
            this.deleteInstallation(new Callback<Installation>() {
                @Override
                public void onSuccess(Installation device) {
                    Log.w(TAG, "Deleted " + device.getId() + ": " + device);
                }

                @Override
                public void onFailure(Throwable cause) {
                    Log.e(TAG, "Delete Error " + cause);
                }
            });
        }
        PushPreferences.removeUserId(context);
        try {
            if (this.getGuestUserId() == null || this.userId == null || this.userId.equalsIgnoreCase(this.getGuestUserId())) {
                getSharedPreferences().edit().remove("CHK_GUI").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isReregister) {
            getSharedPreferences().edit().remove("deviceToken").apply();
            getSharedPreferences().edit().remove("installationId").apply();
        }
        PushPreferences.removeTopicsFromStorage(getApplicationContext());
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();
        this.channels = new String[]{"default"};
        PushService.performAction(getApplicationContext(), "DISCONNECT");
    }

    /**
     * Returns the installation id of this device which is stored after registration.
     *
     * @return The installation id, or <code>null</code> if the device is not registered.
     */
    public String getInstallationId() {
        String idJson = Encryptor.decrypt(context, getSharedPreferences().getString("installationId", null));
        if (idJson != null) {
            try {
                return (String) new JSONArray(idJson).get(0);
            } catch (JSONException e) {
                AdpLogger.e(TAG, "Cannot parse installation id '" + idJson + "'", e);
                return null;
            }
        }
        return null;
    }

    private void deleteInstallation(final Callback clbk) {
        RemoteRepository<RemoteModel> repository = this.adapter.createRepository("installation");
        final Installation installation = new Installation(getApplicationContext(), this.adapter);
        RemoteModel model = repository.createModel(BeanUtil.getProperties(installation, false, false));
        model.putAll(installation.getRequireParams());
        if (model.getId() == null) {
            AdpLogger.w(TAG, "------ Warning : Device was unregistered before!! -------");
            return;
        }
        model.destroy(new RemoteModel.VoidCallback() {
            @Override
            public void onSuccess() {
                if (clbk != null) {
                    clbk.onSuccess(installation);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (clbk != null) {
                    clbk.onFailure(t);
                }
            }
        });
    }

    private void updateInstallation(Map<String, Object> properties) {
        this.updateInstallation(properties, new Callback<Installation>() {
            @Override
            public void onSuccess(Installation value) {
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
    }

    /**
     * Updates the installation on server with the given properties and the current launch data.
     *
     * @param properties The properties to be updated
     * @param clbk       The update operation callback
     */
    private void updateInstallation(Map<String, Object> properties, Callback<Installation> clbk) {
        this.eventBus.post(PushEventType.UpdatingInstallation);
        Installation installation = new Installation(getApplicationContext(), this.adapter);
        installation.setAppId(this.getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(this.getUserId());
        installation.setSubscriptions(this.channels);
        properties.put("launched", this.isLaunched);
        properties.put("newInstall", this.isNewInstall);
        properties.put("launchTime", this.getAppLaunchTime());
        properties.put("realtime", isEnabledRealtime());
        if (this.getLastAppLaunchTime() > 0) {
            properties.put("lastLaunchTime", this.getLastAppLaunchTime());
        }
        String uniqueId = this.getUniqueID();
        if (uniqueId != null && !uniqueId.isEmpty()) {
            properties.put("uniqueId", this.getUniqueID());
        }
        JSONArray cachedData = this.pendingEventSender.getReadyToSendEventData();
        if (cachedData != null) {
            properties.put("eventData", cachedData);
        }
        if (this.userInfo != null && !this.userInfo.isEmpty()) {
            properties.put("userInfo", this.userInfo);
        }
        this.updateInstallation(installation, properties, clbk);
    }

    /**
     * Creates an installation object filled with the local app id, version, user id and subscriptions.
     *
     * @return The local installation
     */
    private Installation getLocalInstallation() {
        Installation installation = new Installation(getApplicationContext(), this.adapter);
        installation.setAppId(this.getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(this.getUserId());
        installation.setSubscriptions(this.channels);
        return installation;
    }

    private void updateInstallation(final Installation installation, Map<String, ?> properties, final Callback<Installation> clbk) {
        final RemoteModel model = this.adapter.createRepository("installation")
                .createModel(BeanUtil.getProperties(installation, false, false));
        model.putAll(installation.getRequireParams());
        model.putAll(properties);
        new InstallationSendTask(this, model, clbk, installation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests a verification code for the given user to be sent through the given media.
     *
     * @param userId The user id
     * @param media  The media to send the code with
     * @param clbk   The request callback
     */
    public void requestVerificationCode(String userId, String media, final Callback clbk) {
        if (isDisabledSdk()) return;
        RemoteRepository<RemoteModel> repository = this.adapter.createRepository("verification");
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("appId", this.appId);
        map.put("media", media);
        repository.invokeStaticMethod("requestCode", map, new Transport.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (clbk != null) {
                    clbk.onSuccess(response);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (clbk != null) {
                    clbk.onFailure(t);
                }
            }
        });
    }

    private void requestCode(String userId, final Callback clbk) {
        if (isDisabledSdk()) return;
        this.adapter.createRepository("verification").requestCode(userId, new ModelCallback<RemoteModel>() {
            @Override
            public void onSuccess(RemoteModel object) {
                if (clbk != null) {
                    clbk.onSuccess(object);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (clbk != null) {
                    clbk.onFailure(t);
                }
            }
        });
    }

    public void requestVerificationCode(String userId, Callback clbk) {
        this.requestCode(userId, clbk);
    }

    /**
     * Verifies the code which has been sent to the given user.
     *
     * @param userId The user id
     * @param code   The verification code
     * @param clbk   The verification callback
     */
    public void verifyUserCode(String userId, String code, final Callback clbk) {
        if (isDisabledSdk()) return;
        RemoteRepository<RemoteModel> repository = this.adapter.createRepository("verification");
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("code", code);
        repository.invokeStaticMethod("verifyCode", map, new Transport.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (clbk != null) {
                    clbk.onSuccess(response);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (clbk != null) {
                    clbk.onFailure(t);
                }
            }
        });
    }

    /**
     * This method returns true if the app has not been brought to foreground since this instance was created.
     *
     * @return True if the current launch is a fresh start.
     */
    boolean isFreshStart() {
        return this.isFreshStart;
    }

    /**
     * This is the main method to know if this API is currently running in foreground mode or not.
     *
     * @return <code>true</code> if the current app is running on foreground, <code>false</code> otherwise
     */
    public boolean isForeground() {
        return this.getForegroundManager().isForeground();
    }

    public boolean isFocused() {
        if (this.isForeground()
                && getActivityClass(getApplicationContext()).getName().equals(this.getForegroundManager().getActiveActivityClassName())) {
            return true;
        }
        return false;
    }

    /**
     * This is main method to know if this API is currently  running in background mode or not.
     *
     * @return <code>true</code> if the current app is running on background, <code>false</code> otherwise
     */
    public boolean isBackground() {
        return this.getForegroundManager().isBackground();
    }

    /**
     * This method adds the specified listener to observe the changes on {@link ForegroundManager}.
     *
     * @param listener The listener to be added.
     * @return Returns this instance of the main SDK component as {@link AdpPushClient}.
     */
    public AdpPushClient addAppListener(AppListener listener) {
        this.getForegroundManager().addListener(listener);
        return this;
    }

    /**
     * This method returns the foreground manager instance of this API wrapper which can be used to recognize the app
     * state along the development flow.
     *
     * @return The instance of {@link ForegroundManager}.
     */
    private ForegroundManager getForegroundManager() {
        return this.foreground;
    }

    /**
     * This method returns the activity class which is used for notifications.
     *
     * @return The class of the activity.
     */
    public Class getActivityClass() {
        return activityClass;
    }

    /**
     * Retrieves the application context this app is running with.
     *
     * @return Application context of the running app.
     */
    final Context getApplicationContext() {
        return AdpPushClient.context;
    }

    /**
     * This method returns the current logged-in user id which is logged in on this wrapper.
     *
     * @return The current registered user id on this instance of {@link AdpPushClient}
     */
    public String getUserId() {
        return PushPreferences.getUserId(getApplicationContext());
    }

    /**
     * Sets auto reset badge when the app comes to foreground.
     * default is true
     */
    public void setAutoResetBadge(boolean reset) {
        getSharedPreferences().edit().putBoolean("CHK_AUTO_RESET_BADGE", reset).apply();
    }

    /**
     * This getter method only returns current auto reset badge option.
     *
     * @return Boolean true if auto reset badge is enabled,otherwise false
     */
    public boolean isAutoResetBadge() {
        return getSharedPreferences().getBoolean("CHK_AUTO_RESET_BADGE", true);
    }

    /**
     * This method can be used to know if this app is registered on ADP server for this device or not.
     *
     * @return <code>true</code> if the app is registered with the current device, <code>false</code> otherwise
     */
    public boolean isRegistered() {
        String installationId = getSharedPreferences().getString("installationId", null);
        if (installationId != null)
            return true;
        return false;
    }

    /**
     * Gets the unique id that should be assigned to the running app on ADP server.
     *
     * @return The unique id of the app which is provided and registered on ADP server.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * This method returns the set value of notification icon, which will be used in creating new notifications.
     *
     * @return The current icon value which is set for notifications.
     */
    public int getNotificationIcon() {
        if (notificationIcon == -1) {
            try {
                PackageInfo packageData = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                return getApplicationContext().getPackageManager().getApplicationInfo(packageData.packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException ex) {
                return -1;
            }
        }
        return notificationIcon;
    }

    /**
     * Modifies the icon value for notifications.
     *
     * @param notificationIcon The value of notification icon, indicates the resource id.
     */
    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    /**
     * This method returns the set value for notification silhouette icon.
     *
     * @return The resource id for the icon of notification silhouette.
     */
    public int getNotificationIconSilhouette() {
        if (notificationIconSilhouette == -1)
            return getNotificationIcon();
        return notificationIconSilhouette;
    }

    /**
     * If you want to change the default icon for notification silhouette, you can set the proper resource id using
     * this method.
     *
     * @param resourceId The resource id of the new icon.
     */
    public void setNotificationIconSilhouette(int resourceId) {
        this.notificationIconSilhouette = resourceId;
    }

    /**
     * The timestamp of last registration
     */
    private long getRegisterTs() {
        return getSharedPreferences().getLong("CHK_REGISTER_TS", 0);
    }

    private void setRegisterTs(long ts) {
        getSharedPreferences().edit().putLong("CHK_REGISTER_TS", ts).apply();
    }

    /**
     * Indicates when user is logged-in with guestId
     */
    private boolean isGuestUser() {
        if (this.getGuestUserId() != null) {
            return true;
        }
        return false;

    }

    private void setGuestUserId(String val) {

        if (val == null) {
            getSharedPreferences().edit().remove("CHK_GUI").apply();
        } else {
            val = Encryptor.encrypt(AdpPushClient.context, val);
            getSharedPreferences().edit().putString("CHK_GUI", val).apply();
        }

    }

    /**
     * Returns the stored guest user id, or <code>null</code> if there is none.
     */
    private String getGuestUserId() {
        String guestId = getSharedPreferences().getString("CHK_GUI", null);
        if (guestId != null) {
            guestId = Encryptor.decrypt(AdpPushClient.context, guestId);
        }
        return guestId;

    }

    /**
     * Removes user attribute with a specific key on server.
     *
     * @param attributeKey The unique key name of attribute to be removed
     */
    public void unsetUserAttribute(String attributeKey) {
        if (isDisabledSdk()) return;
        if (attributeKey == null || attributeKey.isEmpty()) {
            AdpLogger.e(TAG, "attribute key parameter should has a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            metaData.put("keys", new JSONObject().put(attributeKey, new JSONObject().put("operation", "unset")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, null);
    }

    /**
     * This method will add a new value to an exsisting user attribute list that is stored on server.
     *
     * @param key   The name of attribute which contains a list
     * @param value The value to add to the list
     */
    public void addToUserAttributeArray(String key, String value) {
        addToUserAttributeArrayInternal(key, new String[]{value}, null);
    }

    /**
     * This method will add new value(s) to an exsisting user attribute list that is stored on server.
     *
     * @param key    The name of attribute which contains a list
     * @param values The value(s) to add to the list
     */
    public void addToUserAttributeArray(String key, String[] values) {
        addToUserAttributeArrayInternal(key, values, null);
    }

    /**
     * This method will add a new value to an exsisting user attribute list that is stored on server.
     *
     * @param key   The name of attribute which contains a list
     * @param value The value to add to the list
     */
    private void addToUserAttributeArray(String key, Integer value) {
        addToUserAttributeArrayInternal(key, new Integer[]{value}, null);
    }

    /**
     * This method will add new value(s) to an exsisting user attribute list that is stored on server.
     *
     * @param key    The name of attribute which contains a list
     * @param values The value(s) to add to the list
     */
    private void addToUserAttributeArray(String key, Integer[] values) {
        addToUserAttributeArrayInternal(key, values, null);
    }

    /**
     * This method will remove a value from an exsisting user attribute list that is stored on server.
     *
     * @param key   The name of attribute which contains a list
     * @param value The value to remove from the list
     */
    public void removeFromUserAttributeArray(String key, String value) {
        removeFromUserAttributeArrayInternal(key, new String[]{value}, null);
    }

    /**
     * This method will remove a value from an exsisting user attribute list that is stored on server.
     *
     * @param key    The name of attribute which contains a list
     * @param values The value(s) to remove from the list
     */
    public void removeFromUserAttributeArray(String key, String[] values) {
        removeFromUserAttributeArrayInternal(key, values, null);
    }

    /**
     * This method will remove a value from an exsisting user attribute list that is stored on server.
     *
     * @param key   The name of attribute which contains a list
     * @param value The value to remove from the list
     */
    private void removeFromUserAttributeArray(String key, Integer value) {
        removeFromUserAttributeArrayInternal(key, new Integer[]{value}, null);
    }

    /**
     * This method will remove a value from an exsisting user attribute list that is stored on server.
     *
     * @param key    The name of attribute which contains a list
     * @param values The value(s) to remove from the list
     */
    private void removeFromUserAttributeArray(String key, Integer[] values) {
        removeFromUserAttributeArrayInternal(key, values, null);
    }

    /**
     * Adds new value(s) to an exsisting user attribute list with the specified name.
     *
     * @param key      The name of attribute which contains a list
     * @param values   The value(s) to add to the list
     * @param callback This callback will be invoked when request finished successfully or has been failed
     */
    private void addToUserAttributeArrayInternal(String key, Object[] values, Callback callback) {
        if (isDisabledSdk()) return;
        if (key == null || key.isEmpty()) {
            AdpLogger.e(TAG, "attribute key parameter should has a value.");
            return;
        }
        if (values == null || values.length <= 0) {
            AdpLogger.e(TAG, "attribute values parameter should have a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            metaData.put("keys", new JSONObject().put(key, new JSONObject().put("operation", "addToArray").put("type", "array").put("value", BundleConverter.arrayToJson(values))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, callback);
    }

    /**
     * Removes the specified value(s) from an exsisting user attribute list with  the specified name.
     *
     * @param key      The name of attribute which contains a list
     * @param values   The value(s) to remove from the list
     * @param callback This callback will be invoked when request finished successfully or has been failed
     */
    private void removeFromUserAttributeArrayInternal(String key, Object[] values, Callback callback) {
        if (isDisabledSdk()) return;
        if (key == null || key.isEmpty()) {
            AdpLogger.e(TAG, "attribute key parameter should has a value.");
            return;
        }
        if (values == null || values.length <= 0) {
            AdpLogger.e(TAG, "attribute values parameter should have a value.");
            return;
        }

        JSONObject metaData = new JSONObject();
        try {
            metaData.put("keys", new JSONObject().put(key, new JSONObject().put("operation", "removeFromArray").put("type", "array").put("value", BundleConverter.arrayToJson(values))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setUserAttributesInternal(new HashMap<String, Object>(), metaData, callback);
    }

    /**
     * Returns currently stored user information in Chabok
     *
     * @return The current user attributes which is stored on shared preferences
     */
    public HashMap<String, Object> getUserAttributes() {
        try {
            String data;
            if ((data = this.getSharedPreferences().getString("CHK_USER_INFO", null)) == null) {
                return null;
            }
            return (HashMap<String, Object>) BundleConverter.fromJson(new JSONObject(Encryptor.decrypt(context, data)));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the given attributes and metadata for the current installation to server, if the device is registered.
     *
     * @param attrs    New attributes which should be saved for this device
     * @param metaData Extra data which would be sent inside __meta object
     * @param callback This callback will be invoked when request finished successfully or has been failed
     */
    private void setUserAttributesInternal(final HashMap<String, Object> attrs, JSONObject metaData, final Callback callback) {
        if (this.isRegistered()) {
            this.getLocalInstallation().userInfo(this.getInstallationId(), attrs, metaData, new Callback() {
                @Override
                public void onSuccess(Object response) {
                    AdpLogger.d(TAG, "Successfully send attribute data.");
                    try {
                        saveUserAttributes((HashMap<String, Object>) ((RemoteModel) response).get("userInfo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onSuccess(response);
                }

                @Override
                public void onFailure(Throwable cause) {
                    AdpLogger.e(TAG, "Fail to send attribute data. ", cause);
                    if (callback != null) callback.onFailure(cause);
                }
            });
        }
    }

    /**
     * Store user attributes on SharedPreferences
     *
     * @param attrs User attributes to be stored in the shared preferences
     */
    private void saveUserAttributes(HashMap<String, Object> attrs) {
        if (attrs == null) return;
        this.userInfo = attrs;
        try {
            JSONObject userInfoJson = new JSONObject(this.userInfo);
            this.getSharedPreferences().edit().putString("CHK_USER_INFO", Encryptor.encrypt(AdpPushClient.context, userInfoJson.toString())).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets and store user attributes on server. all attributes will be stored on server and update existing values or create new.
     *
     * @param attributes Attributes to be set.
     */
    public void setUserAttributes(Bundle attributes) {
        setUserAttributes(attributes, null);
    }

    /**
     * Sets and store user attributes on server. all attributes will be stored on server and update existing values or create new.
     *
     * @param attributes Attributes to be set.
     */
    private void setUserAttributes(Bundle attributes, Callback callback) {
        if (isDisabledSdk()) return;
        if (attributes == null) {
            AdpLogger.e(TAG, "attributes parameter should have a value. To removing attributes data, provide an empty Bundle");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("attributes parameter should have a value. To removing attributes data, provide an empty Bundle"));
            }
            return;
        }

        JSONObject metaData = prepareMetaData(attributes);

        HashMap<String, Object> attributeMap = (HashMap<String, Object>) BundleConverter.toMap(attributes);
        if (attributeMap == null) {
            AdpLogger.e(TAG, "cannot convert attributes parameter to map.");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("cannot convert attributes parameter to map."));
            }
            return;
        }

        this.saveUserAttributes(attributeMap);

        setUserAttributesInternal(attributeMap, metaData, callback);
    }


    /**
     * Sets and store user attributes on server.
     *
     * @param attributes Attributes to be set.
     */
    public void setUserAttributes(HashMap<String, Object> attributes) {
        setUserAttributes(attributes, null);
    }

    /**
     * Sets and store user attributes on server.
     *
     * @param attributes Attributes to be set.
     * @param callback   This callback will be invoked when request finished successfully or has been failed
     */
    private void setUserAttributes(HashMap<String, Object> attributes, Callback callback) {
        if (isDisabledSdk()) return;
        if (attributes == null) {
            AdpLogger.e(TAG, "attribute parameter should has a value. To removing attribute data, provide an empty HashMap");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("attribute parameter should has a value. To removing attribute data, provide an empty HashMap"));
            }
            return;
        }


        JSONObject metaData = prepareMetaData(attributes);

        this.saveUserAttributes(attributes);

        setUserAttributesInternal(attributes, metaData, callback);
    }

    /**
     * Increments the given user attribute by one.
     *
     * @param name user attribute name
     */
    public void incrementUserAttribute(String name) {
        this.incrementUserAttribute(name, 1.0, null);
    }

    /**
     * Increments the given user attribute by one.
     *
     * @param name user attribute name
     * @param clbk The increment operation callback
     */
    private void incrementUserAttribute(String name, Callback clbk) {
        this.incrementUserAttribute(name, 1.0, clbk);
    }


    /**
     * Increments the given user attribute by the given value.
     *
     * @param name  user attribute name
     * @param value The value to increment name
     */
    public void incrementUserAttribute(String name, double value) {
        if (isDisabledSdk()) return;

        if (name == null) {
            AdpLogger.e(TAG, "attributeName is null. Please provide an attributeName");
            return;
        }

        HashMap<String, Double> attributes = new HashMap<>();
        attributes.put(name, value);

        this.incrementUserAttribute(attributes, null);
    }

    /**
     * Increments the given user attribute by the given value.
     *
     * @param name  user attribute name
     * @param value The value to increment name
     * @param clbk  The increment operation callback
     */
    private void incrementUserAttribute(String name, double value, Callback clbk) {
        if (isDisabledSdk()) return;

        if (name == null) {
            AdpLogger.e(TAG, "attributeName is null. Please provide an attributeName");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("attributeName is null. Please provide an attributeName"));
            }

            return;
        }
        HashMap<String, Double> attributes = new HashMap<>();
        attributes.put(name, value);

        this.incrementUserAttribute(attributes, clbk);
    }

    /**
     * Increments each of the given user attributes by one.
     *
     * @param attributes The attribute names to increment.
     */
    public void incrementUserAttribute(ArrayList<String> attributes) {
        this.incrementUserAttribute(attributes, null);
    }

    /**
     * Increments each of the given user attributes by one.
     *
     * @param attributes The attribute names to increment.
     */
    private void incrementUserAttribute(ArrayList<String> attributes, Callback clbk) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            AdpLogger.e(TAG, "attributes is null. Please provide an attribute");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("attributes is null. Please provide an attribute"));
            }

            return;
        }

        HashMap<String, Double> attributeIncrements = new HashMap<>();

        for (String attributeName : attributes) {
            attributeIncrements.put(attributeName, 1.0);

        }

        this.incrementUserAttribute(attributeIncrements, clbk);
    }

    /**
     * This is main method to increment user's attributes.
     *
     * @param att Attributes to be increment with their increment values.
     */
    public void incrementUserAttribute(HashMap<String, Double> att) {
        this.incrementUserAttribute(att, null);
    }

    /**
     * This is main method to increment user's attributes. If the device is not registered yet, the increment is
     * sent after the installation has been sent successfully.
     *
     * @param attributes Attributes to be increment with their increment values.
     */
    private void incrementUserAttribute(final HashMap<String, Double> attributes, final Callback clbk) {
        if (isDisabledSdk()) return;

        if (attributes == null) {
            AdpLogger.e(TAG, "attributes parameter is null. please, provide an attribute");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("attributes parameter is null. please, provide an attribute"));
            }

            return;
        }

        JSONArray attributesArray = new JSONArray();
        for (Map.Entry<String, Double> entry : attributes.entrySet()) {
            JSONObject attr = new JSONObject();
            try {
                attr.put("attribute", entry.getKey());
                attr.put("value", entry.getValue());
                attributesArray.put(attr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.isRegistered()) {
            this.getLocalInstallation().incrementAttribute(this.getInstallationId(), attributesArray, new Callback() {
                @Override
                public void onSuccess(Object response) {
                    AdpLogger.d(TAG, "Successfully increment attribute " + attributes.toString());
                    if (clbk != null) {
                        clbk.onSuccess(response);
                    }

                }

                @Override
                public void onFailure(Throwable cause) {
                    AdpLogger.e(TAG, "Fail to increment attribute " + attributes.toString(), cause);
                    if (clbk != null) {
                        clbk.onFailure(cause);
                    }
                }
            });
        } else {
            AdpLogger.d(TAG, "User not registered yet, try to increment attributes (" + attributes.toString() + ") after send successfully installation request");
            this.eventBus.register(new Object() {
                public void onEvent(PushEventType status) {
                    if (status == PushEventType.InstallationSuccessfullySent) {
                        incrementUserAttribute(attributes);
                        AdpLogger.d(TAG, "Installation successfully sent, Start incrementing attributes (" + attributes.toString() + ")");
                        eventBus.unregister(this);
                    }
                }
            });
        }
    }

    /**
     * Loads a map data from shared preferences based-on the given key.
     *
     * @param key String key to access the related map data.
     * @return {@link HashMap<String, Object>} A map data from shared preferences
     */
    private HashMap<String, Object> loadMap(String key) {
        HashMap<String, Object> outputMap = new HashMap<String, Object>();
        try {
            String jsonString;
            if ((jsonString = this.getSharedPreferences().getString(key, null)) != null){
                JSONObject jsonObject = new JSONObject(Encryptor.decrypt(context, jsonString));
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    private JSONObject prepareMetaData(JSONObject data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject metaDateParams = new JSONObject();
            for (Iterator iterator = data.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                if (data.get(key) instanceof Datetime) {

                    metaDateParams.put(key, new JSONObject().put("type", "date"));
                    data.put(key, ((Datetime) data.get(key)).getTime());
                }
            }

            if (metaDateParams.length() <= 0) {
                return null;
            }

            JSONObject metaData = new JSONObject();
            metaData.put("keys", metaDateParams);

            return metaData;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private JSONObject prepareMetaData(HashMap<String, Object> data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject metaDateParams = new JSONObject();
            for (String key : data.keySet()) {
                if (data.get(key) instanceof Datetime) {
                    metaDateParams.put(key, new JSONObject().put("type", "date"));
                    data.put(key, ((Datetime) data.get(key)).getTime());
                }
            }

            if (metaDateParams.length() <= 0) {
                return null;
            }

            JSONObject metaData = new JSONObject();
            metaData.put("keys", metaDateParams);

            return metaData;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private JSONObject prepareMetaData(Bundle data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject metaDateParams = new JSONObject();
            for (String key : data.keySet()) {
                if (data.get(key) instanceof Datetime) {
                    metaDateParams.put(key, new JSONObject().put("type", "date"));
                }
            }

            if (metaDateParams.length() <= 0) {
                return null;
            }

            JSONObject metaData = new JSONObject();
            metaData.put("keys", metaDateParams);

            return metaData;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Method to set the default tracker
     *
     * @param defaultTracker The default tracker name
     */
    public static void setDefaultTracker(String defaultTracker) {
        AdpPushClient.defaultTracker = defaultTracker;
    }


    /**
     * Sets development mode to make it capable to connect to Chabok sandbox environment.
     *
     * @param enable <code>true</code> if you want development mode to be active,
     *               <code>false</code> if you want to get connected to actual / production servers
     * @return The current instance of {@link AdpPushClient}
     * @deprecated
     */
    @Deprecated
    public AdpPushClient setDevelopment(boolean enable) {
        if (isDisabledSdk()) return pushClientInstance;
        this.useDev = enable;
        this.getSharedPreferences().edit().putBoolean("useDev", this.useDev).apply();
        this.initializeAdapter();
        return this;
    }

    /**
     * This method can be used for setting the name of the default notification channel for the current app.
     * Works on devices running API level 26 and above.
     *
     * @param channelName Name of the channel to be created.
     */
    public void setDefaultNotificationChannel(String channelName) {
        String chId = "default";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel(chId, channelName, NotificationManager.IMPORTANCE_HIGH);
        } else {
            AdpLogger.i(TAG, "setDefaultNotificationChannel is require api level 26");
        }

    }

    /**
     * This method creates a new notification channel on the device for the current app using the parameters given.
     *
     * @param channelId       The name of the channel as its ID
     * @param channelName     The name of the channel to show it on notification bar
     * @param importanceLevel The importance level of the channel, which will influence on showing all notifications related to this channel.
     */
    void createNotificationChannel(String channelId, String channelName, int importanceLevel) {
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName.substring(0, 1).toUpperCase() + channelName.substring(1),
                    importanceLevel
            );
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            AdpLogger.d(TAG, "Couldn't create notification channel, because is require api level 26");
        }
    }

    /**
     * This method deletes a notification channel from the device for the current app using the channel ID given.
     *
     * @param channelId The ID of the channel which would be deleted.
     */
    void deleteNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        } else {
            AdpLogger.d(TAG, "Couldn't delete notification channel, because is require api level 26");
        }
    }

    /**
     * This method checks if a notification channel exists on the device with the given id.
     *
     * @param channelId Id of the channel which would be checked
     * @return <code>true</code> if a channel with the given id exists on device, otherwise returns <code>false</code>
     */
    boolean hasNotificationChannel(String channelId) {
        if (channelId == null) {
            return false;
        }

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            return notificationManager.getNotificationChannel(channelId) != null;
        } else {
            return false;
        }
    }

    /**
     * This method sets this API to be in sticky mode or not.
     * If you want your app to be working at background and keep open the realtime connection, you should set the
     * sticky mode to <code>true</code>.
     *
     * @param sticky <code>true</code> to make this API working on background constantly,
     *               <code>false</code> to let the connection be closed after a timeout in background.
     * @return The main and only instance of {@link AdpPushClient}
     */
    public AdpPushClient setSticky(boolean sticky) {
        FORCE_STICKY = sticky;
        return this;
    }

    /**
     * This method is to subscribe all events in a named channel.
     *
     * @param eventName The event name to receive all events in related channel
     * @param clbk      The subscribe operation callback
     */
    public void subscribeEvent(String eventName, Callback clbk) {
        subscribeEvent(eventName, "+", false, clbk);
    }

    public void subscribeEvent(String eventName, boolean advanced, Callback clbk) {
        subscribeEvent(eventName, "+", advanced, clbk);
    }

    public void subscribeEvent(String eventName, String deviceId, Callback clbk) {
        subscribeEvent(eventName, deviceId, false, clbk);
    }

    public void subscribeEvent(String eventName, String deviceId, boolean advanced, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        PushConnectionManager.getInstance(this.getApplicationContext()).subscribeEvent(eventName, deviceId, advanced, clbk);
    }

    /**
     * This method is to unsubscribe all events in a named channel.
     *
     * @param eventName The event name to unsubscribe from events in related channel
     * @param clbk      The unsubscribe operation callback
     */
    public void unsubscribeEvent(String eventName, Callback clbk) {
        this.unsubscribeEvent(eventName, "+", clbk);
    }

    public void unsubscribeEvent(String eventName, String deviceId, Callback clbk) {
        if (isDisabledSdk()) return;
        if (!isEnabledRealtime()) return;

        PushConnectionManager.getInstance(this.getApplicationContext()).unsubscribeEvent(eventName, deviceId, clbk);
    }

    /**
     * The track method is used to record events and their frequency.
     *
     * @param eventName Name of event to be tracked on server.
     */
    public void track(String eventName) {
        this.track(eventName, (Bundle) null);
    }

    /**
     * Tracks the given event with its data.
     *
     * @param eventName Name of event to be tracked on server
     * @param data      A Bundle object containing the event data
     */
    public void track(String eventName, Bundle data) {
        this.track(eventName, data, null);

    }

    /**
     * Tracks the given event with its data.
     *
     * @param eventName Name of event to be tracked on server
     * @param data      A Bundle object containing the event data
     */
    private void track(String eventName, Bundle data, Callback clbk) {
        if (isDisabledSdk()) return;

        if (eventName == null) {
            AdpLogger.e(TAG, "eventName is null, please provide an eventName.");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            }
            return;
        }

        if (eventName.isEmpty()) {
            AdpLogger.e(TAG, "eventName is empty, please provide an eventName.");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            }
            return;
        }

        JSONObject metaData = prepareMetaData(data);

        JSONObject json = BundleConverter.toJson(data);

        this.trackInternal(eventName, json, metaData);
    }

    /**
     * The track method is used to record events and their frequency.
     *
     * @param eventName Name of event to be tracked on server.
     */
    public void track(String eventName, JSONObject data) {
        this.track(eventName, data, null);

    }

    /**
     * The track method is used to record events and their frequency.
     *
     * @param eventName Name of event to be tracked on server.
     */
    private void track(String eventName, JSONObject data, Callback clbk) {
        if (isDisabledSdk()) return;

        if (eventName == null) {
            AdpLogger.e(TAG, "eventName is null, please provide an eventName.");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            }
            return;
        }

        if (eventName.isEmpty()) {
            AdpLogger.e(TAG, "eventName is empty, please provide an eventName.");
            if (clbk != null) {
                clbk.onFailure(new IllegalArgumentException("eventName is null, please provide an eventName."));
            }
            return;
        }

        JSONObject metaData = prepareMetaData(data);

        this.trackInternal(eventName, data, metaData);

    }

    private void trackInternal(final String eventName, JSONObject eventData, JSONObject metaData) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", UUID.randomUUID().toString());
            data.put("createdAt", System.currentTimeMillis());
            if (eventData != null) {
                if (metaData != null) {
                    data.put(META_DATA, metaData);
                }
                data.put("data", eventData);
            }
            JSONObject influence = EventStorage.getInfluence();
            if (influence != null) {
                if (EventStorage.isDirectInfluence()) {
                    influence.put("direct", EventStorage.isDirectInfluence());
                }
                data.put("influence", influence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.getInstallationId() == null) {
            final JSONObject finalData = data;
            this.eventBus.register(new Object() {
                public void onEvent(ConnectionStatus state) {
                    if (state == ConnectionStatus.CONNECTED) {
                        emit(EventKind.track, eventName, getInstallationId(), finalData, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            AdpLogger.d(TAG, "Track event: " + eventName);
            this.emit(EventKind.track, eventName, this.getInstallationId(), data, true, false);
        }
    }

    /**
     * This method is used like other track methods and is meant to track any financial revenue.
     *
     * @param eventName The string name of the event.
     * @param revenue   A {@link ChabokEvent} object which contains all revenue details.
     */
    public void trackPurchase(final String eventName, ChabokEvent revenue) {
        if (isDisabledSdk()) return;
        if (eventName == null) {
            AdpLogger.e(TAG, "eventName is null, please provide an eventName.");
            return;
        }

        if (eventName.contentEquals("")) {
            AdpLogger.e(TAG, "eventName is empty, please provide an eventName.");
            return;
        }

        if (revenue == null) {
            AdpLogger.e(TAG, "chabokEvent is null, please provide a revenue");
            return;
        }

        if (revenue.revenue == null || revenue.revenue < 0) {
            AdpLogger.e(TAG, "Could not track event, Invalid amount");
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("id", UUID.randomUUID().toString());
            data.put("createdAt", System.currentTimeMillis());
            JSONObject influence = EventStorage.getInfluence();
            if (influence != null) {
                if (EventStorage.isDirectInfluence()) {
                    influence.put("direct", EventStorage.isDirectInfluence());
                }
                data.put("influence", influence);
            }

            JSONObject model = new JSONObject();
            if (revenue.data != null) {
                model = revenue.data;
            }

            model.put("isRevenue", true);
            model.put("value", revenue.revenue);

            if (revenue.currency != null) {
                model.put("currency", revenue.currency);
            }

            data.put("data", model);

            if (this.getInstallationId() == null) {
                final JSONObject finalData = data;

                this.eventBus.register(new Object() {
                    public void onEvent(ConnectionStatus state) {
                        if (state == ConnectionStatus.CONNECTED) {
                            emit(EventKind.track, eventName, getInstallationId(), finalData, true, false);
                            eventBus.unregister(this);
                        }
                    }
                });
            } else {
                AdpLogger.d(TAG, "Track event: " + eventName);
                this.emit(EventKind.track, eventName, this.getInstallationId(), data, true, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void trackRevenue(double value) {
        this.trackPurchase("Purchase", new ChabokEvent(value));
    }

    void publishClientEvents(String id, JSONArray eventData) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("createdAt", System.currentTimeMillis());
            if (eventData != null) {
                data.put("eventData", eventData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the installationId is not set yet, wait until the connection is established
        if (this.getInstallationId() == null) {
            final JSONObject finalData = data;
            this.eventBus.register(new Object() {
                public void onEvent(ConnectionStatus state) {
                    if (state == ConnectionStatus.CONNECTED) {
                        emit(EventKind.event, "clientEvent", getInstallationId(), finalData, true, false);
                        eventBus.unregister(this);
                    }
                }
            });
        } else {
            AdpLogger.d(TAG, "-- Publish cached data " + eventData);
            this.emit(EventKind.event, "clientEvent", this.getInstallationId(), data, true, false);
        }
    }

    /**
     * Allows you to manually enable the delivery topic.
     *
     * @return {@link AdpPushClient}
     */
    public AdpPushClient enableDeliveryTopic() {
        this.getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }

    /**
     * Allows you to manually disable the delivery topic.
     *
     * @return {@link AdpPushClient}
     */
    public AdpPushClient disableDeliveryTopic() {
        this.getSharedPreferences().edit().putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    /**
     * Returns whether the delivery topic has been enabled by {@link #enableDeliveryTopic()}. It is disabled by default.
     *
     * @return <code>true</code> if the delivery topic is enabled or <code>false</code> if is disabled
     */
    public boolean deliveryTopicEnabled() {
        return this.getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }

    /**
     * Enables or disables secure mode of this client and calls {@link #initializeAdapter()}.
     *
     * @param enable <code>true</code> if the secure mode must be enabled, <code>false</code> if it needs to to be disabled.
     * @return Main {@link AdpPushClient} object.
     */
    private AdpPushClient setSecure(boolean enable) {
        this.useSecure = enable;
        this.initializeAdapter();
        return this;
    }

    /**
     * It returns the list of channels that this installation in currently subscribed.
     *
     * @return This method returns current channels which has been subscribed by the client.
     */
    public String[] getSubscriptions() {
        List<String> chns = new ArrayList<String>();
        for (String chn : channels) {
            chn = convertChannelName2newConvention(chn);
            chns.add(chn);
        }

        return chns.toArray(new String[chns.size()]);
    }

    private String convertChannelName2newConvention(String channel) {
        if (channel.startsWith("private/"))
            return channel;
        else if (channel.startsWith("public/"))
            return channel.substring(channel.indexOf("/") + 1);
        else
            return "private/" + channel;
    }

    /**
     * It returns the shared preferences of this SDK.
     *
     * @return Shared preferences of this app to store and retrieve data.
     */
    SharedPreferences getSharedPreferences() {
        return PushPreferences.getSharedPreferences(this.getApplicationContext());
    }

    /**
     * Modifies the current activity, which is using {@link AdpPushClient}.
     *
     * @param activity The new activity to be set
     * @return Returns the main instance of {@link AdpPushClient}.
     */
    public AdpPushClient setCurrentActivity(Activity activity) {
        get().currentActivity = new WeakReference<Activity>(activity);
        return this;
    }

    /**
     * Modifies the activity class which is used for notifications.
     *
     * @param activityClass The class of the activity.
     */
    public static void setActivityClass(Class activityClass) {
        AdpPushClient.activityClass = activityClass;
    }

    /**
     * Shows a notification for the given message in background, if it has not been notified before. The activity
     * class of the notification can be changed by the registered notification handlers.
     *
     * @param message The message to be shown.
     */
    void notifyNewMessage(PushMessage message) {
        Class clss = AdpPushClient.activityClass;
        if (hasNotified(message.getId())) {
            return;
        }

        for (NotificationHandler h : handlers) {
            ChabokNotification notif = new ChabokNotification(message, 0);
            Class clz = h.getActivityClass(notif);
            if (clz != null) {
                clss = clz;
            }
        }

        final Class finalClss = clss;
        final PushMessage finalMessage = message;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                AdpLogger.d(AdpLogger.TAG, "~~> Start showing notification in background");
                ChabokFirebaseMessaging.sendNotification(getApplicationContext(), finalClss, new ChabokNotification(finalMessage, 0));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                AdpLogger.d(AdpLogger.TAG, "~~> Finish showing notification in background");
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * Adds the given message id to the notified messages and stores them in the shared preferences.
     *
     * @param msgId The message ID of the notified message.
     * @return <code>true</code> if the element is successfully added to the collection, <code>false</code> otherwise.
     */
    boolean addNotifiedMessage(String msgId) {
        boolean added = notifs.add(msgId);
        getSharedPreferences().edit().putStringSet("notifs", new HashSet<String>(Arrays.asList(notifs.toArray(new String[notifs.size()])))).apply();
        return added;
    }

    /**
     * This method helps to find the target activity class for launching when push notification has been clicked.
     *
     * @param data Payload of notification clicked by user.
     * @return The class of target activity.
     */
    Class getNotifActivityClass(Bundle data) throws ClassNotFoundException {
        Class clss = AdpPushClient.activityClass;
        String title = data.getString("title");
        if (title == null) {
            title = data.getString("messageFrom");
        }

        for (NotificationHandler h : handlers) {
            ChabokNotification notif = new ChabokNotification(data.getString("messageId"), title, data.getString("message"), Integer.valueOf(data.getString("androidBadge", "0")), data);
            Class clz = h.getActivityClass(notif);
            if (clz != null) {
                clss = clz;
            }
        }

        return clss;
    }

    /**
     * This method will run when user clicks on a notification. Data coming with the notification will be set to a
     * {@link ChabokNotification} object and also, action of the clicked notification will be stored.
     *
     * @param data               The payload of the clicked notification.
     * @param notificationAction Action of the clicked notification.
     * @return <code>true</code> if the notification should open the app, <code>false</code> otherwise. The result of
     * the last notification handler is used.
     */
    boolean notificationOpened(Bundle data, ChabokNotificationAction notificationAction) {
        lastNotificationAction = notificationAction;
        String title = data.getString("title");
        if (title == null) {
            title = data.getString("messageFrom");
        }
        ChabokNotification notif = new ChabokNotification(data.getString("messageId"), title, data.getString("message"), Integer.valueOf(data.getString("androidBadge", "0")), data);
        lastNotificationData = notif;

        boolean launch = true;

        for (NotificationHandler h : handlers) {
            launch = h.notificationOpened(notif, notificationAction);
        }

        return launch;
    }

    /**
     * Returns the action of the last clicked notification.
     *
     * @return The last clicked notification's action.
     */
    public ChabokNotificationAction getLastNotificationAction() {
        return lastNotificationAction;
    }

    /**
     * Returns the content of the last clicked notification by user.
     *
     * @return {@link ChabokNotification} object containing user clicked notification.
     */
    public ChabokNotification getLastNotificationData() {
        return lastNotificationData;
    }

    /**
     * Lets the registered notification handlers prepare the notification. The notification will be shown only
     * when all handlers allow it.
     *
     * @param notif   The notification which is arrived.
     * @param builder The notification builder in order to show the notification.
     * @return <code>true</code> if the notification should be shown to the user, <code>false</code> otherwise.
     */
    public boolean prepareNotification(ChabokNotification notif, NotificationCompat.Builder builder) {
        boolean shouldShow = true;

        for (NotificationHandler h : handlers) {
            shouldShow &= h.buildNotification(notif, builder);
        }

        return shouldShow;
    }

    /**
     * Adds the given handler to be used in the handlers list.
     *
     * @param handler Handler instance to add to internal list.
     */
    public void addNotificationHandler(NotificationHandler handler) {
        handlers.add(handler);
    }

    /**
     * Launches a URL within the device in a new task.
     *
     * @param url        The url to be launched.
     * @param logMessage The message to be logged with the url.
     */
    void launchSingleTaskUri(String url, String logMessage) {
        try {
            String target = url;
            if (!target.contains("://")) {
                target = "http://" + target;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(Uri.parse(target));
            AdpLogger.d(AdpLogger.TAG, logMessage + " " + target);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set a listener to observe operations that are handling a deep-link.
     *
     * @param listener The listener to get deep-link data
     * @deprecated Use {@link #setDeferredDataListener(DeferredDataListener)} instead.
     */
    @Deprecated
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        if (isDisabledSdk()) return;
        this.onDeeplinkResponseListener = listener;
    }

    public void setDeferredDataListener(DeferredDataListener listener) {
        if (isDisabledSdk()) return;
        this.deferredDataListener = listener;
    }

    /**
     * Fetches the deferred deep-link and referral data from server and passes them to the deep link listeners.
     * The deep-link is launched if one of the listeners asks for it.
     */
    final void getDeferredDeepLink() {

        this.getLocalInstallation().deferredDeepLink(this.getInstallationId(), new Callback<DeferredData>() {

            @Override
            public void onSuccess(DeferredData deferredData) {
                try {
                    if (deferredData != null && deferredData.getDeepLink() != null) {
                        AdpLogger.d(TAG, "Get deferred deep-link (" + deferredData.getDeepLink() + ")");

                        boolean launch = false;

                        if (onDeeplinkResponseListener != null
                                && (launch = onDeeplinkResponseListener.launchReceivedDeeplink(deferredData.getDeepLink()))) {
                            launchSingleTaskUri(deferredData.getDeepLink().toString(), "Open deferred deep link");
                        }

                        if (deferredDataListener != null && !launch
                                && deferredDataListener.launchReceivedDeeplink(deferredData.getDeepLink())) {
                            launchSingleTaskUri(deferredData.getDeepLink().toString(), "Open deferred deep link");
                        }

                    }

                    if (deferredData != null && deferredData.getLabel() != null && deferredDataListener != null) {
                        AdpLogger.d(TAG, "Get referral (" + deferredData.getLabel() + ")");
                        deferredDataListener.onReferralReceived(deferredData.getLabel());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable cause) {
                AdpLogger.e(TAG, "unable to get deferred data. error = ", cause);
            }

        });

    }

    /**
     * Informs Chabok about the deep link which opened the app.
     * <p>Put this code snippet inside onResume method:<br/><br/>{@code
     * protected void onResume() {
     * 	super.onResume();
     * 	AdpPushClient.get().appWillOpenUrl(getIntent().getData());
     * }
     * }
     */
    public void appWillOpenUrl(Uri url) {

        if (url == null || url.toString().trim().isEmpty()) {
            AdpLogger.d(TAG, "Deeplink url is not vaild!!");
            return;
        }

        long deepLinkClickTs = System.currentTimeMillis();

        JSONObject data = new JSONObject();
        try {

            data.put("type", 0);
            data.put("deepLinkClickTs", deepLinkClickTs);
            data.put("deepLinkUrl", url.toString());

            this.eventBus.post(new CommunicateEvent(data, PushEventType.GotDeepLink));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //==============================================================================================
    //                                  Protected Application
    //==============================================================================================

    /**
     * Checks if this handset has Protected Apps provided by manufacturers. It returns true if the device manufactured
     * by the following companies otherwise returns false: Xiaomi and Huawei
     *
     * @return true if the device's manufacturer is either Xiaomi or Huawei, otherwise false.
     */
    public boolean hasProtectedAppSupport() {
        String deviceMan = this.getDeviceManufacturer().toLowerCase();
        if (TextUtils.isEmpty(deviceMan)) return false;

        if ((deviceMan.contains("huawei") || deviceMan.contains("xiaomi"))) {
            return true;
        }
        return false;
    }

    /**
     * Tries to get device manufacturer name
     *
     * @return Name of the device's manufacturer
     */
    private String getDeviceManufacturer() {
        String deviceMan = android.os.Build.MANUFACTURER;
        Log.d("deviceMan", deviceMan);
        return deviceMan;
    }

    /**
     * This method shows a notice that the app needs to be on the protected app list to receive real-time push.
     *
     * @param activity Activity target
     * @param appName  Name of the app used in the default message
     * @param title    Title of notice box
     * @param message  Body of notice box
     */
    public void showProtectedAppSettings(Activity activity, String appName, String title, String message) {
        if (isDisabledSdk()) return;
        String dialogTitle = title == null || title.isEmpty() ? "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647" : title;
        String dialogMessage = message == null || message.isEmpty() ? String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", appName) : message;

        showGuide(activity, dialogTitle, dialogMessage);
    }

    /**
     * @param activity Activity target
     * @param title    Title of notice box
     * @param message  Body of notice box
     */
    private void showGuide(final Activity activity, String title, String message) {

        getApplicationContext();

        final SharedPreferences settings = activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        if (settings.getBoolean("skipProtectedAppsMessage", false)) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();

        final Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (isCallable(intent)) {
            final CheckBox dontShowAgain = new CheckBox(this.getApplicationContext());
            dontShowAgain.setTextColor(Color.BLACK);
            dontShowAgain.setText("     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647");
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editor.putBoolean("skipProtectedAppsMessage", isChecked);
                    editor.apply();
                }
            });


            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)

                    .setView(dontShowAgain)
                    .setPositiveButton("\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            huaweiProtectedApps();
                        }
                    })
                    .setNegativeButton("\u0644\u063a\u0648", null)
                    .show();
        } else {
            editor.putBoolean("skipProtectedAppsMessage", true);
            editor.apply();
        }
    }

    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = this
                .getApplicationContext()
                .getPackageManager()
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private String getUserSerial() {

        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

        return "";

    }

    /**
     * Returns whether the push service should stay connected in background.
     */
    boolean shouldBeSticky() {

        if (FORCE_STICKY) return true;

        if (!isPlayServicesSupported()) return true;

        return false;
    }

    /**
     * Checks the stored status of Google Play Services of the device.
     *
     * @return <b>true</b> Google Play Services is available and ready to be used for Chabok functionality.
     * <b>false</b> Google Play Services is unavailable and Chabok works based on fallback behavior.
     */
    public boolean isPlayServicesSupported() {
        if (!PushPreferences.isPlayServicesUnavailable(this.getApplicationContext())) return true;
        return false;
    }

    /**
     * This method adds a tag to the installation
     *
     * @param tag tag that should be added to installation
     */
    public void addTag(String tag, Callback callback) {
        if (userId == null) {
            String message = "userId not initialized yet";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            String message = "addTag: tag is empty";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }
        addTag(new String[]{tag}, callback);
    }

    /**
     * This method adds tags to the installation
     *
     * @param tags tags that should be added to installation
     */
    public void addTag(String[] tags, Callback callback) {
        if (isDisabledSdk()) return;
        if (userId == null) {
            String message = "userId not initialized yet";
            Log.e(TAG, message);
            if (callback != null) {
                callback.onFailure(new Throwable(message));
            }
            return;
        }

        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String message = "addTags: tag is empty";
                Log.e(TAG, message);
                if (callback != null) {
                    callback.onFailure(new Throwable(message));
                }
                return;
            }
        }

        this.getLocalInstallation().addTag(tags, callback);
    }

    /**
     * This method removes a tag from the installation
     *
     * @param tag tag that should be removed from installation
     */
    public void removeTag(String tag, Callback callback) {
        if (userId == null) {
            String message = "userId not initialized yet";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        if (TextUtils.isEmpty(tag)) {
            String message = "removeTag: tag is empty";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }
        removeTag(new String[]{tag}, callback);
    }

    /**
     * This method removes tags from the installation
     *
     * @param tags tags that should be removed from installation
     */
    public void removeTag(String[] tags, Callback callback) {
        if (isDisabledSdk()) return;
        if (userId == null) {
            String message = "userId not initialized yet";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                String message = "removeTag: tag is empty";
                Log.e(TAG, message);
                callback.onFailure(new Throwable(message));
                return;
            }
        }

        this.getLocalInstallation().removeTag(tags, callback);
    }

    /**
     * Sends event data to the event store of Chabok
     *
     * @param data the event data that should be saved
     */
    void sendEventData(JSONArray data, Callback callback) {
        if (data == null) {
            String message = "Please provide a data parameter";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        if (get().getInstallationId() == null) {
            String message = "Not initialized yet to send fallback event...";
            Log.e(TAG, message);
            callback.onFailure(new Throwable(message));
            return;
        }

        Map<String, Object> event = new HashMap<>();
        long timestamp = System.currentTimeMillis();
        String userId = this.getUserId();
        String installationId = this.getInstallationId();
        event.put("createdAt", timestamp);
        event.put("userId", userId);
        event.put("installationId", installationId);
        event.put("deviceType", "android");
        event.put("eventData", data);
        try {
            String payload = String.valueOf(JsonUtil.toJson(event));
            payload = payload.replaceAll("(\\\\.)", "/");
            Integer length = payload.length();
            String deviceType = event.get("deviceType").toString();
            String sessionId = get().getManufacturerId(userId, installationId, deviceType, timestamp, length);
            if (sessionId != null) {
                event.put("sessionId", sessionId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdpLogger.d(TAG, "-- Sending eventData");
        this.getLocalInstallation().events(event, callback);
    }

    /**
     * @return return true if install referrer is read and stored in preferences.
     */
    boolean hasInstallReferrerData() {
        if (this.getSharedPreferences().contains("CHK_INSTALL_REFERRER") && this.getSharedPreferences().contains("CHK_INSTALL_REF_CLICK_TS_L") && this.getSharedPreferences().contains("CHK_INSTALL_REF_BEGIN_TS_L")) {
            return true;
        }
        return false;
    }

    /**
     * @return returns the install referrer.
     */
    String getInstallReferrer() {
        String referrer = this.getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        if (referrer == null) return null;
        return Encryptor.decrypt(AdpPushClient.context, referrer);
    }

    /**
     * @return returns ReferrerClickTimestampSeconds from preferences
     */
    long getInstallReferrerClickTs() {
        try {
            return this.getSharedPreferences().getLong("CHK_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex) {
            AdpLogger.e("AdpPushLibrary", "Exception happen to get ReferrerClickTimestampSeconds", ex);
            return 0;
        }
    }

    /**
     * @return returns InstallBeginTimestampSeconds from preferences
     */
    long getInstallReferrerInstallBeginTs() {
        try {
            return this.getSharedPreferences().getLong("CHK_INSTALL_REF_BEGIN_TS_L", 0);
        } catch (NumberFormatException ex) {
            AdpLogger.e("AdpPushLibrary", "Exception happen to get InstallBeginTimestampSeconds", ex);
            return 0;
        }
    }

    /**
     * This will read the install referrer and store it in preferences if it has changed.
     */
    void getApplicationInstallReferrer() {
        new InstallReferrerReader(context, new ReferrerCallback() {
            @Override
            public void onInstallReferrerRead(String referrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {
                if (referrer == null) return;
                if (hasInstallReferrerData() && referrerClickTimestampSeconds == getInstallReferrerClickTs() && installBeginTimestampSeconds == getInstallReferrerInstallBeginTs() && referrer.equals(getInstallReferrer()))
                    return;
                getSharedPreferences().edit().putString("CHK_INSTALL_REFERRER", Encryptor.encrypt(AdpPushClient.context, referrer)).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_CLICK_TS_L", referrerClickTimestampSeconds).apply();
                getSharedPreferences().edit().putLong("CHK_INSTALL_REF_BEGIN_TS_L", installBeginTimestampSeconds).apply();
            }
        }
        );
    }

    /**
     * Stores the given raw install referrer and its receive time in preferences.
     *
     * @param referrer String containing install referrer (UTM source,medium, campaign etc)
     */
    void sendInstallReferrer(String referrer, Context context) {
        long clickTime = System.currentTimeMillis();
        if (referrer == null || referrer.length() == 0) return;
        AdpPushClient.context = context;
        getSharedPreferences().edit().putString("CHK_RAW_INSTALL_REFERRER", Encryptor.encrypt(context, referrer)).apply();
        getSharedPreferences().edit().putLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", clickTime).apply();
    }

    /**
     * @return returns the stored raw referrer string, or null if there is none.
     */
    private String getRawInstallReferrer() {
        String referrer = this.getSharedPreferences().getString("CHK_RAW_INSTALL_REFERRER", null);
        if (referrer == null) return null;
        return Encryptor.decrypt(AdpPushClient.context, referrer);
    }

    /**
     * @return returns the RawInstallReferrerClickTimestamp from preferences
     */
    private long getRawInstallReferrerClickTs() {
        try {
            return this.getSharedPreferences().getLong("CHK_RAW_INSTALL_REF_CLICK_TS_L", 0);
        } catch (NumberFormatException ex) {
            AdpLogger.e("AdpPushLibrary", "Exception happen to get RawInstallRefClickTs", ex);
            return 0;
        }
    }

    private Map<String, String> getRawInstallReferrerParams() {

        String referrer = this.getRawInstallReferrer();
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            referrer = "malformed";
            AdpLogger.d(AdpLogger.TAG, "Referrer decoding failed due to UnsupportedEncodingException. Message: (" + e.getMessage() + ")");
        } catch (IllegalArgumentException e) {
            referrer = "malformed";
            AdpLogger.d(AdpLogger.TAG, "Referrer decoding failed due to IllegalArgumentException. Message: (" + e.getMessage() + ")");
        } catch (Exception e) {
            referrer = "malformed";
            AdpLogger.d(AdpLogger.TAG, "Referrer decoding failed. Message: (" + e.getMessage() + ")");
        }
        AdpLogger.v(AdpLogger.TAG, "Referrer to parse (" + referrer + ")");
        UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer();
        querySanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        querySanitizer.setAllowUnregisteredParamaters(true);
        querySanitizer.parseQuery(referrer);
        Map<String, String> extraParameters = new HashMap<>();
        for (UrlQuerySanitizer.ParameterValuePair params : querySanitizer.getParameterList()) {
            extraParameters.put(params.mParameter, params.mValue);
        }
        return extraParameters;
    }


    /**
     * This method generates a session id for the request to send to server.
     *
     * @return The generated id, or null on failure
     */
    String getManufacturerId(String userId, String installationId, String deviceType, long timestamp, Integer payloadLength) {

        try {

            char digit = deviceType.length() > 2 ? deviceType.charAt(2) : '\u0002';
            long appLaunchTime = Long.parseLong(Long.toString(timestamp));
            String launchTimeStr = Long.toString(appLaunchTime);

            // last non-zero digit of the timestamp, or 9 if there is none
            int tsLastDigit = 9;
            char launchTimeDigits[] = launchTimeStr.toCharArray();
            for (int i = launchTimeDigits.length - 1; i >= 0; i--) {
                if (!Character.toString(launchTimeDigits[i]).contains("0")) {
                    tsLastDigit = Integer.parseInt(Character.toString(launchTimeDigits[i]));
                    break;
                }
            }

            tsLastDigit = digit % tsLastDigit;

            char splitIndexDigit = launchTimeStr.charAt(launchTimeStr.length() - 3);

            int indexOfSplit = Integer.parseInt(Character.toString(splitIndexDigit));

            char[] launchTimeChars = Long.valueOf(appLaunchTime).toString().toCharArray();
            long[] launchTimeArr = new long[launchTimeChars.length];
            for (int i = 0; i < launchTimeChars.length; i++) {
                launchTimeArr[i] = Character.getNumericValue(launchTimeChars[i]);
            }

            List<Long> firstPart = ManufacturerIdGenerator.toLongList(Arrays.copyOfRange(launchTimeArr, 0, indexOfSplit));
            List<Long> lastPart = ManufacturerIdGenerator.toLongList(Arrays.copyOfRange(launchTimeArr, indexOfSplit, launchTimeStr.length()));

            firstPart.add((long) tsLastDigit);
            firstPart.addAll(lastPart);

            StringBuilder sb = new StringBuilder();
            for (Long s : firstPart) {
                sb.append(Long.toString(s));
            }

            String digitString = sb.toString();
            digitString = new StringBuilder(digitString).insert(digitString.length() / 2, payloadLength).toString(); // insert payload length
            String timestampString = Long.toString(timestamp);

            String personalId = "";
            if (userId != null && installationId != null && timestampString != null) {
                personalId = TextUtils.join(ManufacturerIdGenerator.separator(), new String[]{userId, installationId, timestampString});
            }

            return ManufacturerIdGenerator.hash(personalId + digitString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //============================================================
    //                        Configuration
    //============================================================
    /**
     * initialize adpPush client with configuration i.e (app-id and api-key)
     *
     * @param environment Chabok environment
     */
    public static void configureEnvironment(Environment environment) {
        configureEnvironment(environment, null);
    }

    /**
     * initialize adpPush client with configuration i.e (app-id and api-key)
     *
     * @param environment Chabok environment
     * @param guestId     The guest id to register with, if no user is logged in
     */
    public static void configureEnvironment(Environment environment, String guestId) {
        if (context == null) {
            throw new IllegalStateException("AdpPushClient is not initialized in this process " + ProcessUtils.getMyProcessName() + ". Make sure to call AdpPushClient.setApplicationContext(Context) first.");
        }

        BaseConfig configuration = ConfigurationFactory.getConfiguration(environment);
        if (configuration == null) {
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to configure correct environment. Please see https://docs.example/setup");

        }
        AdpPushClient.init(configuration.appId(), configuration.apiKey(), configuration.username(), configuration.password());

        AdpPushClient.get().setDevelopment(environment != Environment.PRODUCTION);
        AdpPushClient.get().setEnableRealtime(configuration.realtime());
        AdpPushClient.get().setConfiguration(configuration);
        String uid = AdpPushClient.get().getUserId();
        if (uid != null) {
            AdpPushClient.get().register(uid);
        } else {
            AdpPushClient.get().registerAsGuest(guestId);
        }
    }

    private void setConfiguration(BaseConfig configuration) {
        this.config = configuration;
    }

    /**
     * With the following method you can login a user to Chabok
     *
     * @param userId Id of the user
     */
    public void login(String userId) {
        register(userId);
    }

    public void login(String userId, @Nullable Callback<String> callback) {
        register(userId, callback);
    }

    /**
     * With the following method you can login a user to Chabok and add tags to the installation
     *
     * @param userId Id of the user
     * @param tag    Tags to be added
     */
    public void login(String userId, String[] tag) {
        login(userId, tag, null);
    }

    private void login(String userId, final String[] tags, @Nullable final Callback<String> callback) {
        register(userId, new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                addTag(tags, callback);
            }

            @Override
            public void onFailure(Throwable cause) {
                if (callback != null) {
                    callback.onFailure(cause);
                }
            }
        });
    }

    /**
     * With the following method you can login a user to Chabok
     *
     * @param userId Id of the user
     * @param info   info that you want to add to the user
     */
    public void login(String userId, HashMap<String, Object> info) {
        login(userId, info, null);
    }

    private void login(String userId, final HashMap<String, Object> info, @Nullable final Callback<String> callback) {
        register(userId, new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                setUserAttributes(info, callback);
            }

            @Override
            public void onFailure(Throwable cause) {
                if (callback != null) {
                    callback.onFailure(cause);
                }
            }
        });
    }

    /**
     * With the following method you can login a user to Chabok and track an event
     *
     * @param userId    Id of the user
     * @param eventName Name of the event
     * @param data      Data of the event
     */
    public void login(String userId, String eventName, JSONObject data) {
        login(userId, eventName, data, null);
    }

    private void login(String userId, final String eventName, final JSONObject data, @Nullable final Callback<String> callback) {
        register(userId, new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                track(eventName, data, callback);
            }

            @Override
            public void onFailure(Throwable cause) {
                if (callback != null) {
                    callback.onFailure(cause);
                }
            }
        });
    }

    /**
     * With the following method you can login a user to Chabok
     *
     * @param userId   Id of the user
     * @param userHash UserHash for secure login
     */
    public void login(String userId, String userHash) {
        this.userHash = userHash;
        register(userId);
    }

    private void login(String userId, String userHash, @Nullable final Callback callback) {
        this.userHash = userHash;
        register(userId, new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onFailure(Throwable cause) {
                if (callback != null) {
                    callback.onFailure(cause);
                }
            }
        });
    }

    /**
     * With the following method you can logout a user from Chabok
     */
    public void logout() {
        this.logout(null);
    }

    private void logout(@Nullable Callback<String> callback) {
        this.registerAsGuest(callback);
    }

}
