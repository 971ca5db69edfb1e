/*
 * Applies the server dialog's choice when its positive button is pressed, but only if the typed
 * password exactly equals a fixed string. On a match it stores the local-server checkbox through
 * SettingsManager, shows or hides the connection fragment's local indicator, clears WebView
 * cookies and asks WizardActivity to check registration again. Otherwise only a toast is shown and
 * nothing is stored.
 */
package com.jaltabex.oscarsenior;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.oscarsenior.util.SettingsManager;

class ServerDialogApplyClickListener implements DialogInterface.OnClickListener {
    final WizardActivity.WizardConnectionFragment fragment;

    ServerDialogApplyClickListener(final WizardActivity.WizardConnectionFragment wizardConnectionFragment) {
        fragment = wizardConnectionFragment;
    }


    @Override
    public void onClick(final DialogInterface dialog, int id) {
        final AlertDialog alert = ((AlertDialog) dialog);
        final CheckBox localServer = (CheckBox) alert.findViewById(R.id.checkbox_local_server);
        final TextView password = (TextView) alert.findViewById(R.id.password);
        final TextView localServerIndicator = (TextView) fragment.root.findViewById(R.id.local_indicator);
        String pass = password.getText().toString();
        SettingsManager settingsManager = new SettingsManager(fragment.getActivity());
        // The comparison is exact and case-sensitive, so any other text, including an empty field,
        // leaves the stored setting unchanged.
        if (pass.equals("PASSWORD_PLACEHOLDER")) {
            settingsManager.setLocalServer(localServer.isChecked());
            Toast.makeText(fragment.getActivity(), "Server settings saved successfully", Toast.LENGTH_LONG).show();
            // The flag is read back from SettingsManager rather than from the checkbox, so the
            // indicator shows the value that was stored.
            if (settingsManager.isLocalServer()) {
                localServerIndicator.setVisibility(View.VISIBLE);
            } else {
                localServerIndicator.setVisibility(View.GONE);
            }
            // The cookie manager instance is created first, then all cookies are removed before
            // the registration checks below run.
            CookieSyncManager.createInstance(fragment.getActivity().getBaseContext());
            CookieManager.getInstance().removeAllCookie();
            ((WizardActivity) fragment.getActivity()).checkOscarRegisteredDone();
            ((WizardActivity) fragment.getActivity()).checkOscarRegistered();
        } else
            Toast.makeText(fragment.getActivity(), "Wrong password, no changes were made", Toast.LENGTH_LONG).show();

    }
}
