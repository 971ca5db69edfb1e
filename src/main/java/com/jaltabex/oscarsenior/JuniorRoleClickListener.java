/*
 * Junior role button handler: it marks the wizard activity's user as junior before the role
 * fragment shows the terms and conditions.
 */
package com.jaltabex.oscarsenior;

import android.view.View;

class JuniorRoleClickListener implements View.OnClickListener{
	final WizardActivity.WizardRoleSelectFragment fragment;

	JuniorRoleClickListener(WizardActivity.WizardRoleSelectFragment
			fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		((WizardActivity) fragment.getActivity()).isJuniorUser = true;
		fragment.showTermsConditions();
	}

}
