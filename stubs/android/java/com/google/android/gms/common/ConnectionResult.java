/*
 * Stand-in for Google Play services Google+ sign-in (com.google.android.gms), for running the app
 * without the real service. It signs in only the account configured for "google" (see
 * stubs.signin.ConfiguredAccount).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Why a connection failed, and the activity that could resolve it, if any. */
public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	private final int statusCode;
	private final PendingIntent resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution())
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	@Override
	public String toString() {
		return "ConnectionResult[statusCode " + statusCode + ", resolution " + resolution + "]";
	}
}
