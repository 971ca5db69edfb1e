/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import java.util.UUID;

/** A published stream: its publisher's name, whether it has video, and the frames it was given. */
public class Stream {

	private final String streamId = UUID.randomUUID().toString();
	final String name;
	final boolean video;
	/** False once its session has disconnected. */
	volatile boolean live = true;
	/** Frames the publisher's capturer provided; no picture travels in the stand-in. */
	volatile long frames;

	Stream(String name, boolean video) {
		this.name = name;
		this.video = video;
	}

	public String getStreamId() {
		return streamId;
	}

	@Override
	public String toString() {
		return "Stream[" + streamId + ", " + name + (video ? ", video" : ", audio only") + "]";
	}
}
