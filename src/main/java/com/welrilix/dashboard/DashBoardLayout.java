/*
 * Measures every child to one square cell size and places the visible ones left to right, row by
 * row, below a top margin. onMeasure computes cell and onLayout reads it, so layout depends on a
 * measure pass having run first.
 */
package com.welrilix.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the dashboard tiles out in a grid of two columns: square cells with a small margin, as many
 * rows as the tiles need, sized so that every row fits the screen. Gone tiles take no cell.
 */
public class DashBoardLayout extends ViewGroup {

    private static final int COLUMNS = 2;
    int margin;
    /**
     * Side length of each square tile in pixels, recomputed on every measure pass.
     */
    int cell;

    public DashBoardLayout(Context context) {
        super(context);
        margin = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                visible++;
            }
        }
        // Ceiling division: 5 visible tiles give (5+1)/2 = 3 rows. With no visible tiles it still
        // counts one row, so the height division below never divides by zero.
        int rows = Math.max(1, (visible + COLUMNS - 1) / COLUMNS);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Splits the width among two cells and three margins. For example, width 1080 with margin
        // 24 gives (1080-72)/2 = 504.
        cell = Math.max(0, (width - (COLUMNS + 1) * margin) / COLUMNS);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // With a bounded height, the cell shrinks until every row and margin fits. For
            // example, height 1200 with 3 rows gives (1200-96)/3 = 368, which is smaller than 504,
            // so the cell becomes 368.
            cell = Math.max(0, Math.min(cell, (MeasureSpec.getSize(heightMeasureSpec) - (rows + 1) * margin) / rows));
        }
        for (int i = 0; i < getChildCount(); i++) {
            // Gone children are measured to the cell size too, even though they get no place in
            // the layout.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, resolveSize(rows * cell + (rows + 1) * margin, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Left offset that centres both columns. For example, (1080 - 736 - 24)/2 = 160.
        int side = (r - l - COLUMNS * cell - (COLUMNS - 1) * margin) / 2;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // index counts only visible tiles, so a gone tile leaves no hole in the grid.
            int left = side + (index % COLUMNS) * (cell + margin);
            int top = margin + (index / COLUMNS) * (cell + margin);
            child.layout(left, top, left + cell, top + cell);
            index++;
        }
    }
}
