/*
 * Shows the upcoming reminders stored in the tasks content provider and lets the user add or edit
 * one in a window that is crossfaded over the list. A CursorLoader keeps the list filled with rows
 * whose timestamp is still in the future, earliest first. Saving reads the date and time pickers
 * and the description, which can be typed or spoken, then inserts a row or updates the row being
 * edited and schedules the reminder. The fields task_id, task_description and task_time hold the
 * edit state: addTask(description, time, id) sets them, and saving, cancelling, leaving the screen
 * and onPause reset task_id. Local "clickScreen" broadcasts are turned into clicks on the home and
 * apps buttons.
 */
package com.jaltabex.oscarsenior;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jaltabex.oscarsenior.util.CustomSpeechRecognizer;
import com.jaltabex.oscarsenior.util.ViewFader;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TasksFragment extends ContentFragment {

	/**
	 * Loader id; onLoadFinished compares against it before handing the cursor to the adapter.
	 */
	private static final int LOADER_ID_TASKS = 8;
	
	private LinearLayout addTaskWindow;
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	private TextView taskAddDescriptionButton, taskDescriptionValueView;
	/**
	 * An empty task_id means the next save inserts a new row, and a non-empty one means it updates
	 * that _id. task_description and task_time keep the reminder's old values so its schedule can
	 * be cancelled before the update.
	 */
	private String task_id = "", task_description = "";
	private long task_time = 0;
	
	private ImageView thumbnailView;
	
	private TasksCursorAdapter tasksAdapter;
	private ListView tasksListView;
	
	private static final String KEY_SHOW_APPS_THUMBNAIL = "key.showAppsThumbnail";
	/**
	 * Read from the fragment arguments; false hides the apps thumbnail, and the value is reported
	 * by getScreenInfo.
	 */
	private boolean showThumbnail = false;
	
	private View addTaskButton, homeButton;
	
	public static TasksFragment newInstance(boolean showAppsThumbnail) {
		TasksFragment fragment = new TasksFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_SHOW_APPS_THUMBNAIL, showAppsThumbnail);
		fragment.setArguments(args);
		return fragment;
	}
	
	public TasksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			showThumbnail = getArguments().getBoolean(KEY_SHOW_APPS_THUMBNAIL);
		}
		
		// The adapter starts with no cursor, so the list stays empty until the loader delivers its
		// first result.
		tasksAdapter = new TasksCursorAdapter(getActivity(), null, 0);
		
		getLoaderManager().initLoader(LOADER_ID_TASKS, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						// The timestamp column holds epoch milliseconds, so "timestamp > ?" with
						// the current time keeps only reminders that have not yet fired.
						String currentTimestamp = String.valueOf(System.currentTimeMillis());
						return new CursorLoader(getActivity(),
								DatabaseContentProvider.CONTENT_URI_TASKS,
								new String[]{"_id", "timestamp", "description"},
								"timestamp > ?",
								new String[] {currentTimestamp},
								"timestamp ASC") {
							/** "now" is taken again on each load, so a reminder that fired drops out. */
							@Override
							public Cursor loadInBackground() {
								setSelectionArgs(new String[] {String.valueOf(System.currentTimeMillis())});
								return super.loadInBackground();
							}
						};
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						if (loader.getId() == LOADER_ID_TASKS) {
							// swapCursor does not close the previous cursor, because the loader
							// owns the cursors it delivers.
							tasksAdapter.swapCursor(data);
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						// Drops the adapter's reference so the loader can release the cursor.
						tasksAdapter.swapCursor(null);
					}
			
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Reminder");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tasks, container, false);
		
		/* Top panel */
		View topPanel = rootView.findViewById(R.id.top_panel);
		ViewGroup.LayoutParams topPanelParams = topPanel.getLayoutParams();
		// The home, thumbnail and add buttons below take this same height as their width, which
		// makes them squares in the top panel.
		topPanelParams.height = MainActivity.topPanelHeight;
		topPanel.setLayoutParams(topPanelParams);
		
		/* Home button */
		homeButton = rootView.findViewById(R.id.button_home);
		ViewGroup.LayoutParams homeButtonParams = homeButton.getLayoutParams();
		homeButtonParams.width = MainActivity.topPanelHeight;
		homeButton.setLayoutParams(homeButtonParams);
		
		/* Thumbnail */
		thumbnailView = (ImageView) rootView.findViewById(R.id.apps_thumbnail);
		ViewGroup.LayoutParams thumbnailParams = thumbnailView.getLayoutParams();
		thumbnailParams.width = MainActivity.topPanelHeight;
		thumbnailView.setLayoutParams(thumbnailParams);
		
		thumbnailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard first, because the description field may still hold focus
				// when the fragment is replaced.
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				
				// Drops any edit in progress so a later save cannot update a stale row.
				task_id = "";
				
				getFragmentManager().beginTransaction()
					.replace(R.id.container, new AppsChooserFragment()).commit();
			}
		});
		
		if (!showThumbnail) {
			thumbnailView.setVisibility(View.GONE);
		}
		
		/* Add task button */
		addTaskButton = rootView.findViewById(R.id.button_tasks_add);
		ViewGroup.LayoutParams addTaskButtonParams = addTaskButton.getLayoutParams();
		addTaskButtonParams.width = MainActivity.topPanelHeight;
		addTaskButton.setLayoutParams(addTaskButtonParams);
		
		/* Task list */
		tasksListView = (ListView) rootView.findViewById(R.id.tasks_list);
		tasksListView.setAdapter(tasksAdapter);
		
		/* Add task window */
		addTaskWindow = (LinearLayout) rootView.findViewById(R.id.window_add_task);
		
		datePicker = (DatePicker) addTaskWindow.findViewById(R.id.task_add_datepicker);
		timePicker = (TimePicker) addTaskWindow.findViewById(R.id.task_add_timepicker);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
		
		taskAddDescriptionButton = (TextView) addTaskWindow.findViewById(R.id.button_add_task_description_speak);		
		taskDescriptionValueView = (TextView) addTaskWindow.findViewById(R.id.add_task_description_edit_text);
		taskDescriptionValueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskDescriptionValueView.setError(null);
			}
		});
		
		addTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the window only when it is not already showing, so a second tap does not
				// reset the pickers while the user is editing.
				if (addTaskWindow.getVisibility() != View.VISIBLE) {
					addTask();
				}
			}
		});
		
		TextView taskAddSaveButton = (TextView) addTaskWindow.findViewById(R.id.button_add_task_save);
		TextView taskAddCancelButton = (TextView) addTaskWindow.findViewById(R.id.button_add_task_cancel);
		
		taskAddSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String task_description_value = taskDescriptionValueView.getText().toString();

				// Empty text shows the blank-field error on the field and saves nothing; tapping
				// the field clears the error again.
				if (task_description_value == null || task_description_value.isEmpty()) {
					taskDescriptionValueView.setError(getResources().getText(R.string.blank_field_error));
				} else {
					Calendar timePicked = Calendar.getInstance();
					// Seconds and milliseconds are zeroed below, so the stored time falls exactly
					// on the picked minute, for example 14:05:00.000.
					timePicked.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					timePicked.set(Calendar.SECOND, 0);
					timePicked.set(Calendar.MILLISECOND, 0);
					
					String task_timestamp_value = String.valueOf(timePicked.getTimeInMillis());
					
					ContentValues taskValues = new ContentValues();
					taskValues.put("timestamp", task_timestamp_value);
					taskValues.put("description", task_description_value);
					
					// The choice between insert and update depends only on task_id, which addTask
					// sets when it is given an id.
					if (task_id.isEmpty()) {
						getActivity().getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_TASKS, taskValues);
					} else {
						// Cancels the reminder that was scheduled with the old time and
						// description, so it does not fire next to the updated one.
						SocketConnectionService.cancelTask(getActivity(), task_time, task_description);
						
						getActivity().getContentResolver().update(DatabaseContentProvider.CONTENT_URI_TASKS, taskValues,
								"_id=?", new String[] {task_id});
					}
					
					// Runs for new and edited tasks alike, using the same timestamp that was just
					// written to the row.
					SocketConnectionService.scheduleTask(getActivity(), Long.parseLong(task_timestamp_value), task_description_value);
					
					SocketConnectionService.emitTasks(getActivity(), true);
					
					// Clears the edit state so the next time the window opens it starts as a new
					// task.
					task_id = "";
					
					ViewFader.crossfadeViews(addTaskWindow, tasksListView, 400);
				}
			}
		});
		
		taskAddCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				task_id = "";
				ViewFader.crossfadeViews(addTaskWindow, tasksListView, 400);
			}
		});
		
		taskAddDescriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CustomSpeechRecognizer(getActivity(), new CustomSpeechRecognizer.OnResultsListener() {
					
					@Override
					public void onResults(Bundle results) {
						ArrayList<String> textResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						
						// Only the first recognition result is used; a missing or empty one shows
						// a toast and leaves the field unchanged.
						if (textResults != null && textResults.get(0) != null && !textResults.get(0).isEmpty()) {
							taskDescriptionValueView.setText(textResults.get(0));
						} else {
							Toast.makeText(getActivity(), R.string.microphone_no_results, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		rootView.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				
				task_id = "";
				
				getFragmentManager().beginTransaction()
					.replace(R.id.container, new HomeScreenFragment()).commit();
			}
		});
		
		// Registered on every view creation and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				remoteClickReceiver, new IntentFilter("clickScreen"));
		
		return rootView;
	}
	
	/**
	 * Opens the window for a new task: time 0 starts the pickers at the current time, and the
	 * empty id makes the save insert a row.
	 */
	public void addTask() {
		addTask("", 0, "");
	}
	
	public void addTask(String description, long time, String id) {
		taskDescriptionValueView.setError(null);
		
		Calendar now = Calendar.getInstance();
		// The minimum date is one minute before now, so today itself stays selectable.
		datePicker.setMinDate(now.getTimeInMillis() - DateUtils.MINUTE_IN_MILLIS);
		
		// For an existing task the pickers start at its stored time; otherwise they start at the
		// current time.
		if (time != 0) {
			now.setTimeInMillis(time);
		}
		
		// Edit state is set only when an id is given, and the old description and time are kept
		// for cancelling the previous reminder on save.
		if (!id.isEmpty()) {
			task_id = id;
			task_description = description;
			task_time = time;
		}
		
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				
				// Picking today's date moves the time picker to the current hour and minute, so
				// the reminder cannot start in the past.
				if (timePicker != null) {
					Calendar dateToday = Calendar.getInstance();
					if (dateToday.get(Calendar.YEAR) == year &&
							dateToday.get(Calendar.MONTH) == monthOfYear &&
							dateToday.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
						
						timePicker.setCurrentHour(dateToday.get(Calendar.HOUR_OF_DAY));
						timePicker.setCurrentMinute(dateToday.get(Calendar.MINUTE));
					}
				}
			}
		});
		
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));

		// Clamps the time to now whenever the chosen date and time lie in the past. For example,
		// at 10:30 today, picking 09:15 resets the picker to 10:30.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Calendar timePicked = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				timePicked.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), hourOfDay, minute, 0);
				timePicked.set(Calendar.MILLISECOND, 0);
				
				if (timePicked.getTimeInMillis() < now.getTimeInMillis()) {
					timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
				}
			}
		});
		
		
		taskDescriptionValueView.setText(description);
		// The speak button is shown each time the window opens.
		taskAddDescriptionButton.setVisibility(View.VISIBLE);
		
		ViewFader.crossfadeViews(tasksListView, addTaskWindow, 400);
	}
	
	/**
	 * The "home" and "apps" click ids call performClick, so remote clicks run the same handlers as
	 * taps, including hiding the keyboard and clearing task_id.
	 */
	private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String clickId = intent.getStringExtra("clickId");
			
			if (clickId.equals("home")) {
				homeButton.performClick();
			} else if (clickId.equals("apps")) {
				thumbnailView.performClick();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView.
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(remoteClickReceiver);
		super.onDestroy();
	}

	@Override
	public void refreshTexts() {
	}

	@Override
	public String getScreenName() {
		return "tasks";
	}

	@Override
	public JSONObject getScreenInfo() {
		JSONObject obj = new JSONObject();
		// The thumbnail flag is the only screen state reported.
		try { obj.put("showAppsThumbnail", showThumbnail); } catch (JSONException e) { e.printStackTrace(); }
		
		return obj;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen abandons any edit, so a save after returning inserts a new row.
		task_id = "";
	}
}
