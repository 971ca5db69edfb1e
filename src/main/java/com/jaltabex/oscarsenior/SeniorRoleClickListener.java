/*
 * Senior role button handler: it marks the wizard activity's user as not junior before the role
 * fragment shows the terms and conditions.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class SeniorRoleClickListener implements View.OnClickListener{
	final WizardActivity.WizardRoleSelectFragment fragment;

	SeniorRoleClickListener(WizardActivity.WizardRoleSelectFragment
			fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		((WizardActivity) fragment.getActivity()).isJuniorUser = false;
		fragment.showTermsConditions();
	}

}
