/*
 * Socket.IO connect callback for the registration-check step. It sends the fragment's e-mail on
 * tablet:wizard:register:check and reads the acknowledgement. If the result is "ok" and completed
 * is true, it stores the returned id as the registrator user id and moves to the personalise
 * fragment. If completed is false, it runs RegistrationNotCompletedRunnable. A result of "error",
 * a failed connection or a JSON error each call revertCheckButton.
 */
package com.jaltabex.oscarsenior;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RegistrationCheckConnectCallback implements ConnectCallback {
	final WizardActivity.WizardRegistrationCheckFragment fragment;

	RegistrationCheckConnectCallback(WizardActivity.WizardRegistrationCheckFragment
			fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onConnectCompleted(Exception ex, SocketIOClient client) {
		if (ex != null) {
			ex.printStackTrace();
			fragment.revertCheckButton();
			return;
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("email", fragment.email);
			} catch (JSONException e) {
				e.printStackTrace();
				fragment.revertCheckButton();
				return;
			}
			
			JSONArray payload = new JSONArray();
			payload.put(params);
			
			client.emit("tablet:wizard:register:check", payload, new Acknowledge() {
				@Override
				public void acknowledge(JSONArray arguments) {
					JSONObject result = arguments.optJSONObject(0);
					if (result != null) {
						String resultString = result.optString("result", "");
						
						if (resultString.equals("ok")) {
							boolean registered = result.optBoolean("completed", false);
							if (registered) {
								((WizardActivity) fragment.getActivity()).registratorUserId =
										result.optString("id", null);
								// The fragment swap is posted to the UI thread rather than done
								// inside the acknowledgement.
								fragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										fragment.getFragmentManager().beginTransaction().replace(R.id.container,
												new WizardActivity.WizardPersonalizeFragment()).commit();
									}
								});
							} else {
								fragment.getActivity().runOnUiThread(new RegistrationNotCompletedRunnable(fragment));
							}
						} else if (resultString.equals("error")) {
							fragment.revertCheckButton();
						}
					}
					// The client is disconnected after every acknowledgement, whatever the reply
					// held.
					client.disconnect();
				}
			});
		} 
	}

}
