/*
 * Keeps one shared object that holds a directory and the file picked for upload. Both start null
 * and stay so until set, and every caller reads the same values.
 */
package com.selvotec.android.commons.cache;

import java.io.File;

public class MediaSession {
    private static MediaSession instance;
    private File dir;
    // The file picked for the post being made
    private File fileToUpload;

    private MediaSession() {
    }

    /**
     * Creates the instance on the first call, and each later call returns that same object.
     */
    public static MediaSession getInstance() {
        if (instance == null) {
            instance = new MediaSession();
        }
        return instance;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    public File getFileToUpload() {
        return fileToUpload;
    }

    public void setFileToUpload(File fileToUpload) {
        this.fileToUpload = fileToUpload;
    }
}
