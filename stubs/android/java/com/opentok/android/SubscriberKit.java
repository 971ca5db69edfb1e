/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

	public interface VideoListener {
		void onVideoDataReceived(SubscriberKit subscriber);
		void onVideoDisabled(SubscriberKit subscriber, String reason);
		void onVideoEnabled(SubscriberKit subscriber, String reason);
		void onVideoDisableWarning(SubscriberKit subscriber);
		void onVideoDisableWarningLifted(SubscriberKit subscriber);
	}

	final Stream stream;
	VideoListener videoListener;
	private final View view;
	/** Recorded only: the plain view is not styled. */
	private final Map<String, String> styles = new HashMap<String, String>();

	protected SubscriberKit(Context context, Stream stream) {
		this.stream = stream;
		this.view = new View(context);
	}

	public void setVideoListener(VideoListener listener) {
		this.videoListener = listener;
	}

	public Stream getStream() {
		return stream;
	}

	public View getView() {
		return view;
	}

	public void setStyle(String key, String value) {
		styles.put(key, value);
	}
}
