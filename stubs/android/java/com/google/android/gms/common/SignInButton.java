/*
 * Stand-in for Google Play services Google+ sign-in (com.google.android.gms), for running the app
 * without the real service. It signs in only the account configured for "google" (see
 * stubs.signin.ConfiguredAccount).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A plain button; the app sets its click listener. */
public class SignInButton extends Button {

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Sign in");
	}
}
