/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), for running the app
 * without the real service. Hits are recorded in memory and logged; nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private volatile boolean dryRun;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** Only marks the log lines: the stand-in sends nothing either way. */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	boolean isDryRun() {
		return dryRun;
	}
}
