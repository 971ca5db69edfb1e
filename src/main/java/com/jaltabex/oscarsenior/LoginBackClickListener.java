/*
 * Back link of the login step: replaces the wizard container with a new login-or-register choice
 * fragment, without a back stack entry.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

class LoginBackClickListener implements View.OnClickListener {
    final WizardActivity.WizardLoginFragment fragment;

    LoginBackClickListener(final WizardActivity.WizardLoginFragment wizardLoginFragment) {
        fragment = wizardLoginFragment;
    }


    @Override
    public void onClick(View v) {
        final FragmentManager fm = fragment.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // A fresh instance is built on every click; nothing from the login form is carried over.
        final Fragment fr = new WizardActivity.WizardLoginRegisterFragment();
        ft.replace(R.id.container, fr);
        ft.commit();
    }
}
