/*
 * Counts quick taps on the touched view across separate touch events, using the down and up times
 * and the view bounds kept in fields. It calls the fragment's showSecretDialog when the count
 * reaches seven.
 */
package com.jaltabex.oscarsenior;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

// Seven quick taps in a row open the hidden server settings dialog.
class SecretDialogTouchListener implements View.OnTouchListener {
    final WizardActivity.WizardConnectionFragment fragment;
    private Rect rect;
    private int clicks = 0;
    private long downTime;
    private long upTime;

    SecretDialogTouchListener(final WizardActivity.WizardConnectionFragment wizardConnectionFragment) {
        fragment = wizardConnectionFragment;
    }


    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The view's bounds at touch-down are kept, in parent coordinates, so a later move can
            // tell whether the finger left the view.
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            downTime = System.currentTimeMillis();

            // More than 300 ms between the last release and this press breaks the series.
            if (clicks > 0 && downTime - upTime > 300)
                clicks = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upTime = System.currentTimeMillis();
            // A tap counts only if held under 150 ms. A press at 1000 with a release at 1100
            // counts; a release at 1200 resets the count to zero.
            if (upTime - downTime < 150)
                clicks++;
            else
                clicks = 0;
            // The test is for exactly 7, so an eighth quick tap does not reopen the dialog. The
            // count only resets on a slow tap, a long gap or a move off the view.
            if (clicks == 7) {
                fragment.showSecretDialog();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
            clicks = 0;
        } else {
            // Other actions, such as cancel, are not consumed.
            return false;
        }
        return true;
    }

}
