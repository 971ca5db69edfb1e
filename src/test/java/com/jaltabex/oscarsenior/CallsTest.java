/*
 * Tests of incoming, outgoing and missed calls. The app is driven by host taps, and the backend is
 * made to act through admin commands such as call, as and emit. Results are read from the
 * backend's log. Lines with "<-" carry what the tablet sent and are tagged with TABLET. Lines with
 * "->" carry what a client named in the trailing parentheses received. Lines with "--" record
 * family-side session activity. advance() moves the main looper's clock so the one-minute
 * auto-reject timer can fire without real waiting. setUp clears the static busy flag and collects
 * every MediaPlayer created, which lets the ringtone be inspected.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Incoming and outgoing calls, the call screen, auto-reject and missed calls. */
public class CallsTest extends AppTest {

	private static final String PETER = "2";
	/**
	 * The parenthesis is left open on purpose: the value is matched with contains(), so it still
	 * matches whatever closes the tag after "user 1".
	 */
	private static final String TABLET = "(" + UUID + " user 1";
	/**
	 * The list is filled by the create listener in setUp, in creation order, so the newest player
	 * is last.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The static flag outlives a single test in the same JVM. If it stayed true, a call left
		// from an earlier test would make the tablet refuse calls as busy.
		SocketConnectionService.callInProgress = false; // as in a fresh process
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void incomingCallRingsAndAcceptOrRejectCancelTheAutoRejectAndBusyIsRefused() throws Exception {
		startRegistered();
		call(PETER, true);
		assertEquals("Peter Novak", text("incoming_call_caller"));
		assertEquals(app().getString(R.string.incoming_video_call), text("incoming_call_kind"));
		MediaPlayer ring = players.get(players.size() - 1);
		assertTrue(ring.isPlaying());
		host.tap(host.find("incoming_call_reject"));
		// A count of exactly 1 shows the reject was sent once. A second reject from the
		// auto-reject timer would raise it.
		assertEquals(1, logged("<- call:reject [{\"from\":\"2\",\"type\":0,\"video\":true}] " + TABLET));
		assertEquals(1, logged("-> call:reject [{\"video\":true}] (family user 2)"));
		assertNull(host.find("incoming_call_caller"));
		// A released player ends in State.END, so the ringtone was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());

		call(PETER, false);
		host.tap(host.find("incoming_call_accept"));
		assertEquals(1, logged("<- call:accept [{\"from\":\"2\",\"video\":false}] " + TABLET));
		await(() -> host.find("call_screen_opentok") != null, 3000);
		// 61 seconds passes the point where an unanswered call is rejected at 60 seconds. Because
		// the reject count stays 1 and the call screen remains, accepting cancelled the timer.
		advance(61000);
		assertEquals(1, logged("<- call:reject"));
		assertNotNull(host.find("call_screen_opentok"));

		// User 3 invites while the call with user 2 is in progress. The tablet rejects the invite
		// on its own and never shows the incoming screen.
		backend.admin("as", "user", "3", "event", "call:invite", "args", "[{\"from\":\"3\",\"to\":\"1\",\"video\":true,\"opentok\":true}]");
		await(() -> logged("<- call:reject [{\"from\":\"3\",\"type\":0,\"video\":true}] " + TABLET) == 1, 3000);
		assertNull(host.find("incoming_call_caller"));
		host.tap(host.find("button_hangup"));
	}

	@Test
	public void unansweredCallIsRejectedOnceAfterAMinuteAndCountedAsMissed() throws Exception {
		startRegistered();
		host.tap(host.find("new_events_close"));
		call(PETER, true);
		// Exactly 60 seconds is enough for the auto-reject to fire.
		advance(60000);
		assertEquals(1, logged("<- call:reject [{\"from\":\"2\",\"type\":0,\"video\":true}] " + TABLET));
		assertNull(host.find("incoming_call_caller"));
		// The new-events panel was closed above, so finding it again here shows that the missed
		// call reopened it.
		View missed = line("Missed video call from Peter Novak");
		await(() -> "1".equals(missedOnTile(PETER)), 3000);
		// A further minute leaves the total reject count at 1, so the timer fires only once per
		// call.
		advance(60000);
		assertEquals(1, logged("<- call:reject"));
		host.tap(missed);
		assertNotNull(host.find("contact_photo"));
		host.tap(host.find("button_home"));
		// Opening the contact from the missed-call line and returning home resets the tile's
		// counter from 1 to 0.
		await(() -> "0".equals(missedOnTile(PETER)), 3000);
	}

	@Test
	public void callScreenJoinsTheSessionShowsTheDurationAndHangsUp() throws Exception {
		startRegistered();
		call(PETER, true);
		host.tap(host.find("incoming_call_accept"));
		// The backend's family client joins as Peter's app; a video call counts from his first frame.
		await(() -> text("call_info").startsWith(app().getString(R.string.call_duration) + ": 0:0"), 5000);
		// The tablet's own stream is logged as a publisher. A ", video]" ending shows it published
		// video for a video call.
		await(() -> logged(", publisher, video]") == 1, 3000);
		host.tap(host.find("button_hangup"));
		assertEquals(1, logged("<- call:hangup [{\"id\":\"2\"}] " + TABLET));
		assertNull(host.find("call_screen_opentok"));
		// Leaving the session is logged on the family side after the hangup, so the test polls for
		// it.
		await(() -> logged("-- family user 2 leaves call session") == 1, 3000);

		call(PETER, false);
		host.tap(host.find("incoming_call_accept"));
		await(() -> text("call_info").startsWith(app().getString(R.string.call_duration)), 5000);
		await(() -> logged(", publisher, audio only]") == 1, 3000);
		// This time the family side hangs up, and the tablet must close its screen. The count of 2
		// covers both calls in this test.
		backend.admin("as", "user", PETER, "event", "call:hangup", "args", "[{\"id\":\"1\"}]");
		await(() -> host.find("call_screen_opentok") == null, 3000);
		assertEquals(2, logged("-- family user 2 leaves call session"));
	}

	@Test
	public void callAnswerWithoutOpentokOrSessionHangsUp() throws Exception {
		startRegistered();
		// An answer with opentok set to false makes the tablet hang up and show the no_opentok
		// toast. An answer without a session and token also hangs up, which raises the hangup
		// count to 2.
		emit("call:answer", "[{\"to\":\"2\",\"video\":true,\"session\":\"s\",\"token\":\"t\",\"opentok\":false}]");
		await(() -> logged("<- call:hangup [{\"id\":\"2\"}] " + TABLET) == 1, 3000);
		assertEquals(app().getString(R.string.no_opentok), ShadowToast.getTextOfLatestToast());
		assertNull(host.find("call_screen_opentok"));
		emit("call:answer", "[{\"to\":\"2\",\"video\":true}]");
		await(() -> logged("<- call:hangup [{\"id\":\"2\"}] " + TABLET) == 2, 3000);
	}

	@Test
	public void outgoingCallInvitesAndItsDialogClosesOnCancelRejectHangupOrAnswer() throws Exception {
		startRegistered();
		open(PETER);
		host.tap(host.find("button_call_voice"));
		// The second tap comes while the outgoing dialog is open. The single logged invite shows
		// that it does not invite again.
		host.tap(host.find("button_call_voice"));
		assertEquals(1, logged("<- call:invite [{\"from\":\"1\",\"to\":\"2\",\"video\":false,\"opentok\":true}] " + TABLET));
		assertEquals(1, logged("-> call:invite [{\"from\":\"1\",\"video\":false}] (family user 2)"));
		assertEquals(app().getString(R.string.outgoing_voice_call, "Peter Novak"), text("outgoing_call_callee"));
		host.tap(host.find("outgoing_call_cancel"));
		assertEquals(1, logged("<- call:hangup [{\"id\":\"2\"}] " + TABLET));
		assertEquals(1, logged("-> call:reject [{\"video\":false}] (family user 2)"));
		assertNull(host.find("outgoing_call_callee"));

		// The dialog is given a second to close before the next call button is tapped.
		host.settle(1000);
		host.tap(host.find("button_call_video"));
		// Each as() call waits for the dialog to close. The three ways tested here are a reject
		// from user 2, a hangup from user 2, and an accept from user 2 below.
		as(PETER, "call:reject", "[{\"from\":\"1\",\"type\":0,\"video\":true}]");
		host.settle(1000);
		host.tap(host.find("button_call"));
		as(PETER, "call:hangup", "[{\"id\":\"1\"}]");
		host.settle(1000);
		host.tap(host.find("button_call_voice"));
		// The count is four: the voice call, the video call, button_call, and this voice call.
		assertEquals(4, logged("<- call:invite [{\"from\":\"1\",\"to\":\"2\""));
		as(PETER, "call:accept", "[{\"from\":\"1\",\"video\":false}]");
		JSONObject answer = sent("call:answer", TABLET);
		JSONObject accept = sent("call:accept", "(family user 2)");
		assertEquals(PETER, answer.getString("to"));
		// The tablet's answer and user 2's accept share one session but carry different tokens,
		// one for each participant.
		assertEquals(accept.getString("session"), answer.getString("session"));
		assertNotEquals(accept.getString("token"), answer.getString("token"));
		await(() -> logged("-- family user 2 receives Stream[") == 1, 3000);
		host.tap(host.find("button_hangup"));
		assertEquals(1, logged("-> call:hangup [] (family user 2)"));
		assertEquals(1, logged("-- family user 2 leaves call session"));
	}

	// --- helpers ---

	private void call(String from, boolean video) throws Exception {
		// The caller is shown asynchronously, so the test waits up to five seconds for the
		// incoming screen.
		backend.admin("call", "from", from, "to", SENIOR, "video", String.valueOf(video));
		await(() -> host.find("incoming_call_caller") != null, 5000);
	}

	private void as(String user, String event, String args) throws Exception {
		backend.admin("as", "user", user, "event", event, "args", args);
		// Every use expects the backend event to close the outgoing dialog.
		await(() -> host.find("outgoing_call_callee") == null, 3000);
	}

	private void emit(String event, String args) throws Exception {
		backend.admin("emit", "uuid", UUID, "event", event, "args", args);
	}

	private void advance(long millis) {
		// idleFor runs the main-looper tasks that fall due within the span, such as the
		// auto-reject timer. settle then lets the host finish the resulting UI work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle(500);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	/** Taps the contact's tile, again when a re-bind of the grid swallowed the tap. */
	private void open(String contactId) {
		// There are at most three taps. The loop stops as soon as contact_content appears, so a
		// successful first tap is not repeated.
		for (int attempt = 0; attempt < 3 && host.find("contact_content") == null; attempt++) {
			host.tap(tile(contactId));
			host.settle(700);
		}
		assertNotNull(host.screen(), host.find("contact_content"));
	}

	private View tile(String contactId) {
		GridView grid = (GridView) host.find("contacts_grid");
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Tiles carry their contact id as a String tag, so equals matches the id given, such
			// as PETER.
			if (contactId.equals(grid.getChildAt(i).getTag(R.id.TAG_CONTACT_ID))) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no tile of contact " + contactId + "\n" + host.screen());
	}

	private String missedOnTile(String contactId) {
		return ((TextView) tile(contactId).findViewById(R.id.missed_calls_counter)).getText().toString();
	}

	private View line(String text) {
		LinearLayout list = (LinearLayout) host.find("new_events_list");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			// Here an events line must match exactly. The contact-screen tests use a prefix match
			// instead.
			if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no events line " + text + "\n" + host.screen());
	}

	/** How many backend log lines contain this. */
	private int logged(String part) {
		synchronized (state().log) {
			// The backend appends to this list from another thread, so it is read under its own
			// lock.
			return (int) state().log.stream().filter(line -> line.contains(part)).count();
		}
	}

	/** The payload of the last event the backend sent under that name to that client. */
	private JSONObject sent(String event, String client) throws Exception {
		String head = "[backend] -> " + event + " ";
		// The method waits until at least one line with the prefix exists. Otherwise the scan
		// below could find nothing only because delivery is slow.
		await(() -> logged(head) > 0, 3000);
		synchronized (state().log) {
			// Scanning from the end returns the newest matching line, not the first.
			for (int i = state().log.size() - 1; i >= 0; i--) {
				String line = state().log.get(i);
				if (line.startsWith(head) && line.contains(client)) {
					// For the line "[backend] -> call:answer [{...}] (tag)", cutting after the
					// head and before the last " (" leaves "[{...}]". The first element of that
					// array is returned.
					return new org.json.JSONArray(line.substring(head.length(), line.lastIndexOf(" ("))).getJSONObject(0);
				}
			}
		}
		throw new AssertionError("not sent: " + event + " to " + client);
	}
}
