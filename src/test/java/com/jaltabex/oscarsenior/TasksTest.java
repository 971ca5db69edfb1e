/*
 * Checks reminders end to end. They enter either from the backend, pushed inside the tablet's apps
 * list, or from the add and edit forms on the tasks page, and each must appear on the list in time
 * order, have an RTC_WAKEUP alarm whose intent carries its text, and end up in the backend's
 * stored apps list. fire plays Android delivering an alarm, which brings up the reminder dialog
 * with a looping sound; listed, rowControl, alarmText and backendTasks read those places back for
 * the asserts.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Reminders (tasks): list, add, edit, delete, alarms and the reminder dialog, sync with the backend. */
public class TasksTest extends AppTest {

	/** The seed's two reminders (2030-01-01 and -02, 08:00 UTC). */
	private static final long DOCTOR = 1893484800000L, JANA = 1893571200000L;

	@Test
	public void listShowsUpcomingRemindersInTimeOrderAndDropsOneThatFired() throws Exception {
		startRegistered();
		openTasks();
		// Three seconds ahead, so it sorts first and fires while the test waits.
		long soon = System.currentTimeMillis() + 3000;
		// Pushed out of time order; the list must sort them.
		pushTasks(JANA, "Call Jana", soon, "Take the pills", DOCTOR, "Doctor's appointment");
		await(() -> listed().size() == 3, 5000);
		assertEquals(Arrays.asList("Take the pills", "Doctor's appointment", "Call Jana"), listed());
		// Once it fired (its dialog shows), the list drops it.
		await(() -> host.find("task_close") != null, 10000);
		await(() -> listed().size() == 2, 5000);
		assertEquals(Arrays.asList("Doctor's appointment", "Call Jana"), listed());
	}

	@Test
	public void addRefusesPastTimeAndEmptyTextThenSavesListsSchedulesAndSends() throws Exception {
		startRegistered();
		openTasks();
		host.tap(host.find("button_tasks_add"));
		TimePicker time = (TimePicker) host.find("task_add_timepicker");
		DatePicker date = (DatePicker) host.find("task_add_datepicker");
		// Setting the hour one back makes the time past, and the picker must return to the current
		// hour; at hour 0 there is no earlier hour that day, so the check is skipped.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour > 0) {
			time.setHour(hour - 1);
			assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) time.getHour());
		}
		// Saving with no text puts an error on the description.
		host.tap(host.find("button_add_task_save"));
		EditText description = (EditText) host.find("add_task_description_edit_text");
		assertNotNull(description.getError());

		Calendar at = Calendar.getInstance();
		// Two minutes ahead, set through both pickers.
		at.add(Calendar.MINUTE, 2);
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		time.setHour(at.get(Calendar.HOUR_OF_DAY));
		time.setMinute(at.get(Calendar.MINUTE));
		host.type(description, "Take the pills");
		host.tap(host.find("button_add_task_save"));
		// The pickers have minute precision, so the expected time drops seconds and milliseconds:
		// 10:31:45.500 becomes 10:31:00.000.
		long t = at.getTimeInMillis() / 60000 * 60000;
		await(() -> listed().contains("Take the pills"), 5000);
		// Being nearest, it sorts above the two seeded reminders.
		assertEquals(Arrays.asList("Take the pills", "Doctor's appointment", "Call Jana"), listed());
		assertEquals("Take the pills", alarmText(t));
		// The backend keys reminders by their time as a string.
		await(() -> "Take the pills".equals(backendTasks().optString(String.valueOf(t), null)), 5000);
	}

	@Test
	public void editedReminderRingsWithItsNewTextAndDeletedOneIsCancelledAndSent() throws Exception {
		startRegistered();
		openTasks();
		// The edit form opens filled with the reminder's text.
		host.tap(rowControl("Doctor's appointment", R.id.task_edit));
		EditText description = (EditText) host.find("add_task_description_edit_text");
		assertEquals("Doctor's appointment", description.getText().toString());
		host.type(description, "Doctor at eight");
		host.tap(host.find("button_add_task_save"));
		await(() -> listed().contains("Doctor at eight"), 5000);
		// Its time comes (the alarm keeps the new text).
		fire(DOCTOR);
		assertEquals("Doctor at eight", ((TextView) host.find("task_description")).getText().toString());
		host.tap(host.find("task_close"));

		// Deleting asks first, naming the reminder.
		host.tap(rowControl("Call Jana", R.id.task_delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Call Jana"));
		host.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		await(() -> !listed().contains("Call Jana"), 5000);
		// Deletion cancels its alarm, and the backend keeps only the edited reminder.
		assertNull(alarmText(JANA));
		await(() -> backendTasks().length() == 1, 5000);
		assertEquals("Doctor at eight", backendTasks().getString(String.valueOf(DOCTOR)));
	}

	@Test
	public void dueReminderShowsItsDialogAndSoundsUntilClosedOrTenMinutes() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every media source reports 60 s with no preparation delay, and each new player is
		// collected so the one the alarm creates can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		startRegistered();
		openTasks(); // (the home screen's animated tiles would make the 10 minutes below slow to run)
		fire(DOCTOR);
		assertEquals("Doctor's appointment", ((TextView) host.find("task_description")).getText().toString());
		// The newest player is the alarm sound, playing in a loop until closed.
		MediaPlayer alarm = players.get(players.size() - 1);
		assertTrue(alarm.isPlaying() && alarm.isLooping());
		host.tap(host.find("task_close"));
		assertNull(host.find("task_close"));
		// Closing the dialog releases the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());

		fire(JANA);
		MediaPlayer second = players.get(players.size() - 1);
		assertTrue(second != alarm && second.isPlaying());
		// Ten minutes on the main looper with nobody closing it: the dialog goes and the second
		// player is released too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		host.settle(200);
		assertNull(host.find("task_close"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void remindersFromTheBackendAreStoredAndScheduledAndUnlistedOnesRemoved() throws Exception {
		startRegistered();
		openTasks();
		// A year after the doctor's reminder, 365 days in milliseconds.
		long dentist = DOCTOR + 365L * 24 * 3600 * 1000;
		// Leaving the seeded call reminder out of the push removes it from the list and cancels
		// its alarm.
		pushTasks(DOCTOR, "Doctor's appointment", dentist, "Dentist");
		await(() -> listed().contains("Dentist"), 5000);
		assertEquals(Arrays.asList("Doctor's appointment", "Dentist"), listed());
		assertEquals("Dentist", alarmText(dentist));
		assertEquals("Doctor's appointment", alarmText(DOCTOR));
		assertNull(alarmText(JANA));
	}

	private void openTasks() {
		host.tap(host.find("tasks_list"));
		assertNotNull(host.find("button_tasks_add"));
	}

	/** The descriptions of the list's rows, top to bottom. */
	private List<String> listed() {
		// Only rows currently laid out count; the list is empty when the tasks page is gone.
		ListView list = (ListView) host.find("tasks_list");
		List<String> out = new ArrayList<>();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.task_description)).getText().toString());
		}
		return out;
	}

	private View rowControl(String description, int id) {
		ListView list = (ListView) host.find("tasks_list");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.task_description)).getText().toString().equals(description)) {
				return row.findViewById(id);
			}
		}
		// Fails with the screen dump so the missing row can be seen.
		throw new AssertionError("no row " + description + "\n" + host.screen());
	}

	/** The backend sends the tablet's apps list with these reminders (time, text, ...). */
	private void pushTasks(Object... timeText) throws Exception {
		// Arguments come in pairs of time and text; each becomes an object with t as a string and
		// d as the text, so (DOCTOR, "Dentist") gives t "1893484800000" and d "Dentist".
		JSONArray tasks = new JSONArray();
		for (int i = 0; i < timeText.length; i += 2) {
			tasks.put(new JSONObject().put("t", String.valueOf(timeText[i])).put("d", timeText[i + 1]));
		}
		// The reminders ride in the tasks app's prefs next to a second app with empty prefs, and
		// the whole list goes to the backend as one JSON string.
		JSONArray apps = new JSONArray().put(new JSONObject().put("appid", "tasks").put("prefs", new JSONObject().put("tasks", tasks)))
				.put(new JSONObject().put("appid", "wikipedia").put("prefs", new JSONObject()));
		backend.admin("settings", "uuid", UUID, "apps", apps.toString());
	}

	/** The backend's stored reminders of the tablet: time → text. */
	private JSONObject backendTasks() {
		// Reads under the backend state's lock; JSON errors, such as no apps list yet, become a
		// RuntimeException so callers need not handle checked exceptions.
		try {
			synchronized (state()) {
				JSONArray apps = state().tablet(UUID).getJSONArray("apps");
				JSONObject out = new JSONObject();
				for (int i = 0; i < apps.length(); i++) {
					// Merges every tasks entry; a later duplicate time overwrites an earlier one.
					if (apps.getJSONObject(i).getString("appid").equals("tasks")) {
						JSONArray tasks = apps.getJSONObject(i).getJSONObject("prefs").getJSONArray("tasks");
						for (int j = 0; j < tasks.length(); j++) {
							out.put(tasks.getJSONObject(j).getString("t"), tasks.getJSONObject(j).getString("d"));
						}
					}
				}
				return out;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The text of the reminder alarm set for that time, or null when none is set. */
	private String alarmText(long time) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Time and type must both match, so only wake-up alarms at exactly that millisecond
			// count.
			if (alarm.getTriggerAtMs() == time && alarm.getType() == AlarmManager.RTC_WAKEUP) {
				return shadowOf(alarm.operation).getSavedIntent().getStringExtra("description");
			}
		}
		return null;
	}

	/** As Android does when the reminder's time comes. */
	private void fire(long time) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Fires the first alarm at that time, whatever its type, then settles so the dialog
			// can show.
			if (alarm.getTriggerAtMs() == time) {
				alarms().fireAlarm(alarm);
				host.settle(300);
				return;
			}
		}
		throw new AssertionError("no alarm at " + time);
	}
}
