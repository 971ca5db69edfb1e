/*
 * Next-button handler for the senior name step. It stores the first and second names on the wizard
 * activity before validating them, so they are kept even when rejected, and moves to the primary
 * e-mail fragment only when both are non-empty.
 */
package com.jaltabex.oscarsenior;

import android.view.View;
import android.widget.EditText;

class SeniorNameClickListener implements View.OnClickListener{
	final WizardActivity.WizardSeniorNameFragment fragment;
	private final EditText first;
	private final EditText second;

	SeniorNameClickListener(WizardActivity.WizardSeniorNameFragment
			fragment, EditText first, EditText second) {
		this.fragment = fragment;
		this.first = first;
		this.second = second;
	}
	
	public void onClick(View v) {
		((WizardActivity) fragment.getActivity()).firstName = first.getText().toString();
		((WizardActivity) fragment.getActivity()).secondName = second.getText().toString();
		// Only one error is set per tap: with both fields empty, the first name is flagged, and
		// the second name is flagged on a later tap.
		if(((WizardActivity) fragment.getActivity()).firstName.isEmpty()) {
			first.setError(fragment.getResources().getString(R.string.first_empty));
		} else if (((WizardActivity) fragment.getActivity()).secondName.isEmpty()) {
			second.setError(fragment.getResources().getString(R.string.second_empty));
		} else {
			// The swap is added to the back stack, so Back returns to the name form.
			fragment.getFragmentManager().beginTransaction().replace(
					R.id.container, new WizardActivity.WizardPrimaryEmailFragment()).addToBackStack(null).commit();
		}
	}

}
