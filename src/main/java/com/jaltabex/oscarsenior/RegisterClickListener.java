/*
 * Handles the register button. It reads six fields from the root view and checks all of them, so
 * each faulty field gets its own error. Only if every check passes does it post the name, surname,
 * e-mail and password through Ion to the wizard register endpoint, showing a spinner in place of
 * the button meanwhile. A reply of "OK" moves to a registration-check fragment built for that
 * e-mail. "EXISTS" flags the e-mail field and clears its retype field. Anything else, including a
 * failed request with a null result, restores the button and shows a failure toast.
 */
package com.jaltabex.oscarsenior;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarsenior.util.SettingsManager;

class RegisterClickListener implements View.OnClickListener {
	final WizardActivity.WizardRegisterFragment fragment;
	private final View root;
	private final Button registerButton;
	private final ProgressBar registerWaiting;

	RegisterClickListener(WizardActivity.WizardRegisterFragment fragment,
			View root, Button registerButton, ProgressBar registerWaiting) {
		this.fragment = fragment;
		this.root = root;
		this.registerButton = registerButton;
		this.registerWaiting = registerWaiting;
	}
	
	public void onClick(View v) {
		String name = ((EditText) root.findViewById(R.id.register_name)).getText().toString();
		String surname = ((EditText) root.findViewById(R.id.register_surname)).getText().toString();
		String email = ((EditText) root.findViewById(R.id.register_email)).getText().toString();
		String confirmedEmail = ((EditText) root.findViewById(R.id.register_email_retype)).getText().toString();
		String password = ((EditText) root.findViewById(R.id.register_password)).getText().toString();
		String confirmedPassword = ((EditText) root.findViewById(R.id.register_password_retype)).getText().toString();
		
		// Each check below runs even after an earlier one fails, so one tap reports every faulty
		// field at once.
		boolean isCorrect = true;

		if (name == null || name.isEmpty()) {
			((EditText) root.findViewById(R.id.register_name)).setError("Name must not be empty");
			isCorrect = false;
		}
		if (surname == null || surname.isEmpty()) {
			((EditText) root.findViewById(R.id.register_surname)).setError("Surname must not be empty");
			isCorrect = false;
		}
		if (email == null || email.isEmpty() || !email.matches(".+@.+[.][a-z]+")) {
			((EditText) root.findViewById(R.id.register_email)).setError("Wrong e-mail value");
			isCorrect = false;
		}
		if (!confirmedEmail.equals(email)) {
			((EditText) root.findViewById(R.id.register_email_retype)).setError("E-mails must match");
			isCorrect = false;
		}
		// At least six characters are required: abcde fails and abcdef passes.
		if (password == null || password.length() < 6) {
			((EditText) root.findViewById(R.id.register_password)).setError("Password is too short");
			isCorrect = false;
		}
		if (!confirmedPassword.equals(password)) {
			((EditText) root.findViewById(R.id.register_password_retype)).setError("Passwords must match");
			isCorrect = false;
		}
		
		if (isCorrect) {
			registerButton.setVisibility(View.GONE);
			registerWaiting.setVisibility(View.VISIBLE);
			
			String server = "https://primary.host.example:443";
			SettingsManager manager = new SettingsManager(fragment.getActivity());
			// Local server is used instead when enabled in settings
			if (manager.isLocalServer()) {
				server = "http://local.host.example:4321";
			}
			
			Ion.with(fragment.getActivity()).load(server+"/wizard/register")
					.setBodyParameter("user[first]", name)
					.setBodyParameter("user[second]", surname)
					.setBodyParameter("user[email]", email)
					.setBodyParameter("user[password]", password).asString()
					.setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {
					// Ion may call back after the user has left this screen; this check stops
					// getFragmentManager and the views from being used on a detached fragment.
					if (!fragment.isAdded()) {
						return;
					}
					if ("OK".equals(result)) {
						fragment.getFragmentManager().beginTransaction().replace(
								R.id.container, WizardActivity.WizardRegistrationCheckFragment.newInstance(email)).commit();
					} else if ("EXISTS".equals(result)) {
						// Only the failure branches bring the button back; on success the whole
						// form is replaced instead.
						registerWaiting.setVisibility(View.GONE);
						registerButton.setVisibility(View.VISIBLE);
				
						((EditText) root.findViewById(R.id.register_email)).setError("User with this e-mail already exists");
						((EditText) root.findViewById(R.id.register_email)).requestFocus();
						((EditText) root.findViewById(R.id.register_email_retype)).setText("");
					} else {
						registerWaiting.setVisibility(View.GONE);
						registerButton.setVisibility(View.VISIBLE);
			
						Toast.makeText(fragment.getActivity(),
								"Registration failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
