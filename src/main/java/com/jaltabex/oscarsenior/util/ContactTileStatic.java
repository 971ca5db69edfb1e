package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltabex.oscarsenior.R;

/**
 * Contact tile of the contacts grid that does not flip: photo, name and counters on one face.
 */
public class ContactTileStatic extends RelativeLayout {

	/**
	 * @param width Tile width in px, -1 for MATCH_PARENT
	 * @param height Tile height in px
	 * @param numColumns Columns of the grid (2 with 4 icons, 3 with 9 icons)
	 */
	public ContactTileStatic(Context context, int width, int height, int numColumns) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(width, height));

		LayoutInflater.from(context).inflate(R.layout.tile_contact_static, this);

		// Smaller tiles of the 3-column grid get a smaller name.
		((TextView) findViewById(R.id.contact_name))
			.setTextSize(TypedValue.COMPLEX_UNIT_SP, numColumns == 2 ? 26 : 18);
	}
}
