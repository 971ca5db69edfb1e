/*
 * Grid adapter that inflates one thumbnail entry per row and has Universal Image Loader load each
 * picture file into it asynchronously, using the shared display options.
 */
package com.jaltabex.oscarsenior;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Thumbnails of the pictures grid (columns _id, sender, receiver, filename, description, seen).
 * Each picture is the local file getExternalFilesDir(null)/<sender>/<filename>.
 */
public class PicturesCursorAdapter extends CursorAdapter {

	public PicturesCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.entry_picture, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column 1 is the sender and column 3 the file name: sender "42" with "a.jpg" gives
		// <external files dir>/42/a.jpg. If getExternalFilesDir returns null, the File ends up
		// with a relative path.
		File picture = new File(context.getExternalFilesDir(null), cursor.getString(1) + "/" + cursor.getString(3));
		// A file that fails to load shows the offline icon set in OscarApplication's options.
		ImageLoader.getInstance().displayImage(Uri.fromFile(picture).toString(),
				(ImageView) view.findViewById(R.id.picture_thumbnail),
				OscarApplication.imageDisplayOptions);
	}
}
