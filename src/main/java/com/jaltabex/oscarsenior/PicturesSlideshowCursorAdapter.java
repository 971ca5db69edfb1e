package com.jaltabex.oscarsenior;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * One full-screen page per picture of the slideshow, with its description under it (columns _id,
 * sender, receiver, filename, description, seen). Page n is the picture at position n of the grid.
 */
public class PicturesSlideshowCursorAdapter extends PagerAdapter {

	private Context context;
	private Cursor cursor;

	public PicturesSlideshowCursorAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		cursor.moveToPosition(position);
		File picture = new File(context.getExternalFilesDir(null), cursor.getString(1) + "/" + cursor.getString(3));
		String description = cursor.getString(4);

		View page = LayoutInflater.from(context).inflate(R.layout.entry_slide, container, false);
		ImageLoader.getInstance().displayImage(Uri.fromFile(picture).toString(),
				(ImageView) page.findViewById(R.id.slide_picture),
				OscarApplication.imageDisplayOptions);

		TextView descriptionView = (TextView) page.findViewById(R.id.slide_description);
		descriptionView.setText(description);
		if (description == null || description.isEmpty()) {
			descriptionView.setVisibility(View.GONE);
		}

		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Every page is rebuilt on a data change.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Does not close the old cursor: the loader owns it.
	 */
	public void swapCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}
}
