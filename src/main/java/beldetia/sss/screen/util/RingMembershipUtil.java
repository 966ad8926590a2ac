package beldetia.sss.screen.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Ring membership of the atoms of a molecule for screening, from its smallest set of smallest
 * rings. A target atom is in a ring or not. A query atom that is in no ring of the query may
 * still be in one in the target, unless its query properties say so: ring count (R, r) or ring
 * bond count (x) of 0 make it a chain atom, a positive one a ring atom, and otherwise it is
 * unknown.
 */
public class RingMembershipUtil {

    /**
     * Indexed by atom position in the molecule; the index i that callers pass must follow the same
     * order.
     */
    private final boolean[] ringAtom;
    private final int[] ringBonds;

    /**
     * Computes the ring membership of the atoms of a molecule.
     * @param mol the molecule
     */
    public RingMembershipUtil(Molecule mol) {
        int n = mol.getAtomCount();
        ringAtom = new boolean[n];
        ringBonds = new int[n];
        // One flag per bond, so a bond shared by two smallest rings is counted once below. A
        // fusion atom of naphthalene thus gets 3 ring bonds, not 4.
        boolean[] ringBond = new boolean[mol.getBondCount()];
        for (int[] ring : mol.getSSSRBonds()) {
            for (int b : ring) {
                ringBond[b] = true;
            }
        }
        for (int b = 0; b < ringBond.length; b++) {
            if (ringBond[b]) {
                int a1 = mol.indexOf(mol.getBond(b).getAtom1());
                int a2 = mol.indexOf(mol.getBond(b).getAtom2());
                ringAtom[a1] = ringAtom[a2] = true;
                ringBonds[a1]++;
                ringBonds[a2]++;
            }
        }
    }

    /**
     * Tells whether an atom is in a ring.
     * @param atom the atom
     * @param i its index
     * @param queryMode true for an atom of a query
     * @return TRUE, FALSE, or UNKNOWN for a query atom that may be in a ring of a target
     */
    public TernaryBoolean isRingAtom(MolAtom atom, int i, boolean queryMode) {
        if (ringAtom[i]) {
            return TernaryBoolean.TRUE;
        }
        if (!queryMode) {
            return TernaryBoolean.FALSE;
        }
        // The first property that is set decides, in the order R, r, x; a negative value is taken
        // as unset and the next one is tried.
        for (String p : new String[] {"R", "r", "x"}) {
            int v = atom.getQPropAsInt(p);
            if (v == 0) {
                return TernaryBoolean.FALSE;
            } else if (v > 0) {
                return TernaryBoolean.TRUE;
            }
        }
        return TernaryBoolean.UNKNOWN;
    }

    /**
     * Gets the number of ring bonds of an atom.
     * @param atom the atom
     * @param i its index
     * @param queryMode true for an atom of a query: its ring bond count property (x), if larger,
     * is taken
     * @return the count
     */
    public int getNumberOfRingBonds(MolAtom atom, int i, boolean queryMode) {
        // For a target atom -1 leaves the computed count; a query's x is used only when it is
        // larger.
        int x = queryMode ? atom.getQPropAsInt("x") : -1;
        return Math.max(ringBonds[i], x);
    }
}
