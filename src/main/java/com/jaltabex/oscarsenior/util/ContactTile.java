package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;

/**
 * Contact tile of the contacts grid that flips between its front (photo and counters) and its
 * back (name, status and counters). The tile's position in the grid staggers its flips, so the
 * tiles turn one after another instead of all at once.
 */
public class ContactTile extends RelativeLayout {

	private static final long FLIP_EVERY = 8000;
	private static final long HALF_FLIP_DURATION = 250;
	private static final long STAGGER = 400;

	private RelativeLayout frontLayout;
	private RelativeLayout backLayout;

	private Handler handler = new Handler();
	private long firstFlipDelay;

	/**
	 * @param width Tile width in px, -1 for MATCH_PARENT
	 * @param height Tile height in px
	 * @param position Position of the tile in the grid
	 * @param numColumns Columns of the grid (2 with 4 icons, 3 with 9 icons)
	 */
	public ContactTile(Context context, int width, int height, int position, int numColumns) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(width, height));

		LayoutInflater.from(context).inflate(R.layout.tile_contact, this);
		frontLayout = (RelativeLayout) findViewById(R.id.layout_front);
		backLayout = (RelativeLayout) findViewById(R.id.layout_back);

		// Smaller tiles of the 3-column grid get a smaller name.
		((TextView) backLayout.findViewById(R.id.contact_name))
			.setTextSize(TypedValue.COMPLEX_UNIT_SP, numColumns == 2 ? 30 : 22);

		// A diagonal wave: each row and each column starts one step later.
		firstFlipDelay = FLIP_EVERY + (position / numColumns + position % numColumns) * STAGGER;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.postDelayed(flipRunnable, firstFlipDelay);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(flipRunnable);
		super.onDetachedFromWindow();
	}

	private Runnable flipRunnable = new Runnable() {
		@Override
		public void run() {
			if (frontLayout.getVisibility() == View.VISIBLE) {
				flip(frontLayout, backLayout);
			} else {
				flip(backLayout, frontLayout);
			}
			handler.postDelayed(this, FLIP_EVERY);
		}
	};

	/**
	 * Turns the out view edge-on, swaps it for the in view and turns that one face-on.
	 */
	private void flip(final View outView, final View inView) {
		outView.animate().rotationY(90).setDuration(HALF_FLIP_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				outView.setVisibility(View.GONE);
				outView.setRotationY(0);
				inView.setRotationY(-90);
				inView.setVisibility(View.VISIBLE);
				inView.animate().rotationY(0).setDuration(HALF_FLIP_DURATION);
			}
		});
	}
}
