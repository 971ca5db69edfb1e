/*
 * Reaches SettingsActivity from a registered main screen with openSettings and works its pages,
 * each opened by tapping a row of the settings list by its position. Choices are checked three
 * ways: read back through SettingsManager, in the settings the fake backend stored for the tablet,
 * and by their effect on the main screen or the device, such as window brightness, the system
 * screen-off timeout and the music stream volume. Spinner changes are followed by a settle so
 * their listeners save before the asserts run.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** SettingsActivity, reached from the main screen through the gesture and password. */
public class SettingsTest extends AppTest {

	/**
	 * A new manager on each call, for presetting values and reading back what settings saved.
	 */
	private SettingsManager sm() {
		return new SettingsManager(app());
	}

	/** Long press on the logo, the built-in password, OK. */
	private void openSettings() {
		// Relies on the default unlock gesture, a long press on the logo; the assert fails at once
		// if the dialog did not lead to settings.
		host.longPress(host.find("oscar_logo"));
		host.type(host.find("unlock_password"), "6020060200");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof SettingsActivity);
	}

	private void page(int position) {
		// Positions used here: 1 unlocking, 2 hardware controls, 3 layout; getChildAt counts only
		// rows already laid out.
		host.tap(((ListView) host.find("settings_list")).getChildAt(position));
	}

	private void press(int which) {
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	private JSONObject backendSettings() {
		// Read under the backend state's lock; null when the backend holds no settings object for
		// the tablet.
		synchronized (state()) {
			return state().tablet(UUID).optJSONObject("settings");
		}
	}

	private String log() {
		synchronized (state().log) {
			return String.join("\n", state().log);
		}
	}

	private void select(String spinner, int position) {
		((Spinner) host.find(spinner)).setSelection(position);
		// The settle lets the selection listener run and save before the caller checks.
		host.settle(300);
	}

	@Test
	public void connectionPageAndServerDialogSwitchTheServer() {
		startRegistered();
		openSettings();
		// The connection page shows on opening, with no local-server indicator yet.
		assertNotNull(host.find("wifi_status"));
		assertNull(host.find("local_indicator"));
		host.tap(host.find("wifi_settings"));
		// The Wi-Fi button must launch the system's Wi-Fi settings, the last implicit intent
		// recorded.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, host.implicit.get(host.implicit.size() - 1).getAction());
		// Two rounds through the server dialog: the first password is refused, so the second round
		// still starts from the remote server; the second password switches to the local one.
		for (String password : new String[] {"guess", "<LOCAL_SERVER_PASSWORD>"}) {
			assertFalse(sm().isLocalServer());
			// Seven taps on the connection heading open the server dialog.
			host.tap(host.find("heading_connection"), 7);
			((CheckBox) host.find("checkbox_local_server")).setChecked(true);
			host.type(host.find("password"), password);
			press(AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(sm().isLocalServer());
		assertNotNull(host.find("local_indicator"));
		// Ten seconds on the clock let the app reconnect; the log must show the HTTP HEAD check to
		// the tunnel host and the socket must be up again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		await(() -> log().contains("HTTP HEAD tunnel.senior-app.example") && SocketConnectionService.isConnected, 10000);
	}

	@Test
	public void unlockingChoicesRuleTheMainScreen() {
		startRegistered();
		openSettings();
		page(1);
		// Both spinners start at position 0.
		assertEquals(0, ((Spinner) host.find("gesture_spinner")).getSelectedItemPosition());
		assertEquals(0, ((Spinner) host.find("lock_modes_spinner")).getSelectedItemPosition());
		select("gesture_spinner", 1);
		select("lock_modes_spinner", 1);
		assertEquals(1, sm().getUnlockGesture());
		assertEquals(1, sm().getLockMode());
		// Going back toasts that the lock is restored.
		host.back();
		assertEquals(app().getString(R.string.settings_lock_restored), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof MainActivity);
		// Gesture 1 replaces the long press with two taps on the logo, and lock mode 1 makes
		// logout ask for a password instead of showing the year pad.
		host.longPress(host.find("oscar_logo"));
		assertNull(host.find("unlock_password"));
		host.tap(host.find("oscar_logo"), 2);
		assertNotNull(host.find("unlock_password"));
		press(AlertDialog.BUTTON_NEGATIVE);
		host.tap(host.find("logout"));
		assertNotNull(host.find("unlock_password"));
		assertNull(host.find("key_ok"));
	}

	private void change(String current, String next, String retype) {
		// Fills the three fields in order and taps change.
		host.type(host.find("unlock_password_current"), current);
		host.type(host.find("unlock_password_new"), next);
		host.type(host.find("unlock_password_retype"), retype);
		host.tap(host.find("password_change_button"));
	}

	@Test
	public void passwordChangeChecksThenStores() {
		startRegistered();
		openSettings();
		page(1);
		assertNull(sm().getUnlockPassword());
		// Each row holds current, new, retype, and the field expected to carry the error: a wrong
		// current password while none is stored, a three-letter new one, and a retype differing
		// only in case.
		String[][] refused = {{"x", "secret", "secret", "unlock_password_current"}, {"", "abc", "abc", "unlock_password_new"},
				{"", "secret", "secreT", "unlock_password_retype"}};
		for (String[] r : refused) {
			change(r[0], r[1], r[2]);
			assertNotNull(r[3], ((TextView) host.find(r[3])).getError());
			// A refused change stores nothing.
			assertNull(sm().getUnlockPassword());
		}
		// With no password stored, an empty current one is accepted; afterwards the new field is
		// cleared and the current one must match.
		change("", "secret", "secret");
		assertEquals("secret", sm().getUnlockPassword());
		assertEquals(app().getString(R.string.settings_password_changed), ShadowToast.getTextOfLatestToast());
		assertEquals("", text("unlock_password_new"));
		change("secret", "better", "better");
		assertEquals("better", sm().getUnlockPassword());
	}

	@Test
	public void hardwareControlsSaveApplyAndSend() throws Exception {
		// The backend holds volume 4 before the app starts.
		backend.admin("settings", "uuid", UUID, "volume", "4");
		startRegistered();
		openSettings();
		page(2);
		// The labels show the values loaded at start: voice 3, brightness 5.
		assertEquals(app().getString(R.string.settings_volume_voice) + ": 3", text("label_volume_voice"));
		assertEquals(app().getString(R.string.settings_brightness) + ": 5", text("label_brightness"));
		// A tap on each seekbar moves it; the values below are read back from the bars.
		for (String bar : new String[] {"seekbar_voice", "seekbar_notifications", "seekbar_brightness", "seekbar_screen_timeout"}) {
			host.tap(host.find(bar));
		}
		// Language position 3 is stored as de_DE, and only the language, de, reaches the backend.
		select("spinner_language", 3);
		int voice = ((SeekBar) host.find("seekbar_voice")).getProgress();
		int brightness = ((SeekBar) host.find("seekbar_brightness")).getProgress();
		// The timeout bar counts from 0 for one minute, so progress plus one gives minutes.
		int minutes = ((SeekBar) host.find("seekbar_screen_timeout")).getProgress() + 1;
		assertEquals(2, voice);
		assertEquals(voice, sm().getVolumeVoice());
		assertEquals(2, sm().getVolumeNotifications());
		assertEquals(brightness, sm().getBrightness());
		assertEquals(minutes, sm().getScreenTimeout());
		assertEquals("de_DE", sm().getLocale());
		// Brightness applies in tenths and the timeout in milliseconds; progress 4 on the timeout
		// bar means 5 minutes, 300000 ms.
		assertEquals(brightness / 10f, host.current().getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(minutes * 60000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The music stream gets (max + 1) / 4 * voice - 1 in integer maths; with a maximum of 15
		// and voice 2 that is 16 / 4 * 2 - 1 = 7.
		assertEquals((am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1) / 4 * voice - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Waits for the locale, then checks that voice, volume 2, brightness and timeout were sent
		// with it.
		await(() -> "de".equals(backendSettings().optString("locale")), 3000);
		JSONObject s = backendSettings();
		assertEquals(voice, s.getInt("voice"));
		assertEquals(2, s.getInt("volume"));
		assertEquals(brightness, s.getInt("brightness"));
		assertEquals(minutes, s.getInt("screenTimeout"));
	}

	private boolean homeShows(int text) {
		// Looks for the quoted string in the host's screen dump, so a heading counts only when its
		// exact text appears.
		return host.screen().contains("\"" + app().getString(text) + "\"");
	}

	@Test
	public void layoutChoicesShowOnTheHomeScreenAndAreSent() throws Exception {
		startRegistered();
		// The default layout gives three columns of contacts.
		assertEquals(3, ((android.widget.GridView) host.find("contacts_grid")).getNumColumns());
		openSettings();
		page(3);
		// Current choices show at full opacity; after picking 4 icons and template 1 the old icon
		// choice dims to 0.5.
		assertEquals(1f, host.find("icons_9").getAlpha(), 0);
		assertEquals(1f, host.find("template_0").getAlpha(), 0);
		host.tap(host.find("icons_4"));
		host.tap(host.find("template_1"));
		// Both choices must reach the backend within 3 s.
		await(() -> backendSettings().optInt("template") == 1 && backendSettings().optInt("icons") == 4, 3000);
		assertEquals(0.5f, host.find("icons_9").getAlpha(), 0);
		host.back();
		// Four icons mean two columns, and template 1 hides the books and apps headings; template
		// 0 brings them back.
		assertEquals(2, ((android.widget.GridView) host.find("contacts_grid")).getNumColumns());
		assertFalse(homeShows(R.string.heading_books));
		assertFalse(homeShows(R.string.heading_apps_short) || homeShows(R.string.heading_apps));
		openSettings();
		page(3);
		host.tap(host.find("template_0"));
		host.back();
		assertTrue(homeShows(R.string.heading_books));
		assertTrue(homeShows(R.string.heading_apps_short) || homeShows(R.string.heading_apps));
	}

	@Test
	public void menuReturnsOrLeavesTheApp() {
		startRegistered();
		openSettings();
		// Return leads to the main screen; exit asks first, where the negative button stays and
		// the positive one leaves no activity.
		shadowOf(host.current()).clickMenuItem(R.id.action_return);
		host.settle(300);
		assertTrue(host.current() instanceof MainActivity);
		openSettings();
		shadowOf(host.current()).clickMenuItem(R.id.action_exit);
		host.settle(300);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.current() instanceof SettingsActivity);
		shadowOf(host.current()).clickMenuItem(R.id.action_exit);
		host.settle(300);
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(host.current());
	}

	@Test
	public void theStoredLocaleAppliesAndARotationKeepsOnePage() {
		startRegistered();
		// The stored default locale en_US applies to the main screen.
		assertEquals(new Locale("en", "US"), host.current().getResources().getConfiguration().locale);
		// Built straight from its class and recreated, as on a rotation, settings must hold one
		// fragment, not a second copy.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.recreate();
		assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
	}
}
