/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), for running the app without the real
 * service. It signs in only the account configured for "facebook" (see
 * stubs.signin.ConfiguredAccount); every callback is posted to the main looper.
 */
package com.facebook;

/** The outcome of a request: its error, if any. */
public class Response {

	private final Exception error;

	Response(Exception error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "Response[" + (error == null ? "ok" : error.getMessage()) + "]";
	}
}
