/*
 * Accepts a file when its lower-cased name ends with "txt", so "a.TXT" passes; no dot is checked,
 * so any name ending in those letters passes.
 */
package it.norsatix.mobile.lov017.entity;

import java.io.File;
import java.io.FileFilter;

public class TextFileFilter implements FileFilter {

    private final String[] okFileExtensions = new String[]{ "txt" };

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
