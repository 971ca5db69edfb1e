/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), for running the app
 * without the real service. Hits are recorded in memory and logged; nothing is sent.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameters of one hit. */
public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		map.put(Fields.HIT_TYPE, hitType);
	}

	/** An event hit; null label or value are left out. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.map.put(Fields.EVENT_CATEGORY, category);
		builder.map.put(Fields.EVENT_ACTION, action);
		if (label != null)
			builder.map.put(Fields.EVENT_LABEL, label);
		if (value != null)
			builder.map.put(Fields.EVENT_VALUE, value.toString());
		return builder;
	}

	/** A screen view hit; the screen name is the tracker's SCREEN_NAME field. */
	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
