package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

/**
 * One stereo requirement of a structure to be built in 3D: the CIS (type 1) or TRANS (type 2)
 * arrangement of the ligands a1 and a4 about the double bond a2=a3, or the parity of a center
 * (type 3 EVEN, type 4 ODD) as its parity is read: looking with the highest-index ligand (an
 * implicit hydrogen counts as the highest) pointing away, the other three in increasing index
 * order run counterclockwise for EVEN and clockwise for ODD.
 */
public class StereoCriteriaItem {

    /** CIS requirement. */
    public static final int CIS = 1;
    /** TRANS requirement. */
    public static final int TRANS = 2;
    /** EVEN parity requirement. */
    public static final int EVEN = 3;
    /** ODD parity requirement. */
    public static final int ODD = 4;

    /** Below this absolute cosine a strict check takes a dihedral or volume as undecided. */
    private static final double STRICT_LIMIT = 0.1;

    /** The type: {@link #CIS}, {@link #TRANS}, {@link #EVEN} or {@link #ODD}. */
    int type;
    /**
     * The atoms: a1, a2, a3, a4 of a double bond criterion; the center followed by its ligands
     * of a parity criterion.
     */
    int[] atoms;
    /** Per ligand of a parity criterion: whether it stands for an implicit hydrogen. */
    boolean[] implH;

    /**
     * A CIS or TRANS criterion.
     * @param a1 ligand of a2
     * @param a2 first atom of the double bond
     * @param a3 second atom of the double bond
     * @param a4 ligand of a3
     * @param type {@link #CIS} or {@link #TRANS}
     */
    public StereoCriteriaItem(int a1, int a2, int a3, int a4, int type) {
        // A double bond criterion leaves implH null, so code that reads implH must first test
        // isTypeParity().
        this.type = type;
        this.atoms = new int[] {a1, a2, a3, a4};
    }

    /**
     * A parity criterion.
     * @param cent the center
     * @param lis its ligands
     * @param implH per ligand whether it is (or stands for) an implicit hydrogen, which counts
     *        as the highest index; null for none
     * @param type {@link #EVEN} or {@link #ODD}
     */
    public StereoCriteriaItem(int cent, int[] lis, boolean[] implH, int type) {
        this.type = type;
        this.atoms = new int[lis.length + 1];
        this.atoms[0] = cent;
        System.arraycopy(lis, 0, this.atoms, 1, lis.length);
        // The flags are copied so later changes by the caller don't reach the criterion. Null
        // means no ligand is an implicit hydrogen.
        this.implH = implH != null ? implH.clone() : new boolean[lis.length];
    }

    /** @return whether this is a parity criterion */
    public boolean isTypeParity() {
        return type == EVEN || type == ODD;
    }

    /** @return the center of a parity criterion */
    public int getCenterAtom() {
        return atoms[0];
    }

    /**
     * @return the atoms: a1, a2, a3, a4 of a double bond criterion; the center followed by its
     *         ligands of a parity criterion
     */
    public int[] getAtoms() {
        // A copy is returned so callers can't change the criterion.
        return atoms.clone();
    }

    /** @return whether the atom takes part in this criterion */
    public boolean isInvolved(int a) {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the coordinates of the atoms the check needs are known: all four of a
     *         double bond criterion; the center and at least three ligands of a parity one
     */
    public boolean canCheck(StereoCriteriaList.coordinateQuery q, debugPrintout printout) {
        if (!isTypeParity()) {
            for (int a : atoms) {
                if (!q.isPlaced(a)) {
                    return false;
                }
            }
            return true;
        }
        if (!q.isPlaced(atoms[0])) {
            return false;
        }
        int placed = 0;
        for (int i = 1; i < atoms.length; i++) {
            if (q.isPlaced(atoms[i])) {
                placed++;
            }
        }
        // Three placed ligands are enough, because measure rebuilds a missing fourth from them.
        return placed >= 3;
    }

    /**
     * Checks the criterion on coordinates indexed by atom.
     * @param coords the coordinates
     * @param strict whether an arrangement too near to the undecided one (a dihedral near 90
     *        degrees, a center near planar) fails
     * @param printout debug printer or null
     * @return whether the coordinates meet the criterion
     */
    public boolean check(final double[][] coords, boolean strict, debugPrintout printout) {
        // Every index inside the array counts as placed.
        double v = measure(new StereoCriteriaList.coordinateQuery() {
            public double[] get(int i) {
                return coords[i];
            }

            public boolean isPlaced(int i) {
                return i >= 0 && i < coords.length;
            }
        });
        // CIS and EVEN need a positive value, TRANS and ODD a negative one. Exactly 0 (collinear
        // atoms, fewer than three ligands) meets neither.
        boolean ok = (type == CIS || type == EVEN) ? v > 0 : v < 0;
        // Worked case: a dihedral of 85 degrees has cosine ≈ 0.087 < 0.1 and fails. The band is
        // about 84.3 to 95.7 degrees. Parity values near 0 fail the same way.
        if (strict && Math.abs(v) < STRICT_LIMIT) {
            ok = false;
        }
        if (printout != null) {
            printout.println(this + " measure " + v + (ok ? " ok" : " FAILED"));
        }
        return ok;
    }

    /**
     * Checks the criterion on the coordinates a query gives; see
     * {@link #canCheck(StereoCriteriaList.coordinateQuery, debugPrintout)}.
     */
    public boolean check(StereoCriteriaList.coordinateQuery q, debugPrintout printout) {
        // There is no strict band here; the atoms the query gives are expected to pass canCheck.
        double v = measure(q);
        boolean ok = (type == CIS || type == EVEN) ? v > 0 : v < 0;
        if (printout != null) {
            printout.println(this + " measure " + v + (ok ? " ok" : " FAILED"));
        }
        return ok;
    }

    /**
     * @return for a double bond criterion the cosine of the dihedral a1-a2-a3-a4 (positive for
     *         CIS); for a parity criterion a value positive for EVEN, negative for ODD
     */
    private double measure(StereoCriteriaList.coordinateQuery q) {
        if (!isTypeParity()) {
            double[] b1 = V.minus(q.get(atoms[0]), q.get(atoms[1]));
            double[] b2 = V.minus(q.get(atoms[2]), q.get(atoms[1]));
            double[] b3 = V.minus(q.get(atoms[3]), q.get(atoms[2]));
            // Both normals use b2, so their normalised dot product is the dihedral's cosine: a
            // planar cis arrangement gives +1 and trans gives -1.
            double[] n1 = Internals.crossProduct(b1, b2, new double[3]);
            double[] n2 = Internals.crossProduct(b3, b2, new double[3]);
            double l = Math.sqrt(V.dot(n1, n1) * V.dot(n2, n2));
            // Collinear atoms give a zero normal, and 0 is returned as undecided.
            return l > 0 ? V.dot(n1, n2) / l : 0;
        }
        // ligands by increasing index, implicit hydrogens last
        int n = atoms.length - 1;
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; i++) {
            ord[i] = i;
        }
        // Implicit hydrogens sort after every real ligand whatever their index; the rest sort by
        // ascending index.
        java.util.Arrays.sort(ord, new java.util.Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                if (implH[x] != implH[y]) {
                    return implH[x] ? 1 : -1;
                }
                return atoms[x + 1] - atoms[y + 1];
            }
        });
        double[] c = q.get(atoms[0]);
        double[][] v = new double[4][];
        int k = 0;
        int m = -1;
        // At most four ligands are used. m marks the place in the order where the first unplaced
        // ligand would stand.
        for (int i = 0; i < n && k < 4; i++) {
            int a = atoms[ord[i] + 1];
            if (q.isPlaced(a)) {
                v[k++] = JLinAlg.VectUnit(3, V.minus(q.get(a), c), 0, null);
            } else if (m < 0) {
                m = k;
            }
        }
        // Fewer than three placed ligands give 0, which fails both parities.
        if (k < 3) {
            return 0;
        }
        if (k == 3) {
            // the missing ligand stands opposite the others
            double[] h = new double[3];
            for (int j = 0; j < 3; j++) {
                // The rebuilt vector is the negated sum of three unit vectors and is not
                // normalised.
                h[j] = -(v[0][j] + v[1][j] + v[2][j]);
            }
            // keep the missing ligand at its own place in the order
            int p = m < 0 ? 3 : m;
            // Later vectors move up one place: with m = 1 the order becomes v0, h, v1, v2.
            for (int j = 3; j > p; j--) {
                v[j] = v[j - 1];
            }
            v[p] = h;
        }
        double[] a = V.minus(v[1], v[0]);
        double[] b = V.minus(v[2], v[0]);
        // clockwise with v4 pointing away is ODD
        return -V.dot(Internals.crossProduct(a, b, new double[3]), v[3]);
    }

    /**
     * Adds the descriptors of the phantom atoms this criterion needs: one for each implicit
     * hydrogen of a parity center, so that its position can be checked like the others.
     * @param cq the coordinates
     * @param pal the list the descriptors go to
     * @param printout debug printer or null
     */
    public void addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery cq, Vector pal,
                                          debugPrintout printout) {
        if (!isTypeParity()) {
            return;
        }
        for (int i = 0; i < implH.length; i++) {
            // Only implicit hydrogens still without coordinates get a phantom.
            if (implH[i] && !cq.isPlaced(atoms[i + 1])) {
                StereoCriteriaList.PhantomAtomDescriptor pad =
                        new StereoCriteriaList.PhantomAtomDescriptor(new double[3], atoms[0]);
                pad.type = type;
                // il holds the center's other ligands, the ones the phantom is pushed away from.
                pad.il = U.removeByValue(java.util.Arrays.copyOfRange(atoms, 1, atoms.length),
                                         atoms[i + 1]);
                pal.add(pad);
                if (printout != null) {
                    printout.println("Phantom hydrogen on atom " + atoms[0]);
                }
            }
        }
    }

    /**
     * Moves a phantom atom to where its implicit hydrogen stands: one Angstrom from its atom,
     * opposite the other ligands.
     * @param cq the coordinates
     * @param pad the phantom atom
     * @param printout debug printer or null
     */
    public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery cq,
                                          StereoCriteriaList.PhantomAtomDescriptor pad,
                                          debugPrintout printout) {
        double[] c = cq.get(pad.ba);
        double[] d = new double[3];
        for (int l : pad.il) {
            if (cq.isPlaced(l)) {
                double[] u = JLinAlg.VectUnit(3, V.minus(cq.get(l), c), 0, null);
                for (int j = 0; j < 3; j++) {
                    d[j] -= u[j];
                }
            }
        }
        // If no ligand is placed, or the ligands cancel, the +z direction serves. Example: center
        // at the origin with one ligand at (1,0,0) puts the phantom at (-1,0,0).
        d = V.dot(d, d) > 1e-12 ? JLinAlg.VectUnit(3, d, 0, null) : new double[] {0, 0, 1};
        for (int j = 0; j < 3; j++) {
            pad.coord[j] = c[j] + d[j];
        }
    }

    /**
     * Renumbers the criterion.
     * @param pm new index of each old atom, negative for an atom left out
     * @param sm old index of each new atom
     * @param ctab the connection table in the new numbering
     * @param printout debug printer or null
     * @return the renumbered criterion, or null if one of its atoms (but an implicit hydrogen)
     *         is left out or a ligand is no longer bonded to its center
     */
    public StereoCriteriaItem cloneWithPermutation(int[] pm, int[] sm, int[][] ctab,
                                                   debugPrintout printout) {
        int[] na = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            // An old index outside pm counts as left out.
            na[i] = atoms[i] >= 0 && atoms[i] < pm.length ? pm[atoms[i]] : -1;
            boolean h = isTypeParity() && i > 0 && implH[i - 1];
            // Only an implicit hydrogen may be left out; it keeps its negative new index.
            if (na[i] < 0 && !h) {
                if (printout != null) {
                    printout.println("Criterion dropped: atom " + atoms[i] + " left out");
                }
                return null;
            }
        }
        if (isTypeParity()) {
            for (int i = 1; i < na.length; i++) {
                // Every kept ligand must still be bonded to the center in the new table. Left-out
                // hydrogens (negative) are skipped.
                if (na[i] >= 0 && U.indexOf(ctab[na[0]], na[i]) < 0) {
                    return null;
                }
            }
            // The constructor copies implH, so the new criterion does not share flags with this
            // one.
            return new StereoCriteriaItem(na[0], java.util.Arrays.copyOfRange(na, 1, na.length),
                                          implH, type);
        }
        return new StereoCriteriaItem(na[0], na[1], na[2], na[3], type);
    }

    /** Prints the criterion. */
    public void printout(debugPrintout printout) {
        printout.println(toString());
    }

    @Override
    public String toString() {
        String t = type == CIS ? "CIS" : type == TRANS ? "TRANS" : type == EVEN ? "EVEN" : "ODD";
        return t + " " + U.sel(atoms);
    }
}
