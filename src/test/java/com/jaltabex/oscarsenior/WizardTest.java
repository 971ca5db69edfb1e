/*
 * Drives the first-run wizard by tapping and typing into views found by id, then checks the saved
 * settings and the backend's recorded tablet state. Most tests start with startFresh and reach
 * later screens through toConnection and toName; others swap a wizard fragment straight into
 * R.id.container to begin on that screen. The on, tap and type helpers wait for a view to exist
 * before touching it, so steps survive asynchronous fragment changes. Failure paths are produced
 * by stopping the backend or by binding a local server that answers 503.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.jaltabex.oscarsenior.util.SettingsManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first-run wizard, from a fresh install (MainActivity opens WizardActivity) to the home screen. */
public class WizardTest extends AppTest {

	/**
	 * Tablet id that has not registered yet: the first test finds its pending record under this
	 * id, and the refusal test expects no record for it.
	 */
	private static final String NEW = "tablet-new-0001";

	@Test
	public void newTabletWalksFromWelcomeToTheHomeScreen() throws Exception {
		toName();
		type("first_name", "Anna");
		type("second_name", "Novak");
		tap("next");
		type("email", "family@example.com");
		tap("finish");
		// Keys 1, 9, 5, 0 and then OK enter the exit password, which is why getExitPassword is
		// expected to be 1950 below.
		for (String key : new String[] {"key_1", "key_9", "key_5", "key_0", "key_ok"}) {
			tap(key);
		}
		on("heading_you_are_done");
		tap("finish");
		await(() -> host.current() instanceof MainActivity, 5000);
		assertTrue(host.current().getIntent().getBooleanExtra(WizardActivity.FROM_WIZARD, false));
		on("wait_primary");
		SettingsManager sm = sm();
		assertFalse(sm.isFirstRun());
		assertEquals("family@example.com", sm.getPrimaryEmail());
		assertEquals("Anna", sm.getFirstName());
		assertEquals("Novak", sm.getSecondName());
		assertEquals(1950, sm.getExitPassword());
		// The lock screen was never shown on this path, so the gesture, unlock password and lock
		// mode must still hold their defaults.
		assertEquals(0, sm.getUnlockGesture());
		assertNull(sm.getUnlockPassword());
		assertEquals(0, sm.getLockMode());
		assertFalse(sm.isRegistered());
		assertFalse(sm.isLocalServer());
		synchronized (state()) {
			JSONObject pending = state().tablet(NEW).getJSONObject("pending");
			assertEquals("family@example.com", pending.getString("email"));
			assertEquals("Anna", pending.getString("first"));
			assertEquals("Novak", pending.getString("second"));
		}
	}

	@Test
	public void registeredTabletGoesFromConnectionStraightToFinal() {
		// UUID is a tablet the backend already knows, so Next on the connection screen skips the
		// name and email steps and goes straight to the final screen.
		toConnection(UUID);
		tap("next");
		on("heading_you_are_done");
		assertEquals(SENIOR, PreferenceManager.getDefaultSharedPreferences(app()).getString("userId", null));
	}

	@Test
	public void nameAndEmailChecksRefuseEmptyOrMalformedFields() {
		toName();
		// Each refused call clears the field's error after checking it, so a later check cannot
		// pass on an error left from an earlier attempt.
		tap("next");
		refused("first_name");
		type("first_name", "Anna");
		tap("next");
		refused("second_name");
		type("second_name", "Novak");
		tap("next");
		tap("finish");
		refused("email");
		// "family@example" has no dot after the @ and must be refused like the empty field.
		type("email", "family@example");
		tap("finish");
		refused("email");
		// The settle gives a late response time to arrive; with no PIN pad and no backend record,
		// nothing was sent for the refused input.
		host.settle(500);
		assertNull(host.find("key_ok"));
		synchronized (state()) {
			assertNull(state().tablet(NEW));
		}
	}

	@Test
	public void serverDialogRefusesAWrongPasswordAndSetsTheLocalServerWithTheRightOne() {
		toConnection(NEW);
		// A wrong password only shows a toast and leaves the local-server flag and its indicator
		// off.
		applyServerDialog("secret");
		assertEquals("Wrong password, no changes were made", ShadowToast.getTextOfLatestToast());
		assertFalse(sm().isLocalServer());
		assertNull(host.find("local_indicator"));
		applyServerDialog("PASSWORD_PLACEHOLDER");
		assertTrue(sm().isLocalServer());
		on("local_indicator");
		// After switching to the local server, the app is expected to log a HEAD request to the
		// development backend within five seconds.
		await(() -> {
			synchronized (state().log) {
				return state().log.stream().anyMatch(l -> l.contains("HTTP HEAD dev.backend.example/"));
			}
		}, 5000);
	}

	@Test
	public void lockScreenEnablesNextOnlyForTwoEqualPasswordsOfFiveOrMore() {
		startFresh(NEW);
		host.current().getFragmentManager().beginTransaction().replace(R.id.container, new WizardActivity.WizardLockFragment()).commit();
		on("unlock_password");
		View next = on("next");
		assertFalse(next.isEnabled());
		// "abcd" is four characters, one short of the five the Next button needs.
		type("unlock_password", "abcd");
		type("unlock_password_retype", "abcd");
		assertFalse(next.isEnabled());
		type("unlock_password", "abcde");
		assertFalse(next.isEnabled());
		// "abcdf" differs from "abcde" in its last letter, so Next stays disabled until the retype
		// matches.
		type("unlock_password_retype", "abcdf");
		assertFalse(next.isEnabled());
		type("unlock_password_retype", "abcde");
		assertTrue(next.isEnabled());
		tap("next");
		on("heading_you_are_done");
		assertEquals("abcde", sm().getUnlockPassword());
	}

	@Test
	public void welcomeScreenSurvivesTheActivityBeingRecreated() {
		toConnection(NEW);
		// Recreating the activity must keep the back stack: Back still returns to the welcome
		// screen, and Next from there still works.
		host.current().recreate();
		host.settle(500);
		back();
		tap("next");
		on("heading_connection");
	}

	@Test
	public void termsBackButtonReturnsToTheRoleSelection() {
		toConnection(NEW);
		// addToBackStack lets the terms screen's back button pop back to the role selection.
		host.current().getFragmentManager().beginTransaction().replace(R.id.container, new WizardActivity.WizardRoleSelectFragment()).addToBackStack(null).commit();
		tap("button_senior");
		tap("back");
		on("button_senior");
		assertNull(host.find("terms_webview"));
	}

	@Test
	public void primaryEmailAnswerIsIgnoredAfterLeavingAndAFailureIsShown() throws Exception {
		toName();
		type("first_name", "Anna");
		type("second_name", "Novak");
		tap("next");
		type("email", "family@example.com");
		// performClick fires without the host's tap handling, and the screen is left at once, so
		// any answer to this first request arrives after the email screen is gone.
		on("finish").performClick();
		back();
		host.settle(1000);
		tap("next");
		type("email", "family@example.com");
		// With the backend stopped, the second Finish fails; the test expects the failure toast
		// and the Finish button back on screen.
		backend.stop();
		tap("finish");
		awaitToast("Something went wrong. Please try again.");
		on("finish");
	}

	@Test
	public void registerAndAdminEmailRestoreTheirButtonAndSaySoWhenTheServerFails() throws Exception {
		startFresh(NEW);
		show(new WizardActivity.WizardRegisterFragment());
		for (String id : new String[] {"register_name", "register_surname", "register_email", "register_email_retype", "register_password", "register_password_retype"}) {
			type(id, id.contains("mail") ? "new@example.com" : "secret1");
		}
		backend.stop();
		tap("button_register");
		awaitToast("Registration failed. Please try again.");
		on("button_register");
		// A (local) server that answers with an error page.
		sm().setLocalServer(true);
		// The failing server listens on local port 4321 and is stopped in the finally block, so a
		// failed assertion does not leave the port bound.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 4321), 0);
		failing.createContext("/", x -> {
			byte[] page = "<html>Service unavailable</html>".getBytes("UTF-8");
			x.sendResponseHeaders(503, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		failing.start();
		try {
			show(WizardActivity.WizardAdminEmailFragment.newInstance("family@example.com", "Anna", "Novak"));
			tap("button_send");
			awaitToast("Something went wrong. Please try again.");
			on("button_send");
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void refusedFacebookSignInIsShown() {
		// The configured account has an empty email; the expected result is the failure toast. The
		// properties are cleared in finally so they do not carry over into other tests.
		String[][] account = {{"id", "fb-9"}, {"first", "Anna"}, {"last", "Novak"}, {"email", ""}};
		for (String[] key : account) {
			System.setProperty("signin.facebook." + key[0], key[1]);
		}
		try {
			startFresh(NEW);
			show(new WizardActivity.WizardLoginRegisterFragment());
			tap("facebook_button");
			awaitToast("Something went wrong. Please try again.");
		} finally {
			for (String[] key : account) {
				System.clearProperty("signin.facebook." + key[0]);
			}
		}
	}

	private void toConnection(String uuid) {
		startFresh(uuid);
		tap("next");
		// Waits up to ten seconds, because the connection screen's Next is enabled only once the
		// connection check has finished.
		await(() -> host.find("heading_connection") != null && host.find("next").isEnabled(), 10000);
	}

	private void toName() {
		toConnection(NEW);
		tap("next");
		on("first_name");
	}

	/** Seven quick taps on the heading, the local-server box ticked, the password typed, Apply. */
	private void applyServerDialog(String password) {
		host.tap(on("heading_connection"), 7);
		host.tap(on("checkbox_local_server"));
		type("password", password);
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private void show(Fragment fragment) {
		host.current().getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		host.settle(300);
	}

	/** The back key as a device takes it: the fragment back stack first (Robolectric's onBackPressed only finishes). */
	private void back() {
		// popBackStackImmediate pops at once; the settle then lets the restored fragment draw
		// before the next lookup.
		host.current().getFragmentManager().popBackStackImmediate();
		host.settle(300);
	}

	private void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	private void refused(String id) {
		EditText field = (EditText) on(id);
		// The field id is the assertion message, so a failure names the field whose error was
		// missing.
		assertNotNull(id, field.getError());
		field.setError(null);
	}

	private View on(String id) {
		// Waits up to five seconds for the view, then looks it up again to return it.
		await(() -> host.find(id) != null, 5000);
		return host.find(id);
	}

	private void tap(String id) {
		host.tap(on(id));
	}

	private void type(String id, String text) {
		host.type(on(id), text);
	}

	private SettingsManager sm() {
		return new SettingsManager(app());
	}
}
