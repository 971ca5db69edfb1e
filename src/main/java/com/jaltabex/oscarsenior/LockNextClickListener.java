/*
 * Next button of the lock step: replaces the wizard container with a new final step fragment.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

class LockNextClickListener implements View.OnClickListener {
    final WizardActivity.WizardLockFragment fragment;

    LockNextClickListener(final WizardActivity.WizardLockFragment wizardLockFragment) {
        fragment = wizardLockFragment;
    }


    @Override
    public void onClick(View v) {
        final FragmentManager fm = fragment.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fr = new WizardActivity.WizardFinalFragment();
        ft.replace(R.id.container, fr);
        // The transaction is not added to the back stack, so it cannot be popped back to the lock
        // step.
        ft.commit();
    }
}
