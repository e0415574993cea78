/*
 * Draws the theme's list divider after each visible RecyclerView child and reserves the space it
 * needs. The constructor reads the divider drawable from the context's theme, then passes the
 * orientation through setOrientation. onDraw uses the orientation field to choose between two
 * modes: a strip below each child spanning the padded width, or a strip right of each child
 * spanning the padded height. getItemOffsets adds room for the strip on that same edge of every
 * item, so the drawn divider lands in space no child covers.
 */
package com.selvotec.android.Constants.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * One-element attribute array, so index 0 of the TypedArray read in the constructor is
     * listDivider.
     */
    private static final int[] ATTRS = new int[] { android.R.attr.listDivider };
    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Resolved against the context's theme, so the drawable is whatever listDivider that theme
        // sets; the draw and offset methods use divider without a null check, so the theme must
        // define it.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray must be recycled once the drawable is read and not touched afterwards.
        a.recycle();
        // Going through setOrientation gives the constructor the same validation as later calls.
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Any value other than the two LinearLayoutManager constants throws before the field is
        // written, so a rejected call keeps the previous orientation.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;
    }

    @Override
     public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Item decorations draw in onDraw before the children, so the divider sits under the items
        // and shows only in the gap getItemOffsets leaves.
        if (orientation == LinearLayoutManager.VERTICAL)
            drawVertical(canvas, parent); else drawHorizontal(canvas, parent);
    }

    public void drawVertical(Canvas canvas, RecyclerView parent) {

        // The strip spans the parent minus its padding; with width 1080 and 16 px padding on each
        // side it runs from 16 to 1064.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // Only currently attached children are walked, not every adapter item, so the cost follows
        // what is on screen.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just past the child's bottom margin, inside the inset from getItemOffsets; a
            // child bottom of 200 with margin 8 and a 2 px divider gives top 208 and bottom 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas, RecyclerView parent) {

        // Vertical extent of each strip, from the top padding to the height minus the bottom
        // padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just past the child's right margin, in the right inset reserved by
            // getItemOffsets.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom or right edge is inset, and every item gets it, the last one included.
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight()); else outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
}
