/*
 * A transparent RelativeLayout placed in a parent GridLayout at a column and row with a span. Its
 * pixel size is the parent's current width or height divided by the column or row count, times the
 * span, minus tile_margin. The constructor adds the tile to the parent, and reposition and resize
 * recompute the same size. The result is meaningful only once the parent has been laid out.
 */
package com.jaltabex.oscarsenior;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

public class GridTile extends RelativeLayout {

    private GridLayout parentGrid;
    private int col;
    private int row;
    private int rowSize = 1;
    /**
     * The four-argument constructor leaves a 1×1 span.
     */
    private int colSize = 1;

    public GridTile(Context context, GridLayout parentGrid, int col, int row) {
        super(context);
        this.parentGrid = parentGrid;
        this.col = col;
        this.row = row;
        initView();
    }

    public GridTile(Context context, GridLayout parentGrid, int col, int row, int colSize, int rowSize) {
        super(context);
        this.parentGrid = parentGrid;
        this.col = col;
        this.row = row;
        this.colSize = colSize;
        this.rowSize = rowSize;
        initView();
    }

    private void initView() {
        this.setBackgroundColor(Color.TRANSPARENT);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Integer division comes first; for example, a 1000 px parent with 3 columns, colSize 2
        // and a 10 px margin gives 333 × 2 − 10 = 656.
        params.width = (parentGrid.getWidth() / parentGrid.getColumnCount()) * colSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        params.height = (parentGrid.getHeight() / parentGrid.getRowCount()) * rowSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        // Half a margin on each side restores the subtracted tile_margin, so the tile and its
        // margins fill the cells it spans.
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.tile_margin_half), getResources().getDimensionPixelSize(R.dimen.tile_margin_half), getResources().getDimensionPixelSize(R.dimen.tile_margin_half), getResources().getDimensionPixelSize(R.dimen.tile_margin_half));
        params.setGravity(Gravity.CENTER);
        params.columnSpec = GridLayout.spec(col, colSize);
        params.rowSpec = GridLayout.spec(row, rowSize);
        this.setLayoutParams(params);
        // The tile adds itself, so callers must not add it to a parent again.
        parentGrid.addView(this);
    }

    public void reposition(int col, int row, int colSize, int rowSize) {
        this.col = col;
        this.row = row;
        this.colSize = colSize;
        this.rowSize = rowSize;
        // Repositioning also makes a hidden tile visible.
        this.setVisibility(VISIBLE);
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)this.getLayoutParams();
        params.width = (parentGrid.getWidth() / parentGrid.getColumnCount()) * colSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        params.height = (parentGrid.getHeight() / parentGrid.getRowCount()) * rowSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        params.columnSpec = GridLayout.spec(col, colSize);
        params.rowSpec = GridLayout.spec(row, rowSize);
        this.setLayoutParams(params);
    }

    public void reposition(int col, int row) {
        // Resets the span to 1×1.
        reposition(col, row, 1, 1);
    }

    public int getRowSize() {
        return rowSize;
    }

    public int getColSize() {
        return colSize;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Keeps position and span and recomputes the size from the parent's current dimensions, for
     * example after the parent has been resized.
     */
    public void resize() {
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)this.getLayoutParams();
        params.width = (parentGrid.getWidth() / parentGrid.getColumnCount()) * colSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        params.height = (parentGrid.getHeight() / parentGrid.getRowCount()) * rowSize - getResources().getDimensionPixelSize(R.dimen.tile_margin);
        params.columnSpec = GridLayout.spec(col, colSize);
        params.rowSpec = GridLayout.spec(row, rowSize);
        this.setLayoutParams(params);
    }

}
