package com.selvotec.android.commons.touch;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

public class ThumbnailLoader {

    private SpringSystem springSystem = null;
    private Spring spring = null;
    private ImageTarget callback;

    private ThumbnailLoader(ImageTarget target) {
        this.callback = target;
    }

    /**
     * Create a new ThumbnailLoader instance.
     * 
     * It attaches touch feedback (shrink to 90%) to an image and runs the
     * click logic via the ImageTarget interface.
     * 
     * @param callback receives the release of the touch
     */
    public static ThumbnailLoader create(ImageTarget callback) {
        return new ThumbnailLoader(callback);
    }

    public void attach(final ImageView view) {
        // The spring is created only on the first attach. Later attaches reuse it, so all views
        // attached to one loader follow the same spring and one touch scales them all.
        if (springSystem == null) {
            springSystem = SpringSystem.create();

            if (spring == null) {
                spring = springSystem.createSpring();
            }
        }
        // Scale the view along with the spring
        bindScaleSpring(view);

        view.setOnTouchListener(createTouchListener());

    }

    private void bindScaleSpring(final ImageView view) {
        // Each attach passes the shared spring another callback; none is ever removed.
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float mappedValue = (float) spring.getCurrentValue();
                float scale;
                // Spring value 1.0 gives 0.9 (90%) and 0.0 gives 1.0 (full size). Values past
                // those ends scale past them too.
                scale = 1f - (mappedValue * 0.1f);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Every action returns true, so the view's own click handling never runs and
                // onRelease is the only click path.
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Scale down to 90%
                    spring.setEndValue(1.0);
                    // Returning true on DOWN keeps the later UP and CANCEL events coming to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Scale back to normal and go through the click
                    callback.onRelease();
                    spring.setEndValue(0.0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Scale back to normal
                    spring.setEndValue(0.0);
                    return true;
                }
                return true;
            }
        };
    }

}
