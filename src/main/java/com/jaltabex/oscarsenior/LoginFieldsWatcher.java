/*
 * Keeps the login button enabled only while both the e-mail and the password field hold text,
 * re-checking after each edit to any field it is attached to.
 */
package com.jaltabex.oscarsenior;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

class LoginFieldsWatcher implements TextWatcher {
    final WizardActivity.WizardLoginFragment fragment;
    private final EditText emailField;
    private final EditText passwordField;
    private final Button loginButton;

    LoginFieldsWatcher(final WizardActivity.WizardLoginFragment wizardLoginFragment, final EditText emailField, final EditText passwordField, final Button loginButton) {
        fragment = wizardLoginFragment;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.loginButton = loginButton;
    }


    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read on every call instead of s, so one watcher can serve both fields.
        // Whitespace counts as text.
        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty()) {
            loginButton.setEnabled(false);
            // Half alpha is the visual mark of the disabled state; the else branch restores full
            // alpha along with enabling.
            loginButton.setAlpha(0.5f);
        } else {
            loginButton.setEnabled(true);
            loginButton.setAlpha(1);
        }
    }
}
