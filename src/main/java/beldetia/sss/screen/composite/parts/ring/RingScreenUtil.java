package beldetia.sss.screen.composite.parts.ring;

import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A helper class for generating ring indicator descriptors.
 */
public class RingScreenUtil {

    /**
     * Limit for the number of ring atoms if the ring screen is applied.
     */
    static final int RING_ATOM_COUNT_LIMIT = 127;

    /**
     * Limit for the number of multiconnected (branching) atoms in rings if the
     * ring screen is applied.
     */
    static final int MULTICONN_ATOM_COUNT_LIMIT = 127;
    
    /**
     * Equals the length of the array returned by calculateRingCountProperties.
     */
    public static final int DATA_LENGTH = 2;


    /**
     * Calculate a ring bond count from the given topology.
     * (Note that in case of query molecules, the bond flag may differ from (or
     * can be missing from) the BondClassifier result so we need to check the
     * bond flag)
     *
     * @param mol molecule
     * @param isQPropConsidered if true, then query properties (mostly bond
     * flags) are considered during the determination of the ring count
     * @param bc a BondClassifier
     * @param ctab ctab of the molecule
     * @param atomInd the index of the atom to calculate for
     * @return the ring bond count, determined from topology
     */
    private static int calcRingBondCountTopo(Molecule mol, boolean isQPropConsidered, 
            BondClassifier bc, int[][] ctab, int atomInd) {

        int ringBondCountTopo = 0;

        for (int neighBInd = 0; neighBInd < ctab[atomInd].length; neighBInd++) {

            int neighbour = ctab[atomInd][neighBInd];

            if (bc.isRingBond(atomInd, neighbour)) {
                ringBondCountTopo++;
            }
            else if (isQPropConsidered) {
                // neighBInd indexes both the ctab row and the atom's bond list, so both are
                // expected to list neighbours in the same order.
                MolBond bond = mol.getAtom(atomInd).getBond(neighBInd);

                // the query bond flag marks the bond as a ring bond
                boolean isRing = ((bond.getFlags() & 0xc00) == 1024);
                if (isRing) {
                    ringBondCountTopo++;
                }

            }
        }
        return ringBondCountTopo;
    }

    /**
     * Calculates a ring bond count from atom property settings, like "rb" (ring
     * bond count), "R" (ring atom), "r" (smallest ring size)
     *
     * @param atom an atom
     * @return the ring bond count calculated from the atom properties of the
     * atom
     */
    private static int calcRingFromAtomProperties(MolAtom atom) {

        // Properties are tried in the order rb, R, r, and the first one that is set decides.
        // Negative values mean unset.
        int rb = atom.getQPropAsInt("rb");
        if (rb > -1) {
            return rb;
        }

        int R = atom.getQPropAsInt("R");
        if (R > -1) {
            // R=256 gives 2, R=1 or 2 gives 2, R above 2 gives 3, and R=0 gives 0. For example,
            // R=4 returns 3, which makes the atom multiconnected.
            if (R == 256) {
                return 2;
            } else if (R > 2) {
                return 3;
            } else {
                return R > 0 ? 2 : 0;
            }
        }

        int smallR = atom.getQPropAsInt("r");
        // A smallest ring size of 3 or more means 2 ring bonds; any other value gives 0.
        if (smallR > 2) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Generates the ring count property statistics.
     * That is, calculates the number of atoms and the number of multiconnected
     * atoms that are member of a ring.
     *
     * @param mol a molecule to calculate for
     * @param isQPropConsidered if true, then query properties (mostly bond
     * flags) are considered during the determination of the ring count
     * @return an array containing the ring atom count and the multiconnected
     * ring atom count
     */
    public static byte[] calculateRingCountProperties(Molecule mol, boolean isQPropConsidered) {

        BondClassifier bc = new BondClassifier();
        bc.classify(mol);

        int[][] ctab = mol.getCtab();
        int numOfRingAtoms = 0;
        int numOfMultiConnRingAtoms = 0;

        final int atCount = ctab.length;
        for (int atomInd = 0; atomInd < atCount; atomInd++) {

            int ringBondCountAtomic = 0;
            MolAtom atom = mol.getAtom(atomInd);

            if (isQPropConsidered) {
                ringBondCountAtomic = calcRingFromAtomProperties(atom);
            }

            int ringBondCountTopo = 0;
            if (ringBondCountAtomic < 3) { // otherwise, it is clear that an atom is a ring atom

                /*
                 * Note that in case of query molecules, the bond flag may differ from 
                 * the BondClassifier result so we need to check the bond flag.
                 */
                ringBondCountTopo = calcRingBondCountTopo(mol, isQPropConsidered, bc, ctab, atomInd);
            }

            // An atom with 3 or more ring bonds from either source counts in both totals. An atom
            // with exactly 2 counts only as a ring atom, and one with 0 or 1 counts in neither.
            // When the topology step was skipped, its count stays 0, so the atomic count alone
            // decides.
            if (ringBondCountAtomic <= 2 && ringBondCountTopo <= 2) {

                // an atom with at least two ring bonds is a ring atom
                if (ringBondCountAtomic > 1 || ringBondCountTopo > 1) {
                    numOfRingAtoms++;
                }

            } else {

                // These atoms still count as ring atoms but are never counted as multiconnected.
                if (atom.getAtno() != 134
                        && !HomologyConstants.isHomology(atom.getAliasstr())) {
                    numOfMultiConnRingAtoms++;
                }

                numOfRingAtoms++;
            }
        }

        // Capping at 127 keeps the signed byte non-negative, so the > comparison in accept stays
        // correct. For example, 200 ring atoms are stored as 127.
        byte ringAtomCountToStore = (byte) Math.min(numOfRingAtoms, RING_ATOM_COUNT_LIMIT);
        byte multiConnToStore = (byte) Math.min(numOfMultiConnRingAtoms, MULTICONN_ATOM_COUNT_LIMIT);

        return new byte[]{ringAtomCountToStore, multiConnToStore};
    }

}
