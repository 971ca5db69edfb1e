/*
 * Click handler that replaces the register fragment with a new login-or-register fragment in the
 * container, without adding a back stack entry.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class LoginRegisterClickListener implements View.OnClickListener {
	final WizardActivity.WizardRegisterFragment fragment;

	LoginRegisterClickListener(WizardActivity.WizardRegisterFragment
			fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.getFragmentManager().beginTransaction().replace(
				R.id.container, new WizardActivity.WizardLoginRegisterFragment()).commit();
	}
}
