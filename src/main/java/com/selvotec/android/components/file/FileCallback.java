package com.selvotec.android.components.file;

import java.io.File;

/**
 * Callback that receives a file.
 */
public interface FileCallback {
    /**
     * Called with the file once it is available; the callback decides what to do with it.
     */
    void accept(File file);
}
