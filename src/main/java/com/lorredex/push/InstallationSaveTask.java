/*
 * Runs the installation save on an AsyncTask background thread. It passes the properties, an
 * InstallationSaveCallback bound to this task, and the outer client's beforeSend() value. The
 * outcome is handled in that callback: doInBackground always returns true, and onPostExecute does
 * nothing.
 */
package com.lorredex.push;

import model.Installation;

import android.os.AsyncTask;

import java.util.HashMap;

final class InstallationSaveTask extends AsyncTask<Void, Void, Boolean> {

	final Installation installation;
	final HashMap props;
	final AdpPushClient client;
	final boolean restartService;
	final AdpPushClient outer;

	InstallationSaveTask(final AdpPushClient outer,
			final Installation installation,
			final HashMap props,
			final AdpPushClient client,
			final boolean restartService) {
		this.outer = outer;
		this.installation = installation;
		this.props = props;
		this.client = client;
		this.restartService = restartService;
	}

	@Override
	protected final Boolean doInBackground(final Void... voids) {
		AdpLogger.i(AdpPushClient.TAG, "Saving installation " + installation.getId());
		installation.save(props, new InstallationSaveCallback(this), outer.beforeSend());
		return true;
	}

	@Override
	protected final void onPostExecute(final Boolean result) {
	}

}
