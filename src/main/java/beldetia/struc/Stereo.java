package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tetrahedral stereo of {@link MoleculeGraph} atoms: parity from coordinates
 * and wedges, and CIP (R/S) chirality with a sphere by sphere ranking of the
 * ligands.
 */
final class Stereo {
    private Stereo() {
    }

    /**
     * Computes the parity of an atom: 0 unless it is a stereogenic center
     * (its ligands differ, or it is a pseudo-asymmetric or ring cis/trans center).
     * @return 0, {@link StereoConstants#PARITY_ODD} or {@link StereoConstants#PARITY_EVEN}
     */
    static int parity(MoleculeGraph g, int i) {
        // Called without a ligand array, so the check that the four ligands differ is skipped here
        // and the stereo test is left to chiralAtoms.
        double[][] v = ligandVectors(g, i, null);
        if (v == null || !beldetia.marvin.modules.Parity.chiralAtoms(g)[i]) {
            return 0;
        }
        // The ligands are in atom index order with an implicit hydrogen last, so the parity
        // follows the atom numbering, not CIP ranks.
        return clockwise(v[0], v[1], v[2], v[3]) ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN;
    }

    /**
     * Computes the CIP chirality of an atom.
     * @return 0, {@link StereoConstants#CHIRALITY_R} or {@link StereoConstants#CHIRALITY_S}
     */
    static int chirality(MoleculeGraph g, int i) {
        int[] lig = new int[4];
        double[][] v = ligandVectors(g, i, lig);
        if (v == null) {
            return 0;
        }
        long[][] keys = new long[4][];
        for (int k = 0; k < 4; ++k) {
            keys[k] = cipKey(g, i, lig[k]);
        }
        Integer[] ord = {0, 1, 2, 3};
        final long[][] kk = keys;
        // Sorts the ligand positions by key, highest priority first.
        Arrays.sort(ord, (a, b) -> Arrays.compare(kk[b], kk[a]));
        // Two equal keys mean the ligands do not all differ by CIP rank, so the atom gets no R/S.
        for (int k = 0; k < 3; ++k) {
            if (Arrays.equals(keys[ord[k]], keys[ord[k + 1]])) {
                return 0;
            }
        }
        // With the lowest ranked ligand pointing away, ranks 1, 2, 3 running clockwise make R.
        boolean cw = clockwise(v[ord[0]], v[ord[1]], v[ord[2]], v[ord[3]]);
        return cw ? StereoConstants.CHIRALITY_R : StereoConstants.CHIRALITY_S;
    }

    /**
     * Looking with v4 pointing away, v1, v2, v3 run clockwise: the sign of the
     * volume of the ligands' tetrahedron, so that any order of them agrees.
     */
    private static boolean clockwise(double[] v1, double[] v2, double[] v3, double[] v4) {
        double[] a = sub(v2, v1);
        double[] b = sub(v3, v1);
        double[] c = sub(v4, v1);
        double[] n = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        return n[0] * c[0] + n[1] * c[1] + n[2] * c[2] > 0;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * Gets the vectors from the atom to its four ligands, sorted by atom index
     * (an implicit hydrogen last, with index -1 in lig); wedges give the z
     * offsets in 2D. Returns null if the atom is not a possible stereo center.
     */
    private static double[][] ligandVectors(MoleculeGraph g, int i, int[] lig) {
        MolAtom a = g.getAtom(i);
        // Cloned so that sorting does not reorder the graph's own neighbour list.
        int[] nb = g.getCtab()[i].clone();
        Arrays.sort(nb);
        int ih = a.getImplicitHcount();
        // Exactly four ligands with at most one implicit hydrogen: three neighbours plus one
        // hydrogen pass, two plus two do not.
        if (nb.length + ih != 4 || ih > 1) {
            return null;
        }
        boolean threeD = g.getDim() == 3;
        boolean wedge = false;
        double[][] v = new double[4][];
        for (int k = 0; k < nb.length; ++k) {
            MolAtom b = g.getAtom(nb[k]);
            double z = b.getZ() - a.getZ();
            if (!threeD) {
                MolBond bond = a.getBondTo(b);
                z = 0;
                // Only a wedge that starts at this atom gives its neighbour a depth; other bonds
                // stay in the plane.
                if (bond != null && bond.getAtom1() == a) {
                    int st = bond.getFlags() & MolBond.STEREO1_MASK;
                    if (st == MolBond.UP) {
                        z = 1;
                        wedge = true;
                    } else if (st == MolBond.DOWN) {
                        z = -1;
                        wedge = true;
                    }
                }
            }
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double len = Math.sqrt(dx * dx + dy * dy + z * z);
            // An atom on the same point as the center gives no direction.
            if (len == 0) {
                return null;
            }
            v[k] = new double[] {dx / len, dy / len, z / len};
            if (lig != null) {
                lig[k] = nb[k];
            }
        }
        // A flat drawing with no wedge at the center defines no stereo.
        if (!threeD && !wedge) {
            return null;
        }
        if (ih == 1) {
            // The implicit hydrogen points opposite to the sum of the three unit vectors.
            double[] s = {0, 0, 0};
            for (int k = 0; k < 3; ++k) {
                for (int c = 0; c < 3; ++c) {
                    s[c] -= v[k][c];
                }
            }
            // If they cancel, e.g. three bonds 120 degrees apart in one plane, the hydrogen has no
            // direction.
            if (Math.abs(s[0]) + Math.abs(s[1]) + Math.abs(s[2]) < 1e-6) {
                return null;
            }
            v[3] = s;
            if (lig != null) {
                lig[3] = -1;
            }
        }
        if (lig != null) {
            // ligands must differ
            int[] inv = new int[g.getAtomCount()];
            g.getGearch().getGrinv(inv, 0);
            List<Integer> seen = new ArrayList<Integer>();
            for (int k = 0; k < 4; ++k) {
                // Explicit terminal hydrogens and the implicit one share key -1, so two hydrogens
                // count as equal; other atoms are compared by graph invariant.
                int key = lig[k] < 0 ? -1 : (g.getAtom(lig[k]).getAtno() == 1 && g.getAtom(lig[k]).getBondCount() == 1
                                             ? -1 : inv[lig[k]]);
                if (seen.contains(key)) {
                    return null;
                }
                seen.add(key);
            }
        }
        return v;
    }

    /**
     * Builds the CIP comparison key of a ligand from its hierarchical digraph:
     * its atomic number, then sphere by sphere the substituents of each atom of
     * the sphere before, branch by branch in the order of their rank, see
     * {@link #digraph}.
     */
    private static long[] cipKey(MoleculeGraph g, int center, int lig) {
        // An implicit hydrogen has key {1}; an explicit terminal hydrogen gets {1, 0 x 8}, which
        // sorts after it because a prefix compares lower.
        if (lig < 0) {
            return new long[] {1};
        }
        List<Integer> path = new ArrayList<Integer>();
        // The center starts the path, so the walk never goes back into it, and reaching it through
        // a ring gives a duplicate.
        path.add(center);
        // Atoms more than 8 bonds below the ligand are not explored.
        return flat(digraph(g, lig, path, 8));
    }

    /**
     * Gets the spheres of the digraph below an atom reached on a path from the
     * center: its atomic number, then each sphere as the atomic numbers of the
     * substituents of each atom of the sphere before (multiple bonds and ring
     * closures give duplicate atoms without substituents, given as -1 - index;
     * implicit hydrogens count as 1), the branches ranked highest first, each atom's set filled
     * to {@link #WIDTH} with 0, so that the spheres of equal digraphs line up.
     */
    private static List<long[]> digraph(MoleculeGraph g, int at, List<Integer> path, int depth) {
        // A negative index is a duplicate atom, -1 - index; it keeps its atom's atomic number but
        // gets no branches.
        MolAtom a = g.getAtom(at < 0 ? -1 - at : at);
        List<List<long[]>> sub = new ArrayList<List<long[]>>();
        if (depth > 0 && at >= 0) {
            int from = path.get(path.size() - 1);
            path.add(at);
            boolean aromDup = false;
            for (int nb : g.getCtab()[at]) {
                MolBond b = a.getBondTo(g.getAtom(nb));
                // Bond types 1 to 3 give that many copies; any other type counts as single.
                int order = b != null && b.getType() <= 3 ? Math.max(1, b.getType()) : 1;
                if (b != null && b.getType() == MolBond.AROMATIC && !aromDup) {
                    // one duplicate per aromatic atom, as in a Kekule structure
                    order = 2;
                    aromDup = true;
                }
                // The atom come from is not a branch, but duplicates for a multiple bond back to
                // it are still added.
                if (nb != from) {
                    // An atom already on the path closes a ring and becomes a duplicate.
                    sub.add(digraph(g, path.contains(nb) ? -1 - nb : nb, path, depth - 1));
                }
                for (int d = 1; d < order; ++d) {
                    sub.add(digraph(g, -1 - nb, path, 0));
                }
            }
            // Restores the path for the sibling branches.
            path.remove(path.size() - 1);
            for (int h = 0; h < a.getImplicitHcount(); ++h) {
                // Shaped like the digraph of an explicit terminal hydrogen, so both compare equal.
                sub.add(Arrays.asList(new long[] {1}, new long[WIDTH]));
            }
            // Highest ranked branch first, so that the spheres of equal digraphs line up.
            sub.sort((x, y) -> Arrays.compare(flat(y), flat(x)));
        }
        List<long[]> spheres = new ArrayList<long[]>();
        spheres.add(new long[] {a.getAtno()});
        // Runs for the first sphere, then only while the step before added one; it stops at the
        // first empty sphere.
        for (int k = 0; k == 0 || spheres.size() == k + 1; ++k) {
            List<Long> sphere = new ArrayList<Long>();
            for (List<long[]> s : sub) {
                if (k < s.size()) {
                    for (long z : s.get(k)) {
                        sphere.add(z);
                    }
                }
            }
            // Only the first substituent sphere is padded, so every node has at least two spheres.
            while (k == 0 && sphere.size() < WIDTH) {
                sphere.add(0L);
            }
            if (!sphere.isEmpty()) {
                spheres.add(sphere.stream().mapToLong(Long::longValue).toArray());
            }
        }
        return spheres;
    }

    /** The number of substituents each atom of the digraph is given. */
    private static final int WIDTH = 8;

    private static long[] flat(List<long[]> spheres) {
        List<Long> key = new ArrayList<Long>();
        for (long[] s : spheres) {
            for (long z : s) {
                key.add(z);
            }
        }
        return key.stream().mapToLong(Long::longValue).toArray();
    }
}
