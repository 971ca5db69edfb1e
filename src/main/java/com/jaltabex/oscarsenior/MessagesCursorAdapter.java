package com.jaltabex.oscarsenior;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page per message of the vertical messages pager (columns _id, sender, receiver, message,
 * timestamp, seen). The body TextView of page n is tagged "message_view_n" for reading aloud.
 * Messages sent by this tablet's user stand on the right, received ones on the left.
 */
public class MessagesCursorAdapter extends PagerAdapter {

	private Context context;
	private Cursor cursor;
	private String myId;

	public MessagesCursorAdapter(Context context, Cursor cursor, String myId) {
		this.context = context;
		this.cursor = cursor;
		this.myId = myId;
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		cursor.moveToPosition(position);
		boolean sent = cursor.getString(1).equals(myId);

		View page = LayoutInflater.from(context).inflate(R.layout.entry_message, container, false);
		LinearLayout bubble = (LinearLayout) page.findViewById(R.id.message_bubble);
		TextView bodyView = (TextView) page.findViewById(R.id.message_body);
		TextView timeView = (TextView) page.findViewById(R.id.message_time);

		bodyView.setText(cursor.getString(3));
		bodyView.setTag("message_view_" + position);
		timeView.setText(formatTimestamp(cursor.getString(4)));

		((LinearLayout) page).setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
		bubble.setBackgroundColor(Color.parseColor(sent ? "#d6ecc4" : "#ffffff"));

		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Every page is rebuilt on a data change, so the tags follow the positions.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Does not close the old cursor: the loader owns it.
	 */
	public void swapCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * The ISO-8601 UTC time of the message in the device's date and time format. The fraction of
	 * seconds is not read; an unreadable value is shown as it is.
	 */
	private String formatTimestamp(String timestamp) {
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = isoFormat.parse(timestamp);
			return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
					+ android.text.format.DateFormat.getTimeFormat(context).format(date);
		} catch (ParseException e) {
			return timestamp;
		}
	}
}
