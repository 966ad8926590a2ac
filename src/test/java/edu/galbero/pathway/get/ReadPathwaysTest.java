/*
 * Runs ReadPathways on a listing in which a line made of a pathway ID, its name and a count in
 * parentheses is followed by lines of "cpd:" ID and name pairs. The first test reads every
 * pathway. The second keeps only the IDs that read91PathwayIDs loads, and checks that
 * readAllPathways still lists them all.
 */
package edu.galbero.pathway.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadPathwaysTest {

    /**
     * C00022 sits under both pathways, which lets the relation show one compound with two pathway
     * IDs.
     */
    static final String LISTING = "ko00010 Glycolysis / Gluconeogenesis (3)\n"
            + "cpd:C00022 Pyruvate cpd:C00031 D-Glucose\n"
            + "cpd:C00084 Acetaldehyde\n"
            + "ko00620 Pyruvate metabolism (2)\n"
            + "cpd:C00022 Pyruvate cpd:C00024 Acetyl-CoA\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f;
    }

    @Test
    public void readsPathwaysCompoundsAndTheirRelation() throws IOException {
        ReadPathways rdP = new ReadPathways();
        rdP.readData(write(tmp.newFile("listing.txt"), LISTING).getPath());

        // The name keeps the space that stood before "(3)", and the count is dropped.
        assertEquals("Glycolysis / Gluconeogenesis ", rdP.getPathways().get("ko00010"));
        assertEquals(2, rdP.getPathways().size());
        assertEquals("D-Glucose", rdP.getCompounds().get("C00031"));
        // Four distinct IDs: C00022 is counted once, although it is listed twice.
        assertEquals(4, rdP.getCompounds().size());
        // Pathways are listed in the order they appear in the listing.
        assertEquals(Arrays.asList("ko00010", "ko00620"), rdP.getCpdPwyRelation().get("C00022"));
        assertEquals(Arrays.asList("ko00620"), rdP.getCpdPwyRelation().get("C00024"));
    }

    @Test
    public void keepsOnlyThePathwaysOfTheIdList() throws IOException {
        ReadPathways rdP = new ReadPathways();
        File ids = write(tmp.newFile("ids.txt"), "ko00620\nko99999\n");
        rdP.readData(write(tmp.newFile("listing.txt"), LISTING).getPath(), rdP.read91PathwayIDs(ids.getPath()));

        // ko99999 is not in the listing and adds nothing, so only ko00620 remains.
        assertEquals(1, rdP.getPathways().size());
        assertEquals(Arrays.asList("ko00620"), rdP.getCpdPwyRelation().get("C00022"));
        // C00031 appears only under the dropped ko00010, so it is not kept.
        assertFalse(rdP.getCompounds().containsKey("C00031"));
        // readAllPathways reads the same file without the ID filter.
        assertEquals(Arrays.asList("ko00010", "ko00620"),
                rdP.readAllPathways(tmp.getRoot() + "/listing.txt"));
    }
}
