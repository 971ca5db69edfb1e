package com.jaltabex.oscarsenior;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.InfoDialog;

/**
 * Grid tile showing battery level, charging state and connection type. A long press opens the info
 * dialog and logs an analytics event.
 */
public class BatteryTile extends GridTile {

	private Context ctx;
	private ImageView batteryIcon;
	private ImageView connectionIcon;
	private int currentBatteryPercent;

	public BatteryTile(Intent batteryIntent, Context context, GridLayout parent, int column, int row) {
		super(context, parent, column, row);
		ctx = context;
		initTile(batteryIntent);
	}

	public BatteryTile(Intent batteryIntent, Context context, GridLayout parent, int column, int row, int spanX, int spanY) {
		super(context, parent, column, row, spanX, spanY);
		ctx = context;
		initTile(batteryIntent);
	}

	private void initTile (Intent batteryIntent) {
		this.setBackgroundResource(R.drawable.bg_skyblue);

		LayoutInflater inflater = LayoutInflater.from(this.ctx);
		View tile = inflater.inflate(R.layout.tile_battery, this);
		batteryIcon = (ImageView) tile.findViewById(R.id.icon_battery);
		// Looking up on this works because inflate attached the layout to this tile.
		connectionIcon = (ImageView) this.findViewById(R.id.icon_connection);

		initializeBatteryStatus(batteryIntent);

		String connType = ConnectivityInfo.getConnectionType(this.ctx);
		setConnectionIcon(connType);

		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				InfoDialog infoDialog = new InfoDialog(BatteryTile.this.ctx);
				infoDialog.show();

				EasyTracker easyTracker = EasyTracker.getInstance(BatteryTile.this.ctx);
				easyTracker.send(MapBuilder.createEvent("UI action", "Button long pressed", "Battery", null).build());
				return true;
			}
		});
	}

	private void initializeBatteryStatus (Intent batteryIntent) {
		// If the extras are missing, both default to 1, which reads as 100%. Any nonzero "plugged"
		// value counts as charging.
		int rawlevel = batteryIntent.getIntExtra("level", 1);
		int scale = batteryIntent.getIntExtra("scale", 1);
		boolean plugged = batteryIntent.getIntExtra("plugged", 0) != 0;

		// For example, level 45 with scale 100 gives 45.0.
		float percent = ((float) rawlevel / scale) * 100;
		setBatteryIcon(percent, plugged);
	}

	public void setBatteryIcon (float percent, boolean charging) {
		// One icon step per 9%, full icon (10) from 99% on
		int iconNumber = 10;
		// The cap keeps the number at 10 or below. Without it, 100 / 9 would give 11. Values from
		// 90 to 98 also give 10.
		if (percent < 99) {
			iconNumber = (int) Math.floor(percent / 9);
		}

		Resources res = this.getResources();
		String packageName = ctx.getPackageName();
		// getIdentifier returns 0 when no drawable with this name exists.
		int id = res.getIdentifier("battery_" + String.valueOf(iconNumber), "drawable", packageName);

		if (charging) {
			// Later layers are drawn on top, so the plug icon overlays the level icon.
			Drawable layers[] = new Drawable[]{ res.getDrawable(id), res.getDrawable(R.drawable.battery_plugged) };
			LayerDrawable layerDrawable = new LayerDrawable(layers);

			batteryIcon.setImageDrawable(layerDrawable);
		} else {
			batteryIcon.setImageResource(id);
		}

		// Truncated, so 45.9 is stored as 45.
		currentBatteryPercent = (int) percent;
	}

	public void setConnectionIcon (String status) {
		Resources res = this.getResources();
		String packageName = ctx.getPackageName();
		// The status string picks the drawable named connection_<status>.
		int id = res.getIdentifier("connection_" + status, "drawable", packageName);

		connectionIcon.setImageResource(id);
	}

	public int getCurrentBatteryPercent () {
		return currentBatteryPercent;
	}
}
