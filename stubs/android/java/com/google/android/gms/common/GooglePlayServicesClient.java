/*
 * Stand-in for Google Play services Google+ sign-in (com.google.android.gms), for running the app
 * without the real service. It signs in only the account configured for "google" (see
 * stubs.signin.ConfiguredAccount).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();
}
