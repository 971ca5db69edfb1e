package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jaltabex.oscarsenior.SocketConnectionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a family member's location request ("tablet:location:get") with the device's position.
 * Without any fix nothing is sent.
 */
public class LocationResolver {

	private final Context ctx;
	private final String requester;

	public LocationResolver(Context ctx, String requester) {
		this.ctx = ctx;
		this.requester = requester;
	}

	/**
	 * Sends the newest last known location of the enabled providers; without one, waits for a
	 * single update of the first enabled provider.
	 */
	public void getLocation() {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		if (best != null) {
			sendLocation(best);
			return;
		}
		for (String provider : lm.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				lm.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						sendLocation(location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
				return;
			}
		}
	}

	private void sendLocation(Location location) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("requester", requester);
			obj.put("latitude", location.getLatitude());
			obj.put("longitude", location.getLongitude());
			JSONArray sendArr = new JSONArray();
			sendArr.put(obj);
			SocketConnectionService.safeEmit("tablet:location:get", sendArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
