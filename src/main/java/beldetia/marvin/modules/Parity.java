package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Finds the tetrahedral stereo centers of a molecule from its topology.
 * <ul>
 * <li>An asymmetric atom has four ligands that differ by their graph
 *     invariants (at most one hydrogen; for P, S, As and Se three ligands
 *     and a lone pair).</li>
 * <li>A chiral atom (stereogenic center) is an asymmetric atom, or an atom
 *     with two equal ligands and two others that differ, when another such
 *     center lies in the branch of the equal ligands (pseudo-asymmetric atoms
 *     and ring cis/trans centers such as in 1,4-dimethylcyclohexane).</li>
 * </ul>
 */
public final class Parity {
    private Parity() {
    }

    /**
     * Finds the asymmetric atoms.
     * @param mol the molecule
     * @return for each atom whether it is asymmetric
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[][] keys = ligandKeys(mol);
        boolean[] ret = new boolean[n];
        for (int i = 0; i < n; ++i) {
            // An atom is asymmetric only if it has keys (a possible center) and no two of its four
            // ligand keys are equal.
            ret[i] = keys[i] != null && equalPairs(keys[i]) == 0;
        }
        return ret;
    }

    /**
     * Finds the stereogenic centers: the asymmetric atoms and the centers
     * whose stereo depends on another center of the branch of their two
     * equal ligands.
     * @param mol the molecule
     * @return for each atom whether it is a stereo center
     */
    public static boolean[] chiralAtoms(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[][] keys = ligandKeys(mol);
        boolean[] candidate = new boolean[n];
        boolean[] ret = new boolean[n];
        for (int i = 0; i < n; ++i) {
            if (keys[i] != null) {
                int pairs = equalPairs(keys[i]);
                // No equal pair makes the atom asymmetric. Exactly one pair makes it a candidate:
                // keys {5,5,7,9} give one pair, {3,3,3,5} give two and are dropped.
                ret[i] = pairs == 0;
                candidate[i] = pairs <= 1;
            }
        }
        int[][] ctab = mol.getCtab();
        // This snapshot is taken before the loop changes ret, so the result for one atom never
        // depends on the order atoms are visited.
        boolean[] asym = ret.clone();
        for (int i = 0; i < n; ++i) {
            if (candidate[i] && !ret[i]) {
                int eq = equalLigand(mol, i, keys[i]);
                // Other candidates count as centers when their own equal branch reaches this atom.
                // This is how the two ring centers of 1,4-dimethylcyclohexane find each other.
                boolean[] self = new boolean[n];
                self[i] = true;
                boolean[] centers = asym.clone();
                for (int a = 0; a < n; ++a) {
                    int aeq = candidate[a] && !asym[a] && a != i ? equalLigand(mol, a, keys[a]) : -1;
                    centers[a] |= aeq >= 0 && branchHasCenter(ctab, a, aeq, self);
                }
                // eq is -1 when no two neighbors share a non-negative key.
                ret[i] = eq >= 0 && branchHasCenter(ctab, i, eq, centers);
            }
        }
        return ret;
    }

    /**
     * Gets the graph invariants of the four ligands of each possible center
     * (a hydrogen or a lone pair gets its own key), or null for the atom.
     */
    private static int[][] ligandKeys(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[] inv = new int[n];
        mol.getGrinv(inv);
        int[][] ctab = mol.getCtab();
        int[][] keys = new int[n][];
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            int[] nb = ctab[i];
            int ih = a.getImplicitHcount();
            int h = ih;
            for (int k = 0; k < nb.length; ++k) {
                if (isHydrogen(mol.getAtom(nb[k]))) {
                    ++h;
                }
            }
            int count = nb.length + ih;
            // A neutral three-coordinate P, S, As or Se with valence at least 3 gets a lone pair
            // as its fourth ligand.
            boolean lonePair = count == 3 && a.getCharge() == 0
                && (atno == 15 || atno == 16 || atno == 33 || atno == 34) && a.getValence() >= 3;
            // Hydrogens, atoms with two or more hydrogens, and atoms without four ligands get null
            // keys.
            if (h > 1 || atno == 1 || (count != 4 && !lonePair)) {
                continue;
            }
            int[] key = new int[4];
            int k = 0;
            for (int j = 0; j < nb.length; ++j) {
                // Keys follow the neighbor order of the ctab, so equalLigand can map position j
                // back to nb[j].
                key[k++] = isHydrogen(mol.getAtom(nb[j])) ? -1 : inv[nb[j]];
            }
            if (ih == 1) {
                // A hydrogen uses key -1 and a lone pair uses -2, so they never match each other.
                key[k++] = -1;
            }
            if (lonePair) {
                key[k++] = -2;
            }
            keys[i] = key;
        }
        return keys;
    }

    private static boolean isHydrogen(MolAtom a) {
        // Only a hydrogen with exactly one bond counts as a hydrogen ligand.
        return a.getAtno() == 1 && a.getBondCount() == 1;
    }

    /** Counts the pairs of equal keys. */
    private static int equalPairs(int[] key) {
        // The clone keeps the caller's key order, which equalLigand depends on.
        int[] k = key.clone();
        Arrays.sort(k);
        int pairs = 0;
        for (int j = 1; j < k.length; ++j) {
            if (k[j] == k[j - 1]) {
                ++pairs;
            }
        }
        return pairs;
    }

    /** Gets one of the two equal ligands of an atom, or -1. */
    private static int equalLigand(MoleculeGraph mol, int i, int[] key) {
        int[] nb = mol.getCtab()[i];
        for (int j = 0; j < nb.length; ++j) {
            for (int l = j + 1; l < nb.length; ++l) {
                // Negative keys (hydrogen, lone pair) never form the equal pair.
                if (key[j] == key[l] && key[j] >= 0) {
                    return nb[j];
                }
            }
        }
        return -1;
    }

    /** Looks for another candidate center reachable from a ligand without the center. */
    private static boolean branchHasCenter(int[][] ctab, int center, int start, boolean[] candidate) {
        boolean[] seen = new boolean[ctab.length];
        // The search never passes back through the center. In a ring it still reaches the far side
        // through the other ring bond.
        seen[center] = true;
        // Each atom is pushed at most once, so n slots are enough.
        int[] stack = new int[ctab.length];
        int top = 0;
        stack[top++] = start;
        seen[start] = true;
        while (top > 0) {
            int a = stack[--top];
            // The start atom itself may be the center that is found.
            if (candidate[a]) {
                return true;
            }
            for (int b : ctab[a]) {
                if (!seen[b]) {
                    seen[b] = true;
                    stack[top++] = b;
                }
            }
        }
        return false;
    }
}
