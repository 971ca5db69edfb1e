/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import stubs.signin.ConfiguredAccount;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private SessionState state = SessionState.CREATED;
	private ConfiguredAccount account;
	private List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public synchronized SessionState getState() {
		return state;
	}

	synchronized ConfiguredAccount getAccount() {
		return state.isOpened() ? account : null;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Signs in, as the login dialog would: opened for the configured account, else closed
	 * with an exception. The callbacks hear of it asynchronously.
	 */
	public void open(List<String> readPermissions) {
		final ConfiguredAccount configured = ConfiguredAccount.forService("facebook");
		final Exception exception;
		final SessionState newState;
		synchronized (this) {
			permissions = new ArrayList<String>(readPermissions);
			account = configured;
			state = configured != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
			exception = configured != null ? null : new Exception("Log in failed: no Facebook account is configured");
			newState = state;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> listeners;
				synchronized (Session.this) {
					listeners = new ArrayList<StatusCallback>(callbacks);
				}
				for (StatusCallback callback : listeners)
					callback.call(Session.this, newState, exception);
			}
		});
	}

	/** Opened again for the account of a saved session, when that account is still configured. */
	synchronized void restore(String accountId) {
		ConfiguredAccount configured = ConfiguredAccount.forService("facebook");
		if (configured != null && configured.id.equals(accountId)) {
			account = configured;
			state = SessionState.OPENED;
		}
	}

	@Override
	public synchronized String toString() {
		return "Session[" + state + (account != null ? ", " + account.id : "") + ", permissions " + permissions + "]";
	}
}
