/*
 * Validates the admin e-mail, senior first name and surname typed in the wizard, then posts them
 * with the device's Android ID to the backend's remote-create endpoint. While the request runs,
 * the send button is hidden and a progress bar is shown. On a reply of exactly "OK" the wizard
 * moves to the admin check step, carrying the three values. Otherwise the button comes back and a
 * toast asks the user to retry.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarsenior.util.SettingsManager;

class AdminEmailSendClickListener implements View.OnClickListener {
    final WizardActivity.WizardAdminEmailFragment fragment;
    private final View root;
    private final Button sendButton;
    private final ProgressBar waiting;

    AdminEmailSendClickListener(final WizardActivity.WizardAdminEmailFragment wizardAdminEmailFragment, final View root, final Button sendButton, final ProgressBar waiting) {
        fragment = wizardAdminEmailFragment;
        this.root = root;
        this.sendButton = sendButton;
        this.waiting = waiting;
    }


    @Override
    public void onClick(final View v) {
        final String email = ((EditText) root.findViewById(R.id.admin_email)).getText().toString();
        final String first = ((EditText) root.findViewById(R.id.senior_name)).getText().toString();
        final String second = ((EditText) root.findViewById(R.id.senior_surname)).getText().toString();

        boolean abort = false;
        if (email == null || email.isEmpty() || !email.matches(".+@.+[.][a-z]+")) {
            ((EditText) root.findViewById(R.id.admin_email)).setError("Wrong e-mail value");
            abort = true;
        }
        if (first == null || first.isEmpty()) {
            ((EditText) root.findViewById(R.id.senior_name)).setError("Name must not be empty");
            abort = true;
        }
        if (second == null || second.isEmpty()) {
            ((EditText) root.findViewById(R.id.senior_surname)).setError("Surname must not be empty");
            abort = true;
        }

        if (!abort) {
            // Hiding the button keeps it from being tapped again while the request is in flight.
            sendButton.setVisibility(View.GONE);
            waiting.setVisibility(View.VISIBLE);

            String scheme = "https://";
            String host = "client.backend.example";
            String port = "443";
            SettingsManager settingsManager = new SettingsManager(fragment.getActivity());
            if (settingsManager.isLocalServer()) {
                scheme = "http://";
                host = "tunnel.devhost.example";
                port = "4321";
            }

            final String requestURL = scheme + host + ":" + port + "/wizard/remotecreate";

            Ion.with(fragment.getActivity())
                    .load(requestURL)
                    .setBodyParameter("email", email)
                    .setBodyParameter("first", first)
                    .setBodyParameter("second", second)
                    .setBodyParameter("uuid", Settings.Secure.getString(
                            fragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(final Exception e, final String result) {
                            // The reply can arrive after the user has left this step; on a
                            // detached fragment getActivity and getFragmentManager return null, so
                            // nothing is touched.
                            if (!fragment.isAdded()) {
                                return;
                            }
                            // A network failure leaves result null with e set; both that case and
                            // any body other than "OK" take the retry branch.
                            if ("OK".equals(result)) {
                                final FragmentManager fm = fragment.getFragmentManager();
                                final FragmentTransaction ft = fm.beginTransaction();
                                final Fragment fr = WizardActivity.WizardAdminCheckFragment.newInstance(email, first, second);
                                ft.replace(R.id.container, fr);
                                ft.commit();
                            } else {
                                waiting.setVisibility(View.GONE);
                                sendButton.setVisibility(View.VISIBLE);
                                Toast.makeText(fragment.getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }
}
