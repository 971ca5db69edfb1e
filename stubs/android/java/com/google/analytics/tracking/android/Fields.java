/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), for running the app
 * without the real service. Hits are recorded in memory and logged; nothing is sent.
 */
package com.google.analytics.tracking.android;

public class Fields {

	public static final String SCREEN_NAME = "&cd";

	static final String HIT_TYPE = "&t";
	static final String EVENT_CATEGORY = "&ec";
	static final String EVENT_ACTION = "&ea";
	static final String EVENT_LABEL = "&el";
	static final String EVENT_VALUE = "&ev";

	private Fields() {
	}
}
