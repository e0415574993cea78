/*
 * Package-private callback that is handed a File; implementers define the handling.
 */
package com.selvotec.android.components.file;

import java.io.File;

interface FileHandler {
    void handle(File file);
}
