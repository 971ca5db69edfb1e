/*
 * Each time the server dialog is shown, its local-server checkbox is set from the stored
 * SettingsManager value, so the dialog opens on the current setting that the apply listener may
 * later overwrite.
 */
package com.jaltabex.oscarsenior;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.jaltabex.oscarsenior.util.SettingsManager;

class ServerDialogShowListener implements DialogInterface.OnShowListener {
    final WizardActivity.WizardConnectionFragment fragment;

    ServerDialogShowListener(final WizardActivity.WizardConnectionFragment wizardConnectionFragment) {
        fragment = wizardConnectionFragment;
    }


    @Override
    public void onShow(final DialogInterface dialog) {
        final AlertDialog alert = ((AlertDialog) dialog);
        final CheckBox local = (CheckBox) alert.findViewById(R.id.checkbox_local_server);
        local.setChecked(new SettingsManager(fragment.getActivity()).isLocalServer());
    }
}
