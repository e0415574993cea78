/*
 * Single-method hook a caller invokes to signal that work has finished.
 */
package com.selvotec.android.Constants;

public interface Callback {
    void onDone();
}
