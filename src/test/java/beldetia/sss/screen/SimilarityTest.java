/*
 * Builds hashed fingerprints with ScreenMol and checks Tanimoto similarity on byte arrays and,
 * after packing them, on int arrays, which must give the same value.
 */
package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.Test;

/**
 * Tanimoto similarity of hashed fingerprints, counted on bytes and on ints alike.
 */
public class SimilarityTest {

    private static byte[] fp(String smiles) throws Exception {
        ScreenMol s = new ScreenMol(MolImporter.importMol(smiles), 32);
        return s.getFingerprint(5, 2);
    }

    /**
     * Packs each group of four bytes big-endian into one int; the 0xff mask keeps a negative byte
     * from sign-extending over the higher bits.
     */
    private static int[] ints(byte[] b) {
        int[] r = new int[b.length / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = (b[4 * i] & 0xff) << 24 | (b[4 * i + 1] & 0xff) << 16 | (b[4 * i + 2] & 0xff) << 8
                    | (b[4 * i + 3] & 0xff);
        }
        return r;
    }

    @Test
    public void tanimotoOfFingerprints() throws Exception {
        byte[] phenol = fp("Oc1ccccc1");
        byte[] paracetamol = fp("CC(=O)Nc1ccc(O)cc1");
        byte[] ethanol = fp("CCO");
        assertEquals(1.0, Similarity.getTanimoto(phenol, phenol), 0);
        double close = Similarity.getTanimoto(phenol, paracetamol);
        double far = Similarity.getTanimoto(ethanol, paracetamol);
        // Phenol shares its ring and hydroxyl with paracetamol, so that pair must score higher
        // than ethanol with paracetamol, yet below 1.
        assertTrue(close + " " + far, close > far && close < 1);
        assertEquals(close, Similarity.getTanimoto(ints(phenol), ints(paracetamol), 8), 1e-12);
        // Worked number: 6 is binary 110 and 3 is 011; they share one set bit, and together they
        // set three bits, so 1/3.
        assertEquals(1.0 / 3, Similarity.getTanimoto(new int[] {6}, new int[] {3}, 1), 1e-12);
    }
}
