package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.jaltabex.oscarsenior.R;
import com.jaltabex.oscarsenior.SocketConnectionService;

/**
 * Key logic of the year pad (layout fragment_numpad), shared by MainActivity's exit dialog and
 * the wizard's NumPadFragment.
 */
public class NumPad {

	private static final int YEAR_LENGTH = 4;

	/**
	 * Handles one key of the pad.
	 *
	 * @param viewId the id of the pressed key
	 * @param current the text of the year field
	 * @param setUpView the set-up hint, VISIBLE while no year is stored
	 * @return the new text of the year field
	 */
	public static String keyHandler(int viewId, String current, Context ctx, View setUpView) {
		if (viewId == R.id.key_delete) {
			return current.isEmpty() ? current : current.substring(0, current.length() - 1);
		}
		if (viewId == R.id.key_ok) {
			SettingsManager sm = new SettingsManager(ctx);
			if (setUpView.getVisibility() == View.VISIBLE) {
				// Set up: store a full year as the exit password.
				if (current.length() == YEAR_LENGTH) {
					sm.setExitPassword(Integer.parseInt(current));
					setUpView.setVisibility(View.GONE);
					return "";
				}
				return current;
			}
			// Exit: the stored year lets the user out.
			if (current.equals(String.valueOf(sm.getExitPassword()))) {
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(SocketConnectionService.INTENT_EXIT_OSCAR));
			}
			return "";
		}
		String digit = digitOf(viewId);
		if (digit != null && current.length() < YEAR_LENGTH) {
			return current + digit;
		}
		return current;
	}

	private static String digitOf(int viewId) {
		int[] keys = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
				R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == viewId) {
				return String.valueOf(i);
			}
		}
		return null;
	}
}
