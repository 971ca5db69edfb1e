package com.jaltabex.oscarsenior;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonTile extends GridTile {

	private ImageView iconView;
	private TextView textView;
	private Context ctx;
	
	public ButtonTile(Context context, GridLayout parent,
			int col, int row) {
		
		super(context, parent, col, row);
		
		ctx = context;
		
		initTile();
	}
	
	public ButtonTile(Context context, GridLayout parent,
			int col, int row,
			int colSpan, int rowSpan) {
		
		super(context, parent, col, row, colSpan, rowSpan);
		
		ctx = context;
		
		initTile();
	}

	private void initTile() {
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View rootView;
		int rowSize = getRowSize();
		int colSize = getColSize();
		
		if (colSize == 1 && rowSize == 1) {
			rootView = inflater.inflate(R.layout.tile_button_s, this);
		}
		else if (colSize > 1 && rowSize == 1) {
			rootView = inflater.inflate(R.layout.tile_button_m, this);
		}
		else {
			rootView = inflater.inflate(R.layout.tile_button_l, this);
		}
		
		iconView = (ImageView) rootView.findViewById(R.id.button_icon);
		textView = (TextView) rootView.findViewById(R.id.button_text);
	}
	
	public void refresh() {

		Drawable drawable = iconView.getDrawable();
		String heading = textView.getText().toString();
		
		removeAllViews();
		
		initTile();
		
		iconView.setImageDrawable(drawable);
		textView.setText(heading);
	}
	
	public void setHeading(String text) {
		textView.setText(text);
	}

	public void setHeading(int id) {
		textView.setText(id);
	}
	
	public void setIcon(int id) {
		iconView.setImageResource(id);
	}
}
