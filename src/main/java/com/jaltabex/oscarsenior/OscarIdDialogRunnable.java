/*
 * Runnable that asks the welcome fragment to show its Oscar ID dialog each time it is run.
 */
package com.jaltabex.oscarsenior;

class OscarIdDialogRunnable implements Runnable {
	final WizardActivity.WizardWelcomeFragment fragment;

	OscarIdDialogRunnable(WizardActivity.WizardWelcomeFragment
			fragment) {
		this.fragment = fragment;
	}
	
	public void run() {
		fragment.showOscarIdDialog();
	} 
}
