/*
 * Checks the first unlock-password field on every edit. It sets a length icon (good at five or
 * more characters) and a match icon (good when the text equals the retype field). It enables the
 * next button only when both hold, and then stores the text in WizardActivity.unlockPassword. It
 * shares the match icon and button with UnlockPasswordRetypeWatcher, so the state reflects
 * whichever field changed last.
 */
package com.jaltabex.oscarsenior;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

class UnlockPasswordWatcher implements TextWatcher {
    final WizardActivity.WizardLockFragment fragment;
    private final View root;
    private final EditText passwordRetypeView;
    private final Button nextButton;

    UnlockPasswordWatcher(final WizardActivity.WizardLockFragment wizardLockFragment, final View root, final EditText passwordRetypeView, final Button nextButton) {
        fragment = wizardLockFragment;
        this.root = root;
        this.passwordRetypeView = passwordRetypeView;
        this.nextButton = nextButton;
    }


    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        final ImageView passwordLengthAlert = (ImageView) root.findViewById(R.id.password_status);
        final ImageView passwordMatchAlert = (ImageView) root.findViewById(R.id.password_retype_status);
        boolean longEnough = false;
        boolean matching = false;
        // Five is the minimum: "abcd" marks the length icon wrong, and "abcde" marks it good.
        if (s.length() < 5) {
            passwordLengthAlert.setImageResource(R.drawable.ic_password_wrong);
        } else {
            passwordLengthAlert.setImageResource(R.drawable.ic_password_good);
            longEnough = true;
        }
        // The match icon is refreshed here too, so changing the first field after the retype field
        // was filled still shows a mismatch.
        if (!passwordRetypeView.getText().toString().equals(s.toString())) {
            passwordMatchAlert.setImageResource(R.drawable.ic_password_wrong);
        } else {
            passwordMatchAlert.setImageResource(R.drawable.ic_password_good);
            matching = true;
        }
        // On failure only the button changes. unlockPassword is not cleared and keeps the last
        // valid value.
        if (longEnough && matching) {
            ((WizardActivity) fragment.getActivity()).unlockPassword = s.toString();
            nextButton.setEnabled(true);
            nextButton.setAlpha(1);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        }
    }
}
