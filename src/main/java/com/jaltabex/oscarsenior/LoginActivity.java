package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes the wizard's end on to MainActivity: starts it with this intent's extras (e.g.
 * WizardActivity.FROM_WIZARD) and closes.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
