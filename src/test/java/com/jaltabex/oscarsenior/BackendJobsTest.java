package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/** The service's backend-driven jobs, each driven from the backend stand-in's side. */
public class BackendJobsTest extends AppTest {

	@Test
	public void reconnectsAfterAFailedConnectAndADropUntilTheServiceStops() throws Exception {
		// A (local) server that gives the cookie but refuses the socket.io handshake: the connect fails.
		backend.stop();
		AtomicInteger handshakes = new AtomicInteger();
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 4321), 0);
		refusing.createContext("/", x -> {
			x.getResponseHeaders().add("Set-Cookie", "io=refused; Path=/");
			boolean head = x.getRequestMethod().equals("HEAD");
			handshakes.addAndGet(head ? 0 : 1);
			x.sendResponseHeaders(head ? 200 : 503, -1);
			x.close();
		});
		refusing.start();
		SettingsManager sm = new SettingsManager(app());
		sm.setFirstRun(false);
		sm.setRegistered(SENIOR);
		sm.setLocalServer(true);
		host = Host.start(UUID);
		await(() -> handshakes.get() > 0, 5000);
		host.settle(500);
		refusing.stop(0);
		assertFalse(SocketConnectionService.isConnected);
		restartBackend();
		// The service retries after 10 s: let the app's clock run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> SocketConnectionService.isConnected && icon() == R.drawable.connection_mobile, 10000);

		// A dropped connection comes back (by AndroidAsync's own reconnect or the service's retry).
		backend.stop();
		await(() -> !SocketConnectionService.isConnected && icon() == R.drawable.connection_mobile_unr, 10000);
		restartBackend();
		await(() -> SocketConnectionService.isConnected && icon() == R.drawable.connection_mobile, 15000);
		assertTrue(log().contains("<- tablet:connect"));

		// Leaving the app stops the service: a dropped connection is no longer retried.
		backend.stop();
		await(() -> !SocketConnectionService.isConnected, 10000);
		host.stop();
		restartBackend();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Host.sleep(3000);
		assertFalse(log(), log().contains("tablet:connect"));
	}

	@Test
	public void friendsAddAndRemoveReplaceTheContacts() throws Exception {
		startRegistered();
		await(() -> count(DatabaseContentProvider.CONTENT_URI_PICTURES, "sender = '2'") == 1, 5000);
		assertEquals(1, count(DatabaseContentProvider.CONTENT_URI_MESSAGES, "sender = '2'"));
		backend.admin("friend", "user", SENIOR, "friend", "4");
		await(() -> tiles().size() == 3, 5000);
		assertEquals("[Marek Horak, Jana Kral, Peter Novak]", tiles().toString());
		backend.admin("friend", "user", SENIOR, "friend", "2", "remove", "true");
		await(() -> tiles().size() == 2, 5000);
		assertEquals("[Marek Horak, Jana Kral]", tiles().toString());
		assertEquals(0, count(DatabaseContentProvider.CONTENT_URI_MESSAGES, "sender = '2' OR receiver = '2'"));
		assertEquals(0, count(DatabaseContentProvider.CONTENT_URI_PICTURES, "sender = '2' OR receiver = '2'"));
	}

	@Test
	public void friendsOrderReordersTheGridAndStatusColoursTheTile() throws Exception {
		startRegistered();
		assertEquals("[Jana Kral, Peter Novak]", tiles().toString());
		assertEquals(R.drawable.bg_contact_online, background(1));
		assertEquals(R.drawable.bg_contact_offline, background(0));
		backend.admin("settings", "uuid", UUID, "order", "date");
		await(() -> tiles().toString().equals("[Peter Novak, Jana Kral]"), 5000);
		backend.admin("online", "user", "3", "status", "true");
		backend.admin("online", "user", "2", "status", "false");
		await(() -> background(1) == R.drawable.bg_contact_online && background(0) == R.drawable.bg_contact_offline, 5000);
	}

	@Test
	public void settingsPushesAreStoredAndApplied() throws Exception {
		startRegistered();
		SettingsManager sm = new SettingsManager(app());
		assertTrue(host.screen().contains("Books"));
		backend.admin("settings", "uuid", UUID, "voice", "1", "volume", "4", "brightness", "2", "screenTimeout", "5", "template", "1",
				"icons", "4", "iconsAnimated", "false", "locale", "de", "unlockpwd", "2468",
				"apps", "[{\"appid\":\"tasks\",\"prefs\":{\"tasks\":[{\"t\":\"1893484800000\",\"d\":\"Dentist\"}]}},"
						+ "{\"appid\":\"tv\",\"prefs\":{}},{\"appid\":\"none\",\"prefs\":{}},{\"appid\":\"none\",\"prefs\":{}}]");
		await(() -> "2468".equals(sm.getUnlockPassword()) && sm.getApps().contains("Dentist"), 5000);
		host.settle(500);
		assertFalse(host.screen().contains("Books"));
		assertEquals(2, ((GridView) host.find("contacts_grid")).getNumColumns());
		AudioManager am = app().getSystemService(AudioManager.class);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(300000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(0.2f, host.current().getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse(sm.getIconsAnimated());
		assertEquals("de_DE", sm.getLocale());
		assertEquals(1, count(DatabaseContentProvider.CONTENT_URI_TASKS, "description = 'Dentist'"));
		assertEquals(0, count(DatabaseContentProvider.CONTENT_URI_TASKS, "description = 'Call Jana'"));
	}

	@Test
	public void remoteScreenGetIsAnsweredAndClickClicksTheNamedTile() throws Exception {
		startRegistered();
		emit("oscar:screen:get", "[{\"requester\":\"2\"}]");
		await(() -> reply("oscar:screen:get:reply") != null, 5000);
		JSONObject data = reply("oscar:screen:get:reply").getJSONObject(0).getJSONObject("data");
		assertEquals("homeScreen", data.getString("name"));
		assertTrue(data.getJSONObject("info").length() > 0);
		emit("oscar:screen:click", "[\"contact_2\"]");
		await(() -> host.current().getFragmentManager().findFragmentById(R.id.container) instanceof ContactDetailFragment, 5000);
		emit("oscar:screen:get", "[{\"requester\":\"2\"}]");
		await(() -> reply("oscar:screen:get:reply").toString().contains("\"name\":\"contactDetail\""), 5000);
		assertEquals("2", reply("oscar:screen:get:reply").getJSONObject(0).getString("requester"));
	}

	@Test
	public void locationRequestIsAnsweredWithTheLastKnownLocation() throws Exception {
		startRegistered();
		emit("tablet:location:get", "[\"2\"]");
		await(() -> reply("tablet:location:get") != null, 5000);
		JSONObject answer = reply("tablet:location:get").getJSONObject(0);
		assertEquals("2", answer.getString("requester"));
		assertEquals(Host.LATITUDE, answer.getDouble("latitude"), 1e-6);
		assertEquals(Host.LONGITUDE, answer.getDouble("longitude"), 1e-6);
	}

	@Test
	public void updateCheckDownloadsOnlyAnUpdateNewerThanTheInstall() {
		host = new Host();
		File update = new File(app().getFilesDir(), "Oscar.apk");
		long modified = new File("stubs/backend/updates/Oscar.apk").lastModified();
		PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		installed.lastUpdateTime = modified + 60000;
		app().sendBroadcast(new Intent(app(), UpdateCheckReceiver.class));
		await(() -> log().contains("HTTP HEAD updates.senior-app.example/Oscar.apk"), 5000);
		host.settle(1000);
		assertFalse(update.exists());
		installed.lastUpdateTime = modified - 60000;
		app().sendBroadcast(new Intent(app(), UpdateCheckReceiver.class));
		await(() -> update.length() == new File("stubs/backend/updates/Oscar.apk").length(), 5000);
		// The install (su -c pm install) needs a rooted device; the stand-in file fails the signature check first.
	}

	@Test
	public void asksToBecomeTheHomeAppAndLeavingClearsTheChoice() {
		new SettingsManager(app()).setLockMode(2);
		startRegistered();
		Intent ask = host.implicit.get(0);
		assertEquals(Intent.ACTION_MAIN, ask.getAction());
		assertTrue(ask.hasCategory(Intent.CATEGORY_HOME));
		PackageManager pm = app().getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app(), OscarLauncherSelectActivity.class)));
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(app(), MainActivity.class));
		assertEquals(1, preferred(pm).size());
		MainActivity main = (MainActivity) host.current();
		host.tap(host.find("logout"));
		assertTrue(main.isFinishing() || main.isDestroyed());
		assertTrue(preferred(pm).isEmpty());
	}

	@Test
	public void anItemUriQueriesItsOneRow() {
		ContentValues task = new ContentValues();
		task.put(DatabaseHelper.COLUMN_TASKS_TIMESTAMP, "1000");
		task.put(DatabaseHelper.COLUMN_TASKS_DESCRIPTION, "Dentist");
		app().getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_TASKS, task);
		task.put(DatabaseHelper.COLUMN_TASKS_TIMESTAMP, "2000");
		task.put(DatabaseHelper.COLUMN_TASKS_DESCRIPTION, "Walk");
		Uri walk = app().getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_TASKS, task);
		assertEquals(1, count(walk, null));
		assertEquals(1, count(walk, "description = 'Walk'"));
	}

	private List<ComponentName> preferred(PackageManager pm) {
		List<ComponentName> out = new ArrayList<>();
		pm.getPreferredActivities(new ArrayList<>(), out, app().getPackageName());
		return out;
	}

	private void restartBackend() throws Exception {
		backend = new BackendServer(new File("stubs/backend/seed.json"));
		backend.start();
	}

	private int icon() {
		ImageView icon = (ImageView) host.find("icon_connection");
		return icon == null || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private String log() {
		synchronized (state().log) {
			return String.join("\n", state().log);
		}
	}

	private void emit(String event, String args) throws Exception {
		backend.admin("emit", "uuid", UUID, "event", event, "args", args);
	}

	/** The last reply the tablet sent a requester under that event name. */
	private JSONArray reply(String event) {
		synchronized (state()) {
			JSONObject replies = state().tablet(UUID).optJSONObject("replies");
			return replies == null ? null : replies.optJSONArray(event);
		}
	}

	private int count(Uri uri, String where) {
		try (Cursor c = app().getContentResolver().query(uri, null, where, null, null)) {
			return c.getCount();
		}
	}

	/** The contact tiles shown, in grid order: "First Second". */
	private List<String> tiles() {
		List<String> names = new ArrayList<>();
		GridView grid = (GridView) host.find("contacts_grid");
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(String.valueOf(grid.getChildAt(i).getTag(R.id.TAG_CONTACT_NAME)));
		}
		return names;
	}

	private int background(int tile) {
		View front = ((GridView) host.find("contacts_grid")).getChildAt(tile).findViewById(R.id.layout_front);
		return shadowOf(front.getBackground()).getCreatedFromResId();
	}
}
