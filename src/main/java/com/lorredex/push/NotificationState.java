/*
 * Holds a push client together with a notification intent and two flags: whether a notification
 * may be shown and whether it was cancelled. Every field is set in the constructor and only read
 * afterwards.
 */
package com.lorredex.push;

import android.content.Intent;

public final class NotificationState {
	private boolean canceled;
	private boolean canNotify;
	private Intent intent;
    private AdpPushClient client;

	public NotificationState(AdpPushClient client, Intent intent, boolean canNotify, boolean canceled) {
		this.intent = intent;
        this.client = client;
		this.canNotify = canNotify;
		this.canceled = canceled;
	}

	public final Intent getIntent() {
		return intent;
	}

    public final AdpPushClient getClient() {
        return this.client;
    }

	public final boolean isCanNofity() {
		return canNotify;
	}

	public final boolean isCanceled() {
		return canceled;
	}

}
