/*
 * Click handler that replaces the register fragment with a new login fragment, without a back
 * stack entry, so Back does not return to the register form.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
	final WizardActivity.WizardRegisterFragment fragment;

	LoginClickListener(WizardActivity.WizardRegisterFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.getFragmentManager().beginTransaction().replace(
				R.id.container, new WizardActivity.WizardLoginFragment()).commit();
	}

}
