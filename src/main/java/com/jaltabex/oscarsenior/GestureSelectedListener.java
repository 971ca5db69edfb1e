/*
 * Stores the zero-based position picked in the lock step's gesture spinner on the activity rather
 * than in the fragment. onNothingSelected does nothing, so the last stored position stays.
 */
package com.jaltabex.oscarsenior;

import android.view.View;
import android.widget.AdapterView;

class GestureSelectedListener implements AdapterView.OnItemSelectedListener {
    final WizardActivity.WizardLockFragment fragment;

    GestureSelectedListener(final WizardActivity.WizardLockFragment wizardLockFragment) {
        fragment = wizardLockFragment;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        ((WizardActivity) fragment.getActivity()).gestureSpinnerItem = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
