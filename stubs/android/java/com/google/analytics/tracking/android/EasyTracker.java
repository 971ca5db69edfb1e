/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), for running the app
 * without the real service. Hits are recorded in memory and logged; nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** The app's one tracker; activityStart/activityStop keep count of the started activities. */
public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private int startedActivities;

	private EasyTracker(GoogleAnalytics analytics) {
		super(analytics);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker(GoogleAnalytics.getInstance(context));
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		startedActivities++;
		Log.d(TAG, "activityStart " + activity.getClass().getName() + " (" + startedActivities + " started)");
	}

	public synchronized void activityStop(Activity activity) {
		if (startedActivities > 0)
			startedActivities--;
		Log.d(TAG, "activityStop " + activity.getClass().getName() + " (" + startedActivities + " started)");
	}
}
