package com.jaltabex.oscarsenior.util;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;
import com.jaltabex.oscarsenior.SocketConnectionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows "calling <name>" after a call invitation. Cancel hangs up; the dialog also closes itself
 * when the call is rejected, answered or hung up.
 */
public class OutgoingCallDialog extends Dialog {

	private String contactId;

	public OutgoingCallDialog(Context context, String contactId, boolean video) {
		super(context);
		this.contactId = contactId;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_outgoing_call);

		((TextView) findViewById(R.id.outgoing_call_callee)).setText(context.getString(
				video ? R.string.outgoing_video_call : R.string.outgoing_voice_call,
				NewEventsDialog.getContactName(context, contactId)));

		findViewById(R.id.outgoing_call_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", OutgoingCallDialog.this.contactId);
					JSONArray payload = new JSONArray();
					payload.put(obj);
					SocketConnectionService.safeEmit("call:hangup", payload);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(SocketConnectionService.INTENT_CALL_REJECTED);
		filter.addAction(SocketConnectionService.INTENT_CALL_ANSWERED);
		filter.addAction(SocketConnectionService.INTENT_CALL_HUNGUP);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(callEndedReceiver, filter);
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(callEndedReceiver);
		super.onStop();
	}

	private BroadcastReceiver callEndedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismiss();
		}
	};
}
