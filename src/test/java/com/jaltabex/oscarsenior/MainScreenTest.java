/*
 * Drives MainActivity the way a user and the server would: the host taps, types and long-presses
 * views, while backend.admin makes the fake backend link tablets, send messages, calls and events,
 * and the shared state's log records the traffic. Each test starts the app, registered or not,
 * then asserts on views, toasts, dialogs, settings read back through SettingsManager and the
 * backend's stored tablet data. The log and the backend state are read under their own locks, and
 * the shadow clock is moved forward by hand so the app's timed polls and reconnects run.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** MainActivity's own jobs, driven as the user and the backend would. */
public class MainScreenTest extends AppTest {

	/**
	 * A new SettingsManager over the application context on each call; tests use it to preset
	 * values before the app starts and to read back what the app saved.
	 */
	private SettingsManager sm() {
		return new SettingsManager(app());
	}

	/** A tablet whose wizard finished, but which the backend does not know yet. */
	private void startUnknown(String uuid) {
		// First run off plus stored registration details, with no registered flag set, models the
		// finished wizard; startFresh then starts the app under the given uuid.
		sm().setFirstRun(false);
		sm().setRegisterDetails("family@example.com", "Anna", "Novak");
		startFresh(uuid);
		// Either signal ends the wait, for at most 15 s: the socket's connected flag, or the log
		// showing the unknown-tablet connect event.
		await(() -> SocketConnectionService.isConnected || log().contains("tablet:connected:unknown"), 15000);
	}

	/** Lets the app's clock run on by that many seconds at once (its 15 s polls and reconnect delays). */
	private void later(int seconds) {
		// Only the shadow clock moves; the settle afterwards lets handlers that became due run
		// before the test looks.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		host.settle(100);
	}

	private String log() {
		// Joins the shared log under its own lock, one entry per line, so tests can search it with
		// contains or count entries with split.
		synchronized (state().log) {
			return String.join("\n", state().log);
		}
	}

	private String text(String id) {
		// host.find gives null when the id is not on screen, so this throws instead of returning
		// an empty text.
		return ((TextView) host.find(id)).getText().toString();
	}

	/** The shown dialog's OK (or other) button. */
	private void press(int which) {
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
	}

	private void year(String digits) {
		// Enters a year on the on-screen pad: "1948" taps key_1, key_9, key_4 and key_8, then
		// confirms with key_ok.
		for (char c : digits.toCharArray()) {
			host.tap(host.find("key_" + c));
		}
		host.tap(host.find("key_ok"));
	}

	private Fragment shown() {
		// The fragment in the current activity's container, used to tell which page is showing.
		return host.current().getFragmentManager().findFragmentById(R.id.container);
	}

	private String events() {
		ViewGroup list = (ViewGroup) host.find("new_events_list");
		StringBuilder out = new StringBuilder();
		// The null check makes this return an empty string while the events dialog is closed; each
		// row's text ends with a newline.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			out.append(((TextView) list.getChildAt(i)).getText()).append('\n');
		}
		return out.toString();
	}

	@Test
	public void waitOverlayChangesTheEmailAndResends() {
		startUnknown("tablet-new-0005");
		// The overlay shows the address stored by startUnknown.
		assertTrue(text("contact_email").contains("family@example.com"));
		host.tap(host.find("change_email"));
		// A malformed address keeps the dialog open and puts an error on the field; a valid one
		// closes it.
		host.type(host.find("email"), "not-an-address");
		host.tap(host.find("ok"));
		assertNotNull(((TextView) host.find("email")).getError());
		host.type(host.find("email"), "son@example.com");
		host.tap(host.find("ok"));
		assertNull(host.find("email"));
		assertTrue(text("contact_email").contains("son@example.com"));
		host.tap(host.find("resend_email"));
		await(() -> ShadowToast.shownToastCount() > 0, 5000);
		assertEquals(app().getString(R.string.email_sent_succ), ShadowToast.getTextOfLatestToast());
		// The backend records the new address as the tablet's pending email.
		synchronized (state()) {
			assertEquals("son@example.com", state().tablet("tablet-new-0005").optJSONObject("pending").optString("email"));
		}
		// The app's check lets two @ through; the server refuses it.
		host.tap(host.find("change_email"));
		host.type(host.find("email"), "a@b@example.com");
		host.tap(host.find("ok"));
		host.tap(host.find("resend_email"));
		// The first toast still counts, so the wait is for a second one, which must carry the
		// error text.
		await(() -> ShadowToast.shownToastCount() > 1, 5000);
		assertEquals(app().getString(R.string.email_sending_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pollsUntilTheTabletIsKnownThenStartsFirstTime() throws Exception {
		startUnknown("tablet-new-0006");
		// One 15 s step makes the app poll; the check shows in the log while the overlay stays.
		later(15);
		await(() -> log().contains("<- tablet:check"), 5000);
		assertNotNull(host.find("wait_primary"));
		// The backend links the uuid to user 5; the next poll marks the tablet registered and a
		// later one removes the overlay.
		backend.admin("link", "uuid", "tablet-new-0006", "user", "5");
		later(15);
		await(() -> sm().isRegistered(), 5000);
		later(15);
		await(() -> host.find("wait_primary") == null, 5000);
		// Five more seconds start the first-time sync: the unlock password request, the message
		// and picture syncs, and the demo book download.
		later(5);
		await(() -> log().contains("<- set:unlockpwd") && log().contains("<- tablet:message:sync")
				&& log().contains("<- tablet:picture:sync"), 5000);
		File book = new File(app().getExternalFilesDir(null), "ebooks/demo-holmes.epub");
		await(() -> book.length() > 0, 5000);
		// Then the welcome dialog appears; its OK leads to the help page on how to exit.
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> host.find("help_title") != null, 3000);
		assertEquals(app().getString(R.string.help_exit), text("help_title"));
	}

	@Test
	public void unlockedModeLeavesAtOnce() {
		// Lock mode 2 asks for nothing: logout finishes the activity, or it is already gone.
		sm().setLockMode(2);
		startRegistered();
		host.tap(host.find("logout"));
		assertTrue(host.current() == null || host.current().isFinishing());
	}

	@Test
	public void yearModeStoresTheFirstYearThenAsksForIt() {
		// With the default lock mode, the first logout asks to set up a year.
		startRegistered();
		host.tap(host.find("logout"));
		assertNotNull(host.find("set_up"));
		year("1948");
		// The first year entered becomes the exit password and the set-up prompt goes.
		assertEquals(1948, sm().getExitPassword());
		assertNull(host.find("set_up"));
		// A wrong year empties the field and the app stays; the stored year then closes it.
		year("1949");
		assertEquals("", text("year"));
		assertTrue(host.current() instanceof MainActivity);
		year("1948");
		assertTrue(host.current() == null || host.current().isFinishing());
	}

	@Test
	public void passwordModeTakesTheStoredPasswordNotTheDefault() {
		// Lock mode 1 with a stored password, tried three times: a wrong one toasts the
		// wrong-password text, the default password is also refused, and only the stored one
		// closes the activity.
		sm().setLockMode(1);
		sm().setUnlockPassword("secret1");
		startRegistered();
		host.tap(host.find("logout"));
		host.type(host.find("unlock_password"), "wrong");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.settings_password_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof MainActivity);
		host.tap(host.find("logout"));
		host.type(host.find("unlock_password"), "6020060200");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof MainActivity && !host.current().isFinishing());
		host.tap(host.find("logout"));
		host.type(host.find("unlock_password"), "secret1");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() == null || host.current().isFinishing());
	}

	@Test
	public void longPressOnTheLogoAndPasswordOpenSettings() {
		// The stored password opens settings through the logo, even with the default lock mode.
		sm().setUnlockPassword("secret1");
		startRegistered();
		host.longPress(host.find("oscar_logo"));
		host.type(host.find("unlock_password"), "secret1");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof SettingsActivity);
	}

	/** Taps the events dialog's line that contains the text; the contact it opens. */
	private String openLine(String text) {
		// Waits up to 8 s for the line, taps the first row containing the text, then requires the
		// dialog to be closed.
		await(() -> events().contains(text), 8000);
		ViewGroup list = (ViewGroup) host.find("new_events_list");
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i)).getText().toString().contains(text)) {
				host.tap(list.getChildAt(i));
				break;
			}
		}
		assertNull(host.find("new_events_list"));
		// The cast fails if the tap opened anything but a contact's page.
		return ((ContactDetailFragment) shown()).getContactId();
	}

	private void missedCall(String from) throws Exception {
		// split with limit -1 keeps empty trailing pieces, so the length is the number of invites
		// plus one; two invites in the log give 3.
		int invites = log().split("-> call:invite", -1).length;
		backend.admin("call", "from", from, "to", SENIOR, "video", "false");
		await(() -> log().split("-> call:invite", -1).length > invites, 5000);
		// Gives the incoming call time to show before the caller hangs up call 1, leaving it
		// unanswered.
		host.settle(500);
		backend.admin("as", "user", from, "event", "call:hangup", "args", "[{\"id\":\"1\"}]");
	}

	@Test
	public void eventsDialogListsNewsAndOpensTheContact() throws Exception {
		startRegistered();
		// The seeded friend request is listed from the start.
		await(() -> events().contains("Friend request from Marek Horak"), 5000);
		missedCall("2");
		backend.admin("message", "from", "3", "to", SENIOR, "text", "Coffee at four?");
		backend.admin("picture", "from", "3", "to", SENIOR, "file", "cake.png", "description", "Birthday cake");
		await(() -> events().contains("Missed call from Peter Novak") && events().contains("Birthday cake"), 8000);
		// A message line opens its sender's page on the messages view.
		assertEquals("3", openLine("Coffee at four?"));
		assertNotNull(host.find("messages_list"));
		// A message arriving while that contact is open does not bring the dialog back.
		backend.admin("message", "from", "3", "to", SENIOR, "text", "Still there?");
		host.settle(1500);
		assertNull(host.find("new_events_list"));
		backend.admin("picture", "from", "2", "to", SENIOR, "file", "garden.jpg", "description", "New roses");
		// A picture line opens the pictures view; below, a missed-call line opens the
		// message-writing view.
		assertEquals("2", openLine("New roses"));
		assertNotNull(host.find("button_pictures_switch"));
		missedCall("3");
		assertEquals("3", openLine("Missed call from Jana"));
		assertNotNull(host.find("button_message_write"));
	}

	@Test
	public void restartRelaunchesTheMainScreen() throws Exception {
		startRegistered();
		MainActivity first = (MainActivity) host.current();
		// The restart event destroys this activity; a new MainActivity must start and reconnect
		// within 15 s.
		backend.admin("emit", "uuid", UUID, "event", "tablet:restart");
		await(() -> first.isDestroyed(), 5000);
		await(() -> host.current() instanceof MainActivity && host.current() != first && SocketConnectionService.isConnected, 15000);
		assertNotNull(host.find("contacts_grid"));
	}

	@Test
	public void resetShowsTheHomeScreen() throws Exception {
		startRegistered();
		// Leaves the home page first, so the reset event has something to undo.
		host.tap(host.find("tasks_list"));
		assertFalse(shown() instanceof HomeScreenFragment);
		backend.admin("emit", "uuid", UUID, "event", "tablet:reset");
		await(() -> shown() instanceof HomeScreenFragment, 5000);
	}

	@Test
	public void brightnessFromTheBackendReachesTheWindow() throws Exception {
		startRegistered();
		backend.admin("settings", "uuid", UUID, "brightness", "3");
		// The backend's brightness 3 reaches the window as 0.3, a tenth per step.
		await(() -> host.current().getWindow().getAttributes().screenBrightness == 0.3f, 5000);
	}

	@Test
	public void unknownUuidSendsTheTabletBackToTheWizardOnce() {
		// Registered locally under a uuid the backend has never seen: the app must clear the
		// registration and open the wizard.
		sm().setFirstRun(false);
		sm().setRegistered(SENIOR);
		startFresh("tablet-forgotten");
		await(() -> host.current() instanceof WizardActivity, 10000);
		android.app.Activity wizard = host.current();
		assertFalse(sm().isRegistered());
		// After a forced disconnect and one 15 s step the unknown connect is logged a second time
		// (more than two split pieces), yet the same wizard activity must still be shown, not a
		// new one.
		SocketConnectionService.forceDisconnect();
		later(15);
		await(() -> log().split("-> tablet:connected:unknown", -1).length > 2, 10000);
		host.settle(500);
		assertTrue(wizard == host.current());
	}

	@Test
	public void yearPadOutlivesARotation() {
		startRegistered();
		host.tap(host.find("logout"));
		// Recreating the activity while the year pad is up must keep the pad working.
		host.current().recreate();
		host.settle(300);
		host.tap(host.find("key_1"));
		assertEquals("1", text("year"));
	}
}
