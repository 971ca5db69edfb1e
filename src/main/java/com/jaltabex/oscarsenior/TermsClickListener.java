/*
 * Click handler on the welcome screen that puts a new terms fragment in the container and adds it
 * to the back stack, so popping returns here.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class TermsClickListener implements View.OnClickListener {
	final WizardActivity.WizardWelcomeFragment fragment;

	TermsClickListener(WizardActivity.WizardWelcomeFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.getFragmentManager().beginTransaction().replace(
				R.id.container, new WizardActivity.WizardTermsConditionsFragment()).addToBackStack(null).commit();
	}
}
