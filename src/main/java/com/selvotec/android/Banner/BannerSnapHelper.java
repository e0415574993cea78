/*
 * Turns flings and finished scrolls on a RecyclerView into page snaps for a BannerLayoutManager.
 * attachToRecyclerView wires this object in as the fling listener and adds an inner scroll
 * listener, then aligns the current page at once. A fling is projected with a Scroller and
 * converted into a page count for smoothScrollToPosition. When the view goes idle after moving,
 * snapToOffset scrolls by the remaining distance to centre the nearest page. The shared snapping
 * flag keeps that corrective scroll from snapping again.
 */
package com.selvotec.android.Banner;

import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class BannerSnapHelper  extends RecyclerView.OnFlingListener {
    /**
     * True while a snap started by snapToOffset is in flight. Dragging clears it, and so does the
     * idle state that ends the snap's own smooth scroll, so each finished scroll causes at most
     * one corrective snap.
     */
    private boolean snapping = false;
    RecyclerView recyclerView;
    /**
     * Created only in attachToRecyclerView, and only used to project how far a fling would travel.
     */
    Scroller scroller;

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        BannerLayoutManager layoutManager = (BannerLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }

        // A finite banner already resting at its first or last offset returns false, so
        // RecyclerView falls back to its default fling handling.
        if (!layoutManager.isInfinite() && (layoutManager.offset == layoutManager.getMinOffset() || layoutManager.offset == layoutManager.getMaxOffset())) {
            return false;
        }

        int minFlingVelocity = recyclerView.getMinFlingVelocity();

        // The fling starts at (0,0) with unbounded limits, so getFinalX/getFinalY give the
        // projected travel in pixels.
        scroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

        // Only snap to next page if the fling velocity is higher than the minimum fling velocity
        if (layoutManager.orientation == 1 && Math.abs(velocityY) > minFlingVelocity) { // Vertical scrolling.
            int currentPosition = layoutManager.getCurrentPosition();
            // Travel is turned into whole pages and the cast truncates. With finalY 900, interval
            // 300 and ratio 1 this is 3 pages, so current page 5 targets 8, or 2 in reverse
            // layout.
            int offsetPosition = (int) (scroller.getFinalY() / layoutManager.interval / layoutManager.getDistanceRatio());
            //快速滑动的时候，搜寻下一页的图片不能快速划过，要始终保持距离中点最近
            recyclerView.smoothScrollToPosition(layoutManager.getReverseLayout() ? currentPosition - offsetPosition : currentPosition + offsetPosition);//跳转到另一个图片的滑动
            return true;
        } else if (layoutManager.orientation == 0 && Math.abs(velocityX) > minFlingVelocity) { // Horizontal scrolling.
            int currentPosition = layoutManager.getCurrentPosition();
            int offsetPosition = (int) (scroller.getFinalX() / layoutManager.interval / layoutManager.getDistanceRatio());
            recyclerView.smoothScrollToPosition(layoutManager.getReverseLayout() ? currentPosition - offsetPosition : currentPosition + offsetPosition);//跳转到另一个图片的滑动
            return true;
        }
        // A slow fling is still reported as handled; the scroll listener's idle snap then aligns
        // the page.
        return true;
    }

    /**
     * The cast assumes a BannerLayoutManager, which holds because attachListeners only runs after
     * that type check.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        boolean scrolled = false;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            BannerLayoutManager layoutManager = (BannerLayoutManager) recyclerView.getLayoutManager();
            BannerLayoutManager.OnPageChangeListener pageChangeListener = layoutManager.onPageChangeListener;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(newState);//监听RecyclerView的滑动状态，以及position
            }

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                snapping = false;
            }
            // Only an idle state that follows real movement counts, so an idle state with no
            // scroll does not trigger a snap.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolled) {
                scrolled = false;
                if(!snapping) {
                    snapping = true;
                    snapToOffset(layoutManager, pageChangeListener);//停止滑动的时候，摆放偏差最小的位置
                } else {
                    snapping = false;
                }
            }
        }


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any nonzero delta marks the gesture as having moved, which the next idle state
            // consumes.
            if(dx != 0 || dy != 0 ) {
                scrolled = true;
            }
        }
    };


    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        RecyclerView currentRecyclerView = this.recyclerView;
        // Attaching the same view again is a no-op, so its listeners are not added twice.
        if (currentRecyclerView == recyclerView) {
            return; // nothing to do
        }
        if (currentRecyclerView != null) {
            detachListeners();
        }
        this.recyclerView = recyclerView;
        if (this.recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            // With any other layout manager, the view is stored but gets no listeners and no
            // scroller.
            if (!(layoutManager instanceof BannerLayoutManager)) {
                return;
            }
            attachListeners();

            scroller = new Scroller(this.recyclerView.getContext(), new DecelerateInterpolator());
            BannerLayoutManager bannerLayoutManager = (BannerLayoutManager) layoutManager;
            // Aligns the starting page and reports the current position to the page listener
            // straight away.
            snapToOffset(bannerLayoutManager, bannerLayoutManager.onPageChangeListener);//构建BannerSnapHelper对象的时候，调用的方法，监听的也是BannerLayoutManager的选中的position
        }
    }

    void snapToOffset(BannerLayoutManager layoutManager, BannerLayoutManager.OnPageChangeListener pageChangeListener){
        // getOffsetToCenter gives the pixel distance left to centre the nearest page; it is
        // scrolled along the layout's orientation.
        int offset = layoutManager.getOffsetToCenter();
        if (offset != 0) {
            if (layoutManager.getOrientation() == LinearLayout.VERTICAL) {
                recyclerView.smoothScrollBy(0, offset);//平滑滑动到新的位置
            } else {
                recyclerView.smoothScrollBy(offset, 0);
            }
        }else {
            // No scroll will follow, so no idle state will come to clear the flag; it is cleared
            // here.
            snapping = false;
        }
        // The page listener is notified even when no scroll was needed.
        if (pageChangeListener != null){
            pageChangeListener.onPageSelected(layoutManager.getCurrentPosition());//设置选中的item的position,监听返回被选中变化的时候，接口监听
        }
    }

    /**
     * Attaches the BannerSnapHelper listeners to the attached RecyclerView.
     */
    void attachListeners() {
        // Only one OnFlingListener is allowed, so an existing one makes this throw instead of
        // being replaced.
        if (recyclerView.getOnFlingListener() != null) {
            throw new IllegalStateException("An instance of OnFlingListener already set.");
        }
        recyclerView.addOnScrollListener(scrollListener);//RecyclerView.OnScrollListener scrollListener监听滑动状态的变化
        recyclerView.setOnFlingListener(this);//设置速度改变的监听
    }

    /**
     * Detaches the BannerSnapHelper listeners from the attached RecyclerView.
     */
    void detachListeners() {
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setOnFlingListener(null);
    }
}
