/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

	public Subscriber(Context context, Stream stream) {
		super(context, stream);
	}
}
