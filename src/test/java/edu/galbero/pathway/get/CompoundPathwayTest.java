/*
 * Runs CompoundPathway on a pathway listing and an id list from temporary files, checks the
 * compound-to-pathway table it writes, and reads the counts it prints from captured standard
 * output.
 */
package edu.galbero.pathway.get;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompoundPathwayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheCompoundPathwayTableAndItsCounts() throws Exception {
        File all = ReadPathwaysTest.write(tmp.newFile("all.txt"), ReadPathwaysTest.LISTING);
        File ids = ReadPathwaysTest.write(tmp.newFile("ids.txt"), "ko00010\nko00620\n");
        File out = new File(tmp.getRoot(), "out.txt");

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        // System.out is restored in finally so a failing run does not leave later output captured.
        try {
            new CompoundPathway().readPathwaysCpdsfromList(all.getPath(), ids.getPath(), out.getPath());
        } finally {
            System.setOut(stdout);
        }

        // Each line is a compound followed by every listed pathway it occurs in, tab separated.
        assertEquals(Arrays.asList("C00022\tko00010\tko00620", "C00024\tko00620", "C00031\tko00010",
                "C00084\tko00010"), Files.readAllLines(out.toPath()));
        // The last five printed lines are the counts checked below.
        String[] lines = printed.toString().split("\\R");
        // three compounds in one pathway, one in two
        assertEquals(Arrays.asList("3", "1", "0", "0", "0"),
                Arrays.asList(lines).subList(lines.length - 5, lines.length));
    }
}
