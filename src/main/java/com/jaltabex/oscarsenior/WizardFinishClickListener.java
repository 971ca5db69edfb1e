/*
 * Ends the wizard. It starts MainActivity in a new task with the FROM_WIZARD extra set to true,
 * then finishes WizardActivity so that back navigation does not return to the wizard.
 */
package com.jaltabex.oscarsenior;

import android.content.Intent;
import android.view.View;

class WizardFinishClickListener implements View.OnClickListener {
    final WizardActivity.WizardFinalFragment fragment;

    WizardFinishClickListener(final WizardActivity.WizardFinalFragment wizardFinalFragment) {
        fragment = wizardFinalFragment;
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WizardActivity.FROM_WIZARD, true);
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }
}
