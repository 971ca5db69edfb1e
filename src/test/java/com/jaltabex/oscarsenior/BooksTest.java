/*
 * Robolectric tests that drive the app's books screens through the shared host helper and inspect
 * a backend's record of the tablet. EPUB bytes are taken from state().books and written into the
 * ebooks folder under the app's external files directory before startRegistered(), so the library
 * scan already sees them. Backend jobs are triggered by emit(), which goes through backend.admin.
 * Their outcome is read back from a JSON copy of the tablet's state. The app finishes most steps
 * asynchronously, so checks poll with await and a time limit instead of asserting at once.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The EPUB library, chapters, reading (aloud), voice volume; the backend's book jobs. */
public class BooksTest extends AppTest {

	@Test
	public void booksScreenListsRealEpubsByAuthorAndTitleWithTheirChaptersAndTextAndSkipsOthers() throws Exception {
		// Each name must be a key of state().books. Otherwise get returns null, and Files.write
		// throws a NullPointerException before the app starts.
		store("demo-holmes.epub", "aesop-fables.epub");
		// A .epub that is not a zip archive and a .txt file sit beside the real books. The exact
		// two-row set below shows that both are skipped.
		Files.write(new File(ebooks(), "broken.epub").toPath(), "not a zip".getBytes());
		Files.write(new File(ebooks(), "notes.txt").toPath(), "notes".getBytes());
		startRegistered();
		openBooks();
		// The rows are compared as sets, so the test does not depend on their order. Each row is
		// formatted by rows() as "author: title".
		assertEquals(new HashSet<>(Arrays.asList("Arthur Conan Doyle: A Scandal in Bohemia", "Aesop: Fables")), new HashSet<>(rows("books_list")));
		host.tap(host.findText("A Scandal in Bohemia"));
		// The chapter list fills in after the tap, so the test waits until all three rows exist
		// before comparing their names.
		await(() -> rows("books_chapters_list").size() == 3, 3000);
		assertEquals(Arrays.asList("Part 1", "Part 2", "Part 3"), rows("books_chapters_list"));
		host.tap(host.findText("Part 2"));
		await(() -> host.find("book_web_view") != null, 3000);
		String shown = shadowOf((WebView) host.find("book_web_view")).getLastLoadDataWithBaseURL().data;
		// "Part I<" matches a heading "Part I</h1>" but not "Part II</h1>", where an "I" follows
		// "Part I". This proves that only the second chapter was loaded.
		assertTrue(shown, shown.contains("<h1>Part II</h1>") && !shown.contains("Part I<"));
	}

	@Test
	public void readerStepsInAndBackReadsAloudAndStepsTheVoiceVolume() throws Exception {
		store("demo-holmes.epub");
		startRegistered();
		openBooks();
		host.tap(host.findText("A Scandal in Bohemia"));
		await(() -> host.findText("Part 1") != null, 3000);
		host.tap(host.findText("Part 1"));
		await(() -> host.find("button_books_read") != null, 3000);
		// The reader's TextToSpeech exists once button_books_read is shown. Its shadow, taken
		// before the tap, records every utterance.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		host.tap(host.find("button_books_read"));
		assertEquals(Arrays.asList("Part I", "To Sherlock Holmes she is always the woman. I have seldom heard him mention her under any other name.",
				"One night I was returning from a journey to a patient, when my way led me through Baker Street."), tts.getSpokenTextList());
		// The heading and each sentence arrive as separate utterances. QUEUE_ADD makes each one
		// play after the previous one instead of replacing it.
		assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());

		assertVolume(3);
		// From 3, two up steps end at 4, not 5, so the level is capped at 4. From 4, five down
		// steps end at 0, not -1, so it stops at 0.
		tap("button_books_vol_up", 2);
		assertVolume(4);
		tap("button_books_vol_down", 5);
		assertVolume(0);

		// The first back leaves the reader for the chapter list. The second leaves the chapters
		// for the library, where the back button is no longer shown.
		host.tap(host.find("button_books_back"));
		await(() -> host.find("book_web_view") == null && host.findText("Part 1") != null, 3000);
		host.tap(host.find("button_books_back"));
		await(() -> host.find("books_chapters_list") == null && host.find("button_books_back") == null, 3000);
		assertNotNull(host.findText("A Scandal in Bohemia"));
		host.tap(host.find("button_home"));
		assertNotNull(host.find("contacts_grid"));
	}

	@Test
	public void backendDownloadsListsAndDeletesBooksOnlyInsideEbooks() throws Exception {
		startRegistered();
		// keep.epub lies one directory above ebooks, which is exactly where the "../keep.epub"
		// delete below points.
		File outside = new File(app().getExternalFilesDir(null), "keep.epub");
		Files.write(outside.toPath(), state().books.get("aesop-fables.epub"));
		String url = "http://books.example/aesop-fables.epub";
		emit("tablet:book:download", url);
		await(() -> tablet().has("downloaded"), 10000);
		assertEquals(url, tablet().getJSONArray("downloaded").getString(0));
		File book = new File(ebooks(), "aesop-fables.epub");
		assertArrayEquals(state().books.get("aesop-fables.epub"), Files.readAllBytes(book.toPath()));

		// The single argument is a requester id, and the reply must echo it as "requester".
		emit("tablet:book:list", "2");
		await(() -> tablet().has("replies"), 5000);
		JSONObject reply = tablet().getJSONObject("replies").getJSONArray("tablet:book:list").getJSONObject(0);
		assertEquals("2", reply.getString("requester"));
		JSONObject entry = reply.getJSONArray("booklist").getJSONObject(0);
		assertEquals("aesop-fables.epub Aesop Fables", entry.getString("filename") + " " + entry.getString("author") + " " + entry.getString("title"));

		// The traversal path is sent first. The outside file is checked only after the legitimate
		// delete has removed the ebooks copy.
		emit("tablet:book:delete", "../keep.epub");
		emit("tablet:book:delete", "aesop-fables.epub");
		await(() -> !book.exists(), 5000);
		assertTrue(outside.exists());
	}

	private File ebooks() {
		// mkdirs runs on every call, so store() can write books before the app has ever created
		// the folder. Its result is ignored when the folder already exists.
		File dir = new File(app().getExternalFilesDir(null), "ebooks");
		dir.mkdirs();
		return dir;
	}

	/** Books downloaded earlier: the stand-in's EPUBs in the app's ebooks folder. */
	private void store(String... names) throws Exception {
		for (String name : names) {
			Files.write(new File(ebooks(), name).toPath(), state().books.get(name));
		}
	}

	private void openBooks() {
		host.tap(host.findText("Books"));
		assertNotNull(host.find("books_list"));
	}

	/** The shown rows of that list: "author: title" of a book, or the chapter's name. */
	private List<String> rows(String listId) {
		ListView list = (ListView) host.find(listId);
		List<String> out = new ArrayList<>();
		// A missing list gives an empty result instead of an exception, so this can be polled
		// inside await. Only child views that are laid out are read, not the adapter's full count.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows that have an R.id.chapter view are chapters. Any other row is read as a book,
			// from its author and title views.
			TextView chapter = row.findViewById(R.id.chapter);
			out.add(chapter != null ? chapter.getText().toString()
					: ((TextView) row.findViewById(R.id.book_author)).getText() + ": " + ((TextView) row.findViewById(R.id.book_title)).getText());
		}
		return out;
	}

	private void tap(String id, int times) {
		for (int i = 0; i < times; i++) {
			host.tap(host.find(id));
		}
	}

	/** The volume icon shows sound_N, and the backend has the voice volume N (the seed's 3 before any step). */
	private void assertVolume(int level) throws Exception {
		ImageView icon = (ImageView) host.find("button_books_volume");
		int res = app().getResources().getIdentifier("sound_" + level, "drawable", app().getPackageName());
		// The drawable is resolved by the name sound_N. Equal ConstantState objects show that the
		// icon was inflated from that resource.
		assertEquals(app().getDrawable(res).getConstantState(), icon.getDrawable().getConstantState());
		// The backend's settings.voice must reach the same level. This is polled because the
		// change travels over the connection.
		await(() -> tablet().optJSONObject("settings").optInt("voice") == level, 3000);
	}

	private void emit(String event, String arg) throws Exception {
		// The backend receives the arguments as a JSON array string holding the one value.
		backend.admin("emit", "uuid", UUID, "event", event, "args", new JSONArray().put(arg).toString());
	}

	private JSONObject tablet() {
		synchronized (state()) {
			try {
				// The state is serialised and parsed while its lock is held, so the caller gets a
				// separate copy. Later backend updates cannot change a copy already being checked.
				return new JSONObject(state().tablet(UUID).toString());
			} catch (Exception e) {
				// The checked exception is wrapped so that tablet() can be used inside await
				// lambdas.
				throw new RuntimeException(e);
			}
		}
	}
}
