/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), for running the app
 * without the real service. Hits are recorded in memory and logged; nothing is sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import android.util.Log;

public class Tracker {

	static final String TAG = "GA stand-in";

	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/** A field sent with every later hit. */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** Records and logs the hit merged with the fields set before it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
		Log.i(TAG, (analytics.isDryRun() ? "dry run, not sent: " : "not sent: ") + hit);
	}
}
