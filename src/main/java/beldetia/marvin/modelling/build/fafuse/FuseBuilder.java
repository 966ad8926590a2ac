package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationInput;
import beldetia.marvin.modelling.interfacing.MultipleConformersResultImpl;
import beldetia.marvin.modelling.linalg.FunctionAdapter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.struc.StereoCriteriaItem;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * Builds 3D coordinates of a connected structure (all hydrogens explicit) by fusing fragments:
 * the structure's 2D layout is lifted into space, each ring system is shaped on its own with
 * the DREIDING force field ({@link FragmentStore}, {@link Clean3D.FragmentOptimizer}), the
 * chains get the best of some random torsion settings, then the whole is minimized. Centers and
 * double bonds that miss their stereo requirement are mended (the structure mirrored when most
 * centers are wrong, two substituents of a center swapped, one side of a double bond turned
 * over) and minimized again.
 */
public class FuseBuilder {

    /**
     * The parameters of one build step: how many random settings are tried for the chains
     * (CHAIN), the ring systems (RING, RINGBEFORECLOSE), how many rounds of stereo mending are
     * made (MAX), and whether a structure that still misses a stereo requirement is accepted.
     */
    public static class CleanParams implements Cloneable {
        public int OPT_CP_FRAGMULTI_CHAIN = 1;
        public int OPT_CP_FRAGMULTI_RING = 1;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
        public int OPT_CP_FRAGMULTI_MAX = 1;
        public boolean ACCEPT_STEREO_NOK = false;

        /**
         * All fields are primitive, so the shallow copy of Object.clone is a full, independent
         * copy.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // This cannot happen, because the class implements Cloneable.
                throw new InternalError(e.toString());
            }
        }
    }

    /** kcal/mol to the optimizer's unit, the scale of {@link FunctionAdapter}. */
    static final double SCALE = 1.5936001019904065e-3;
    /** Largest number of stereo mending rounds. */
    private static final int MAX_MEND_ROUNDS = 4;

    private final myMolecule mol;
    private final StereoCriteriaList stereo;
    private final SimpleCanceller canceller;
    private final double optLimit;
    private final Random rnd;
    private final FunctionAdapter fa;
    /** Whether the last minimization converged. */
    private boolean converged;

    /**
     * @param frag the structure
     * @param cs the settings of the run (optimization limit, time limit), or null
     * @param seed the seed of the random choices
     */
    public FuseBuilder(Fragment frag, CleanSettings cs, long seed) {
        mol = frag.getMolecule();
        stereo = frag.getStereo();
        canceller = cs == null ? null : cs.getCanceller();
        // Without settings, this is the same limit CleanSettings gives for level 1.
        optLimit = cs == null ? 1.5936e-4 : cs.getOptLimitFinaloptValue();
        // The same seed and the same sequence of calls repeat the same random choices, so builds
        // can be reproduced.
        rnd = new Random(seed);
        fa = new FunctionAdapter(mol);
        // One function adapter serves every energy and minimize call, and each call overwrites its
        // variables. A builder must not be used from two threads at once.
        fa.setCanceller(canceller);
    }

    /** @return the optimization limit the built structures are minimized to */
    public double getOptLimit() {
        return optLimit;
    }

    /**
     * Builds a structure from its 2D layout.
     * @param cp the parameters of the step
     * @return the coordinates of every atom, or null if a stereo requirement is missed and the
     *         step does not accept that
     */
    public double[][] build(CleanParams cp) throws CalculationAbortedException {
        return build(cp, false);
    }

    /**
     * Builds a structure from its 2D layout.
     * @param cp the parameters of the step
     * @param randomTorsions whether the chains start from random torsions (for another
     *        conformer) instead of the layout's
     * @return the coordinates of every atom, or null if a stereo requirement is missed and the
     *         step does not accept that
     */
    public double[][] build(CleanParams cp, boolean randomTorsions)
            throws CalculationAbortedException {
        return build(cp, randomTorsions, true);
    }

    /**
     * Builds a structure from its 2D layout.
     * @param cp the parameters of the step
     * @param randomTorsions whether the chains start from random staggered torsions (for
     *        another conformer), set on the minimized structure, instead of all anti
     * @param shapeRings whether the ring systems are shaped on their own first; otherwise the
     *        lifted layout goes straight to the minimization of the whole
     * @return the coordinates of every atom, or null if a stereo requirement is missed and the
     *         step does not accept that, or if a start of random torsions does not converge
     */
    public double[][] build(CleanParams cp, boolean randomTorsions, boolean shapeRings)
            throws CalculationAbortedException {
        double[][] x = templateStart(cp, shapeRings);
        if (randomTorsions) {
            // turned on the layout's angles, the chains would put atoms on top of each other
            x = minimize(x);
        }
        // Random torsions are staggered: π/3 times 1, 3 or 5, that is 60, 180 or 300 degrees.
        // Otherwise every torsion is π, which is anti.
        for (int[] r : rotatableBranches()) {
            setTorsion(x, r, randomTorsions ? Math.PI / 3 * (1 + 2 * rnd.nextInt(3)) : Math.PI);
        }
        // converged now reflects the last minimization made inside finish.
        x = finish(x, cp);
        // a random start that does not converge is no conformer
        return randomTorsions && !converged ? null : x;
    }

    /**
     * Shapes a structure from start coordinates: random torsion settings of the chains (the one
     * of lowest energy kept), minimization, stereo mending.
     * @param start coordinates of every atom; not changed
     * @param cp the parameters of the step
     * @return the coordinates, or null if a stereo requirement is missed and the step does not
     *         accept that
     */
    public double[][] finish(double[][] start, CleanParams cp) throws CalculationAbortedException {
        // The copy leaves start unchanged. Every trial below starts from it.
        double[][] x = copy(start);
        int[][] rot = rotatableBranches();
        if (rot.length > 0) {
            double[][] best = x;
            double bestE = energy(x);
            // Trial 0 is the unrotated start, so with CHAIN = 1 no random setting is tried, and
            // with CHAIN = 3 two are tried.
            for (int t = 1; t < Math.max(1, cp.OPT_CP_FRAGMULTI_CHAIN); t++) {
                double[][] y = copy(x);
                for (int[] r : rot) {
                    // Each bond turns by 0, 120 or 240 degrees. Since y is a fresh copy of x every
                    // trial, turns never add up across trials.
                    rotate(y, r, 2 * Math.PI / 3 * rnd.nextInt(3));
                }
                double e = energy(y);
                if (e < bestE) {
                    best = y;
                    bestE = e;
                }
            }
            x = best;
        }
        x = minimize(x);
        // The number of mending rounds is clamped to 1..4: 0 gives 1, and 10 gives 4.
        int rounds = Math.min(MAX_MEND_ROUNDS, Math.max(1, cp.OPT_CP_FRAGMULTI_MAX));
        for (int round = 0; round < rounds && !stereoOK(x); round++) {
            mendStereo(x);
            x = minimize(x);
        }
        // A structure that still misses a stereo requirement comes back as null, unless the step
        // accepts that.
        return stereoOK(x) || cp.ACCEPT_STEREO_NOK ? x : null;
    }

    /**
     * @return random coordinates of the structure's atoms in a cube that gives each atom about
     *         the volume it takes in a liquid
     */
    public static double[][] randomStart(int atoms, Random rnd) {
        // For 8 atoms the side is 2 * 2 + 1 = 5, so each atom gets 125 / 8 ≈ 15.6 cubic units. The
        // coordinates are centred on the origin.
        double side = 2.0 * Math.cbrt(atoms) + 1.0;
        double[][] x = new double[atoms][3];
        for (int i = 0; i < atoms; i++) {
            for (int j = 0; j < 3; j++) {
                x[i][j] = side * (rnd.nextDouble() - 0.5);
            }
        }
        return x;
    }

    /** @return the random generator of the builder */
    public Random getRandom() {
        return rnd;
    }

    /**
     * The 2D layout scaled to the bond lengths, lifted by random heights, hydrogens placed around
     * their atoms; the ring systems shaped on their own if asked.
     */
    private double[][] templateStart(CleanParams cp, boolean shapeRings)
            throws CalculationAbortedException {
        // Atom i of the 2D copy must be atom i of mol. The layout is read by these indexes.
        Molecule t = mol.get2DCleanedCopy();
        double[][] x = new double[mol.a][3];
        double s2 = 0;
        double sb = 0;
        for (int i = 0; i < mol.b; i++) {
            double dx = t.getAtom(mol.bat[0][i]).getX() - t.getAtom(mol.bat[1][i]).getX();
            double dy = t.getAtom(mol.bat[0][i]).getY() - t.getAtom(mol.bat[1][i]).getY();
            s2 += Math.sqrt(dx * dx + dy * dy);
            sb += mol.blen[i];
        }
        // This scales the layout so that its bonds have the reference lengths on average: a layout
        // bond sum of 15 against 22.5 gives f = 1.5. With no bond length, the scale stays 1.
        double f = s2 > 0 ? sb / s2 : 1;
        for (int i = 0; i < mol.a; i++) {
            x[i][0] = f * t.getAtom(i).getX();
            x[i][1] = f * t.getAtom(i).getY();
            // A flat start has no out-of-plane force, by its mirror symmetry, so the small random
            // heights are needed to let the minimization leave the plane.
            x[i][2] = 0.3 * rnd.nextGaussian();
        }
        // four heavy neighbours (a cross in the layout) lifted at random mostly give a flattened
        // pyramid that minimization can't leave: two across from each other go up, two down
        for (int c = 0; c < mol.a; c++) {
            int[] l = mol.ctab[c];
            int heavy = 0;
            for (int a : l) {
                heavy += mol.anum[a] == 1 ? 0 : 1;
            }
            // Only centers with exactly four heavy neighbours are lifted this way. d0 is the
            // direction to the first neighbour.
            double[] d0 = heavy == 4 ? V.minus(x[l[0]], x[c]) : null;
            for (int k = 0; d0 != null && k < 4; k++) {
                double[] d = V.minus(x[l[k]], x[c]);
                // This is |d0|²|d|² cos 2θ. It is positive along d0's line (θ = 0° or 180°), so
                // those neighbours go up. It is negative across it (θ = 90°), so those go down.
                double cos2 = Math.pow(d0[0] * d[0] + d0[1] * d[1], 2)
                        - Math.pow(d0[0] * d[1] - d0[1] * d[0], 2);
                x[l[k]][2] = x[c][2] + Math.signum(cos2) * 0.71 * Math.hypot(d[0], d[1]);
            }
        }
        BitSet hs = new BitSet(mol.a);
        for (int i = 0; i < mol.a; i++) {
            // Only hydrogens with a single non-hydrogen neighbour are placed; H2 keeps its layout
            // position.
            if (mol.anum[i] == 1 && mol.ctab[i].length == 1 && mol.anum[mol.ctab[i][0]] != 1) {
                hs.set(i);
            }
        }
        // Hydrogens are placed before the ring systems are shaped, so each fragment starts with
        // its hydrogens in place.
        placeHydrogens(x, hs);
        FragmentStore fs = new FragmentStore(mol, CleanArgs.OPT_FRAGSEQUENCE);
        // With shapeRings false, the store is still built, but no fragment is shaped.
        for (int step = 0; shapeRings && step < fs.seq.getCommandCount(); step++) {
            shapeRingSystem(fs, step, x, Math.max(cp.OPT_CP_FRAGMULTI_RING,
                                                   cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE));
        }
        return x;
    }

    /**
     * Minimizes the atoms of one fragment alone from some random puckerings and keeps the one of
     * lowest energy.
     */
    private void shapeRingSystem(FragmentStore fs, int step, double[][] x, int tries)
            throws CalculationAbortedException {
        int[] atoms = fs.seq.getAtomsForCommand(step);
        // The store holds a copy of x. Atoms outside the fragment keep these positions through
        // every try.
        multiDim store = new multiDim(copy(x), new double[] {1, 1, 1});
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(fs, step, null, null);
        fo.setStoreMultiDim(store, true, 3);
        FragmentFunction ff = new FragmentFunction(new Opt3D.MMOptimization(fo, null), store, atoms);
        double[] best = null;
        double bestE = Double.POSITIVE_INFINITY;
        for (int t = 0; t < Math.max(1, tries); t++) {
            for (int a : atoms) {
                store.putV(a, 0, x[a][0]);
                store.putV(a, 1, x[a][1]);
                // Only the height is perturbed, with a standard deviation of 0.4, to give each try
                // a different puckering.
                store.putV(a, 2, x[a][2] + 0.4 * rnd.nextGaussian());
            }
            // This limit is 3 times looser than the final one, because the whole structure is
            // minimized again afterwards.
            run(ff, optLimit * 3);
            double e = ff.getFunctionValue();
            if (e < bestE) {
                bestE = e;
                // getVariables returns its reused buffer, so the best try must be cloned or later
                // tries would overwrite it.
                best = ff.getVariables().clone();
            }
        }
        // best stays null only when no try gives an energy below infinity, for example when every
        // energy is NaN. Then x is left as it was.
        for (int k = 0; k < atoms.length && best != null; k++) {
            for (int j = 0; j < 3; j++) {
                x[atoms[k]][j] = best[3 * k + j];
            }
        }
    }

    /** @return the DREIDING energy (kcal/mol) of the coordinates */
    public double energy(double[][] x) {
        fa.setVariables(flat(x));
        // For example, an optimizer value of 1.5936e-3 gives 1 kcal/mol.
        return fa.getFunctionValue() / SCALE;
    }

    /** @return the coordinates minimized with the DREIDING force field */
    public double[][] minimize(double[][] x) throws CalculationAbortedException {
        fa.clearDreidingCorrupted();
        fa.setVariables(flat(x));
        run(fa, optLimit);
        // unflat builds new arrays, so the x that was passed in is not changed.
        return unflat(fa.getVariables());
    }

    private void run(GradientOptimization.FunctionToMinimize f, double limit)
            throws CalculationAbortedException {
        GradientOptimization go = new GradientOptimization(f);
        go.setGradientRMSLimit(limit);
        go.setMaxStepComponent(0.3);
        // converged is reset at every run, including the fragment runs, so it only reflects the
        // latest one.
        converged = false;
        try {
            // Both a normal return and convergence are needed. After an exception, converged stays
            // false.
            converged = go.run() && go.isOptimizationConverged();
        } catch (GradientOptimization.GradientOptimizationException e) {
            // the structure stays at the last finite point
        }
        // Cancellation is checked even after a converged run. It throws, so no partial coordinates
        // are returned.
        if (canceller != null && canceller.isCancelled()) {
            throw new CalculationAbortedException("3D building cancelled");
        }
    }

    /**
     * @return the coordinates minimized with the DREIDING force field, the atoms before
     *         firstFree kept in place
     */
    public double[][] minimize(double[][] x, final int firstFree, double limit)
            throws CalculationAbortedException {
        fa.clearDreidingCorrupted();
        fa.setVariables(flat(x));
        run(new GradientOptimization.FunctionToMinimize() {
            public double[] getVariables() {
                return fa.getVariables();
            }

            public boolean setVariables(double[] v) {
                return fa.setVariables(v);
            }

            public double getFunctionValue() {
                return fa.getFunctionValue();
            }

            public double[] getFunctionGradient() {
                double[] g = fa.getFunctionGradient().clone();
                // Each fixed atom has three gradient entries, so firstFree = 2 zeroes entries
                // 0..5. The clone keeps the zeros out of fa's own array.
                java.util.Arrays.fill(g, 0, 3 * firstFree, 0.0);
                return g;
            }

            public boolean isCancelled() {
                return fa.isCancelled();
            }

            public void print() {
                fa.print();
            }

            public void print(String title) {
                fa.print(title);
            }
        }, limit);
        return unflat(fa.getVariables());
    }

    /**
     * Places the atoms from index from on (hydrogens, one neighbour each) beside their neighbour.
     * @param x the coordinates, the atoms before from placed; changed in place
     */
    public void placeHydrogens(double[][] x, int from) {
        BitSet hs = new BitSet(mol.a);
        // Every atom from index from to the last one is placed as a hydrogen.
        hs.set(from, mol.a);
        placeHydrogens(x, hs);
    }

    /**
     * Places hydrogens beside their neighbour, away from its other neighbours: straight away
     * beside three, on a cone around that direction otherwise (two of them across the plane of
     * two other neighbours).
     * @param x the coordinates; those of the hydrogens change
     * @param hs the hydrogens (one neighbour each) to place
     */
    private void placeHydrogens(double[][] x, BitSet hs) {
        for (int p = 0; p < mol.a; p++) {
            // Atoms being placed never act as centers. Only the other atoms carry hydrogens.
            if (hs.get(p)) {
                continue;
            }
            List<Integer> h = new ArrayList<Integer>();
            List<double[]> others = new ArrayList<double[]>();
            for (int l : mol.ctab[p]) {
                if (hs.get(l)) {
                    h.add(l);
                } else {
                    // Each unit vector points from a neighbour toward p, so their sum points away
                    // from the other neighbours.
                    others.add(JLinAlg.VectUnit(3, V.minus(x[p], x[l]), 0, null));
                }
            }
            if (h.isEmpty()) {
                continue;
            }
            double[] away = new double[3];
            for (double[] d : others) {
                for (int j = 0; j < 3; j++) {
                    away[j] += d[j];
                }
            }
            // When there are no other neighbours, or they cancel out as in a straight line, the x
            // axis is used as the away direction.
            away = V.dot(away, away) < 1e-8 ? new double[] {1, 0, 0}
                                            : JLinAlg.VectUnit(3, away, 0, null);
            double[] p1 = new double[3];
            if (others.size() == 2) {
                // With two other neighbours, p1 is normal to their plane, so two hydrogens (phi 0
                // and π) sit on either side of it.
                Internals.crossProduct(others.get(0), others.get(1), p1);
            }
            p1 = V.dot(p1, p1) < 1e-8 ? MolGeom.perpendicular(away) : JLinAlg.VectUnit(3, p1, 0, null);
            double[] p2 = Internals.crossProduct(away, p1, new double[3]);
            int n = h.size();
            // With tilt 0, a single hydrogen beside two or more others goes straight along the
            // away direction.
            double tilt = n == 1 && others.size() >= 2 ? 0 : Math.toRadians(mol.isHybSP2(p) ? 60
                    : n == 2 && others.size() == 2 || n == 4 ? 54.75 : 70.53);
            for (int k = 0; k < n; k++) {
                int a = h.get(k);
                double len = mol.getBlen(p, a);
                // With n = 3, the hydrogens sit at phi 0, 120 and 240 degrees around the cone.
                double phi = 2 * Math.PI * k / n;
                // four hydrogens alternate between the two cones, on one they'd be a pyramid
                double t = n == 4 && k % 2 == 1 ? Math.PI - tilt : tilt;
                for (int j = 0; j < 3; j++) {
                    x[a][j] = x[p][j] + len * (Math.cos(t) * away[j] + Math.sin(t)
                            * (Math.cos(phi) * p1[j] + Math.sin(phi) * p2[j]));
                }
            }
        }
    }

    /**
     * Conformers kept apart by a smallest root mean square deviation of their heavy atoms; of two
     * closer ones the one of lower energy stays.
     */
    public static class Conformers {
        private final List<double[][]> coords = new ArrayList<double[][]>();
        private final List<Double> energies = new ArrayList<Double>();
        private final int[] compared;
        private final double diversity;

        /**
         * @param mol the structure
         * @param atomCount the number of atoms of the input (the first ones) that are compared
         * @param diversity the smallest deviation of two kept conformers
         */
        public Conformers(myMolecule mol, int atomCount, double diversity) {
            // Only the heavy atoms among the first atomCount are compared. When there are none,
            // all atomCount atoms are compared.
            int n = 0;
            int[] c = new int[atomCount];
            for (int i = 0; i < atomCount; i++) {
                if (mol.anum[i] != 1) {
                    c[n++] = i;
                }
            }
            compared = java.util.Arrays.copyOf(c, n > 0 ? n : atomCount);
            if (n == 0) {
                for (int i = 0; i < atomCount; i++) {
                    compared[i] = i;
                }
            }
            this.diversity = diversity;
        }

        /** Adds a conformer unless a kept one of lower energy is within the diversity limit. */
        public void add(double[][] x, double energy) {
            double[][] sel = select(x);
            for (int i = 0; i < coords.size(); i++) {
                // Only the first kept conformer within the limit is considered. After a
                // replacement, the list is not checked again.
                if (rmsd(select(coords.get(i)), sel) < diversity) {
                    if (energy < energies.get(i)) {
                        // The array is kept by reference, so the caller must not change it
                        // afterwards.
                        coords.set(i, x);
                        energies.set(i, energy);
                    }
                    return;
                }
            }
            coords.add(x);
            energies.add(energy);
        }

        /** @return the number of conformers kept */
        public int size() {
            return coords.size();
        }

        /**
         * @param in the input
         * @param max the most conformers given
         * @param optLimit the optimization limit the conformers were minimized to
         * @return the conformers, lowest energy first, with the input's atoms
         */
        public MultipleConformersResultImpl toResult(CalculationInput in, int max, double optLimit) {
            Integer[] ord = new Integer[coords.size()];
            for (int i = 0; i < ord.length; i++) {
                ord[i] = i;
            }
            // The sort is stable, so conformers of equal energy keep the order in which they were
            // added.
            java.util.Arrays.sort(ord, new java.util.Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return Double.compare(energies.get(a), energies.get(b));
                }
            });
            // A max above the number kept gives all of them.
            int n = Math.min(max, ord.length);
            double[][][] c = new double[n][][];
            double[] e = new double[n];
            for (int i = 0; i < n; i++) {
                c[i] = coords.get(ord[i]);
                e[i] = energies.get(ord[i]);
            }
            MultipleConformersResultImpl r =
                    new MultipleConformersResultImpl(in, c, e, in.getAtomCount(), n);
            r.overrideOptLimit(optLimit);
            return r;
        }

        private double[][] select(double[][] x) {
            double[][] r = new double[compared.length][];
            for (int i = 0; i < r.length; i++) {
                r[i] = x[compared[i]];
            }
            return r;
        }
    }

    /** @return whether the coordinates meet every stereo requirement */
    public boolean stereoOK(double[][] x) {
        // Without stereo criteria, every structure meets the requirements.
        return stereo == null || stereo.checkStereo(x);
    }

    /**
     * Mends the stereo requirements the coordinates miss: mirrors the whole when more parity
     * requirements fail than hold, then swaps two acyclic substituents of each wrong center and
     * turns over one side of each wrong double bond.
     */
    public void mendStereo(double[][] x) {
        if (stereo == null) {
            return;
        }
        int bad = 0;
        int good = 0;
        for (int i = 0; i < stereo.getSize(); i++) {
            StereoCriteriaItem it = stereo.get(i);
            if (it.isTypeParity()) {
                if (it.check(x, false, null)) {
                    good++;
                } else {
                    bad++;
                }
            }
        }
        // Mirroring inverts every center: 3 wrong and 1 right become 1 wrong and 3 right. On a
        // tie, nothing is mirrored.
        if (bad > good) {
            for (double[] p : x) {
                p[2] = -p[2];
            }
        }
        for (int i = 0; i < stereo.getSize(); i++) {
            StereoCriteriaItem it = stereo.get(i);
            // Each criterion is checked again here, after any mirroring, so centers the mirror
            // fixed are left alone.
            if (it.check(x, false, null)) {
                continue;
            }
            int[] at = it.getAtoms();
            if (it.isTypeParity()) {
                swapSubstituents(x, it.getCenterAtom());
            } else {
                // The side of at[2] away from at[1] takes a half turn about the bond. When that
                // side is in a ring (branch gives null), the bond is left as it is.
                int[] side = branch(at[2], at[1]);
                if (side != null) {
                    rotate(x, concat(new int[] {at[1], at[2]}, side), Math.PI);
                }
            }
        }
    }

    /** Swaps the two smallest acyclic substituents of a center by a half turn about their bisector. */
    private void swapSubstituents(double[][] x, int c) {
        int[] l = mol.ctab[c];
        int[] b1 = null;
        int[] b2 = null;
        int l1 = -1;
        int l2 = -1;
        // Ring neighbours give null and are skipped. With fewer than two acyclic branches, the
        // center is left as it is.
        for (int k = 0; k < l.length; k++) {
            int[] b = branch(l[k], c);
            if (b == null) {
                continue;
            }
            if (b1 == null || b.length < b1.length) {
                b2 = b1;
                l2 = l1;
                b1 = b;
                l1 = l[k];
            } else if (b2 == null || b.length < b2.length) {
                b2 = b;
                l2 = l[k];
            }
        }
        if (b2 == null) {
            return;
        }
        double[] u1 = JLinAlg.VectUnit(3, V.minus(x[l1], x[c]), 0, null);
        double[] u2 = JLinAlg.VectUnit(3, V.minus(x[l2], x[c]), 0, null);
        double[] axis = JLinAlg.VectUnit(3, V.plus(u1, u2), 0, null);
        int[] moved = concat(b1, b2);
        // For example, with axis (0,0,1) and p = (1,0,1), d = 1, so p goes to (0,0,2) - (1,0,1) =
        // (-1,0,1).
        for (int a : moved) {
            double[] p = V.minus(x[a], x[c]);
            // half turn about the axis: p -> 2 (p.axis) axis - p
            double d = V.dot(p, axis);
            for (int j = 0; j < 3; j++) {
                x[a][j] = x[c][j] + 2 * d * axis[j] - p[j];
            }
        }
    }

    /**
     * @return the atoms reached from atom start without passing atom from (start included), or
     *         null if atom from is reached again (a ring)
     */
    private int[] branch(int start, int from) {
        BitSet seen = new BitSet(mol.a);
        // Marking from keeps the search from crossing the split bond.
        seen.set(from);
        seen.set(start);
        List<Integer> stack = new ArrayList<Integer>();
        List<Integer> res = new ArrayList<Integer>();
        stack.add(start);
        while (!stack.isEmpty()) {
            int a = stack.remove(stack.size() - 1);
            res.add(a);
            for (int l : mol.ctab[a]) {
                // Reaching from again from any atom other than start means there is a second path
                // back to it, so the bond is in a ring.
                if (l == from && a != start) {
                    return null;
                }
                if (!seen.get(l)) {
                    seen.set(l);
                    stack.add(l);
                }
            }
        }
        int[] r = new int[res.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = res.get(i);
        }
        return r;
    }

    /**
     * @return the rotatable bonds: for each single bond out of rings with more than one
     *         neighbour on both atoms, its atoms followed by the smaller side
     */
    private int[][] rotatableBranches() {
        List<int[]> res = new ArrayList<int[]>();
        for (int i = 0; i < mol.b; i++) {
            int a = mol.bat[0][i];
            int b = mol.bat[1][i];
            // Single bonds with a terminal or sp atom are skipped.
            if (!mol.isSingle(i) || mol.ctab[a].length < 2 || mol.ctab[b].length < 2
                || mol.isHybSP(a) || mol.isHybSP(b)) {
                continue;
            }
            int[] sb = branch(b, a);
            int[] sa = branch(a, b);
            // A null side means the bond is in a ring.
            if (sb == null || sa == null) {
                continue;
            }
            // The smaller side moves, and on a tie b's side does. The result is [axis start, axis
            // end, moved atoms...], as rotate expects.
            res.add(sb.length <= sa.length ? concat(new int[] {a, b}, sb)
                                            : concat(new int[] {b, a}, sa));
        }
        return res.toArray(new int[res.size()][]);
    }

    /**
     * Turns the side r[2..] of the bond r[0]-r[1] so that the torsion of a neighbour of r[0],
     * r[0], r[1] and a neighbour of r[1] (heavy atoms rather than hydrogens) gets the angle.
     */
    private void setTorsion(double[][] x, int[] r, double angle) {
        int n0 = -1;
        int n1 = -1;
        for (int l : mol.ctab[r[0]]) {
            // This keeps the first heavy neighbour. If there is none, it keeps the last hydrogen.
            if (l != r[1] && (n0 < 0 || mol.anum[n0] == 1)) {
                n0 = l;
            }
        }
        for (int l : mol.ctab[r[1]]) {
            if (l != r[0] && (n1 < 0 || mol.anum[n1] == 1)) {
                n1 = l;
            }
        }
        double[] b1 = V.minus(x[r[0]], x[n0]);
        double[] b2 = V.minus(x[r[1]], x[r[0]]);
        double[] b3 = V.minus(x[n1], x[r[1]]);
        double[] c1 = Internals.crossProduct(b1, b2, new double[3]);
        double[] c2 = Internals.crossProduct(b2, b3, new double[3]);
        double[] c12 = Internals.crossProduct(c1, c2, new double[3]);
        // This is the atan2 torsion, in (-π, π]. Turning by angle - now brings the torsion to
        // angle.
        double now = Math.atan2(V.dot(c12, JLinAlg.VectUnit(3, b2, 0, null)), V.dot(c1, c2));
        rotate(x, r, angle - now);
    }

    /**
     * Turns the atoms r[2..] about the axis from atom r[0] to atom r[1].
     */
    private static void rotate(double[][] x, int[] r, double angle) {
        double[] o = x[r[0]];
        double[] k = JLinAlg.VectUnit(3, V.minus(x[r[1]], o), 0, null);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        for (int i = 2; i < r.length; i++) {
            double[] p = V.minus(x[r[i]], o);
            double[] kxp = Internals.crossProduct(k, p, new double[3]);
            double kp = V.dot(k, p);
            for (int j = 0; j < 3; j++) {
                // This is Rodrigues' rotation about the unit axis k through o.
                x[r[i]][j] = o[j] + p[j] * c + kxp[j] * s + k[j] * kp * (1 - c);
            }
        }
    }

    /**
     * The root mean square deviation of two conformers after the best rigid fit, over all atoms.
     */
    public static double rmsd(double[][] a, double[][] b) {
        // The fit gets a copy of b, so the stored conformer's rows are never passed to it.
        return new JQuatFit(a).quatfit(copy(b), null);
    }

    /** The atoms of one fragment as the variables of the DREIDING energy of that fragment. */
    private class FragmentFunction implements GradientOptimization.FunctionToMinimize {
        private final Opt3D.MMOptimization mmo;
        private final multiDim store;
        private final int[] atoms;
        private final double[] vars;

        FragmentFunction(Opt3D.MMOptimization mmo, multiDim store, int[] atoms) {
            this.mmo = mmo;
            this.store = store;
            this.atoms = atoms;
            this.vars = new double[3 * atoms.length];
        }

        public double[] getVariables() {
            for (int k = 0; k < atoms.length; k++) {
                for (int j = 0; j < 3; j++) {
                    vars[3 * k + j] = store.getV(atoms[k], j);
                }
            }
            // The same array is returned on every call. Callers that keep it must clone it.
            return vars;
        }

        public boolean setVariables(double[] v) {
            for (int k = 0; k < atoms.length; k++) {
                for (int j = 0; j < 3; j++) {
                    store.putV(atoms[k], j, v[3 * k + j]);
                }
            }
            return true;
        }

        public double getFunctionValue() {
            BitSet flags = new BitSet();
            flags.set(0);
            return mmo.GetFunction(flags);
        }

        public double[] getFunctionGradient() {
            BitSet flags = new BitSet();
            flags.set(0);
            flags.set(1);
            // A clone is returned, so the caller never holds the scratch array of the
            // optimization.
            double[] g = mmo.getGradientsScratch();
            mmo.GetFunction(flags);
            return g.clone();
        }

        public boolean isCancelled() {
            return canceller != null && canceller.isCancelled();
        }

        public void print() {
            print(null);
        }

        public void print(String title) {
            System.err.println((title == null ? "" : title + ": ") + "fragment of "
                               + atoms.length + " atoms, energy " + getFunctionValue() / SCALE);
        }
    }

    static double[] flat(double[][] x) {
        double[] v = new double[3 * x.length];
        for (int i = 0; i < x.length; i++) {
            // Atom i takes entries 3i..3i+2. For example, the y of atom 2 is entry 7.
            System.arraycopy(x[i], 0, v, 3 * i, 3);
        }
        return v;
    }

    static double[][] unflat(double[] v) {
        // The length must be a multiple of 3. Any one or two extra entries are dropped.
        double[][] x = new double[v.length / 3][3];
        for (int i = 0; i < x.length; i++) {
            System.arraycopy(v, 3 * i, x[i], 0, 3);
        }
        return x;
    }

    static double[][] copy(double[][] x) {
        double[][] y = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            // Each row is cloned, so changing the copy never moves the original atoms.
            y[i] = x[i].clone();
        }
        return y;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
