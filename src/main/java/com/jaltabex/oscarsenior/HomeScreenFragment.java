/*
 * Builds the home screen as a grid of tiles, but only after the inflated grid has been measured,
 * and then keeps those tiles in step with broadcasts. onCreateView inflates the grid and adds a
 * one-shot layout listener. That listener initializes the grid with its measured height, publishes
 * the panel and tile heights to MainActivity, and calls initGrid. initGrid creates every tile,
 * places the tasks, books and apps buttons according to the saved template, and registers the
 * receivers that onDestroy later unregisters. getScreenInfo reports the current tiles and their
 * grid coordinates as JSON.
 */
package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.CustomGridLayout;
import com.jaltabex.oscarsenior.util.LoudReader;
import com.jaltabex.oscarsenior.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen showing with time, contacts, wikipedia and other buttons config. in Settings
 */
public class HomeScreenFragment extends ContentFragment {
	
	/**
	 * Margin value between the tiles
	 */
	private int margin = MainActivity.margin;
	
	/**
	 * Inflated root layout; it stays null until onCreateView runs, and the template receiver
	 * checks for that before repositioning buttons.
	 */
	private CustomGridLayout grid;
	
	/**
	 * Time and date tile
	 */
	private TimeTile timeTile;
	
	/**
	 * Wikipedia button in the home screen
	 */
	private ButtonTile wikiButton;
	
	/**
	 * Battery tile
	 */
	private BatteryTile batteryTile;
	
	/**
	 * ButtonTile for the tasks
	 */
	private ButtonTile tasksButton;	
	
	/**
	 * ButtonTile for the books
	 */
	private ButtonTile booksButton;
	
	/**
	 * ButtonTile for the apps
	 */
	private ButtonTile appsButton;
	
	/**
	 * Grid with contact tiles
	 */
	private ContactsGridTile contactsGridTile;
	
	/**
	 * key for settings with icons to show setting
	 */
	final private static String KEY_ICONS = "settings_icons";

	/**
	 * Inside the anonymous layout listener, `this` is the listener, so this field is how the
	 * fragment itself reaches grid.init.
	 */
	private HomeScreenFragment thisFragment;
	
	final static String TASKS_BUTTON = "tasks_button";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thisFragment = this;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Home Screen");
	}
	
	/**
	 * Refresh texts
	 */
	@Override
	public void refreshTexts() {		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		grid = (CustomGridLayout) inflater.inflate(R.layout.fragment_home_screen,
				container, false);
		
		LoudReader.clear();
		// Tile sizes depend on the grid's measured height, which is unknown until the first layout
		// pass, so tile creation waits for it. The listener removes itself first so that later
		// layout passes don't rebuild the tiles and register the receivers a second time.
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {				
				ViewTreeObserver obs = grid.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older devices
				// offer only the deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			        obs.removeOnGlobalLayoutListener(this);
			    } else {
			    	obs.removeGlobalOnLayoutListener(this);
			    }				
				// grid.init must run before the heights are read from the grid, and the heights
				// are published before initGrid, which is the same order redrawTiles uses before
				// resizing.
				grid.init(thisFragment, grid.getMeasuredHeight(), margin);	
				MainActivity.topPanelHeight = grid.getTopPanelHeight();
				MainActivity.homeTileHeight = grid.getHomeTileHeight();
				initGrid();				
			}
		});
		
		return grid;
	}

	/**
	 * Republishes the grid's heights and resizes each tile that exists. The null checks cover
	 * calls made before the first layout pass has created the tiles. The contact icon count comes
	 * from the default preferences and falls back to 4 when unset.
	 */
	public void redrawTiles() {
		MainActivity.topPanelHeight = grid.getTopPanelHeight();
		MainActivity.homeTileHeight = grid.getHomeTileHeight();
		if (timeTile != null) {
			timeTile.resize();
		}
		if (wikiButton != null) {
			wikiButton.resize();
		}
		if (tasksButton != null) {
			tasksButton.resize();
		}
		if (booksButton != null) {
			booksButton.resize();
		}
		if (appsButton != null) {
			appsButton.resize();
		}
		if (batteryTile != null) {
			batteryTile.resize();
		}
		if (contactsGridTile != null) {
			contactsGridTile.resize();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			contactsGridTile.updateIcons(prefs.getInt(KEY_ICONS, 4));
		}
	}
	
	/**
	 * Creates home screen from a grid layout
	 */
	private void initGrid() {
		// The four numbers match what getScreenInfo reports as col, row, colSpan and rowSpan, so
		// the time tile occupies columns 0–1 of row 0. The fixed tiles' positions are repeated
		// literally in getScreenInfo and must be changed in both places.
		timeTile = new TimeTile(getActivity(), grid, 0, 0, 2, 1);
				
		wikiButton = new ButtonTile(getActivity(), grid, 2, 0);
		wikiButton.setBackgroundResource(R.drawable.bg_green);
		wikiButton.setHeading("Wikipedia");
		wikiButton.setIcon(R.drawable.ic_app_wiki);
		wikiButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the Wikipedia HTML screen in place of the current container content. The
				// header fill and border are given both as a drawable and as colour strings.
				HtmlAppFragment fragment = HtmlAppFragment.newInstance("wikipedia", new JSONObject());
				fragment.setHeading("Wikipedia");
				GradientDrawable background = new GradientDrawable();
				background.setCornerRadius(0);
			    background.setColor(Color.parseColor("#00A600"));
			    background.setStroke((int) getActivity().getResources().getDimension(R.dimen.background_border_width), Color.parseColor("#00B800"));
				fragment.setHeaderBackground(background);
				fragment.setHeaderBackgroundColor("#00A600");
				fragment.setHeaderBorderColor("#00B800");
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.container, fragment)
						.commit();				
			}
		});
		
		// Registering for the sticky ACTION_BATTERY_CHANGED broadcast returns the latest battery
		// intent right away, so the tile starts with a real state; the receiver then delivers
		// later updates.
		Intent batteryStatus = getActivity().registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		batteryTile = new BatteryTile(batteryStatus, getActivity(), grid, 3, 0);
		
		SettingsManager sm = new SettingsManager(getActivity());
		
		// The contacts tile covers columns 0–1 of rows 1–2, and its initial icon count comes from
		// SettingsManager.
		contactsGridTile = new ContactsGridTile(sm.getIcons(), getActivity(), grid, 0, 1, 2, 2);
		
		// The template decides how the three buttons fill columns 2–3 of rows 1–2. All three are
		// created even when hidden, so setTemplate, getScreenInfo and the remote-click receiver
		// never meet null buttons. For example, template 1 makes tasks a 2×2 block and hides books
		// and apps. Template 0 or any unknown value gives tasks across row 1 and books and apps as
		// single cells in row 2. This switch must stay in line with setTemplate.
		switch (sm.getTemplate()) {
		case 1:
			tasksButton = new ButtonTile(getActivity(), grid, 2, 1, 2, 2);
			booksButton = new ButtonTile(getActivity(), grid, 2, 2);
			booksButton.setVisibility(View.GONE);
			appsButton = new ButtonTile(getActivity(), grid, 3, 2);
			appsButton.setVisibility(View.GONE);
			break;
		case 2:
			tasksButton = new ButtonTile(getActivity(), grid, 2, 1, 2, 1);
			booksButton = new ButtonTile(getActivity(), grid, 2, 2);
			booksButton.setVisibility(View.GONE);
			appsButton = new ButtonTile(getActivity(), grid, 2, 2, 2, 1);
			break;
		case 3:
			tasksButton = new ButtonTile(getActivity(), grid, 2, 1, 2, 1);
			booksButton = new ButtonTile(getActivity(), grid, 2, 2, 2, 1);
			appsButton = new ButtonTile(getActivity(), grid, 3, 2);
			appsButton.setVisibility(View.GONE);
			break;
		default:
			tasksButton = new ButtonTile(getActivity(), grid, 2, 1, 2, 1);
			booksButton = new ButtonTile(getActivity(), grid, 2, 2);
			appsButton = new ButtonTile(getActivity(), grid, 3, 2);			
			break;
		}		
				
		tasksButton.setBackgroundResource(R.drawable.bg_orange);
		tasksButton.setHeading(R.string.heading_app_tasks);
		tasksButton.setIcon(R.drawable.ic_app_tasks);
		tasksButton.setTag(TASKS_BUTTON);
		tasksButton.setId(R.id.tasks_list);
		tasksButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.container, TasksFragment.newInstance(false))
						.commit();
			}
		});
		
		booksButton.setBackgroundResource(R.drawable.bg_green);
		booksButton.setHeading(R.string.heading_books); 
		booksButton.setIcon(R.drawable.ic_books);
		booksButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.container, new BooksFragment())
						.commit();				
			}
		});
		
		appsButton.setBackgroundResource(R.drawable.bg_orange);
		appsButton.setHeading(R.string.heading_apps_short); 
		appsButton.setIcon(R.drawable.ic_applications);		
		appsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.container, new AppsChooserFragment())
						.commit();				
			}
		});

		// Registration comes last because the receivers use batteryTile, contactsGridTile and the
		// buttons without null checks.
		registerReceivers();
	}
	
	@Override
	public void onDestroy() {
		// All unregistrations share one try. Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, which happens when
		// the layout pass never reached initGrid. A non-null batteryTile shows that the battery
		// receiver was registered.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onConnectedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onDisconnectedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(adjustTemplateReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(adjustIconsReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteClickReceiver);
			if (batteryTile != null) {
				getActivity().unregisterReceiver(batteryInfoReceiver);
			}			
			getActivity().unregisterReceiver(connectionChangeReceiver);
		}
		catch (IllegalArgumentException e) {			
		}
		super.onDestroy();
	}
	
	private void registerReceivers() {
		// Connectivity changes come as a system broadcast on the Activity; the other five actions
		// are in-app broadcasts sent through LocalBroadcastManager.
		getActivity().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onConnectedReceiver, new IntentFilter("connectedIntent"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onDisconnectedReceiver, new IntentFilter("disconnectedIntent"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(adjustTemplateReceiver, new IntentFilter("adjustTemplate"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(adjustIconsReceiver, new IntentFilter("adjustIcons"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remoteClickReceiver, new IntentFilter("clickScreen"));
	}

	/**
	 * BroadcastReceiver for battery info
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		    // The defaults of 1 keep the division away from zero when the extras are missing. For
		    // example, level 45 and scale 100 give 0.45, which becomes 45.0. Any non-zero
		    // EXTRA_PLUGGED value, whatever the power source, counts as charging.
		    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
		    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		    boolean isCharging = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
		    
		    float batteryPct = level / (float) scale;
		    batteryPct = batteryPct * 100;
		    
			batteryTile.setBatteryIcon(batteryPct, isCharging);
		}
	};

	/**
	 * BroadcastReceiver for connected with server intent 
	 */	
	private BroadcastReceiver onConnectedReceiver = new BroadcastReceiver() {				
			@Override
			public void onReceive(Context context, Intent intent) {
			    // Sent when the server connection is up: the contacts cursor is reloaded and the
			    // plain connection-type icon is shown.
			    String connectionType = ConnectivityInfo.getConnectionType(context);
			    contactsGridTile.swapCursor();
			    batteryTile.setConnectionIcon(connectionType);
			}
	};
	
	private BroadcastReceiver onDisconnectedReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String connectionType = ConnectivityInfo.getConnectionType(context);
		    // With no network the icon name is used as is; otherwise the network type gets the
		    // "_unr" suffix to mark that the server is not reached.
		    if (connectionType.equals("none")) { 
		    	batteryTile.setConnectionIcon(connectionType);
		    }
		    else {
			    batteryTile.setConnectionIcon(connectionType + "_unr");		    
		    }
		}
	};	
	
	/**
	 * BroadcastReceiver for connection change
	 */
	private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
		    String connectionType = ConnectivityInfo.getConnectionType(context);
		    if (connectionType.equals("none")) { 
		    	batteryTile.setConnectionIcon(connectionType);
		    }
		    else {
				// Here the server state is read from the static
				// SocketConnectionService.isConnected flag rather than from a broadcast, choosing
				// between the plain and the "_unr" icon.
				if (SocketConnectionService.isConnected) {
					batteryTile.setConnectionIcon(connectionType);
				}
				else {
				    batteryTile.setConnectionIcon(connectionType + "_unr");
				}
		    }
		    
		    // Notifying the contacts URI lets any observer of that URI reload its contact data
		    // after the network change.
		    getActivity().getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);					
		}
	};		
	
	private BroadcastReceiver adjustTemplateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "value" extra gives 0, which setTemplate treats like any unknown template
			// and so uses the default layout.
			int template = intent.getIntExtra("value", 0);
			if (grid != null) {
				setTemplate(template);
			}
		}
	};
	
	private BroadcastReceiver adjustIconsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extra falls back to 4 icons, the same default redrawTiles reads from
			// preferences.
			int count = intent.getIntExtra("value", 4);
			if (contactsGridTile != null) {
				contactsGridTile.updateIcons(count);
			}
		}
	};
	
	private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Buttons that the current template hides are not clicked, so remote clicks reach only
			// what is on screen.
			String clickId = intent.getStringExtra("clickId");
			if (clickId.equals("wikipedia")) {
				wikiButton.performClick();
			}
			else if (clickId.equals("tasks")) {
				if (tasksButton.getVisibility() == View.VISIBLE)
					tasksButton.performClick();
			}
			else if (clickId.equals("apps")) {
				if (appsButton.getVisibility() == View.VISIBLE) {
					appsButton.performClick();
				}
			}
			else if (clickId.equals("books")) {
				if (booksButton.getVisibility() == View.VISIBLE) {
					booksButton.performClick();
				}
			} else if (clickId.startsWith("contact_")) {
				// A clickId such as "contact_42" yields "42", which is compared with each tile's
				// TAG_CONTACT_ID as a string. Only the GridView's current child views are
				// searched, and the first match is clicked.
				String contactId = clickId.substring("contact_".length());
				GridView g = contactsGridTile.getGrid();
				for (int i = 0; i < g.getChildCount(); i++) {
				   View tile = g.getChildAt(i);
				   if (tile != null) {
					   if (tile.getTag(R.id.TAG_CONTACT_ID) != null &&
							tile.getTag(R.id.TAG_CONTACT_ID).toString().equals(contactId)) {
						   tile.performClick();
						   break;
					   }
				   }
				}
			}
		}
	};
	
	@Override
	public String getScreenName() {
		return "homeScreen";
	}
	
	@Override
	public JSONObject getScreenInfo() {
		// Produces {"tiles":[{"id":…,"coords":[col,row,colSpan,rowSpan]},…]}, with "level" added
		// to the battery entry and "icons" and "contacts" added to the contacts entry. The fixed
		// tiles use literal coordinates. The buttons report their current placement, only when
		// visible, in the order tasks, apps, books.
		JSONObject obj = new JSONObject();
		JSONArray tiles = new JSONArray();

		tiles.put(getTileInfo("time", 0, 0, 2, 1));
		tiles.put(getTileInfo("wikipedia", 2, 0));
		JSONObject battery = getTileInfo("battery", 3, 0);
		try {
			battery.put("level", batteryTile.getCurrentBatteryPercent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tiles.put(battery);
		JSONObject contacts = getTileInfo("contacts", 0, 1, 2, 2);
		try {
			SettingsManager sm = new SettingsManager(getActivity());
			contacts.put("icons", sm.getIcons());
			JSONArray visibleContacts = contactsGridTile.getVisibleContacts();
			contacts.put("contacts", visibleContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tiles.put(contacts);


		if (tasksButton.getVisibility() == View.VISIBLE) {
			tiles.put(getTileInfo("tasks", tasksButton.getCol(), tasksButton.getRow(), tasksButton.getColSize(), tasksButton.getRowSize()));
		}
		if (appsButton.getVisibility() == View.VISIBLE) {
			tiles.put(getTileInfo("apps", appsButton.getCol(), appsButton.getRow(), appsButton.getColSize(), appsButton.getRowSize()));
		}
		if (booksButton.getVisibility() == View.VISIBLE) {
			tiles.put(getTileInfo("books", booksButton.getCol(), booksButton.getRow(), booksButton.getColSize(), booksButton.getRowSize()));
		}
		
		try {
			obj.put("tiles", tiles);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	/**
	 * Builds one tile entry. A JSONException is only printed, so the entry may come back
	 * incomplete.
	 */
	private JSONObject getTileInfo(String id, int col, int row, int colSpan, int rowSpan) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			JSONArray coords = new JSONArray();
			coords.put(col).put(row).put(colSpan).put(rowSpan);
			obj.put("coords", coords);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Defaults to a 1×1 span: ("wikipedia", 2, 0) gives coords [2,0,1,1].
	 */
	private JSONObject getTileInfo(String id, int col, int row) {
		return getTileInfo(id, col, row, 1, 1);
	}

	/**
	 * Applies the same placements as the switch in initGrid, but to the existing buttons. The
	 * refresh calls at the end make each button take on its new position.
	 */
	private void setTemplate(int template) {
		switch (template) {
		case 1:
			tasksButton.reposition(2, 1, 2, 2);
			booksButton.reposition(2, 2);
			booksButton.setVisibility(View.GONE);
			appsButton.reposition(3, 2);
			appsButton.setVisibility(View.GONE);
			break;
		case 2:
			tasksButton.reposition(2, 1, 2, 1);
			booksButton.reposition(2, 2);
			booksButton.setVisibility(View.GONE);
			appsButton.reposition(2, 2, 2, 1);
			break;
		case 3:
			tasksButton.reposition(2, 1, 2, 1);
			booksButton.reposition(2, 2, 2, 1);
			appsButton.reposition(3, 2);
			appsButton.setVisibility(View.GONE);
			break;
		default:
			tasksButton.reposition(2, 1, 2, 1);
			booksButton.reposition(2, 2);
			appsButton.reposition(3, 2);
			break;
		}
		tasksButton.refresh();
		booksButton.refresh();
		appsButton.refresh();
	}		
}
