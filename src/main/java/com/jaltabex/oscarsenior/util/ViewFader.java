package com.jaltabex.oscarsenior.util;

import android.animation.Animator;
import android.view.View;

/**
 * Fade helpers built on View.animate(). Each view has one animator, so its listener, duration and
 * delay carry over to the next animation on that view.
 */
public class ViewFader {

    /**
     * Crossfade the give in view with the give out view
     * @param outView The view being faded out
     * @param inView The view being faded in
     * @param duration How long both fades take (they run at the same time)
     */
    public static void crossfadeViews(final View outView, final View inView, final long duration) {
        // Both fades start together, so the two views overlap for the whole duration.
        fadeOutView(outView, duration, 0);
        fadeInView(inView, duration, 0);
    }

    /**
     * Crossfade the give in view with the give out view
     * @param outView The view being faded out
     * @param inView The view being faded in
     * @param duration How long both fades take (they run at the same time)
     * @param startDelay The delay before animation starts
     */
    public static void crossfadeViews(final View outView, final View inView, final long duration, final long startDelay) {
        fadeOutView(outView, duration, startDelay);
        fadeInView(inView, duration, startDelay);
    }

    /**
     * Hides the give out view, using a fade-out animation
     * @param outView The view to fade out
     * @param duration How long it takes to fade out this view
     */
    public static void fadeOutView(final View outView, final long duration) {
        fadeOutView(outView, duration, 0);
    }

    /**
     * Hides the give out view, using a fade-out animation
     * @param outView The view to fade out
     * @param duration How long it takes to fade out this view
     * @param invisible true to set the view to invisible
     */
    public static void fadeOutView(final View outView, final long duration, final boolean invisible) {
        fadeOutView(outView, duration, 0, invisible);
    }

    /**
     * Hides the give out view, using a fade-out animation
     * @param outView The view to fade out
     * @param duration How long it takes to fade out this view
     * @param startDelay The delay before animation starts
     */
    public static void fadeOutView(final View outView, final long duration, final long startDelay) {
        fadeOutView(outView, duration, startDelay, false);
    }

    /**
     * Hides the give out view, using a fade-out animation
     * @param outView The view to fade out
     * @param duration How long it takes to fade out this view
     * @param startDelay The delay before animation starts
     * @param invisible true to set the view to invisible
     */
    public static void fadeOutView(final View outView, final long duration, final long startDelay, final boolean invisible) {
        // Visibility and alpha are reset first so the fade always runs from fully opaque, even if
        // the view was hidden.
        outView.setVisibility(View.VISIBLE);
        outView.setAlpha(1);
        // This listener stays on the view's animator until replaced. That is why fadeInView and
        // the second half of fadeOutInView clear it.
        outView.animate().alpha(0).setDuration(duration).setStartDelay(startDelay).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (invisible) {
                    outView.setVisibility(View.INVISIBLE);
                }
                else {
                    // GONE also frees the layout space. Pass invisible=true to keep the space.
                    outView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the give in view, using a fade-in animation
     * @param inView The view to fade in
     * @param duration How long it takes to fade in this view
     */
    public static void fadeInView(final View inView, final long duration) {
        fadeInView(inView, duration, 0);
    }

    /**
     * Shows the give in view, using a fade-in animation
     * @param inView The view to fade in
     * @param duration How long it takes to fade in this view
     * @param startDelay The delay before animation starts
     */
    public static void fadeInView(final View inView, final long duration, final long startDelay) {
        // Alpha goes to 0 before the view becomes visible, so it never flashes at full opacity.
        inView.setAlpha(0);
        inView.setVisibility(View.VISIBLE);
        // Clearing the listener stops an earlier fadeOutView's end callback from hiding the view
        // when this fade-in ends.
        inView.animate().alpha(1).setStartDelay(startDelay).setDuration(duration).setListener(null);
    }

    /**
     * Performs a fade out of a view then the fade in.
     * @param view The view to fade out then in
     * @param singleFadeDuration How long each of the two fades takes
     */
    public static void fadeOutInView(final View view, final long singleFadeDuration) {
        fadeOutInView(view, singleFadeDuration, 0);
    }

    /**
     * Performs a fade out of a view then the fade in.
     * @param view The view to fade out then in
     * @param singleFadeDuration How long it takes to fade out this view and then how long it
     *                           takes to fade in this view.
     * @param startDelay The delay before animation starts
     */
    public static void fadeOutInView(final View view, final long singleFadeDuration, final long startDelay) {
        // The total time is startDelay + 2 × singleFadeDuration. With 300 ms and a delay of 100
        // ms, the view is fully visible again at 700 ms.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        view.animate().alpha(0).setDuration(singleFadeDuration).setStartDelay(startDelay).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(0);
                // The delay must be reset to 0, or the earlier startDelay would carry over. The
                // listener must be cleared, or this same callback would run again and loop.
                view.animate().alpha(1).setStartDelay(0).setDuration(singleFadeDuration).setListener(null);
            }
        });
    }
}
