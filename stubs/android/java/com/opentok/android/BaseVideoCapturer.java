/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

/**
 * A video source of a publisher. The session drives it: init() and startCapture() when the
 * publisher is published, stopCapture() (when started) and destroy() when the session
 * disconnects. The capturer hands its frames to provideByteArrayFrame.
 */
public abstract class BaseVideoCapturer {

	/** Set by PublisherKit.setCapturer. */
	PublisherKit publisher;

	public abstract void init();

	public abstract int startCapture();

	public abstract int stopCapture();

	public abstract boolean isCaptureStarted();

	public abstract void destroy();

	/** Counts the frame on the publisher's stream; the stand-in carries no picture. */
	public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
		Stream stream = publisher == null ? null : publisher.stream;
		if (stream != null)
			stream.frames++;
	}
}
