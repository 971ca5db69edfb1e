/*
 * Click handler that takes the wizard from the admin check step back to the admin e-mail step.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

class AdminResendClickListener implements View.OnClickListener {
    final WizardActivity.WizardAdminCheckFragment fragment;

    AdminResendClickListener(final WizardActivity.WizardAdminCheckFragment wizardAdminCheckFragment) {
        fragment = wizardAdminCheckFragment;
    }


    @Override
    public void onClick(View v) {
        final FragmentManager fm = fragment.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The e-mail, name and surname held by the check fragment are handed to the new e-mail
        // fragment, so the values sent before travel back with it.
        final Fragment fr = WizardActivity.WizardAdminEmailFragment.newInstance(fragment.email, fragment.name, fragment.surname);
        ft.replace(R.id.container, fr);
        ft.commit();
    }
}
