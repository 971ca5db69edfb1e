/*
 * Validates the e-mail typed on the primary e-mail step, then uses Ion to post it with the stored
 * first and second names and the device's ANDROID_ID to the wizard remote-create endpoint. The
 * typed e-mail is written to the activity's email field before validation, so it is kept even when
 * rejected. When the reply is exactly "OK", the callback shows a success toast, switches to the
 * shared number-pad fragment, and saves the first-run flag, unlock gesture, unlock password and
 * registration details through SettingsManager. Any other reply, including a failed request with a
 * null result, shows a retry toast.
 */
package com.jaltabex.oscarsenior;

import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarsenior.util.NumPadFragment;
import com.jaltabex.oscarsenior.util.SettingsManager;

class EmailSubmitClickListener implements View.OnClickListener{
	final WizardActivity.WizardPrimaryEmailFragment fragment;
	private final EditText emailView;
	private final Context ctx;

	EmailSubmitClickListener(WizardActivity.WizardPrimaryEmailFragment fragment,
			EditText emailView, Context ctx) {
		this.fragment = fragment;
		this.emailView = emailView;
		this.ctx = ctx;
	}
	
	public void onClick(final View v) {
		WizardActivity wizActivity = (WizardActivity) fragment.getActivity();
		wizActivity.email = emailView.getText().toString();
		if (wizActivity.email.isEmpty() ||
				!Patterns.EMAIL_ADDRESS.matcher(wizActivity.email).matches()) {
			emailView.setError(fragment.getResources().getString(R.string.email_valid));
		} else {
			String server = "https://primary.host.example:443";
			SettingsManager manager = new SettingsManager(fragment.getActivity());
			// Local server is used instead when enabled in settings
			if (manager.isLocalServer()) {
				server = "http://local.host.example:4321";
			}
			Ion.with(fragment.getActivity()).load(server+"/wizard/remotecreate").setBodyParameter("email", wizActivity.email)
					.setBodyParameter("first", ((WizardActivity) fragment.getActivity()).firstName)
					.setBodyParameter("second", ((WizardActivity) fragment.getActivity()).secondName)
					.setBodyParameter("uuid", Settings.Secure.getString(fragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID))
					.asString().setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {
					// Ion calls back after the request ends, possibly after the user has left this
					// step; without this check getResources and getFragmentManager would run on a
					// detached fragment.
					if (!fragment.isAdded()) {
						return;
					}
					if ("OK".equals(result)) {
						Toast.makeText(ctx, fragment.getResources().getString(R.string.email_sent_succ),
								Toast.LENGTH_LONG).show();
						// numPad is a static field on the activity, created on first use and
						// reused on later visits.
						if (WizardActivity.numPad == null) {
							WizardActivity.numPad = new NumPadFragment();
						}
						fragment.getFragmentManager().beginTransaction().replace(R.id.container, WizardActivity.numPad).commit();
						
						SettingsManager manager = new SettingsManager(fragment.getActivity());
						manager.setFirstRun(false);
						manager.setUnlockGesture(((WizardActivity) fragment.getActivity()).gestureSpinnerItem);
						manager.setUnlockPassword(((WizardActivity) fragment.getActivity()).unlockPassword);
						manager.setRegisterDetails(((WizardActivity) fragment.getActivity()).email,
								((WizardActivity) fragment.getActivity()).firstName,
								((WizardActivity) fragment.getActivity()).secondName);
					} else {
						Toast.makeText(fragment.getActivity(), "Something went wrong. Please try again.", 
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
