/*
 * Click handler for the back button of the admin e-mail step: it swaps the wizard container back
 * to the activity's connection fragment.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

class AdminEmailBackClickListener implements View.OnClickListener {
    final WizardActivity.WizardAdminEmailFragment fragment;

    AdminEmailBackClickListener(final WizardActivity.WizardAdminEmailFragment wizardAdminEmailFragment) {
        fragment = wizardAdminEmailFragment;
    }


    @Override
    public void onClick(View v) {
        final WizardActivity wActivity = (WizardActivity) fragment.getActivity();
        // The connection fragment is created lazily and kept on the activity, so going back reuses
        // the same instance and any state it holds.
        if (wActivity.connFragment == null)
            wActivity.connFragment = new WizardActivity.WizardConnectionFragment();
        final FragmentManager fm = fragment.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fr = wActivity.connFragment;
        ft.replace(R.id.container, fr);
        ft.commit();
    }
}
