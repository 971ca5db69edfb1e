/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import stubs.signin.ConfiguredAccount;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	/** Asks for the signed-in user ("me"). */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers on the main looper: the session's account, or no user when it is not open. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ConfiguredAccount account = session == null ? null : session.getAccount();
				if (account == null) {
					if (callback != null)
						callback.onCompleted(null, new Response(new Exception("The session is not open")));
					return;
				}
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("id", account.id);
				properties.put("first_name", account.first);
				properties.put("last_name", account.last);
				properties.put("email", account.email);
				if (callback != null)
					callback.onCompleted(new GraphUser(properties), new Response(null));
			}
		});
	}
}
