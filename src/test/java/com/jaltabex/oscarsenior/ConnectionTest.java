package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.junit.Test;

/**
 * The backend stand-in as the app's SocketConnectionService joins it: the HEAD
 * cookie, handshake and tablet:connect; what the backend knows of the tablet ends up in the app.
 */
public class ConnectionTest extends AppTest {

	@Test
	public void connectLoadsFriendsUnreadMessagesAndFriendRequests() {
		startRegistered();
		await(() -> rows(DatabaseContentProvider.CONTENT_URI_PICTURES, "garden.jpg") == 1, 5000);
		assertEquals(1, rows(DatabaseContentProvider.CONTENT_URI_CONTACTS, "Peter"));
		assertEquals(1, rows(DatabaseContentProvider.CONTENT_URI_CONTACTS, "Jana"));
		assertEquals(2, rows(DatabaseContentProvider.CONTENT_URI_CONTACTS, ""));
		assertEquals(1, rows(DatabaseContentProvider.CONTENT_URI_MESSAGES, "Hi Mum, we will visit you on Sunday."));
		// The friend request of the seed's user 4 is shown among the new events.
		assertTrue(host.screen(), host.screen().contains("Marek"));
		String log;
		synchronized (state().log) {
			log = String.join("\n", state().log);
		}
		assertTrue(log.contains("HTTPS HEAD client.senior-app.example/"));
		assertTrue(log.contains("<- tablet:connect [{\"uuid\":\"" + UUID + "\""));
	}

	@Test
	public void unknownTabletIsSentBackToTheWizard() {
		SettingsManager sm = new SettingsManager(app());
		sm.setFirstRun(false);
		sm.setRegistered(SENIOR);
		startFresh("tablet-unknown-0042");
		await(() -> host.current() instanceof WizardActivity, 15000);
		assertFalse(sm.isRegistered());
		assertFalse(SocketConnectionService.isConnected);
	}

	/** Rows of the app's table that hold the text in any column ("" counts all). */
	private int rows(Uri uri, String text) {
		int n = 0;
		try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (text.isEmpty() ? i == 0 : text.equals(c.getString(i))) {
						n++;
					}
				}
			}
		}
		return n;
	}
}
