package com.selvotec.android.commons.touch;

/**
 * Receives the release of a touch on an image.
 */
public interface ImageTarget {
    /**
     * Called when the user lifts the finger from the image.
     */
    public void onRelease();
}
