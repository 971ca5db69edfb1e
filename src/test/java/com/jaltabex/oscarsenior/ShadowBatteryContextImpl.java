package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's battery, which the system announces in a sticky broadcast. As on Android, a receiver
 * registered for it gets the current state later on the main looper (Robolectric would call it inside
 * registerReceiver), and registerReceiver returns it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBatteryContextImpl extends ShadowContextImpl {

	static Intent battery;

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Intent sticky = super.registerReceiver(receiver, filter);
		if (battery == null || !filter.hasAction(Intent.ACTION_BATTERY_CHANGED)) {
			return sticky;
		}
		if (receiver != null) {
			RuntimeEnvironment.getApplication().sendBroadcast(battery);
		}
		return battery;
	}
}
