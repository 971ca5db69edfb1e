/*
 * A purple grid tile that shows the time, the date and the weekday. A Timer thread starts
 * immediately and runs every second: it formats the three strings, picks the formats from the
 * locale stored in settings, and posts them to the UI thread. On each second divisible by four,
 * the view that is currently shown fades into the next, in the order time, date, weekday and back
 * to time. The timer is cancelled when the tile leaves the window.
 */
package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;
import com.jaltabex.oscarsenior.util.ViewFader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimeTile extends GridTile {

	private Timer clockTimer;
	
	private TextView timeView, dateView, dayView;
	
	private SettingsManager sm;
	
	/**
	 * The rotation fires at seconds 0, 4, …, 56. Because 60 is a multiple of 4, each view stays up
	 * for four seconds, across minute boundaries too.
	 */
	private static final int ROTATE_EVERY_SECONDS = 4;
	
	public TimeTile(Context context, GridLayout _parent, int _x, int _y) {
		super(context, _parent, _x, _y);

		initTile(context);
	}

	public TimeTile(Context context, GridLayout _parent, int _x, int _y, int _xSpan, int _ySpan) {
		super(context, _parent, _x, _y, _xSpan, _ySpan);

		initTile(context);
	}

	private void initTile(Context context) {
		this.setBackgroundResource(R.drawable.bg_purple);
	
		View rootView = LayoutInflater.from(context).inflate(R.layout.tile_time, this);
		timeView = (TextView) rootView.findViewById(R.id.field_time);
		dateView = (TextView) rootView.findViewById(R.id.field_date);
		dayView = (TextView) rootView.findViewById(R.id.field_day);
		
		sm = new SettingsManager(context);
		
		crossfadeClock(context);
	}
	
	private void crossfadeClock(final Context context) {
		clockTimer = new Timer();
		
		clockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				final Calendar c = Calendar.getInstance();
				Date d = c.getTime();
				// The default is a 24-hour clock and a day-first date; en_US switches to a 12-hour
				// clock and month/day/year, so 14:05 becomes "2:05 PM".
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
				SimpleDateFormat dateFormat = new SimpleDateFormat("d. M. yyyy", Locale.US);
				
				if (sm.getLocale().equals("en_US")) {
					timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
					dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				}

				final String timeString = timeFormat.format(d);
				final String dateString = dateFormat.format(d);				
				final String[] weekdayStringArray = getResources().getStringArray(R.array.weekdays);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weekdays array must list seven
				// names starting with Sunday.
				final String dayString = weekdayStringArray[c.get(Calendar.DAY_OF_WEEK) - 1];
				
				final boolean switchTimeDate = c.get(Calendar.SECOND) % ROTATE_EVERY_SECONDS == 0;
				
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timeView.setText(timeString);

						dateView.setText(dateString);

						dayView.setText(dayString);

						// Only the first view that is not GONE is faded out, moving one step along
						// the time, date, weekday cycle.
						if (switchTimeDate) {
							if (timeView.getVisibility() != View.GONE) {
								ViewFader.crossfadeViews(timeView, dateView, 500);
							} else if (dateView.getVisibility() != View.GONE) {
								ViewFader.crossfadeViews(dateView, dayView, 500);
							} else if (dayView.getVisibility() != View.GONE) {
								ViewFader.crossfadeViews(dayView, timeView, 500);
							}
						}
						
					}
				});
			}
		}, new Date(), 1000);
		
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the per-second task, which otherwise keeps running after the tile is removed.
		clockTimer.cancel();
		super.onDetachedFromWindow();
	}
}
