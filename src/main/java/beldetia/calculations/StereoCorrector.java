package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;

/**
 * <code>StereoCorrector</code> can correct stereochemistry for 2D structures.
 *
 */
public class StereoCorrector {

    /**
     * Modifies the original {@code mol} as result different from previous {@code mol}
     * in case of broken stereochemistry like wedge bonds.
     * Returns true if modified, false otherwise.
     */
    public static boolean removeInvalidWedges(MoleculeGraph mol) {
        // Only 2D drawings are handled; for any other dimension the molecule is left untouched and
        // false is returned.
        if (mol.getDim() != 2) {
            return false;
        }

        long[] sssrBonds = mol.getSSSRBondSetInLong();
        int[] atomParity = getAtomParities(mol);
        BitSet modifiableBonds = new BitSet(); // collects wedges to be removed
        // When only the first atom takes part in stereo calculation, the wedge is judged by its
        // start atom alone; otherwise the end atom's parity must also be zero before the wedge is
        // dropped.
        boolean stereoAtomsCalculated = mol.isOnlyFirstAtomInStereoCalculation();

        int bondsCount = mol.getBondCount();
        for (int i = 0; i < bondsCount; i++) {
            MolBond bond = mol.getBond(i);
            // Bits 0x10 and 0x20 hold the wedge direction; zero means a plain bond, which is
            // skipped.
            int wedgedir = bond.getFlags() & MolBond.STEREO1_MASK;
            if (wedgedir == 0) {
                continue;
            }

            MolAtom atom1 = bond.getAtom1();
            // both wedge flags set at once
            boolean wavy = wedgedir == MolBond.WAVY;

            // such bonds are kept when the first atom has a double bond
            if (wavy && hasDoublebond(atom1)) {
                continue;
            }

            // The wedge is judged from its first atom, which is taken as the stereo centre; the
            // second atom is the direction the wedge points to.
            int node1 = mol.indexOf(atom1);
            int node2 = mol.indexOf(bond.getAtom2());
            int parity1 = atomParity[node1];
            boolean isSymmetrycalAtom = isSymmetricalNode(mol, node1, node2, sssrBonds, atomParity);

            // A wedge is a removal candidate when its start atom has no parity, sits at a
            // symmetric position, or (for a non-0x30 wedge) has parity 3.
            if (parity1 == 0 || isSymmetrycalAtom || (!wavy && parity1 == 3)) {
                // we have done the calculation, so we check only this; otherwise check both atoms altogether as
                // asymmetric node does not mean it has chirality
                if (stereoAtomsCalculated) {
                    modifiableBonds.set(i);
                } else if (atomParity[node2] == 0) {
                    modifiableBonds.set(i);
                }
            }
        }

        // Wedges are collected first and cleared afterwards, so every bond is tested against the
        // flags as they were on entry.
        return removeWedges(mol, modifiableBonds);
    }


    /**
     * Clears both wedge bits (mask 0x30) on each marked bond; returns false when the set is empty.
     */
    private static boolean removeWedges(MoleculeGraph mol, BitSet modifiableBonds) {
        boolean wedgeRemoved = false;
        for (int i = modifiableBonds.nextSetBit(0); i >= 0; i = modifiableBonds.nextSetBit(i + 1)) {
            wedgeRemoved = true;
            mol.getBond(i).setFlags(0, MolBond.STEREO1_MASK);
        }
        return wedgeRemoved;
    }

    /**
     * @return true if symmetrical atom. Algorithm:
     * 1. Identify constitutional equivalent neighbours. This eliminates noSymm cases.
     * 2. Search equivalent neighbour atoms step by step, to determine if facing all of them.
     *    The path canidates must not contain any edges which are not part of the SSSR.
     * 3. If any of the facing nodes has parity 1 or 2, the atom is not symmetrical.
     *    This way we can eliminate such as (Cl)C(Br)=C(F)C structures where edges comprise SSSR.
     */
    private static boolean isSymmetricalNode(MoleculeGraph mol, int selected, int wedgedFrom, long[] sssrBonds,
                                             int[] atomParity) {
        int[] graphInvariant = new int[mol.getAtomCount()];
        // The 3 passed along is the level of the graph invariant calculation; atoms with equal
        // values are treated as constitutionally equivalent.
        mol.getGrinv(graphInvariant, 3);
        int[][] ctab = mol.getCtab();
        int[] equivalents = getGrinv(ctab[selected], graphInvariant);
        // When no two neighbours share an invariant, the atom cannot be symmetrical, so the path
        // search is skipped.
        if (!hasCommonValues(equivalents)) {
            return false;
        }

        // The wedge's end atom is placed on the path before the search starts, so the branches
        // spread only through the other neighbours.
        BitSet facingSelfChirality = locateFacingNodes(selected, wedgedFrom, new BitSet(mol.getAtomCount()), mol, ctab, sssrBonds);

        for (int i = facingSelfChirality.nextSetBit(0); i >= 0; i = facingSelfChirality.nextSetBit(i + 1)) {
            if (atomParity[i] == 1 || atomParity[i] == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks outward from the selected atom one shell at a time, in breadth-first order, along SSSR
     * ring bonds only. It returns the atoms reached by more than one branch in the same step where
     * branches first meet. If no branches meet, the set is empty.
     */
    private static BitSet locateFacingNodes(int selected, int wedgedFrom, BitSet path, MoleculeGraph mol,
                                            int[][] ctab, long[] sssrBonds) {
        int natoms = ctab.length;
        BitSet current = new BitSet(natoms);
        int[] propagationCount = new int[natoms];
        BondTable btab = mol.getBondTable();

        path.set(selected);
        current.set(selected);
        path.set(wedgedFrom);
        // The loop stops when a step merges two branches or no unvisited ring atom is left to
        // reach. Every step marks new atoms on the path, so it always ends.
        while (!stepBranch(current, path, propagationCount, ctab, btab, sssrBonds) && current.cardinality() > 0) {
            // step until branches meet or run out
        }

        // final: intersection of topology and symmetry:
        BitSet facing = new BitSet();
        for (int i = 0; i < propagationCount.length; i++) {
            // propagationCount holds only the counts of the last step, because stepBranch clears
            // it at the start of each step.
            if (propagationCount[i] > 1) {
                facing.set(i);
            }
        }
        return facing;
    }

    private static boolean stepBranch(BitSet current, BitSet path, int[] propagationCount, int[][] ctab, BondTable btab,
                                      long[] sssrBonds) {
        Arrays.fill(propagationCount, 0);
        boolean stepped = false;
        for (int i = current.nextSetBit(0); i >= 0; i = current.nextSetBit(i + 1)) {
            for (int ngb : ctab[i]) {
                // Atoms already on the path are never counted again, and bonds outside the SSSR
                // set are not followed.
                if (!path.get(ngb) && get(btab.getBondIndex(i, ngb), sssrBonds)) {
                    propagationCount[ngb]++;
                }
            }
        }
        current.clear();
        for (int i = 0, n = propagationCount.length; i < n; i++) {
            int cnt = propagationCount[i];
            if (cnt > 0) {
                // A count above 1 means two current atoms reached the same new atom in this step.
                if (cnt > 1) {
                    stepped = true;
                }
                // Every atom reached in this step, met or not, becomes part of the next front and
                // is marked as visited.
                path.set(i);
                current.set(i);
            }
        }
        return stepped;
    }

    private static int[] getAtomParities(MoleculeGraph mol) {
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < parity.length; i++) {
            parity[i] = mol.getParity(i);
        }
        return parity;
    }

    private static int[] getGrinv(int[] ngb, int[] grinv) {
        int[] ret = new int[ngb.length];
        for (int i = 0; i < ngb.length; i++) {
            ret[i] = grinv[ngb[i]];
        }
        return ret;
    }

    private static boolean hasCommonValues(int[] grinv) {
        int length = grinv.length;
        for (int i = 0; i < length; i++) {
            int item = grinv[i];
            for (int j = i + 1; j < length; j++) {
                if (item == grinv[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasDoublebond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes the enhanced stereo group type ({@link beldetia.struc.MolAtom#getStereoGroupType()})
     * of atoms which have no wedged connected edge.
     * Eliminates wrong enhanced stereo configurations for 2D structures.
     *
     * @return <code>true</code> if any modification was performed on the mol
     */
    public static boolean removeInvalidEnhancedStereo(MoleculeGraph mol) {
        if (mol.getDim() != 2) {
            return false;
        }

        boolean modified = false;
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getStereoGroupType() != 0 &&
                    !hasWedge(atom)) {
                atom.setStereoGroupType(0);
                modified = true;
            }
        }
        return modified;
    }

    private static boolean hasWedge(MolAtom atom) {
        int n = atom.getBondCount();
        for (int i = 0; i < n; i++) {
            if ((atom.getBond(i).getFlags() & MolBond.STEREO1_MASK) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean get(int bondIndex, long[] bitset) {
        // Bits are stored most significant first in each long: bond 0 is the top bit of word 0,
        // and bond 65 is the bit at shift 62 of word 1.
        return (bitset[bondIndex / 64] & 1L << 63 - bondIndex % 64) != 0;
    }
}
