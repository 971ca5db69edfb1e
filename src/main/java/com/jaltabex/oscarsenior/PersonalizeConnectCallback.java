/*
 * Socket.IO connect callback for the personalise step, created by PersonalizeNextClickListener
 * after that listener has hidden the Next button and shown a spinner. If the connection fails, it
 * restores the button on the UI thread. Otherwise it sends the device's ANDROID_ID, the
 * registrator's user id and the typed first and second names as one object in an array on the
 * tablet:wizard:create event. When the acknowledgement arrives it restores the button. If the
 * reply's first element has result "ok", it also stores the returned insertId as the Oscar id,
 * marks the Oscar as registered and moves to a new connection fragment.
 */
package com.jaltabex.oscarsenior;

import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PersonalizeConnectCallback implements ConnectCallback {
	final PersonalizeNextClickListener listener;
	private final EditText oscarNameField;
	private final EditText oscarSurnameField;
	private final ProgressBar waiting;
	private final Button nextButton;

	PersonalizeConnectCallback(PersonalizeNextClickListener listener, EditText name, EditText surname,
			ProgressBar wait, Button next) {
		this.listener = listener;
		this.oscarNameField = name;
		this.oscarSurnameField = surname;
		this.waiting = wait;
		this.nextButton = next;
	}
	@Override
	public void onConnectCompleted(Exception ex, SocketIOClient client) {
		if (ex != null) {
			ex.printStackTrace();
			// Views are touched only on the UI thread, so the spinner-to-button swap is posted
			// through runOnUiThread.
			listener.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					waiting.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
				}
			});
			return;
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("uuid", Settings.Secure.getString(listener.fragment.getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID));
				params.put("owner", ((WizardActivity) listener.fragment.getActivity()).registratorUserId);
				params.put("first", oscarNameField.getText().toString());
				params.put("second", oscarSurnameField.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			JSONArray payload = new JSONArray();
			payload.put(params);

			client.emit("tablet:wizard:create", payload, new Acknowledge() {
				
				@Override
				public void acknowledge(JSONArray arguments) {
				listener.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					waiting.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
					
					// optJSONObject gives null when the reply has no object at index 0; in that
					// case the user stays on this form with the Next button shown again.
					JSONObject result = arguments.optJSONObject(0);
					if (result == null)	return;
					
					String resultString = result.optString("result", "");
					if (resultString.equals("ok")) {
						((WizardActivity) listener.fragment.getActivity()).oscarId = result.optString("insertId", null);
						((WizardActivity) listener.fragment.getActivity()).isOscarRegistered = true;
						listener.fragment.getFragmentManager().beginTransaction().replace(
								R.id.container, new WizardActivity.WizardConnectionFragment()).commit();
					}
				}
				});
				}
			});
		}
	}
	
}
