package com.lorredex.push;

import model.Model;

/**
 * Reports the result of the save started by InstallationSendTask. The event is posted even when no
 * callback was given.
 */
final class InstallationSendCallback implements Model.SaveCallback {

	final InstallationSendTask task;

	InstallationSendCallback(final InstallationSendTask task) {
		this.task = task;
	}

	@Override
	public final void onSuccess() {
		this.task.outer.eventBus.post(PushEventType.InstallationSuccessfullySent);
		if (this.task.callback != null) {
			this.task.callback.onSuccess(this.task.installation);
		}
	}

	@Override
	public final void onError(Throwable e) {
		this.task.outer.eventBus.post(PushEventType.FailInstallationReq);
		if (this.task.callback != null) {
			this.task.callback.onFailure(e);
		}
	}
}
