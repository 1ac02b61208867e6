package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.util.Set;

/**
 * Android service that owns the push connection lifecycle; connection state itself lives in the
 * PushConnectionManager singleton and its static fields, so every callback here works through
 * getInstance(this).
 */
public class PushService extends Service {

	private static final String logTag = PushService.class.getName();


	/**
	 * Routes an action string to onStartCommand. Does nothing when the SDK is disabled, and on API
	 * 26+ drops the action unless the app is in the foreground, since background apps may not
	 * start services there.
	 */
	public static void performAction(Context context, String action){
		if(AdpPushClient.isDisabledSdk()) return;

		final Intent intent = new Intent(context, PushService.class);
		intent.setAction(action);
		AdpLogger.debug(logTag, "PushService action " + action);
		
		try {
			if (Build.VERSION.SDK_INT >= 26 && !AdpPushClient.get().isForeground()) return;
			context.startService(intent);

		} catch (Exception e) {
			// startService can still throw, so the failure is logged and swallowed rather than
			// passed back to the caller.
			AdpLogger.warn(logTag, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
			e.printStackTrace();
		}

	}

	/**
	 * Scans every running service of this process for this class name.
	 */
	public static boolean isRunning(Context ctx) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (PushService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AdpLogger.debug(logTag, "Creating Chabok PushService");

		// Receivers, handler and connection hang off the singleton, so it must be initialized and
		// given its system services before anything below uses them.
		PushConnectionManager instance = PushConnectionManager.getInstance(this);
		instance.initialize();
		instance.wifiManager = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
		instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);

		// Clears alarms left over from an earlier service instance before the new one schedules
		// its own.
		instance.cancelKeepAlive();
		instance.cancelReconnect();

		// Restore cached data saved in shared preferences
		Set<String> cachedData = PushPreferences.getSharedPreferences(instance.context).getStringSet("dataCache", null);
		if (cachedData != null) {
			PushConnectionManager.dataCache.addAll(cachedData);
		}

		// The manager is registered on its own event bus before the connection exists, so events
		// raised during completeSetup are delivered.
		instance.eventBus.register(instance);
		instance.handler = instance.new WeakHandler<>(instance);

		if (instance.networkReceiver == null) {
			instance.networkReceiver = new NetworkConnectionIntentReceiver(instance.context, instance.new NetworkStateCallback());
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		instance.screenReceiver = instance.new ScreenStateReceiver();
		if (instance.context != null) {
			try {
				// Registering on the application context keeps the receiver independent of this
				// service's context; the service context is only a fallback if that throws.
				instance.context.getApplicationContext().registerReceiver(instance.screenReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					instance.context.registerReceiver(instance.screenReceiver, filter);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		// The connection is static and outlives the service, so a second onCreate keeps the
		// existing one instead of replacing it.
		if (PushConnectionManager.connection == null) {
			PushConnectionManager.connection = instance.new Connection();
		} else {
			AdpLogger.warn(PushConnectionManager.TAG, "Already have a connection? Is this service being created twice?");
		}

		// Runs last, after receivers, handler and connection are all in place.
		instance.completeSetup();

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		AdpLogger.info(logTag, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);
		// A null intent or action, as from a sticky restart, is treated like START.
		if(intent != null && intent.getAction() != null)
		{
			AdpLogger.info(logTag, "PushService action " + intent.getAction() + ", foreground:"+AdpPushClient.get().isForeground()+", screenOn:"+ PushConnectionManager.isScreenOn());

			switch (intent.getAction()) {

				case "START":
					PushConnectionManager.getInstance(this).start();
					break;

				case "RESTART": {
					PushConnectionManager instance = PushConnectionManager.getInstance(this);
					// Restarts only while realtime is enabled and the device is online; a live or
					// connecting client is dropped first so two never coexist.
					if (!AdpPushClient.isDisabledSdk() && AdpPushClient.get().isEnabledRealtime()) {
						if (!NetworkUtil.isConnected(instance.context)) {
							AdpLogger.debug(PushConnectionManager.TAG, "We are not online, Don't restart!");
							break;
						}
						if (PushConnectionManager.connection != null && (PushConnectionManager.connection.isConnecting() || PushConnectionManager.connection.isConnected())) {
							AdpLogger.warn(PushConnectionManager.TAG, "Attempt to disconnect existing client first");
							PushConnectionManager.connection.disconnectExistingClient();
						}
						AdpLogger.debug(PushConnectionManager.TAG, "Restart connection");
						instance.new RestartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
					}
					break;
				}

				case "KEEP_ALIVE": {
					PushConnectionManager instance = PushConnectionManager.getInstance(this);
					// Assumes the connection was created in onCreate; here it is not null-checked,
					// unlike RESTART and DISCONNECT.
					if (PushConnectionManager.connection.isConnected()) {
						AdpLogger.info(PushConnectionManager.TAG, "send keepalive");
						instance.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
						break;
					}
					AdpLogger.warn(PushConnectionManager.TAG, "Don't send keepalive, not connected.");
					break;
				}

				case "RECONNECT":

					PushConnectionManager.getInstance(this).reconnect();
					break;

				case "DISCONNECT":

					PushConnectionManager.getInstance(this).cancelReconnect();
					PushConnectionManager.getInstance(this).cancelKeepAlive();
					if (PushConnectionManager.connection != null) {
						PushConnectionManager.connection.disconnectExistingClient();
					}
					break;


				case "BackgroundTimeExceeded":

					PushConnectionManager.getInstance(this).shutdown();
					break;

				default:
					AdpLogger.warn(logTag, "Unrecognized action " + intent.getAction());
					break;
			}
		}
		else{
			AdpLogger.info(logTag, "Start PushService with empty action");
			PushConnectionManager.getInstance(this).start();
		}

		// START_STICKY asks the system to recreate the service after it is killed, then call
		// onStartCommand with a null intent.
		if(AdpPushClient.get().shouldBeSticky()) {
			AdpLogger.debug(logTag, "service is sticky");
			return START_STICKY;
		}
		else {
			AdpLogger.debug(logTag, "service is not sticky");
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		AdpLogger.warn(logTag, "PushService removed: " + rootIntent.getAction() + rootIntent);
		PushConnectionManager.getInstance(this).shutdown();

		AdpPushClient.get().dismiss();

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory(){
		AdpLogger.warn(logTag, "push service low memory...");
		PushConnectionManager.getInstance(this).shutdown();
		AdpPushClient.get().dismiss();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		AdpLogger.warn(logTag, "push service trim memory "+level);
		super.onTrimMemory(level);
	}

	@Override
	public void onDestroy() {
		AdpLogger.info(logTag, "destroying push service");
		PushConnectionManager.getInstance(this).shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
