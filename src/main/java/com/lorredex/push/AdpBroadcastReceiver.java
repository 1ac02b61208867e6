/*
 * Starts the push service when the device finishes booting or when the service's restart action
 * arrives, but only if the push client reports it should be sticky. Any other action is ignored.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdpBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = AdpBroadcastReceiver.class.getName();

	public AdpBroadcastReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
				intent.getAction().equalsIgnoreCase("com.lorredex.push.service.RESTART")){
			AdpLogger.i(TAG, "AdpBroadcastReceiver is starting push service for " + intent.getAction());
			if (AdpPushClient.get().shouldBeSticky())
				PushService.performAction(context, "START");
		}
	}
}
