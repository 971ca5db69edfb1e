/*
 * Click handler that asks the registration-check fragment to check whether the user is registered,
 * passing true to that check.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class CheckClickListener implements View.OnClickListener {
	final WizardActivity.WizardRegistrationCheckFragment fragment;

	CheckClickListener(WizardActivity.WizardRegistrationCheckFragment
			fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.checkUserRegistered(true);
	}

}
