/*
 * Next-button handler for the personalise step. It hides the button, shows the spinner, and asks
 * the wizard activity to open a Socket.IO connection whose PersonalizeConnectCallback sends the
 * typed names and later restores the button.
 */
package com.jaltabex.oscarsenior;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

class PersonalizeNextClickListener implements View.OnClickListener{
	final WizardActivity.WizardPersonalizeFragment fragment;
	private final Button nextButton;
	private final ProgressBar waiting;
	private final EditText oscarNameField;
	private final EditText oscarSurnameField;

	PersonalizeNextClickListener(WizardActivity.WizardPersonalizeFragment fragment,
			Button next, ProgressBar wait, EditText name, EditText surname) {
		this.fragment = fragment;
		this.nextButton = next;
		this.waiting = wait;
		this.oscarNameField = name;
		this.oscarSurnameField = surname;
	}
	public void onClick(View v) {
		// With the button hidden first, a second tap cannot start another request while this one
		// is pending.
		nextButton.setVisibility(View.GONE);
		waiting.setVisibility(View.VISIBLE);

		WizardActivity wizActivity = (WizardActivity) fragment.getActivity();
		wizActivity.socketIORequest(new PersonalizeConnectCallback(this, oscarNameField, oscarSurnameField, waiting, nextButton));
	}
}
