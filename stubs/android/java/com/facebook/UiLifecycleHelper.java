/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Ties the activity's callback to the active session while the activity is resumed. */
public class UiLifecycleHelper {

	private static final String TAG = "Facebook stand-in";
	private static final String SAVED_ACCOUNT = "com.facebook.stand-in.account";

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/** Makes the active session: the one already there, else a new one (reopened if saved open). */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = new Session();
			if (savedInstanceState != null && savedInstanceState.getString(SAVED_ACCOUNT) != null)
				session.restore(savedInstanceState.getString(SAVED_ACCOUNT));
			Session.setActiveSession(session);
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.addCallback(callback);
	}

	/** The stand-in signs in without a login activity: no result is for it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "activity result " + requestCode + "/" + resultCode + " not for " + Session.getActiveSession());
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null && session.getAccount() != null)
			outState.putString(SAVED_ACCOUNT, session.getAccount().id);
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.removeCallback(callback);
	}

	/** A session that failed to open is not kept for the next activity. */
	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null && session.getState().isClosed())
			Session.setActiveSession(null);
	}
}
