/*
 * Runs the model's save on an AsyncTask background thread with an InstallationSendCallback bound
 * to this task. That callback posts the outcome and calls the optional callback with the
 * installation. The returned true is never used.
 */
package com.lorredex.push;

import model.Installation;
import model.Model;

import android.os.AsyncTask;

final class InstallationSendTask extends AsyncTask<Void, Void, Boolean> {

	final Model model;
	final Callback callback;
	final Installation installation;
	final AdpPushClient outer;

	InstallationSendTask(final AdpPushClient outer, final Model model,
			Callback callback, final Installation installation) {
		this.outer = outer;
		this.model = model;
		this.callback = callback;
		this.installation = installation;
	}

	@Override
	protected final Boolean doInBackground(final Void... voids) {
		this.model.save(new InstallationSendCallback(this), outer.beforeSend());
		return true;
	}

	@Override
	protected final void onPostExecute(final Boolean result) {
	}
}
