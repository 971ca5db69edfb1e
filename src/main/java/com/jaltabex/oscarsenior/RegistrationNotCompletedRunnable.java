/*
 * Runnable posted to the UI thread when the registration check reports the account as not
 * completed yet: it hides the fragment's spinner, shows the check button again and shows a toast.
 */
package com.jaltabex.oscarsenior;

import android.view.View;
import android.widget.Toast;

class RegistrationNotCompletedRunnable implements Runnable{
	final WizardActivity.WizardRegistrationCheckFragment fragment;

	RegistrationNotCompletedRunnable(WizardActivity.WizardRegistrationCheckFragment
			fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.waiting.setVisibility(View.GONE);
		fragment.checkButton.setVisibility(View.VISIBLE);
		
		Toast.makeText(fragment.getActivity(),
				"Registration was not completed yet", Toast.LENGTH_LONG).show();
	} 
	
}
