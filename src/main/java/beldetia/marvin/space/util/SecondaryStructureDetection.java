package beldetia.marvin.space.util;

import beldetia.struc.MacroMolecule;

/**
 * Assigns helices and sheets to a protein whose file gives none, from the distances of its
 * C-alpha atoms: a residue whose C-alpha atom is 4.5-5.6 A from the third and 5.5-6.8 A from the
 * fourth following one starts a turn; two turns in a row make a helix of each with the four
 * residues after it; extended residues (neighbours 6.4 A or more apart) with an extended residue
 * of another strand within 5.5 A make a sheet.
 */
public class SecondaryStructureDetection {

    private static final int COIL = MacroMolecule.COIL;
    private static final int HELIX = MacroMolecule.HELIX;
    private static final int SHEET = MacroMolecule.SHEET;

    /**
     * Detects the secondary structure.
     * @param p the protein
     * @return the type of each residue that has a C-alpha atom and a carbonyl oxygen, in order:
     *         0 coil, 2 helix, 3 sheet
     */
    public int[] detectSecondaryStructure(MacroMolecule.Protein p) {
        MacroMolecule.Protein.CAlphaAtomIterator it = p.getCAlphaAtomIterator();
        // Only residues with a carbonyl oxygen fill c, so neighbours in c need not be neighbours
        // in sequence.
        int n = it.getCaCoCount();
        float[][] c = new float[n][3];
        int k = 0;
        for (it.reset(); it.hasNext(); it.next()) {
            if (it.getCarbonylOxygen() >= 0) {
                c[k][0] = it.getX();
                c[k][1] = it.getY();
                c[k][2] = it.getZ();
                k++;
            }
        }
        int[] types = new int[n];
        boolean[] turn = new boolean[n];
        // The last four residues have no fourth follower, so they never start a turn.
        for (int i = 0; i + 4 < n; ++i) {
            double d3 = dist(c[i], c[i + 3]);
            double d4 = dist(c[i], c[i + 4]);
            turn[i] = d3 >= 4.5 && d3 <= 5.6 && d4 >= 5.5 && d4 <= 6.8;
        }
        for (int i = 0; i < n; ++i) {
            // A turn next to another turn marks itself and the four residues after it; e.g. turns
            // at 10 and 11 make 10 to 15 a helix.
            if (turn[i] && ((i > 0 && turn[i - 1]) || (i + 1 < n && turn[i + 1]))) {
                for (int j = i; j <= i + 4 && j < n; ++j) {
                    types[j] = HELIX;
                }
            }
        }
        boolean[] extended = new boolean[n];
        // The first and last residues lack a neighbour, and helix residues are excluded, so none
        // of them is extended.
        for (int i = 1; i + 1 < n; ++i) {
            extended[i] = types[i] == COIL && dist(c[i - 1], c[i + 1]) >= 6.4;
        }
        for (int i = 0; i < n; ++i) {
            if (!extended[i]) {
                continue;
            }
            for (int j = 0; j < n; ++j) {
                // Partners must be at least 3 apart, so a strand doesn't pair with itself.
                // extended is fixed before this loop, so the order of marking doesn't matter.
                if (Math.abs(i - j) >= 3 && extended[j] && dist(c[i], c[j]) < 5.5) {
                    types[i] = SHEET;
                    break;
                }
            }
        }
        return types;
    }

    private static double dist(float[] a, float[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
