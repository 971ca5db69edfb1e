/*
 * Next button of the connection step. Depending on the activity's registration flag, it either
 * skips straight to the final step or continues to the senior name step.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

class ConnectionNextClickListener implements View.OnClickListener {
    final WizardActivity.WizardConnectionFragment fragment;

    ConnectionNextClickListener(final WizardActivity.WizardConnectionFragment wizardConnectionFragment) {
        fragment = wizardConnectionFragment;
    }


    @Override
    public void onClick(final View v) {
        // isOscarRegistered is read from the activity at click time, so whatever set it earlier in
        // the wizard decides the branch.
        if (((WizardActivity) fragment.getActivity()).isOscarRegistered) {
            final FragmentManager fm = fragment.getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment fr = new WizardActivity.WizardFinalFragment();
            ft.replace(R.id.container, fr);
            // Unlike the other wizard transitions in these listeners, both branches add to the
            // back stack, so the system back key returns to the connection step.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            final FragmentManager fm = fragment.getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment fr = new WizardActivity.WizardSeniorNameFragment();
            ft.replace(R.id.container, fr);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
