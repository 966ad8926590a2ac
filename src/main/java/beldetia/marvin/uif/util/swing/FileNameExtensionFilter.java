package beldetia.marvin.uif.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts folders and the files with one of the
 * given extensions, in any case.
 */
public class FileNameExtensionFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    /**
     * Creates a filter.
     *
     * @param description the description shown in the chooser
     * @param extensions the extensions without the dot
     */
    public FileNameExtensionFilter(String description, String[] extensions) {
        this.description = description;
        // Copied, so later changes to the caller's array don't change what is accepted.
        this.extensions = extensions.clone();
    }

    /**
     * Returns the extensions.
     *
     * @return the extensions without the dot
     */
    public String[] getExtensions() {
        // A copy, so callers cannot change the filter through the returned array.
        return extensions.clone();
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            // The dot is added, so "txt" matches "a.txt" but not "atxt". Both sides are
            // lowercased, so "A.TXT" matches as well.
            if (name.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
