package com.jaltabex.oscarsenior;

import android.content.Context;
import android.content.res.Resources;

/**
 * Build-time configuration of the app, read from the resources (values/bools.xml, values/strings.xml).
 */
public class ConfigManager {

	private Resources res;

	public ConfigManager(Context ctx) {
		this.res = ctx.getResources();
	}

	/**
	 * Lite mode: the app runs as a plain launcher, without root commands.
	 */
	public boolean isLite() {
		return res.getBoolean(R.bool.lite);
	}

	/**
	 * Whether analytics hits are kept back (dry run).
	 */
	public boolean isGADryRun() {
		return res.getBoolean(R.bool.ga_dry_run);
	}

	/**
	 * Whether the app checks for updates itself (daily UpdateCheckReceiver alarm).
	 */
	public boolean isUpdatedManually() {
		return res.getBoolean(R.bool.updated_manually);
	}

	/**
	 * Address of the update APK.
	 */
	public String getUpdateUrl() {
		return res.getString(R.string.update_url);
	}
}
