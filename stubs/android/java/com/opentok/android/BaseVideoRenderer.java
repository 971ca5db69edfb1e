/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

/** Only the style names; the stand-in's views are plain Views. */
public abstract class BaseVideoRenderer {

	public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
	public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
}
