/*
 * Base class for screens that answer "getCurrentScreen" local broadcasts and report screen views
 * to Google Analytics through EasyTracker. Each fragment registers its receiver in onCreate and
 * unregisters it in onDestroy. A request that carries a "requester" extra is answered with the
 * requester plus the subclass's getScreenName() and getScreenInfo(), emitted over
 * SocketConnectionService.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentFragment extends Fragment {

	private Tracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = EasyTracker.getInstance(getActivity());

		// The receiver stays registered from onCreate to onDestroy, so a created fragment that is
		// not on screen also replies.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getScreenReceiver, new IntentFilter("getCurrentScreen"));
    }
    
    @Override
    public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getScreenReceiver);
    	super.onDestroy();
    }
    
    public abstract void refreshTexts(); 
    public abstract String getScreenName();
    public abstract JSONObject getScreenInfo();
    
	public void trackScreen(String name) {
		// A null name, or a tracker that was never set, sends no hit.
		if (tracker != null && name != null) {
			tracker.set(Fields.SCREEN_NAME, name);
			tracker.send(MapBuilder.createAppView().build());
		}
	}
  
	private BroadcastReceiver getScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String requester = intent.getStringExtra("requester");
			// Requests without a requester are ignored.
			if (requester != null) {
		    	JSONObject reply = new JSONObject();
		    	try {
					JSONObject screen = new JSONObject();
				    screen.put("name", getScreenName());
				    screen.put("info", getScreenInfo());
					reply.put("requester", requester).put("data", screen);
				} catch (JSONException e) {
					e.printStackTrace();
					// If the reply cannot be built, nothing is emitted.
					return;
				}
				SocketConnectionService.safeEmit("oscar:screen:get:reply", new JSONArray().put(reply));
			}			
		}
	};
	
}
