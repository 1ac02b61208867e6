/*
 * Finishes an installation save for the task that started it. It updates flags on the client held
 * in the task's outer field, notifies listeners and then starts the push service. On success it
 * resets the failure counter, posts REGISTERED, may fetch a deferred deep link for a new install,
 * and clears the login, new-install, hash and launch state. On error it posts DISCONNECTED and a
 * failed-request event, then schedules a retry with backoff.
 */
package com.lorredex.push;

import model.Model;

import android.util.Log;

/**
 * Completion handler for the installation save started by InstallationSaveTask. Both paths clear the
 * registering flag and consume the one-shot register callback.
 */
final class InstallationSaveCallback implements Model.SaveCallback {

	final InstallationSaveTask task;

	InstallationSaveCallback(final InstallationSaveTask task) {
		this.task = task;
	}

	@Override
	public final void onSuccess() {
		this.task.outer.registering = false;
		this.task.outer.registeredOnce = true;
		AdpPushClient.failed_tries = 0;
		AdpLogger.i("AdpPushLibrary", "Device saved: " + this.task.installation.getId());
		this.task.outer.eventBus.post(AppState.REGISTERED);

		if (this.task.client.registerCallback != null) {
			this.task.client.registerCallback.onSuccess(this.task.client.userId);
			this.task.client.registerCallback = null;
		}
		// Runs only for a fresh install that has a deep link listener or a deferred data listener.
		// It must come before isNewInstall is cleared below.
		if ((this.task.outer.isNewInstall) && (this.task.outer.onDeeplinkResponseListener != null
				|| this.task.outer.deferredDataListener != null)) {
			this.task.outer.getDeferredDeepLink();
		}

		this.task.outer.isLoggedIn = false;
		this.task.outer.isNewInstall = false;
		this.task.outer.userHash = "";
		this.task.outer.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();

		this.task.outer.isLaunched = false;

		// A RESTART marks subscriptions dirty first; otherwise the service is simply started.
		if (this.task.restartService) {
			AdpPushClient.get().makeSubsDirty();
			PushService.performAction(this.task.outer.getApplicationContext(), "RESTART");
		} else {
			PushService.performAction(this.task.outer.getApplicationContext(), "START");
		}
	}

	@Override
	public final void onError(Throwable error) {
		this.task.outer.registering = false;
		this.task.outer.registeredOnce = false;
		if (this.task.client.registerCallback != null) {
			this.task.client.registerCallback.onFailure(error);
			this.task.client.registerCallback = null;
		}
		Log.e(AdpPushClient.TAG, "Cannot save device, Reason: " + error.getMessage(), error);
		this.task.outer.eventBus.post(ConnectionStatus.DISCONNECTED);
		this.task.outer.eventBus.post(PushEventType.FailInstallationReq);
		this.task.outer.retryRegistrationBackoff();
	}
}
