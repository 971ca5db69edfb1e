/*
 * Opens the system Wi-Fi settings screen when the connection step's view is clicked. The screen is
 * started from the fragment, and the wizard activity is not finished.
 */
package com.jaltabex.oscarsenior;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class WifiSettingsClickListener implements View.OnClickListener {
    final WizardActivity.WizardConnectionFragment fragment;

    WifiSettingsClickListener(final WizardActivity.WizardConnectionFragment wizardConnectionFragment) {
        fragment = wizardConnectionFragment;
    }


    @Override
    public void onClick(final View v) {
        fragment.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
