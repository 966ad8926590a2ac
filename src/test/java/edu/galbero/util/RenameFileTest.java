/*
 * Runs RenameFile.main on the folder Output/CP_0.6_1280, relative to the working directory. Two
 * files are created there before the run, and the test checks the names they end up with.
 */
package edu.galbero.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RenameFileTest {

    /** The folder that RenameFile's main names, relative to where it is started. */
    private final File dir = new File("Output/CP_0.6_1280");

    /**
     * File.delete only removes empty folders, so the files go first, then the folder, then Output.
     */
    @After
    public void removeFolder() {
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        dir.getParentFile().delete();
    }

    @Test
    public void renumbersTheFilesOfItsFolder() throws Exception {
        dir.mkdirs();
        new File(dir, "pred 12900.txt").createNewFile();
        new File(dir, "pred 12801.txt").createNewFile();

        RenameFile.main(new String[0]);

        String[] names = dir.list();
        // Sorted so that the check does not depend on listing order.
        Arrays.sort(names);
        // The expected names: "pred 12900.txt" becomes "pred 129.xls" and "pred 12801.txt" becomes
        // "pred 228.xls".
        assertArrayEquals(new String[] {"pred 129.xls", "pred 228.xls"}, names);
    }
}
