/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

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
	/** Recorded only: the placeholder view is not styled. */
	private final Map<String, String> styles = new HashMap<String, String>();

	protected SubscriberKit(Context context, Stream stream) {
		this.stream = stream;
		// No picture travels in the stand-in: a plain placeholder shows whose video this is.
		TextView placeholder = new TextView(context);
		placeholder.setText("Video: " + stream.name);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setTextSize(32);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4f));
		this.view = placeholder;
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
