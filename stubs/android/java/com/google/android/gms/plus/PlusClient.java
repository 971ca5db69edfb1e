/*
 * Stand-in for Google Play services Google+ sign-in (com.google.android.gms), for running the app
 * without the real service. It signs in only the account configured for "google" (see
 * stubs.signin.ConfiguredAccount).
 */
package com.google.android.gms.plus;

import java.util.Arrays;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

import stubs.signin.ConfiguredAccount;

/**
 * connect() answers on the main looper: onConnected(null) for the configured account, else
 * onConnectionFailed with a result that has no resolution.
 */
public class PlusClient implements GooglePlayServicesClient {

	private static final String TAG = "Google+ stand-in";

	public static class Builder {

		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
		private String[] actions = new String[0];
		private String[] scopes = new String[0];

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder setActions(String... actions) {
			this.actions = actions;
			return this;
		}

		public Builder setScopes(String... scopes) {
			this.scopes = scopes;
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final String description;
	private ConfiguredAccount account;
	private Runnable pendingConnect;

	private PlusClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
		description = "actions " + Arrays.toString(builder.actions) + ", scopes " + Arrays.toString(builder.scopes);
	}

	@Override
	public synchronized void connect() {
		if (account != null || pendingConnect != null)
			return;
		pendingConnect = new Runnable() {
			@Override
			public void run() {
				ConfiguredAccount configured = ConfiguredAccount.forService("google");
				synchronized (PlusClient.this) {
					if (pendingConnect != this)
						return;
					pendingConnect = null;
					account = configured;
				}
				Log.d(TAG, "connect (" + description + "): " + (configured != null ? configured.email : "failed"));
				if (configured != null)
					callbacks.onConnected(null);
				else
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
			}
		};
		mainHandler.post(pendingConnect);
	}

	/** Drops the connection, and a connect not yet answered. */
	@Override
	public synchronized void disconnect() {
		if (pendingConnect != null)
			mainHandler.removeCallbacks(pendingConnect);
		pendingConnect = null;
		account = null;
	}

	@Override
	public synchronized boolean isConnected() {
		return account != null;
	}

	/** The signed-in person, or null when not connected. */
	public synchronized Person getCurrentPerson() {
		if (account == null)
			return null;
		return new Person(account.id, new Person.Name(account.first, account.last));
	}

	/** The signed-in account's email, or null when not connected. */
	public synchronized String getAccountName() {
		return account == null ? null : account.email;
	}
}
