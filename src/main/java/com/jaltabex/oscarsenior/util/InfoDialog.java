package com.jaltabex.oscarsenior.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;

/**
 * Device facts for the battery tile's long press: battery level, connection type, app version and
 * the time since the device started.
 */
public class InfoDialog extends Dialog {

	public InfoDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);

		// ACTION_BATTERY_CHANGED is sticky: registering no receiver returns the latest intent.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra("level", 1);
		int scale = batteryIntent.getIntExtra("scale", 1);
		((TextView) findViewById(R.id.info_battery)).setText((level * 100 / scale) + " %");

		((TextView) findViewById(R.id.info_connection)).setText(ConnectivityInfo.getConnectionType(context));

		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.info_version)).setText(version);

		// h:mm:ss, or mm:ss below an hour
		((TextView) findViewById(R.id.info_uptime)).setText(
				DateUtils.formatElapsedTime(SystemClock.elapsedRealtime() / 1000));

		findViewById(R.id.info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
