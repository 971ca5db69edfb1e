/*
 * Shows the contacts table in a GridView, fed either by the Activity's LoaderManager through a
 * CursorLoader or by a synchronous query in swapCursor(). Each constructor builds the adapter and
 * starts the loader before it inflates the layout, so initTile has an adapter to attach. A local
 * "contactsOrderUpdated" broadcast restarts the loader, which makes onCreateLoader read the order
 * setting again. queriedCursor tracks only cursors this class queried itself, so that they are
 * closed when swapped out while loader cursors are left alone.
 */
package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contacts tile that shows a GridView fed by a CursorLoader over CONTENT_URI_CONTACTS. The
 * Context must be an Activity, because the code casts it to reach the LoaderManager.
 */
public class ContactsGridTile extends GridTile implements LoaderManager.LoaderCallbacks<Cursor> {

	private Context ctx;
	private ContactsCursorAdapter adapter;
	private GridView contactsGrid;
	/**
	 * Loaders are scoped to the Activity, so anything else in the same Activity that uses id 1
	 * shares this slot.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * The cursor swapCursor() queried itself. The loader does not own it, so it is closed here when
	 * it is swapped out.
	 */
	private Cursor queriedCursor;

    public ContactsGridTile(int icons, Context context, GridLayout parentGrid, int col, int row) {
        super(context, parentGrid, col, row);
        ctx = context;
		// initLoader must come first: initTile hands adapter to the grid and calls
		// adapter.getCount(), which would throw while adapter is still null.
		initLoader();
        initTile(icons);
		// Registered only in the constructors and unregistered in onDetachedFromWindow.
		LocalBroadcastManager.getInstance(context).registerReceiver(contactsOrderReceiver, new IntentFilter("contactsOrderUpdated"));
    }
    
    public ContactsGridTile(int icons, Context context, GridLayout parentGrid, int col, int row, int colSize, int rowSize) {
        super(context, parentGrid, col, row, colSize, rowSize);
        ctx = context;
		initLoader();
        initTile(icons);
		LocalBroadcastManager.getInstance(context).registerReceiver(contactsOrderReceiver, new IntentFilter("contactsOrderUpdated"));
    }
    
    private void initTile(int icons) {
    	Log.d("contactsGrid", "initTile");
		LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(R.layout.tile_contacts_grid, this);
        
        contactsGrid = (GridView)findViewById(R.id.contacts_grid);
        // An icons value of 4 gives two columns; any other value gives three.
        contactsGrid.setNumColumns(icons == 4 ? 2 : 3);
        
        contactsGrid.setAdapter(adapter);
    	Log.d("contactsGrid", "initTile adapter.count: " + adapter.getCount());
    }
    
    private void initLoader() {
    	Log.d("contactsGrid", "initLoader");
        SettingsManager sm = new SettingsManager(ctx);
		adapter = new ContactsCursorAdapter(ctx, sm.getIconsAnimated());
    	Log.d("contactsGrid", "initLoader adapter.count: " + adapter.getCount());
		// initLoader alone would reuse a loader already registered under this id, so it is
		// destroyed first to make onCreateLoader build a fresh query for the new adapter.
		Loader<Cursor> loader = ((Activity)ctx).getLoaderManager().getLoader(LOADER_ID);
		if (loader != null) {
			((Activity)ctx).getLoaderManager().destroyLoader(LOADER_ID);
		}
		((Activity)ctx).getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    public void updateIcons(int icons) {
    	Log.d("contactsGrid", "updateIcons");
    	if (contactsGrid != null) {
            // The grid lets go of the old adapter before initLoader replaces it; the restarted
            // loader then fills the new one through onLoadFinished. Nothing happens if the grid
            // was never inflated.
            contactsGrid.setAdapter(null);
            contactsGrid.setNumColumns(icons == 4 ? 2 : 3);
            initLoader();
            contactsGrid.setAdapter(adapter);
    	}
    }
    
    public JSONArray getVisibleContacts() {
    	JSONArray result = new JSONArray();
    	if (contactsGrid != null) {
	    	int first = contactsGrid.getFirstVisiblePosition();
	    	int last = contactsGrid.getLastVisiblePosition();
	    	int pos = 0;
	    	// getChildAt counts from the first visible child, so pos runs from 0 while i runs over
	    	// adapter positions; for example, first 6 and last 11 read children 0 to 5.
	    	for (int i = first; i <= last; i++) {
	    		View contactView = contactsGrid.getChildAt(pos++);
	    		if (contactView != null) {
	    			String id = contactView.getTag(R.id.TAG_CONTACT_ID).toString();
	    			String name = contactView.getTag(R.id.TAG_CONTACT_NAME).toString();
	        		try {
	    				JSONObject contact = new JSONObject().put("id", id).put("name", name);
	    				result.put(contact);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}    	
    	}
    	return result;
    }
    
    public GridView getGrid() {
    	return contactsGrid;
    }
    
    // LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// "first" sorts by the first column, "date" passes no ORDER BY, and "second" or any other
    	// value sorts by the second column ascending.
    	String orderBy = DatabaseHelper.COLUMN_CONTACTS_SECOND + " ASC";
        SettingsManager sm = new SettingsManager(ctx);
        String orderSettings = sm.getContactsOrderBy();
        if (orderSettings.equals("first")) {
        	orderBy = DatabaseHelper.COLUMN_CONTACTS_FIRST + " ASC";
        }
        else if (orderSettings.equals("second")) {
        	orderBy = DatabaseHelper.COLUMN_CONTACTS_SECOND + " ASC";
        }
        else if (orderSettings.equals("date")) {
        	orderBy = null;
        }
		String[] projection = new String[] {DatabaseHelper.COLUMN_CONTACTS_ID, DatabaseHelper.COLUMN_CONTACTS_USERID, DatabaseHelper.COLUMN_CONTACTS_FIRST, DatabaseHelper.COLUMN_CONTACTS_SECOND, DatabaseHelper.COLUMN_CONTACTS_ONLINE, DatabaseHelper.COLUMN_CONTACTS_MISSED};
		// No selection is given, so every contacts row is loaded.
		return new CursorLoader(ctx, DatabaseContentProvider.CONTENT_URI_CONTACTS, projection, null, null, orderBy);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	if (loader.getId() == LOADER_ID) {
        	Log.d("contactsGrid", "onLoadFinished count: " + cursor.getCount());
			cursor.setNotificationUri(ctx.getContentResolver(), DatabaseContentProvider.CONTENT_URI_CONTACTS);
			// An old loader cursor is not closed here because the LoaderManager owns loader cursors.
			if (adapter.swapCursor(cursor) == queriedCursor && queriedCursor != null) {
				queriedCursor.close();
				queriedCursor = null;
			}
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	if (loader.getId() == LOADER_ID) {
    		// The adapter drops its reference so that it does not read the cursor the loader is
    		// about to release.
    		adapter.swapCursor(null);
    	}
    }
    
    /**
     * Queries synchronously on the calling thread and bypasses the loader. It uses the same order
     * rules as onCreateLoader. The cursor the adapter held before is closed only when this method
     * queried it, because the LoaderManager owns loader cursors.
     */
    public void swapCursor() {
    	Log.d("contacts restart", "restartLoader");
    	String orderBy = DatabaseHelper.COLUMN_CONTACTS_SECOND + " ASC";
        SettingsManager sm = new SettingsManager(ctx);
        String orderSettings = sm.getContactsOrderBy();
        if (orderSettings.equals("first")) {
        	orderBy = DatabaseHelper.COLUMN_CONTACTS_FIRST + " ASC";
        }
        else if (orderSettings.equals("second")) {
        	orderBy = DatabaseHelper.COLUMN_CONTACTS_SECOND + " ASC";
        }
        else if (orderSettings.equals("date")) {
        	orderBy = null;
        }
        Cursor newCursor = ctx.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS, new String[] {DatabaseHelper.COLUMN_CONTACTS_ID, DatabaseHelper.COLUMN_CONTACTS_USERID, DatabaseHelper.COLUMN_CONTACTS_FIRST, DatabaseHelper.COLUMN_CONTACTS_SECOND, DatabaseHelper.COLUMN_CONTACTS_ONLINE, DatabaseHelper.COLUMN_CONTACTS_MISSED}, null, null, orderBy);
		newCursor.setNotificationUri(ctx.getContentResolver(), DatabaseContentProvider.CONTENT_URI_CONTACTS);
        if (adapter == null) {
        	adapter = new ContactsCursorAdapter(ctx, sm.getIconsAnimated());
        }
        // Two manual refreshes in a row close the first refresh's cursor; a loader cursor that is
        // swapped out here is left open.
        if (adapter.swapCursor(newCursor) == queriedCursor && queriedCursor != null) {
        	queriedCursor.close();
        }
        queriedCursor = newCursor;
    }
	
	/**
	 * restartLoader discards the current loader and calls onCreateLoader again, so a changed order
	 * setting takes effect.
	 */
	private BroadcastReceiver contactsOrderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((Activity)ctx).getLoaderManager().restartLoader(LOADER_ID, null, ContactsGridTile.this);
		}
	};
	
	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(contactsOrderReceiver);
		super.onDetachedFromWindow();
	}
	
}
