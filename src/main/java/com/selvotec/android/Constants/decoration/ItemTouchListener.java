/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. A GestureDetector
 * classifies the touch stream. onInterceptTouchEvent feeds it events and, when it reports a
 * completed single tap, finds the child under the finger and calls onItemClick. The detector
 * itself spots long presses and calls onItemLongClick through the callback it captured. The
 * listener never claims the gesture, so scrolling and the children's own touch handling go on as
 * usual.
 */
package com.selvotec.android.Constants.decoration;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickCallback listener;
    private GestureDetector gestureDetector;

    public ItemTouchListener(Context mContext, final RecyclerView recyclerView, final ItemClickCallback callback) {
        listener = callback;
        gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent return true for the up
                // event of a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Uses the captured recyclerView and callback parameters rather than the listener
                // field.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && callback != null)
                    callback.onItemLongClick(child, recyclerView.getChildPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because && short-circuits, the detector is fed only events that land on a child while a
        // listener is set; touches over empty space never reach it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildPosition(child));
        }
        // Returning false leaves every event with the RecyclerView, so onTouchEvent here is never
        // driven by this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Each method receives the touched child view and the position that getChildPosition returns
     * for it.
     */
    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
