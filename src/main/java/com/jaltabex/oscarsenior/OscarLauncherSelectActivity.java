package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.os.Bundle;

/**
 * A second HOME activity that MainActivity enables for a moment, so that Android asks for the
 * default launcher. It has nothing to show and closes at once.
 */
public class OscarLauncherSelectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
