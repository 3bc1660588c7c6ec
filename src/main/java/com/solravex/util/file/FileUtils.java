/*
 * Recursively empties a folder under external storage; each subfolder is emptied first, because
 * File.delete removes a folder only when it is empty.
 */
package com.solravex.util.file;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * Deletes what the folder holds; path is relative to the external storage root.
     */
    public static void clearDirectory(String path) {
        File[] files = new File(Environment.getExternalStorageDirectory(), path).listFiles();
        // listFiles returns null when the path is missing or is not a folder, and then there is
        // nothing to clear.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The child path is built by appending the name and "/", so nested paths come out
                // right when path itself ends with "/".
                clearDirectory(path + file.getName() + "/");
            }
            file.delete();
        }
    }
}
