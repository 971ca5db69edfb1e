/*
 * Back-button handler on the terms screen; it pops the fragment back stack, returning to whichever
 * screen pushed the terms.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class TermsBackClickListener implements View.OnClickListener{
	final WizardActivity.WizardTermsConditionsFragment fragment;

	TermsBackClickListener(WizardActivity.WizardTermsConditionsFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.getFragmentManager().popBackStack();
	}
}
