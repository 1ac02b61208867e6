/*
 * An Android Service that drives the push connection through the shared PushConnectionManager
 * singleton. performAction starts it with an action string. onCreate wires the manager's system
 * services, receivers, event bus, handler and static connection, then calls completeSetup.
 * onStartCommand sends known actions on to the manager. Task removal and low memory call cleanUp
 * and dismiss the client, while onDestroy only calls cleanUp. Whether the service is sticky comes
 * from AdpPushClient.shouldBeSticky.
 */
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

public class PushService extends Service {

	private static final String logTag = PushService.class.getName();


	/**
	 * Does nothing when the SDK is disabled. On Android O and later, background apps may not start
	 * services, so it returns early unless the client reports it is in the foreground.
	 */
	public static void performAction(Context context, String action){
		if(AdpPushClient.isDisabledSdk()) return;

		final Intent intent = new Intent(context, PushService.class);
		intent.setAction(action);
		AdpLogger.d(logTag, "PushService action " + action);
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AdpPushClient.get().isForeground()) return;
			context.startService(intent);

		} catch (Exception e) {
			AdpLogger.w(logTag, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
			e.printStackTrace();
		}

	}

	/**
	 * Checks every running service that ActivityManager reports against this class's name.
	 * Integer.MAX_VALUE places no cap on the list size.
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
		AdpLogger.d(logTag, "Creating Chabok PushService");

		PushConnectionManager instance = PushConnectionManager.getInstance(this);
		instance.reset();
		instance.wifiManager = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
		instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);

		instance.cancelKeepAlive();
		instance.cancelReconnect();

		// Restore cached data saved in shared preferences
		Set<String> cachedData = PushPreferences.getSharedPreferences(instance.context).getStringSet("dataCache", null);
		if (cachedData != null) {
			PushConnectionManager.receivedIds.addAll(cachedData);
		}

		instance.eventBus.register(instance);
		instance.handler = instance.new WeakHandler<>(instance);

		// The network receiver is created only once per manager. The screen receiver below is
		// replaced on every onCreate.
		if (instance.networkReceiver == null) {
			instance.networkReceiver = new NetworkConnectionIntentReceiver(instance.context, new NetworkStateCallback(instance));
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		instance.screenReceiver = new ScreenStateReceiver(instance);
		if (instance.context != null) {
			try {
				// Tries the application context first. If that throws, it falls back to the
				// manager's own context, and a second failure is only printed.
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

		// connection is static, so it can outlive a service instance. An existing value is kept
		// and only logged.
		if (PushConnectionManager.connection == null) {
			PushConnectionManager.connection = instance.new ConnectionClient();
		} else {
			AdpLogger.w(PushConnectionManager.TAG, "Already have a connection? Is this service being created twice?");
		}

		instance.completeSetup();

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		AdpLogger.i(logTag, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);
		// A null intent or action, as when the system recreates a sticky service, is handled like
		// START.
		if(intent != null && intent.getAction() != null)
		{
			AdpLogger.i(logTag, "PushService action " + intent.getAction() + ", foreground:"+AdpPushClient.get().isForeground()+", screenOn:"+ PushConnectionManager.isScreenOn());

			switch (intent.getAction()) {

				case "START":
					PushConnectionManager.getInstance(this).startConnection();
					break;

				case "RESTART": {
					PushConnectionManager instance = PushConnectionManager.getInstance(this);
					// RESTART acts only when the SDK is enabled, realtime is on and the device is
					// online. A connecting or connected client is disconnected first, then
					// RestartConnectionTask runs on the shared thread pool.
					if (!AdpPushClient.isDisabledSdk() && AdpPushClient.get().isEnabledRealtime()) {
						if (!NetworkStatus.isConnected(instance.context)) {
							AdpLogger.d(PushConnectionManager.TAG, "We are not online, Don't restart!");
							break;
						}
						if (PushConnectionManager.connection != null && (PushConnectionManager.connection.isConnecting() || PushConnectionManager.connection.isConnected())) {
							AdpLogger.w(PushConnectionManager.TAG, "Attempt to disconnect existing client first");
							PushConnectionManager.connection.disconnectExistingClient();
						}
						AdpLogger.d(PushConnectionManager.TAG, "Restart connection");
						instance.new RestartConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
					}
					break;
				}

				case "KEEP_ALIVE": {
					PushConnectionManager instance = PushConnectionManager.getInstance(this);
					if (PushConnectionManager.connection.isConnected()) {
						AdpLogger.i(PushConnectionManager.TAG, "send keepalive");
						instance.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
						break;
					}
					AdpLogger.w(PushConnectionManager.TAG, "Don't send keepalive, not connected.");
					break;
				}

				case "RECONNECT":

					PushConnectionManager.getInstance(this).reconnect();
					break;

				case "DISCONNECT":

					// Scheduled reconnects and keep-alives are cancelled before the client is
					// disconnected, so pending work is cleared first.
					PushConnectionManager.getInstance(this).cancelReconnect();
					PushConnectionManager.getInstance(this).cancelKeepAlive();
					if (PushConnectionManager.connection != null) {
						PushConnectionManager.connection.disconnectExistingClient();
					}
					break;


				case "BackgroundTimeExceeded":

					PushConnectionManager.getInstance(this).cleanUp();
					break;

				default:
					AdpLogger.w(logTag, "Unrecognized action " + intent.getAction());
					break;
			}
		}
		else{
			AdpLogger.i(logTag, "Start PushService with empty action");
			PushConnectionManager.getInstance(this).startConnection();
		}

		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent. START_NOT_STICKY lets it stay stopped.
		if(AdpPushClient.get().shouldBeSticky()) {
			AdpLogger.d(logTag, "service is sticky");
			return START_STICKY;
		}
		else {
			AdpLogger.d(logTag, "service is not sticky");
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		AdpLogger.w(logTag, "PushService removed: " + rootIntent.getAction() + rootIntent);
		PushConnectionManager.getInstance(this).cleanUp();

		AdpPushClient.get().dismiss();

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory(){
		AdpLogger.w(logTag, "push service low memory...");
		PushConnectionManager.getInstance(this).cleanUp();
		AdpPushClient.get().dismiss();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		AdpLogger.w(logTag, "push service trim memory "+level);
		super.onTrimMemory(level);
	}

	@Override
	public void onDestroy() {
		AdpLogger.i(logTag, "destroying push service");
		PushConnectionManager.getInstance(this).cleanUp();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
