/*
 * Builds a banner from a RecyclerView and a row of dot views, stacked in a FrameLayout.
 * setBannerAdapter sets the page count, creates the dots and starts a main-thread loop that
 * smooth-scrolls one page every four seconds. The layout manager's page-selected callback writes
 * currentPosition, which both the dots and the next loop step read. Touch, attach and detach start
 * and stop that single loop through startAutoPlay and stopAutoPlay.
 */
package com.selvotec.android.Banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A banner: pages from a RecyclerView adapter shown one at a time, snapping page by page, moving
 * on by itself every few seconds (back to the first after the last) and marked by a row of dots.
 * A touch holds the auto-play until the finger is lifted.
 */
public class BannerLayout extends FrameLayout {

    private static final long AUTO_PLAY_MILLIS = 4000;

    private final RecyclerView recyclerView;
    private final LinearLayout indicator;
    private final BannerLayoutManager layoutManager;
    /**
     * Bound to the main looper so the auto-play step touches the RecyclerView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from setBannerAdapter rather than from the adapter, so it decides how many dots exist
     * and where auto-play wraps.
     */
    private int itemCount;
    private int currentPosition;
    private boolean playing;

    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            // Wraps to the start: with itemCount 3 and currentPosition 2, next is 0.
            // currentPosition itself changes only when the layout manager reports the new page.
            int next = currentPosition + 1 < itemCount ? currentPosition + 1 : 0;
            recyclerView.smoothScrollToPosition(next);
            // Reposts itself, so the loop runs until stopAutoPlay removes it.
            handler.postDelayed(this, AUTO_PLAY_MILLIS);
        }
    };

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // Item space is 0, so pages touch and the page interval equals one item's width.
        layoutManager = new BannerLayoutManager(LinearLayout.HORIZONTAL, 0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);

        layoutManager.setOnPageChangeListener(new BannerLayoutManager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                markIndicator();
            }
        });
        new BannerSnapHelper().attachToRecyclerView(recyclerView);
    }

    /**
     * Shows [adapter]'s pages; [itemCount] is the number of pages the dots and the auto-play go
     * through.
     */
    public void setBannerAdapter(RecyclerView.Adapter<?> adapter, int itemCount) {
        this.itemCount = itemCount;
        currentPosition = 0;
        recyclerView.setAdapter(adapter);
        indicator.removeAllViews();
        // With 0 or 1 pages no dots are made, and markIndicator then loops over nothing.
        if (itemCount > 1) {
            for (int i = 0; i < itemCount; i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(7), dp(7));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                indicator.addView(dot, params);
            }
        }
        markIndicator();
        startAutoPlay();
    }

    private void markIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // Builds a new drawable per dot on each call, so no two dots share a mutable
            // background. The current dot is opaque white and the rest are white at alpha 120 of
            // 255.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == currentPosition ? Color.WHITE : Color.argb(120, 255, 255, 255));
            dot.setStroke(1, Color.GRAY);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private void startAutoPlay() {
        // Clearing first keeps a single pending post; without it, two loops would advance the
        // banner twice as often.
        stopAutoPlay();
        if (itemCount > 1 && isAttachedToWindow()) {
            playing = true;
            handler.postDelayed(autoPlay, AUTO_PLAY_MILLIS);
        }
    }

    private void stopAutoPlay() {
        playing = false;
        handler.removeCallbacks(autoPlay);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Pressing pauses auto-play, and lifting or a cancelled gesture restarts it with a full
        // four-second delay. The event is still passed on so the list can be dragged.
        if (action == MotionEvent.ACTION_DOWN) {
            stopAutoPlay();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The playing check keeps an already pending delay from being restarted.
        if (!playing) startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending post so the handler stops running the step for a view that is no
        // longer shown.
        stopAutoPlay();
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Rounds to whole pixels: 7 dp at density 1.5 is 10.5, giving 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
