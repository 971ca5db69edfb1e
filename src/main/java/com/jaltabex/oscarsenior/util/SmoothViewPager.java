package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves between pages more slowly, so the slideshow glides from picture to
 * picture.
 */
public class SmoothViewPager extends ViewPager {

	private static final int SCROLL_DURATION = 1000; // ms

	public SmoothViewPager(Context context) {
		super(context);
		setSlowScroller();
	}

	public SmoothViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSlowScroller();
	}

	/**
	 * ViewPager keeps its Scroller in a private field; it is swapped for one with a fixed,
	 * longer duration.
	 */
	private void setSlowScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(this, new SlowScroller(getContext()));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private static class SlowScroller extends Scroller {

		SlowScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
		}
	}
}
