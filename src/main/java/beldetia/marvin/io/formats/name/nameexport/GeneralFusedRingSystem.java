package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Fused ring systems named by their number of rings: the acenes, four or more benzene rings fused
 * in a straight row ("tetracene", "pentacene"), numbered round the system from a terminal ring
 * (1, 2, 3, 4, 4a, 5, 5a, ...).
 */
class GeneralFusedRingSystem extends SimplePart {

    private final int[][] numberings;
    private final int rings;

    private GeneralFusedRingSystem(Molecule molecule, int[] atomIndexMap, int[][] numberings, int rings) {
        super(molecule, atomIndexMap);
        this.numberings = numberings;
        this.rings = rings;
    }

    /**
     * @param molecule the ring system
     * @param atomIndexMap its atoms in the structure
     * @param rs its rings and fusions
     * @return the part of an acene, or null for other fused systems
     */
    static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
        int n = rs.rings.size();
        // An acene of n rings has 4n+2 carbons: tetracene, n = 4, has 18.
        if (n < 4 || HeteroAnalyser.hasHeteroAtoms(molecule) || molecule.getAtomCount() != 4 * n + 2) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            // Every ring must be six-membered.
            if (rs.getRing(i).length != 6) {
                return null;
            }
        }
        int[] linear = rs.getLinearFusedRings();
        if (linear == null || linear.length != n) {
            return null;
        }
        // Each three consecutive rings must lie in a straight row; a bend anywhere gives null.
        for (int i = 1; i + 1 < n; i++) {
            if (!rs.straight(linear[i - 1], linear[i], linear[i + 1])) {
                return null;
            }
        }
        return new GeneralFusedRingSystem(molecule, atomIndexMap,
                rs.linearFusedNumberings(linear, molecule.getAtomCount()), n);
    }

    @Override
    int[][][] recognize() {
        int[][][] r = new int[numberings.length][][];
        for (int i = 0; i < r.length; i++) {
            // Each numbering of the row is one candidate numbering.
            r[i] = new int[][]{Util.int0, numberings[i]};
        }
        return r;
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        String g = Chem.greek(rings);
        // The last letter of the numeral is dropped before "acene".
        return g.substring(0, g.length() - 1) + "acene";
    }

    @Override
    boolean hasRetainedName() {
        return true;
    }

    @Override
    boolean hasSaturatedBase() {
        return false;
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    int parentSeniority() {
        // The value falls by 0x10000 per ring and by the atom count: for n = 4 it is 0x20000000 -
        // 0x40000 - 18.
        return 0x20000000 - 0x10000 * rings - (4 * rings + 2);
    }
}
