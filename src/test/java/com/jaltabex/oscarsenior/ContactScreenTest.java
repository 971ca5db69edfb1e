/*
 * Tests of the contact screen. The app is driven with host taps and typing, and the backend is
 * changed with admin commands such as message, picture and online. Results are checked in the
 * views and in the app's content-provider rows, which count() selects with SQL where clauses.
 * Pictures are first copied into the backend's upload folder with upload() and only then
 * announced. The announced file must exist, so the order matters. screenInfo() asks the tablet for
 * its current screen and returns its info, which shows which layout an incoming event led to.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

/** The contact screen: main layout, messages, pictures, camera and upload, incoming events. */
public class ContactScreenTest extends AppTest {

	private static final String PETER = "2";

	@Test
	public void mainLayoutShowsNameStatusColourAndCounters() throws Exception {
		startRegistered();
		// The seed gives this contact one unread message and one picture, so both counters start
		// at "1".
		open(PETER);
		assertEquals("Peter Novak", text("heading"));
		assertEquals("1", text("messages_counter"));
		assertEquals("1", text("pictures_counter"));
		assertEquals(R.drawable.bg_contact_online, background("contact_photo"));
		backend.admin("online", "user", PETER, "status", "false");
		// background() returns 0 while the view is missing, so the poll simply keeps trying until
		// the new drawable appears.
		await(() -> background("contact_photo") == R.drawable.bg_contact_offline, 5000);
		backend.admin("online", "user", PETER, "status", "true");
		await(() -> background("contact_photo") == R.drawable.bg_contact_online, 5000);
	}

	@Test
	public void messagesOpenAtTheLastOneReadAloudWriteAndSend() throws Exception {
		startRegistered();
		backend.admin("message", "from", PETER, "to", SENIOR, "text", "Shall we bring a cake?");
		// The seed's message plus this one make two rows from sender 2 before the contact is
		// opened.
		await(() -> count("messages", "sender = 2") == 2, 5000);
		open(PETER);
		host.tap(host.find("button_message"));
		VerticalViewPager pager = (VerticalViewPager) host.find("messages_list");
		// With two messages the pager opens at index 1, the newest. Only that one becomes seen, so
		// the single unseen row left is the older "Hi Mum" message.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, count("messages", "sender = 2 AND seen = 0 AND message LIKE 'Hi Mum%'"));
		assertEquals(1, count("messages", "sender = 2 AND seen = 0"));
		host.tap(host.find("button_message_read_aloud"));
		// Reading aloud speaks the message currently shown, which is the newest one.
		assertEquals("Shall we bring a cake?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		host.tap(host.find("button_message_speak"));
		((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// The recognizer error is delivered through the main looper, so it is allowed to settle
		// before the toast is read.
		host.settle(300);
		assertEquals(app().getString(R.string.microphone_no_results), ShadowToast.getTextOfLatestToast());

		host.tap(host.find("button_message_write"));
		done("message_input");
		// Confirming an empty input only shows a toast, and the check panel with message_check
		// does not open.
		assertEquals(app().getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		assertNull(host.find("message_check"));
		host.type(host.find("message_input"), "See you then");
		done("message_input");
		assertEquals("See you then", text("message_text"));
		// Sent in a second's first 20 ms, the time keeps three digits of milliseconds
		while (Instant.now().toEpochMilli() % 1000 > 20) {
		}
		host.tap(host.find("message_send"));
		await(() -> logged("<- tablet:message [{\"message\":\"See you then\",\"id\":\"2\"}]"), 5000);
		// The two messages from sender 2 occupy indexes 0 and 1, so the sent message becomes index
		// 2.
		await(() -> pager.getCurrentItem() == 2, 3000);
		// Each page view is tagged "message_view_" plus its index, which is how the page is found
		// without relying on child order.
		assertEquals("See you then", ((TextView) pager.findViewWithTag("message_view_2")).getText().toString());
		// In LIKE each "_" matches one character, so a timestamp ending ":05.012Z" matches. One
		// with fewer digits after the point would not.
		assertEquals(1, count("messages", "sender = 1 AND receiver = 2 AND seen = 1 AND timestamp LIKE '%:__.___Z'"));
	}

	@Test
	public void mainLayoutsWriteAndDictateLeadToTheCheckPanel() throws Exception {
		startRegistered();
		open(PETER);
		host.tap(host.find("button_message_write"));
		host.type(host.find("message_input"), "Typed");
		done("message_input");
		assertEquals("Typed", text("message_text"));
		// Going back from the check panel keeps the typed text in the input.
		host.tap(host.find("message_change"));
		assertEquals("Typed", text("message_input"));

		host.tap(host.find("button_message_speak"));
		// Dictation leads to the same check panel as typing.
		assertTrue(host.say("Spoken words"));
		assertEquals("Spoken words", text("message_text"));
		host.tap(host.find("message_send"));
		await(() -> logged("<- tablet:message [{\"message\":\"Spoken words\",\"id\":\"2\"}]"), 5000);
		// After a send from the main layout, the messages list opens at index 1: the seed message
		// is 0 and the sent one is 1.
		await(() -> host.find("messages_list") != null && ((VerticalViewPager) host.find("messages_list")).getCurrentItem() == 1, 3000);
	}

	@Test
	public void picturesGridNewestFirstSlideshowPlaysAndPauses() throws Exception {
		// The uploaded files must exist before the picture events below refer to them.
		upload("1700000000001.jpg");
		upload("1700000000002.jpg");
		startRegistered();
		// Contact 3 has no pictures, so the pictures_none view is shown instead of a grid.
		open("3");
		host.tap(host.find("button_picture"));
		assertNotNull(host.find("pictures_none"));
		host.tap(host.find("button_home"));
		backend.admin("picture", "from", PETER, "to", SENIOR, "file", "1700000000001.jpg");
		backend.admin("picture", "from", PETER, "to", SENIOR, "file", "1700000000002.jpg");
		// The seeded garden.jpg plus the two announced pictures make three rows from sender 2.
		await(() -> count("pictures", "sender = 2") == 3, 5000);
		open(PETER);
		host.tap(host.find("button_picture_view"));
		GridView grid = (GridView) host.find("pictures_grid");
		assertNull(host.find("pictures_none"));
		assertEquals("garden.jpg 1700000000002.jpg 1700000000001.jpg", filenames(grid));
		// Tapping the second cell opens the slideshow at index 1 and marks only that picture seen.
		// Of the three pictures, two then have seen = 0.
		host.tap(grid.getChildAt(1));
		ViewPager slideshow = (ViewPager) host.find("pictures_slideshow");
		assertEquals(1, slideshow.getCurrentItem());
		await(() -> count("pictures", "filename = '1700000000002.jpg' AND seen = 1") == 1, 3000);
		assertEquals(2, count("pictures", "seen = 0"));
		host.tap(host.find("button_pictures_slideshow"));
		// While playing, four seconds move the slideshow on by one, from 1 to 2.
		advance(4000);
		assertEquals(2, slideshow.getCurrentItem());
		host.tap(host.find("button_picures_prev"));
		host.tap(host.find("button_pictures_slideshow"));
		// Here the button is tapped a second time, after a step back to 1. Eight seconds later the
		// index is still 1, so this tap paused the show.
		advance(8000);
		assertEquals(1, slideshow.getCurrentItem());
		host.tap(host.find("button_pictures_switch"));
		assertNull(host.find("pictures_slideshow"));
	}

	@Test
	public void cameraTakesRetakesAndSendsThePictureToTheBackend() throws Exception {
		startRegistered();
		open(PETER);
		host.tap(host.find("button_picture_take"));
		host.tap(host.find("exit_camera"));
		assertNull(host.find("camera_preview"));
		// The fragment must leave photographing mode before the camera can be opened again.
		await(() -> !((ContactDetailFragment) fragment()).isPhotographing(), 3000);
		host.tap(host.find("button_picture_take"));
		assertNotNull(host.find("camera_preview"));
		host.tap(host.find("take_picture"));
		host.tap(host.find("retake"));
		// Retaking discards the shot, so the send button is gone until a new picture is taken.
		assertNull(host.find("send"));
		host.tap(host.find("take_picture"));
		host.tap(host.find("send"));
		await(() -> logged("-> picture:send [{\"sender\":\"1\",\"receiver\":\"2\""), 5000);
		String file;
		synchronized (state()) {
			// The newest entry in the backend's pictures list is the one just sent. Its file must
			// exist in the senior's folder.
			JSONObject sent = state().pictures().getJSONObject(state().pictures().length() - 1);
			file = sent.getString("filename");
		}
		assertTrue(state().pictureFile(SENIOR, file).isFile());
		assertNull(host.find("camera_preview"));
		host.tap(host.find("button_picture_view"));
		// The sent file also appears in the sender's own pictures grid.
		assertTrue(filenames((GridView) host.find("pictures_grid")).contains(file));
	}

	@Test
	public void incomingMessagesAndPicturesAppearAndGetScreenAnswersInEveryLayout() throws Exception {
		startRegistered();
		host.tap(line("Message from Peter Novak"));
		VerticalViewPager pager = (VerticalViewPager) host.find("messages_list");
		// Opening from the events line lands in layout 2, the messages, and leaves no unread
		// messages.
		JSONObject info = screenInfo();
		assertEquals(2, info.getInt("layout"));
		assertEquals(0, info.getInt("unreadMessages"));
		backend.admin("message", "from", PETER, "to", SENIOR, "text", "Are you there?");
		// A message arriving while the list is open moves the pager to it at index 1.
		await(() -> pager.getCurrentItem() == 1, 5000);
		assertEquals("Are you there?", ((TextView) pager.findViewWithTag("message_view_1")).getText().toString());

		host.tap(host.find("contact_thumbnail"));
		assertEquals(1, screenInfo().getInt("layout"));
		host.tap(host.find("button_home"));
		upload("1700000000003.jpg");
		backend.admin("picture", "from", PETER, "to", SENIOR, "file", "1700000000003.jpg");
		await(() -> host.find("new_events_list") != null, 5000);
		host.tap(line("Picture from Peter Novak"));
		// The picture line opens layout 3, the pictures. Its grid holds the seeded picture plus
		// the new one, which makes 2.
		assertEquals(3, screenInfo().getInt("layout"));
		assertEquals(2, ((GridView) host.find("pictures_grid")).getCount());
		upload("1700000000004.jpg");
		backend.admin("picture", "from", PETER, "to", SENIOR, "file", "1700000000004.jpg");
		// A picture arriving while the grid is open adds a third cell without any navigation.
		await(() -> ((GridView) host.find("pictures_grid")).getCount() == 3, 5000);
	}

	// --- helpers ---

	/** Taps the contact's tile, again when a re-bind of the grid swallowed the tap. */
	private void open(String contactId) {
		// The attempt condition is checked again after every pass, so tapping stops once
		// contact_content is shown.
		for (int attempt = 0; attempt < 3 && host.find("contact_content") == null; attempt++) {
			GridView grid = (GridView) host.find("contacts_grid");
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (contactId.equals(grid.getChildAt(i).getTag(R.id.TAG_CONTACT_ID))) {
					host.tap(grid.getChildAt(i));
					host.settle(700);
				}
			}
		}
		assertNotNull(host.screen(), host.find("contact_content"));
	}

	/** A picture Peter uploaded to the backend (a copy of his seeded one). */
	private void upload(String file) throws Exception {
		File f = state().uploadFile(PETER, file);
		f.getParentFile().mkdirs();
		// The seeded picture is copied so the upload is a real image. Files.copy throws if the
		// target already exists, so each name is used only once per test.
		Files.copy(state().pictureFile(PETER, "garden.jpg").toPath(), f.toPath());
	}

	private android.app.Fragment fragment() {
		return host.current().getFragmentManager().findFragmentById(R.id.container);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	private int background(String id) {
		View view = host.find(id);
		// getCreatedFromResId gives the drawable resource the background was inflated from. This
		// lets it be compared with R.drawable ids.
		return view == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void done(String id) {
		((TextView) host.find(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle(300);
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle(500);
	}

	private int count(String table, String where) {
		// "messages" selects the messages URI. Any other name, in practice "pictures", selects the
		// pictures URI.
		try (Cursor c = app().getContentResolver().query(table.equals("messages") ? DatabaseContentProvider.CONTENT_URI_MESSAGES
				: DatabaseContentProvider.CONTENT_URI_PICTURES, null, where, null, null)) {
			return c.getCount();
		}
	}

	private static String filenames(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is a Cursor row, and index 3 is read as the file name.
			names.append(i == 0 ? "" : " ").append(((Cursor) grid.getItemAtPosition(i)).getString(3));
		}
		return names.toString();
	}

	private View line(String prefix) {
		android.widget.LinearLayout list = (android.widget.LinearLayout) host.find("new_events_list");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			// A prefix match is used because events lines may have more text after the sender's
			// name.
			if (((TextView) list.getChildAt(i)).getText().toString().startsWith(prefix)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no events line " + prefix + "\n" + host.screen());
	}

	private boolean logged(String part) {
		synchronized (state().log) {
			return state().log.stream().anyMatch(line -> line.contains(part));
		}
	}

	/** The info of the tablet's reply to a get-screen request of the family. */
	private JSONObject screenInfo() throws Exception {
		synchronized (state()) {
			// Earlier replies are removed so the await below can only be satisfied by the reply to
			// this request.
			state().tablet(UUID).remove("replies");
		}
		backend.admin("emit", "uuid", UUID, "event", "oscar:screen:get", "args", "[{\"requester\":\"2\"}]");
		await(() -> {
			synchronized (state()) {
				return state().tablet(UUID).has("replies");
			}
		}, 5000);
		synchronized (state()) {
			// The reply is stored under the event name "oscar:screen:get:reply", and the info sits
			// inside its data object.
			return state().tablet(UUID).getJSONObject("replies").getJSONArray("oscar:screen:get:reply").getJSONObject(0)
					.getJSONObject("data").getJSONObject("info");
		}
	}
}
