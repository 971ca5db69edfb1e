package com.jaltabex.oscarsenior;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of the tasks list: date, time and description of each task (columns _id, timestamp,
 * description). The edit and delete controls call MainActivity.editTask/deleteTask through
 * android:onClick and carry the task in their tags, so rows must be inflated with the Activity.
 */
public class TasksCursorAdapter extends CursorAdapter {

	public TasksCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.entry_task, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String id = cursor.getString(0);
		String timestamp = cursor.getString(1);
		String description = cursor.getString(2);

		// The timestamp is stored as milliseconds in a TEXT column.
		Date date = new Date(Long.parseLong(timestamp));
		((TextView) view.findViewById(R.id.task_date)).setText(
				android.text.format.DateFormat.getDateFormat(context).format(date));
		((TextView) view.findViewById(R.id.task_time)).setText(
				android.text.format.DateFormat.getTimeFormat(context).format(date));
		((TextView) view.findViewById(R.id.task_description)).setText(description);

		View[] controls = { view.findViewById(R.id.task_edit), view.findViewById(R.id.task_delete) };
		for (View control : controls) {
			control.setTag(R.string.oscar_id, id);
			control.setTag(R.string.task_add_description, description);
			control.setTag(R.string.info_uptime, timestamp);
		}
	}
}
