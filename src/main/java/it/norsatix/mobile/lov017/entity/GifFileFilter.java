/*
 * Accepts a file when its lower-cased name ends with "gif", so "a.GIF" passes; no dot is checked,
 * so any name ending in those letters passes.
 */
package it.norsatix.mobile.lov017.entity;

import java.io.File;
import java.io.FileFilter;

public class GifFileFilter implements FileFilter {

    private final String[] okFileExtensions = new String[]{ "gif" };

    @Override
    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

}
