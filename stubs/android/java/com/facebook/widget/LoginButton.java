/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/** A tap opens the active session (a new one if there is none) with the read permissions. */
public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Log in with Facebook");
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null) {
					session = new Session();
					Session.setActiveSession(session);
				}
				session.open(readPermissions);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}
}
