/*
 * Checks that secondary structure is found from the C-alpha geometry alone: the test strips the
 * HELIX records from an ideal helix file, confirms the parsed chain reports no type, then expects
 * the detector to call every entry a helix.
 */
package beldetia.marvin.space.util;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MacroMolecule;

import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Secondary structure found from the C-alpha geometry when a file gives none.
 */
public class SecondaryStructureDetectionTest {

    @Test
    public void idealHelixIsDetectedWithoutHelixRecord() throws Exception {
        StringBuilder sb = new StringBuilder();
        java.io.BufferedReader r = new java.io.BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/beldetia/marvin/space/helix.pdb")));
        // Copies every line except the HELIX records, so the parsed molecule has no secondary
        // structure given by the file.
        for (String l; (l = r.readLine()) != null; ) {
            if (!l.startsWith("HELIX")) {
                sb.append(l).append('\n');
            }
        }
        MacroMolecule mm = new MacroMolecule(new java.io.StringReader(sb.toString()), "helix");
        MacroMolecule.Protein p = (MacroMolecule.Protein) mm.getIterator().next();
        // Type 0 confirms that, with the records gone, the parsed chain carries no secondary
        // structure.
        assertEquals(0, p.getCAlphaAtomIterator().getSecondaryStructureType());
        int[] types = new SecondaryStructureDetection().detectSecondaryStructure(p);
        // The resource is expected to yield ten entries, and each one must come out as a helix.
        assertEquals(10, types.length);
        for (int t : types) {
            assertEquals(MacroMolecule.HELIX, t);
        }
    }
}
