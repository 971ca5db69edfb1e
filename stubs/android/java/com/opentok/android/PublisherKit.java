/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.view.View;

public class PublisherKit {

	public interface PublisherListener {
		void onStreamCreated(PublisherKit publisher, Stream stream);
		void onStreamDestroyed(PublisherKit publisher, Stream stream);
		void onError(PublisherKit publisher, OpentokError error);
	}

	final String name;
	boolean publishVideo = true;
	PublisherListener listener;
	BaseVideoCapturer capturer;
	/** Set by Session.publish. */
	Stream stream;
	private final View view;
	/** Recorded only: the plain view is not styled. */
	private final Map<String, String> styles = new HashMap<String, String>();

	protected PublisherKit(Context context, String name) {
		this.name = name;
		this.view = new View(context);
	}

	public void setPublishVideo(boolean publishVideo) {
		this.publishVideo = publishVideo;
	}

	public void setPublisherListener(PublisherListener listener) {
		this.listener = listener;
	}

	public void setCapturer(BaseVideoCapturer capturer) {
		this.capturer = capturer;
		capturer.publisher = this;
	}

	public View getView() {
		return view;
	}

	public void setStyle(String key, String value) {
		styles.put(key, value);
	}
}
