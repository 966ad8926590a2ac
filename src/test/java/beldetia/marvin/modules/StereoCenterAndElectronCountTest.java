package beldetia.marvin.modules;

import static org.junit.Assert.assertArrayEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The stereo centers that Parity finds from the topology, and the valence shell electrons that
 * LonePairCounter counts.
 */
public class StereoCenterAndElectronCountTest {

    @Test
    public void asymmetricAndStereogenicAtoms() throws Exception {
        Molecule lactic = MolImporter.importMol("CC(O)C(=O)O");
        // Only atom 1 carries four different ligands: CH3, OH, COOH and its implicit H.
        assertArrayEquals(new boolean[] {false, true, false, false, false, false}, Parity.asymmetricAtoms(lactic));
        // cis/trans ring centers are stereogenic without being asymmetric
        Molecule dimethylcyclohexane = MolImporter.importMol("CC1CCC(C)CC1");
        assertArrayEquals(new boolean[8], Parity.asymmetricAtoms(dimethylcyclohexane));
        // Atoms 1 and 4 are the ring carbons that carry the methyls.
        assertArrayEquals(new boolean[] {false, true, false, false, true, false, false, false},
                          Parity.chiralAtoms(dimethylcyclohexane));
        // two equal ligands without a center behind them: none
        assertArrayEquals(new boolean[4], Parity.chiralAtoms(MolImporter.importMol("CC(C)O")));
    }

    @Test
    public void equalLigandsWithoutStereoCenterGiveNone() throws Exception {
        // the isopropyl CH atoms have two equal methyls: no center lies behind atom 3's equal ligands
        assertArrayEquals(new boolean[8], Parity.chiralAtoms(MolImporter.importMol("CC(C)C(O)C(C)C")));
    }

    @Test
    public void electronCounts() throws Exception {
        LonePairCounter counter = new LonePairCounter();
        // The counter is reused, and getAllEC reflects only the molecule of the last callback.
        counter.callback("count", MolImporter.importMol("C[C+](C)C"));
        // The carbocation center has six valence electrons, and every other carbon has an octet.
        assertArrayEquals(new int[] {8, 6, 8, 8}, counter.getAllEC());
        counter.callback("count", MolImporter.importMol("C[N+](=O)[O-]"));
        // In the nitro group every atom, including N+ and O-, has an octet.
        assertArrayEquals(new int[] {8, 8, 8, 8}, counter.getAllEC());
    }
}
