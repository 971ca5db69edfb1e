package com.jaltabex.oscarsenior.util;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;
import com.jaltabex.oscarsenior.WizardActivity;

/**
 * Wizard step after the primary e-mail: sets up the exit year on the number pad, then goes on to
 * the final step. The pad's keys reach keyPressed through WizardActivity.keyPressed.
 */
public class NumPadFragment extends Fragment {

	private TextView yearView;
	private View setUpView;

	public NumPadFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_numpad, container, false);
		yearView = (TextView) root.findViewById(R.id.year);
		setUpView = root.findViewById(R.id.set_up);
		if (new SettingsManager(getActivity()).getExitPassword() == -1) {
			setUpView.setVisibility(View.VISIBLE);
		}
		return root;
	}

	public void keyPressed(View view) {
		String year = NumPad.keyHandler(view.getId(), yearView.getText().toString(), getActivity(), setUpView);
		yearView.setText(year);
		if (new SettingsManager(getActivity()).getExitPassword() != -1) {
			getFragmentManager().beginTransaction()
				.replace(R.id.container, new WizardActivity.WizardFinalFragment())
				.commit();
		}
	}
}
