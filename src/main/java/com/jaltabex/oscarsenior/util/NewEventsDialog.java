package com.jaltabex.oscarsenior.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltabex.oscarsenior.DatabaseContentProvider;
import com.jaltabex.oscarsenior.R;

/**
 * Lists what came in while nobody looked: friend requests, missed calls, messages and pictures.
 * It shows itself when the first item is added. Tapping a missed call, message or picture opens
 * that contact through the local broadcast "viewNewEvent" and closes the dialog.
 */
public class NewEventsDialog extends Dialog {

	public static final int TYPE_MAIN = 0;
	public static final int TYPE_MESSAGES = 1;
	public static final int TYPE_PICTURES = 2;

	private LinearLayout eventsList;

	public NewEventsDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_new_events);

		eventsList = (LinearLayout) findViewById(R.id.new_events_list);

		findViewById(R.id.new_events_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void addFriendRequest(String id, String first, String second) {
		addItem(getContext().getString(R.string.new_events_friend_request, first + " " + second), -1, null);
	}

	public void addMissedCall(String from, boolean video) {
		int text = video ? R.string.new_events_missed_video_call : R.string.new_events_missed_voice_call;
		addItem(getContext().getString(text, getContactName(getContext(), from)), TYPE_MAIN, from);
	}

	public void addMessage(String sender, String message) {
		addItem(getContext().getString(R.string.new_events_message, getContactName(getContext(), sender), message),
				TYPE_MESSAGES, sender);
	}

	public void addPicture(String sender, String filename, String description) {
		addItem(getContext().getString(R.string.new_events_picture, getContactName(getContext(), sender), description),
				TYPE_PICTURES, sender);
	}

	/**
	 * Adds one line; a contactId of null makes it a plain line that only shows the text.
	 */
	private void addItem(String text, final int type, final String contactId) {
		TextView item = new TextView(getContext());
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		item.setPadding(16, 16, 16, 16);
		item.setText(text);

		if (contactId != null) {
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("viewNewEvent");
					intent.putExtra("type", type);
					intent.putExtra("contactId", contactId);
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					dismiss();
				}
			});
		}

		eventsList.addView(item);

		if (!isShowing()) {
			show();
		}
	}

	/**
	 * "first second" of the contact with this user id, or the id itself when no such contact is
	 * stored.
	 */
	static String getContactName(Context context, String userId) {
		String name = userId;
		Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
				new String[] { "_id", "first", "second" }, "userid = ?", new String[] { userId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(1) + " " + cursor.getString(2);
			}
			cursor.close();
		}
		return name;
	}
}
