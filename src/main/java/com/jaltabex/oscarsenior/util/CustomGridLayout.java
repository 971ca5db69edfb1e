package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

import com.jaltabex.oscarsenior.HomeScreenFragment;

/**
 * The home screen's grid (root of fragment_home_screen). Tile sizes derive from its height; when
 * the height changes after the first layout, the home screen redraws its tiles.
 */
public class CustomGridLayout extends GridLayout {

	private HomeScreenFragment fragment = null;
	private int height;
	private int margin;

	public CustomGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called once the grid has been measured.
	 *
	 * @param measuredHeight the grid's height in px
	 * @param margin the tile margin in px
	 */
	public void init(HomeScreenFragment fragment, int measuredHeight, int margin) {
		this.fragment = fragment;
		this.height = measuredHeight;
		this.margin = margin;
	}

	/**
	 * @return the height of a one-row tile
	 */
	public int getHomeTileHeight() {
		return height / getRowCount() - margin;
	}

	/**
	 * @return the height of the other screens' top panel: one home row
	 */
	public int getTopPanelHeight() {
		return getHomeTileHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fragment != null && h != height) {
			height = h;
			// Tiles can't be resized during this layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					fragment.redrawTiles();
				}
			});
		}
	}
}
