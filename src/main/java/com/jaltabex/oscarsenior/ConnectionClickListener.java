/*
 * Click handler that replaces the welcome fragment in the container with the connection fragment
 * that the welcome fragment keeps.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class ConnectionClickListener implements View.OnClickListener {
	final WizardActivity.WizardWelcomeFragment fragment;

	ConnectionClickListener(WizardActivity.WizardWelcomeFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		// The swap is added to the back stack, so Back restores the welcome screen.
		fragment.getFragmentManager().beginTransaction().replace(
				R.id.container, fragment.connectionFragment).addToBackStack(null).commit();
	}

}
