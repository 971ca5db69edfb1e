package com.jaltabex.oscarsenior.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;
import com.jaltabex.oscarsenior.SocketConnectionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rings and shows who calls and whether it is a video or a voice call. Accept or reject answers
 * the caller over the socket; both stop the service's 60 s auto-reject. The ringtone is stopped
 * by the owner's dismiss listener.
 */
public class IncomingCallDialog extends Dialog {

	private String caller;
	private boolean video;

	public IncomingCallDialog(Context context, String from, boolean video) {
		super(context);
		this.caller = from;
		this.video = video;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_incoming_call);

		((TextView) findViewById(R.id.incoming_call_caller)).setText(NewEventsDialog.getContactName(context, from));
		((TextView) findViewById(R.id.incoming_call_kind)).setText(
				video ? R.string.incoming_video_call : R.string.incoming_voice_call);

		findViewById(R.id.incoming_call_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer("call:accept", false);
			}
		});

		findViewById(R.id.incoming_call_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer("call:reject", true);
			}
		});
	}

	@Override
	public void show() {
		super.show();
		Ringer.playRingtone(getContext());
	}

	public String getCaller() {
		return caller;
	}

	/**
	 * Emits [{from: caller, video}] under the given event, with type 0 when rejecting, then closes.
	 */
	private void answer(String event, boolean reject) {
		SocketConnectionService.cancelAutoReject();
		try {
			JSONObject obj = new JSONObject();
			obj.put("from", caller);
			if (reject) {
				obj.put("type", 0);
			}
			obj.put("video", video);
			JSONArray payload = new JSONArray();
			payload.put(obj);
			SocketConnectionService.safeEmit(event, payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dismiss();
	}
}
