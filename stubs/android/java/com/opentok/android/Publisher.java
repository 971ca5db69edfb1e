/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

	public Publisher(Context context, String name) {
		super(context, name);
	}
}
