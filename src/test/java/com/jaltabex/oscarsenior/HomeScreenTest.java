/*
 * Robolectric tests that start a registered tablet and drive its home screen with Host's taps and
 * long presses and with the backend's admin commands, then poll with await until views, fragments
 * and MainActivity's static tile sizes catch up. The fixtures host, backend, UUID and state() are
 * inherited from AppTest. The helpers at the end check views and drawables, and speak the socket
 * protocol as a family member would: screen emits "oscar:screen:get" and reads the reply that the
 * backend stored, and click emits "oscar:screen:click" and waits for the fragment that the click
 * should open.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.ContactTileStatic;
import com.jaltabex.oscarsenior.util.CustomGridLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The home screen (grid, clock, battery, Wikipedia, contacts, templates), the apps chooser
 * and its HTML apps, and the backend's "get screen" and remote clicks. The seed's tablet has template
 * 0, 9 animated icons, order "second" (Jana Kral before Peter Novak), Peter online with an unread
 * message and an unseen picture, and the apps tasks, wikipedia, tv, none.
 */
public class HomeScreenTest extends AppTest {

	@Test
	public void gridSizesTheTilesAndRedrawsThemWhenItsHeightChanges() {
		startRegistered();
		CustomGridLayout grid = (CustomGridLayout) frag().getView();
		View battery = tile(host.find("icon_battery"));
		int margin = app().getResources().getDimensionPixelSize(R.dimen.tile_margin);
		// Each tile is a third of the grid's height less one margin, with integer division, e.g. a
		// 900 px grid with a 10 px margin gives 290.
		assertEquals(grid.getHeight() / 3 - margin, (int) MainActivity.homeTileHeight);
		assertEquals(MainActivity.homeTileHeight, MainActivity.topPanelHeight);
		assertEquals((int) MainActivity.homeTileHeight, battery.getHeight());

		// Shrinking by 150 px, e.g. from 900 to 750, should bring every size down to 750 / 3 - 10
		// = 240 once the new layout pass has run, which is why the check polls instead of
		// asserting at once.
		int height = grid.getHeight() - 150;
		grid.getLayoutParams().height = height;
		grid.requestLayout();
		await(() -> grid.getHeight() == height && MainActivity.homeTileHeight == height / 3 - margin
				&& MainActivity.topPanelHeight == height / 3 - margin && battery.getHeight() == height / 3 - margin, 3000);
	}

	@Test
	public void clockShowsTwelveHourTimeThenDateThenWeekday() {
		TimeZone saved = TimeZone.getDefault();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The hours to add to UTC to reach noon, kept from -11 to 12 by the next statement; e.g.
		// at 20:45 UTC, (36 - 20) % 24 = 16 becomes -8, and the minutes part adds -15, so local
		// time is 20:45 - 8:15 = 12:30.
		int hours = (36 - utc.get(Calendar.HOUR_OF_DAY)) % 24;
		// local time 12:30 ("K:mm a" would show 0:30 PM)
		TimeZone.setDefault(new SimpleTimeZone((hours > 12 ? hours - 24 : hours) * 3600000 + (30 - utc.get(Calendar.MINUTE)) * 60000, "noon"));
		try {
			startRegistered();
			View tile = frag().getView();
			TextView time = tile.findViewById(R.id.field_time), date = tile.findViewById(R.id.field_date), day = tile.findViewById(R.id.field_day);
			// Allows the minutes 30 to 39 because the time can move on between setting the zone
			// and reading the view.
			assertTrue(time.getText().toString(), time.getText().toString().matches("12:3\\d PM"));
			Calendar now = Calendar.getInstance();
			// The clock rotates through its fields, so the date appears only after the time hides,
			// and the weekday after the date.
			await(() -> date.getVisibility() == View.VISIBLE && time.getVisibility() == View.GONE, 9000);
			assertEquals(String.format("%02d/%02d/%d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR)), date.getText().toString());
			await(() -> day.getVisibility() == View.VISIBLE && date.getVisibility() == View.GONE, 9000);
			// Calendar counts Sunday as 1, hence the minus one into the weekdays array.
			assertEquals(app().getResources().getStringArray(R.array.weekdays)[now.get(Calendar.DAY_OF_WEEK) - 1], day.getText().toString());
		} finally {
			// Restores the default zone so the fake noon zone doesn't leak into later tests in the
			// same JVM.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void batteryTileShowsLevelChargingAndConnectionAndLongPressOpensInfo() throws Exception {
		startRegistered();
		ImageView level = (ImageView) host.find("icon_battery"), connection = (ImageView) host.find("icon_connection");
		String type = ConnectivityInfo.getConnectionType(app());
		assertTrue(shows(connection.getDrawable(), "connection_" + type));
		// Host.start seeds level 80 of scale 100, which maps to battery_8; the 50 of 100 below
		// maps to battery_5.
		assertTrue(shows(level.getDrawable(), "battery_8"));
		battery(50, true);
		// While plugged in, the icon is a LayerDrawable and so matches no single resource.
		assertTrue(level.getDrawable() instanceof LayerDrawable);
		battery(50, false);
		assertTrue(shows(level.getDrawable(), "battery_5"));

		// The long press must land on the whole tile, not on the icon inside it, to open the info
		// dialog.
		host.longPress(tile(level));
		assertEquals("50 %", ((TextView) host.find("info_battery")).getText().toString());
		assertEquals(type, ((TextView) host.find("info_connection")).getText().toString());
		host.tap(host.find("info_close"));
		// Null once the dialog closes, because find searches only the roots of the dialogs that
		// are still showing.
		assertNull(host.find("info_battery"));

		// With the backend down, the connection icon switches to the "_unr" variant of the same
		// type.
		backend.stop();
		await(() -> shows(connection.getDrawable(), "connection_" + type + "_unr"), 5000);
	}

	@Test
	public void wikipediaTileOpensTheHtmlAppAndHomeReturns() throws Exception {
		startRegistered();
		host.tap(host.findText("Wikipedia"));
		await(() -> frag() instanceof HtmlAppFragment, 3000);
		assertEquals("file:///android_asset/wikipedia/index.html", shadowOf((WebView) host.find("html_app_web_view")).getLastLoadedUrl());
		// Throws if the page the web view was pointed at is not in the app's assets.
		app().getAssets().open("wikipedia/index.html").close();
		assertEquals("Wikipedia", ((TextView) host.find("heading")).getText().toString());
		host.tap(host.find("button_home"));
		await(() -> frag() instanceof HomeScreenFragment && host.find("contacts_grid") != null, 3000);
	}

	@Test
	public void contactsGridShowsFriendsWithStatusAndCountersInTheirOrder() throws Exception {
		startRegistered();
		GridView grid = (GridView) host.find("contacts_grid");
		// With order "second", Jana is at position 0 and Peter at position 1, so Peter's counters
		// are read from child 1.
		await(() -> grid.getChildCount() == 2 && "1".equals(counter(grid, 1, R.id.unread_messages_counter))
				&& "1".equals(counter(grid, 1, R.id.unseen_picures_counter)), 5000);
		assertEquals("0", counter(grid, 0, R.id.unread_messages_counter));
		assertTrue(shows(grid.getChildAt(0).findViewById(R.id.layout_front).getBackground(), "bg_contact_offline"));
		assertTrue(shows(grid.getChildAt(1).findViewById(R.id.layout_front).getBackground(), "bg_contact_online"));
		assertTrue(shows(((ImageView) grid.getChildAt(1).findViewById(R.id.contact_status)).getDrawable(), "ic_contact_status_online"));
		assertEquals("Peter\nNovak", ((TextView) grid.getChildAt(1).findViewById(R.id.contact_name)).getText().toString());
		// The photo view first holds the offline status icon; waits until another drawable
		// replaces it.
		await(() -> {
			Drawable photo = ((ImageView) grid.getChildAt(1).findViewById(R.id.contact_photo)).getDrawable();
			return photo != null && !shows(photo, "ic_contact_status_offline");
		}, 5000);

		// Peter calls and hangs up before an answer: a missed call on his tile
		backend.admin("call", "from", "2", "to", "1", "video", "false");
		// Gives the incoming call time to reach the tablet before the hangup, so it counts as
		// missed and not as never rung.
		host.settle(1000);
		backend.admin("as", "user", "2", "event", "call:hangup", "args", "[{\"id\":\"1\"}]");
		await(() -> "1".equals(counter(grid, 1, R.id.missed_calls_counter)), 5000);

		// order by date (as befriended): Peter first
		backend.admin("settings", "uuid", UUID, "order", "date");
		// After the switch to date order, Peter moves to position 0, and his unread count moves
		// with him.
		await(() -> "1".equals(counter(grid, 0, R.id.unread_messages_counter)), 3000);

		host.tap(grid.getChildAt(0));
		await(() -> frag() instanceof ContactDetailFragment, 3000);
		assertEquals("2", ((ContentFragment) frag()).getScreenInfo().getString("contactId"));

		host.tap(host.find("button_home"));
		await(() -> host.find("contacts_grid") != null, 3000);
		// Returning home builds a new grid, so the old reference is stale.
		GridView again = (GridView) host.find("contacts_grid");
		backend.stop();
		// Once the backend stops, the tiles stay but show not connected instead of online or
		// offline.
		await(() -> again.getChildCount() == 2 && shows(again.getChildAt(1).findViewById(R.id.layout_front).getBackground(), "bg_contact_not_connected"), 5000);
	}

	@Test
	public void templateAndIconCountFromTheBackendApplyLive() throws Exception {
		startRegistered();
		View tasks = host.find("tasks_list");
		// Template 0 lays the contacts out in three columns and shows both the Books and the Apps
		// tiles.
		assertEquals(3, ((GridView) host.find("contacts_grid")).getNumColumns());
		assertNotNull(host.findText("Books"));
		assertNotNull(host.findText("Apps"));

		// Template 1 drops Books and Apps and stretches the tasks tile to more than two tile
		// heights; with animation off, the contacts become ContactTileStatic views.
		backend.admin("settings", "uuid", UUID, "template", "1", "icons", "4", "iconsAnimated", "false");
		await(() -> host.findText("Books") == null && host.findText("Apps") == null && tasks.getHeight() > 2 * MainActivity.homeTileHeight, 3000);
		GridView contacts = (GridView) host.find("contacts_grid");
		await(() -> contacts.getNumColumns() == 2 && contacts.getChildCount() == 2 && contacts.getChildAt(0) instanceof ContactTileStatic, 3000);

		// Template 2 brings Apps back at the tasks tile's width and shrinks tasks to one tile
		// height; the same tasks view is measured throughout.
		backend.admin("settings", "uuid", UUID, "template", "2");
		await(() -> host.findText("Books") == null && host.findText("Apps") != null && tasks.getHeight() == MainActivity.homeTileHeight
				&& tile(host.findText("Apps")).getWidth() == tasks.getWidth(), 3000);
	}

	@Test
	public void appsChooserShowsTheStoredAppsAndOpensThem() throws Exception {
		startRegistered();
		host.tap(host.findText("Apps"));
		await(() -> frag() instanceof AppsChooserFragment, 3000);
		// The seed's apps tasks, wikipedia, tv, none fill slots 1 to 3 and leave slot 4 empty.
		assertEquals("Reminders", label(1));
		assertEquals("Wikipedia", label(2));
		assertEquals("TV", label(3));
		assertEquals(0, ((ViewGroup) host.find("app_slot_4")).getChildCount());

		// Tapping the TV slot leaves the chooser on screen.
		host.tap(host.find("app_slot_3"));
		assertTrue(frag() instanceof AppsChooserFragment);
		host.tap(host.find("app_slot_2"));
		await(() -> frag() instanceof HtmlAppFragment, 3000);
		assertEquals("file:///android_asset/wikipedia/index.html", shadowOf((WebView) host.find("html_app_web_view")).getLastLoadedUrl());
		host.tap(host.find("button_home"));
		await(() -> frag() instanceof HomeScreenFragment && host.findText("Apps") != null, 3000);

		host.tap(host.findText("Apps"));
		await(() -> frag() instanceof AppsChooserFragment, 3000);
		host.tap(host.find("app_slot_1"));
		await(() -> frag() instanceof TasksFragment && host.find("apps_thumbnail") != null, 3000);
		// The apps thumbnail on the tasks screen leads back to the chooser.
		host.tap(host.find("apps_thumbnail"));
		await(() -> frag() instanceof AppsChooserFragment, 3000);
		host.tap(host.find("button_home"));
		await(() -> frag() instanceof HomeScreenFragment && host.findText("Apps") != null, 3000);

		// Without a stored apps list the chooser can still be left
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("settings_apps").commit();
		host.tap(host.findText("Apps"));
		await(() -> frag() instanceof AppsChooserFragment, 3000);
		host.tap(host.find("button_home"));
		await(() -> frag() instanceof HomeScreenFragment, 3000);
	}

	@Test
	public void screenRepliesAndRemoteClicksReachTheRightTile() throws Exception {
		startRegistered();
		GridView grid = (GridView) host.find("contacts_grid");
		await(() -> grid.getChildCount() == 2, 3000);
		JSONArray tiles = screen("homeScreen").getJSONArray("tiles");
		// Contacts in the reply follow the grid's order: Jana before Peter.
		assertEquals("[{\"id\":\"3\",\"name\":\"Jana Kral\"},{\"id\":\"2\",\"name\":\"Peter Novak\"}]",
				tiles.getJSONObject(3).getJSONArray("contacts").toString());
		// The battery tile reports the seeded level of 80.
		assertEquals(80, tiles.getJSONObject(2).getInt("level"));
		assertEquals("[2,1,2,1]", tiles.getJSONObject(4).getJSONArray("coords").toString());

		// Jana leaves and Eva comes: the grid hands Jana's tile to Eva, tags included
		backend.admin("friend", "user", "1", "friend", "3", "remove", "true");
		// Waits for Jana's tile to go before Eva is added, so the grid really reuses her tile and
		// doesn't just grow.
		await(() -> grid.getChildCount() == 1, 3000);
		backend.admin("friend", "user", "1", "friend", "5");
		await(() -> grid.getChildCount() == 2, 3000);
		assertEquals("[{\"id\":\"2\",\"name\":\"Peter Novak\"},{\"id\":\"5\",\"name\":\"Eva Svoboda\"}]",
				screen("homeScreen").getJSONArray("tiles").getJSONObject(3).getJSONArray("contacts").toString());
		click("contact_5", ContactDetailFragment.class);
		assertEquals("5", ((ContentFragment) frag()).getScreenInfo().getString("contactId"));
		click("home", HomeScreenFragment.class);
		click("apps", AppsChooserFragment.class);
		assertEquals("tasks", screen("appsChooser").getJSONArray("apps").getJSONObject(0).getString("id"));
		click("slot4", AppsChooserFragment.class); // the chooser has slots 0 to 3
		// Click slots count from 0 over tasks, wikipedia, tv, so slot1 opens wikipedia.
		click("slot1", HtmlAppFragment.class);
		assertEquals("wikipedia", screen("htmlApp").getString("appId"));
		click("home", HomeScreenFragment.class);
		click("wikipedia", HtmlAppFragment.class);
		click("home", HomeScreenFragment.class);
		click("tasks", TasksFragment.class);
		click("home", HomeScreenFragment.class);
		click("books", BooksFragment.class);

		// Once the apps setting is gone, the reply lists none of the cleared slots
		click("home", HomeScreenFragment.class);
		click("apps", AppsChooserFragment.class);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("settings_apps").commit();
		// The chooser reloads its apps only on this local broadcast; removing the preference alone
		// changes nothing on screen.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("updatedApps"));
		assertEquals(0, screen("appsChooser").getJSONArray("apps").length());
	}

	private Fragment frag() {
		return host.current().getFragmentManager().findFragmentById(R.id.container);
	}

	/** The home screen tile that holds the view. */
	private static View tile(View view) {
		// The view must sit inside the home grid; the loop stops at the direct child of the
		// CustomGridLayout, which is the tile.
		while (!(view.getParent() instanceof CustomGridLayout)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Whether the drawable is the named resource drawable (resource drawables share their state). */
	private boolean shows(Drawable drawable, String name) {
		// getIdentifier gives 0 for an unknown name, and the method then answers false.
		int id = app().getResources().getIdentifier(name, "drawable", app().getPackageName());
		// Drawables loaded from one resource share a ConstantState, so an identity check tells
		// which resource a view shows; a LayerDrawable or any other built drawable matches none.
		return drawable != null && id != 0 && drawable.getConstantState() == app().getResources().getDrawable(id, null).getConstantState();
	}

	/** The system's sticky battery broadcast with a new state. */
	private void battery(int level, boolean plugged) {
		// Stores the new sticky intent on the battery shadow and broadcasts the same intent to
		// registered receivers; the settle lets the tile redraw.
		ShadowBatteryContextImpl.battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		app().sendBroadcast(ShadowBatteryContextImpl.battery);
		host.settle(200);
	}

	private static String counter(GridView grid, int position, int id) {
		View tile = grid.getChildAt(position);
		// Null while the grid has no child at that position, so await conditions keep polling
		// instead of throwing.
		return tile == null ? null : ((TextView) tile.findViewById(id)).getText().toString();
	}

	private String label(int slot) {
		return ((TextView) host.find("app_slot_" + slot).findViewById(R.id.app_label)).getText().toString();
	}

	/** Asks the tablet for its screen as family member 2 would; returns the reply's info. */
	private JSONObject screen(String name) throws Exception {
		synchronized (state()) {
			// Clears earlier replies under the state's lock, so the wait below can only see the
			// reply to this request.
			state().tablet(UUID).remove("replies");
		}
		backend.admin("emit", "uuid", UUID, "event", "oscar:screen:get", "args", "[{\"requester\":\"2\"}]");
		JSONObject[] data = new JSONObject[1];
		await(() -> {
			synchronized (state()) {
				JSONObject replies = state().tablet(UUID).optJSONObject("replies");
				// Takes the data of the first stored "oscar:screen:get:reply".
				data[0] = replies == null ? null : replies.optJSONArray("oscar:screen:get:reply").optJSONObject(0).optJSONObject("data");
			}
			return data[0] != null;
		}, 3000);
		// Checks which screen answered before handing back only its info object.
		assertEquals(name, data[0].getString("name"));
		return data[0].getJSONObject("info");
	}

	private void click(String clickId, Class<? extends Fragment> opens) throws Exception {
		// The click id travels as the only element of the event's argument array.
		backend.admin("emit", "uuid", UUID, "event", "oscar:screen:click", "args", new JSONArray().put(clickId).toString());
		// Waits for the layout pass as well, so later screen replies and clicks see a measured
		// fragment.
		await(() -> opens.isInstance(frag()) && frag().getView() != null && frag().getView().isLaidOut(), 3000);
	}
}
