package com.selvotec.android.Banner;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the banner's items side by side like pages, each centred on the view, and scrolls them by
 * an offset along the orientation. BannerSnapHelper reads the offset and the page size (interval)
 * to snap and fling page by page.
 */
public class BannerLayoutManager extends RecyclerView.LayoutManager {

    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);
    }

    /** 0 = horizontal, 1 = vertical (LinearLayout's values). */
    int orientation;
    /** Scrolled distance from the first item being centred, in pixels. */
    float offset;
    /** Distance between the centres of two neighbouring items, in pixels. */
    int interval;
    OnPageChangeListener onPageChangeListener;

    private final int itemSpace;
    private int itemWidth;
    private int itemHeight;

    public BannerLayoutManager(int orientation, int itemSpace) {
        this.orientation = orientation;
        this.itemSpace = itemSpace;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == 0;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == 1;
    }

    public int getOrientation() {
        return orientation;
    }

    /** Pages do not wrap around: the banner runs from the first item to the last. */
    public boolean isInfinite() {
        return false;
    }

    public boolean getReverseLayout() {
        return false;
    }

    /** Scroll distance per pixel of movement. */
    public float getDistanceRatio() {
        return 1f;
    }

    public float getMinOffset() {
        return 0f;
    }

    public float getMaxOffset() {
        // With 5 items and an interval of 300, the last page is centred at offset 1200.
        return interval == 0 ? 0f : (float) (getItemCount() - 1) * interval;
    }

    /** The item nearest the centre. */
    public int getCurrentPosition() {
        if (interval == 0 || getItemCount() == 0) return 0;
        // Rounds to the nearest page. Offset 450 with interval 300 gives 1.5, which rounds to page
        // 2, then is clamped to the item range.
        int position = Math.round(offset / interval);
        return Math.max(0, Math.min(getItemCount() - 1, position));
    }

    /** Pixels to scroll so that the current item sits exactly at the centre. */
    public int getOffsetToCenter() {
        // Offset 350 with interval 300 has page 1 as current, so this returns -50, a scroll of 50
        // pixels back.
        return (int) (getCurrentPosition() * interval - offset);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        // Only position 0 is measured, and its size is used for every page, so all pages are laid
        // out at that size.
        if (getChildCount() == 0 || itemWidth == 0) {
            View scrap = recycler.getViewForPosition(0);
            measureChildWithMargins(scrap, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(scrap);
            itemHeight = getDecoratedMeasuredHeight(scrap);
            recycler.recycleView(scrap);
        }
        interval = (orientation == 0 ? itemWidth : itemHeight) + itemSpace;
        // Clamps the offset so that fewer items or a smaller interval never leaves it past the
        // last page.
        offset = Math.max(getMinOffset(), Math.min(getMaxOffset(), offset));
        layoutItems(recycler);
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int mainSize = orientation == 0 ? getWidth() : getHeight();
        int mainItem = orientation == 0 ? itemWidth : itemHeight;
        if (interval <= 0) return;
        // One extra item on each side is included, and items wholly outside the view are skipped
        // below.
        int first = Math.max(0, (int) Math.floor((offset - mainSize / 2f) / interval) - 1);
        int last = Math.min(getItemCount() - 1, (int) Math.ceil((offset + mainSize / 2f) / interval) + 1);
        for (int position = first; position <= last; position++) {
            // the item's start along the scrolling axis, when the centred item is at the middle
            int start = Math.round((mainSize - mainItem) / 2f + position * interval - offset);
            if (start + mainItem < 0 || start > mainSize) continue;
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            if (orientation == 0) {
                int top = (getHeight() - itemHeight) / 2;
                layoutDecoratedWithMargins(child, start, top, start + itemWidth, top + itemHeight);
            } else {
                int left = (getWidth() - itemWidth) / 2;
                layoutDecoratedWithMargins(child, left, start, left + itemWidth, start + itemHeight);
            }
        }
        // Copied to an array because recycling a view removes its holder from the scrap list while
        // the loop runs.
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == 0 ? scrollBy(dx, recycler) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == 1 ? scrollBy(dy, recycler) : 0;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) return 0;
        // The return value may be less than delta at either end, which tells RecyclerView the edge
        // was reached and stops the fling.
        float target = Math.max(getMinOffset(), Math.min(getMaxOffset(), offset + delta));
        int consumed = Math.round(target - offset);
        offset += consumed;
        layoutItems(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) return;
        // Jumps without animation, and out-of-range positions are ignored. Before the first layout
        // the interval is 0, so the offset becomes 0.
        offset = (float) position * interval;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int target = Math.max(0, Math.min(getItemCount() - 1, position));
        // The remaining distance to centre the target. From offset 350 to page 3 with interval
        // 300, this is 550.
        int delta = (int) (target * interval - offset);
        if (orientation == 0) {
            recyclerView.smoothScrollBy(delta, 0);
        } else {
            recyclerView.smoothScrollBy(0, delta);
        }
    }
}
