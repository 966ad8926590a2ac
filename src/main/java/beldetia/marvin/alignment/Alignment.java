package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modules.MCS;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Random;

/**
 * Aligns molecules in 3D by the overlap of their Gaussian volumes (the weighted overlap of
 * nodes of matching types), flexible molecules turning their rotatable bonds. The first molecule
 * is the reference; the others start from several orientations (their principal axes laid on the
 * reference's in the four right-handed ways, then random turns and, for flexible molecules,
 * random conformations) and are optimized; the best overlap is kept. Atoms mapped by the user
 * (equal atom map numbers) or, in the MCS mode, the maximum common substructure are pulled
 * together as well. Licensed as "3D Alignment".
 */
public class Alignment extends AlignmentBase {

    /** Whether optimization faults stop the alignment (debugging). */
    static final boolean DEBUG = false;
    /** Optimization steps a start counts on the progress monitor. */
    static final int STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR = 200;
    /** The weight of a pulled atom pair relative to the volume overlap. */
    private static final double PAIR_WEIGHT = 1.0;
    /** The distance below which a pulled pair counts as matched. */
    private static final double PAIR_MATCH = 1.0;
    /** Largest number of rounds an optimization is restarted after the center moved far. */
    private static final int CENTERING_ROUNDS = 5;

    private final AlignmentProperties properties;
    private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
    private int conformerCount = 1;
    private int minimumCommonSize = 0;
    private double volumeScore = Double.NaN;
    /**
     * The fixed seed makes the random starts repeat from one run to the next.
     */
    private final Random rnd = new Random(11);

    /** An alignment of the extended atom types' Gaussian volumes. */
    public Alignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    /**
     * @param properties how the molecules are described (node types, coloring, orientation)
     */
    public Alignment(AlignmentProperties properties) {
        super();
        this.properties = properties;
        setProperty(properties);
    }

    /** Sets how thoroughly the orientations are searched. */
    public void setMode(AlignmentAccuracyMode mode) {
        this.mode = mode;
    }

    /** Sets the number of random conformations tried for flexible molecules. */
    public void setConformerCount(int count) {
        // Kept at 1 or more, so the conformerCount - 1 added to the start count in align is never
        // negative.
        conformerCount = Math.max(1, count);
    }

    /** Sets the smallest common substructure pulled together in the MCS mode. */
    public void setMinimumCommonSize(int size) {
        minimumCommonSize = size;
    }

    /** Sets the weight of the overlap of two node types. */
    public void addNodeColorWeight(int type1, int type2, double weight) {
        factory.getColor().addWeight(type1, type2, weight);
    }

    /**
     * Adds a molecule (3D coordinates needed).
     * @param mol the molecule
     * @param flexible whether its rotatable bonds may turn
     * @param movable whether it may move as a whole (the reference usually not)
     */
    @Override
    public void addMolecule(Molecule mol, boolean flexible, boolean movable) throws AlignmentException {
        super.addMolecule(mol, flexible, movable);
    }

    @Override
    public void removeAllMolecules() {
        super.removeAllMolecules();
    }

    @Override
    public void removeAllConstraints() {
        super.removeAllConstraints();
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return super.getAlignedMoleculesAsFragments();
    }

    /**
     * Pulls together the atoms of the reference and of each other molecule that carry the same
     * atom map number.
     */
    public void addConstraintsFromUserMappedAtoms() throws AlignmentException {
        if (molecules.isEmpty()) {
            return;
        }
        Molecule ref = molecules.get(0).getMoleculeOrig();
        for (int j = 1; j < molecules.size(); j++) {
            Molecule other = molecules.get(j).getMoleculeOrig();
            for (int a = 0; a < ref.getAtomCount(); a++) {
                // A map number of zero or below marks an unmapped atom. A reference atom is pulled
                // to every atom of the other molecule that has the same number.
                int map = ref.getAtom(a).getAtomMap();
                if (map <= 0) {
                    continue;
                }
                for (int b = 0; b < other.getAtomCount(); b++) {
                    if (other.getAtom(b).getAtomMap() == map) {
                        // The last argument is 1 here and 2 for the pairs found by the MCS search,
                        // which tells user pairings from found ones.
                        addAlignmentConstraint(0, a, j, b, PAIR_MATCH, PAIR_WEIGHT, PotentialType.QUADRATIC, 1);
                    }
                }
            }
        }
    }

    /**
     * Aligns the molecules onto the first one.
     * @throws AlignmentException with fewer than two molecules, or when a molecule can't be
     *         handled
     */
    public void align() throws AlignmentException {
        // The license is checked before anything is changed.
        checkLicense();
        if (molecules.size() < 2) {
            throw new AlignmentException("At least two molecules are needed.");
        }
        if (properties.getOrientation() == AlignmentProperties.OrientationType.MCS) {
            addCommonSubstructureConstraints();
        }
        boolean flexible = false;
        for (AlignmentMolecule m : molecules) {
            flexible |= !m.isRigid();
        }
        // Example: NORMAL (8 orientations) with a flexible molecule and conformerCount 3 gives 8 +
        // 2 = 10 starts and a progress maximum of 10 * 200 = 2000. ALIGN_AS_IS always gives 1
        // start.
        int starts = properties.getOrientation() == AlignmentProperties.OrientationType.ALIGN_AS_IS
                ? 1 : mode.getOrientationCount() + (flexible ? conformerCount - 1 : 0);
        if (progressMonitor != null) {
            progressMonitor.setMaximum(starts * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
        }
        setConvergenceLimit(mode.getConvergenceLimit());
        double[][][] best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < starts; s++) {
            // Cancelling stops before the next start. The best result found so far is still
            // applied below.
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                break;
            }
            // Each start begins from the original coordinates, so starts don't build on one
            // another.
            orient(s);
            FunctionMoreMols f = new FunctionMoreMols(molecules, alignmentC, getStepLimit(), getTimeLimit());
            f.setProgressMonitor(progressMonitor);
            // Each start owns a band of 200 progress steps beginning at s * 200.
            f.setProgressBarCounterStart(s * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
            f.setProgressBarCounter(s * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
            f.setMode(VolumeOverlap.MODE.ATOMIC);
            function = f;
            // The step count is reset once per start, so the step limit covers all centering
            // rounds of that start together.
            f.resetStepCount();
            // The optimization is run again while the center moved far, at most CENTERING_ROUNDS
            // times.
            for (int r = 0; r < CENTERING_ROUNDS; r++) {
                optimization();
                if (!f.isCenterDisplacement()) {
                    break;
                }
            }
            // The optimized function is the negated overlap, so a higher score is a better
            // alignment.
            double score = -f.getFunctionValue();
            // Ties keep the earlier start, and a NaN score never wins.
            if (score > bestScore) {
                bestScore = score;
                best = new double[molecules.size()][][];
                for (int i = 0; i < best.length; i++) {
                    // The coordinates are copied, because the next start overwrites them in place.
                    best[i] = MolGeom.arrayCopy(molecules.get(i).getAllCrd());
                }
            }
        }
        // With no finished start, best stays null and the molecules keep the coordinates the last
        // orient left.
        if (best != null) {
            for (int i = 0; i < best.length; i++) {
                AlignmentMolecule m = molecules.get(i);
                m.copyAllCrd(best[i]);
                refresh(m);
                m.calcMyCenter();
            }
        }
        // This is NEGATIVE_INFINITY when no start finished.
        volumeScore = bestScore;
        setProgressMonitorFinalState();
    }

    /**
     * Puts the movable molecules into their s-th starting orientation: the principal axes laid on
     * the reference's (s = 0..3, the four right-handed ways), random turns beyond; flexible
     * molecules get random conformations from the fifth start on.
     */
    private void orient(int s) {
        double[][] refAxes = null;
        double[] refCenter = null;
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule m = molecules.get(i);
            // The reference is reset too, so its axes are computed from its original coordinates.
            m.resetToOriginalCoordinates();
            // The first four starts keep the input conformation. Random conformations come only
            // with the random turns.
            if (!m.isRigid() && s >= 4) {
                ((FlexibleMolecule) m).randomizeDihedrals();
            }
            refresh(m);
            // The reference comes first, so refAxes and refCenter are set before any other
            // molecule uses them.
            if (i == 0) {
                refAxes = axes(m);
                refCenter = centroid(m.getMolCrd());
            }
            // The reference, molecules that may not move, and ALIGN_AS_IS keep their place.
            if (i == 0 || !m.isEnableTranslateAndRotate()
                || properties.getOrientation() == AlignmentProperties.OrientationType.ALIGN_AS_IS) {
                continue;
            }
            double[][] own = axes(m);
            double[] center = centroid(m.getMolCrd());
            double[][] target = new double[3][];
            if (s < 4) {
                // The bits of s pick the axis signs: 0 (+,+), 1 (-,+), 2 (+,-), 3 (-,-). The third
                // axis is a cross product, so every target stays right-handed and no start mirrors
                // the molecule. For s = 3 the third axis stays unflipped.
                double sx = (s & 1) == 0 ? 1 : -1;
                double sy = (s & 2) == 0 ? 1 : -1;
                target[0] = JLinAlg.VectScale(refAxes[0], sx);
                target[1] = JLinAlg.VectScale(refAxes[1], sy);
                target[2] = Internals.crossProduct(target[0], target[1], new double[3]);
            } else {
                target = randomRotation(refAxes);
            }
            // Each point is written in its own axes around the atom centroid, then rebuilt along
            // the target axes around the reference's centroid. The arrays from getAllCrd are
            // written in place, so refresh must follow.
            for (double[] p : m.getAllCrd()) {
                double[] d = {p[0] - center[0], p[1] - center[1], p[2] - center[2]};
                double[] c = {V.dot(d, own[0]), V.dot(d, own[1]), V.dot(d, own[2])};
                for (int x = 0; x < 3; x++) {
                    p[x] = refCenter[x] + c[0] * target[0][x] + c[1] * target[1][x] + c[2] * target[2][x];
                }
            }
            refresh(m);
        }
    }

    /**
     * Brings the derived data of a molecule in line with its moved nodes; its center is
     * recomputed by the optimization, once the nodes that count for it are marked.
     */
    private static void refresh(AlignmentMolecule m) {
        m.updateGaussianProducts();
        m.updateRingCenters();
        m.updateIterator();
        if (!m.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) m;
            fm.updateConstraints();
            fm.updateDihedrals();
            fm.updateForceFieldPotential();
        }
    }

    /** The principal axes of the atoms (right-handed, largest spread first). */
    private static double[][] axes(AlignmentMolecule m) {
        double[][] p = m.getMolCrd();
        double[] c = centroid(p);
        // The covariance is left unscaled, since scaling changes no eigenvector.
        double[][] cov = new double[3][3];
        for (double[] q : p) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    cov[a][b] += (q[a] - c[a]) * (q[b] - c[b]);
                }
            }
        }
        double[][] v = new double[3][];
        // Power iteration finds the two largest-spread directions, each made orthogonal to those
        // already found. The start vector leans on no single coordinate axis.
        for (int k = 0; k < 2; k++) {
            double[] x = {1, 0.7, 0.3};
            for (int it = 0; it < 200; it++) {
                double[] y = new double[3];
                for (int a = 0; a < 3; a++) {
                    for (int b = 0; b < 3; b++) {
                        y[a] += cov[a][b] * x[b];
                    }
                }
                for (int j = 0; j < k; j++) {
                    y = V.minus(y, JLinAlg.VectScale(v[j], V.dot(y, v[j])));
                }
                double l = Math.sqrt(V.dot(y, y));
                // Degenerate spread, for instance a single atom with an all-zero covariance, falls
                // back to a fixed axis or one perpendicular to the first.
                if (l < 1e-12) {
                    y = k == 0 ? new double[] {1, 0, 0} : MolGeom.perpendicular(v[0]);
                    l = 1;
                }
                x = JLinAlg.VectScale(y, 1 / l);
            }
            v[k] = x;
        }
        // The third axis is a cross product, so the result is right-handed. The sign of the first
        // two is arbitrary, which is why orient tries all four sign pairs.
        v[2] = Internals.crossProduct(v[0], v[1], new double[3]);
        return v;
    }

    /** The reference's axes turned by a random rotation. */
    private double[][] randomRotation(double[][] refAxes) {
        // Normal components give a direction spread evenly over the sphere. The second is made
        // orthogonal to it and the third is their cross product, a proper rotation with no
        // mirroring.
        double[] a = new double[] {rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()};
        a = JLinAlg.VectUnit(3, a, 0, null);
        double[] b = new double[] {rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()};
        b = JLinAlg.VectUnit(3, V.minus(b, JLinAlg.VectScale(a, V.dot(a, b))), 0, null);
        double[] c = Internals.crossProduct(a, b, new double[3]);
        double[][] t = new double[3][3];
        for (int k = 0; k < 3; k++) {
            for (int x = 0; x < 3; x++) {
                // Every reference axis is turned by the same rotation, whose columns are a, b and
                // c, so the axes stay orthonormal.
                t[k][x] = a[x] * refAxes[k][0] + b[x] * refAxes[k][1] + c[x] * refAxes[k][2];
            }
        }
        return t;
    }

    /**
     * In the MCS mode, pulls together the atoms of the largest common substructure of the
     * reference and each other molecule, when it has at least the minimum common size.
     */
    private void addCommonSubstructureConstraints() throws AlignmentException {
        Molecule ref = molecules.get(0).getMoleculeOrig();
        for (int j = 1; j < molecules.size(); j++) {
            MCS mcs = new MCS();
            mcs.setMolecules(ref, molecules.get(j).getMoleculeOrig());
            // The search gets a minimum of at least 1. The result is then compared to the user's
            // minimum again, and a pair without a large enough result gets no constraints.
            mcs.setMinimumCommonSize(Math.max(1, minimumCommonSize));
            if (!mcs.search() || mcs.getResultSize() < minimumCommonSize) {
                continue;
            }
            int[] q = mcs.getResultQueryAtoms();
            int[] t = mcs.getResultTargetAtoms();
            // The atom at q[k] in the reference pairs with the atom at t[k] in molecule j.
            for (int k = 0; k < q.length; k++) {
                addAlignmentConstraint(0, q[k], j, t[k], PAIR_MATCH, PAIR_WEIGHT, PotentialType.QUADRATIC, 2);
            }
        }
    }

    /** @return the weighted volume overlap of the alignment found (higher is better) */
    public double getVolumeScore() {
        return volumeScore;
    }

    /**
     * @return the shape Tanimoto of the first two molecules as they stand: their volume overlap
     *         over the volume of their union
     */
    public double tanimoto() throws AlignmentException {
        // Needs at least two molecules, and uses their coordinates as they stand, aligned or not.
        AlignmentMolecule a = molecules.get(0);
        AlignmentMolecule b = molecules.get(1);
        if (!(a.nodes instanceof GaussianSum) || !(b.nodes instanceof GaussianSum)) {
            throw new AlignmentException("The shape Tanimoto needs Gaussian nodes.");
        }
        a.updateGaussianProducts();
        b.updateGaussianProducts();
        VolumeOverlap ab = new VolumeOverlap(a, b);
        VolumeOverlap aa = new VolumeOverlap(a, a);
        VolumeOverlap bb = new VolumeOverlap(b, b);
        ab.setMode(VolumeOverlap.MODE.FULL);
        aa.setMode(VolumeOverlap.MODE.FULL);
        bb.setMode(VolumeOverlap.MODE.FULL);
        ab.update();
        aa.update();
        bb.update();
        double overlap = ab.getWeightedOverlap();
        // Example: self overlaps 10 and 8 and mutual overlap 6 give 6 / (10 + 8 - 6) = 0.5.
        // Identical placements give 1.
        return overlap / (aa.getWeightedOverlap() + bb.getWeightedOverlap() - overlap);
    }

    /**
     * An empty array gives the origin, since no division takes place.
     */
    private static double[] centroid(double[][] p) {
        double[] c = new double[3];
        for (double[] q : p) {
            for (int x = 0; x < 3; x++) {
                c[x] += q[x] / p.length;
            }
        }
        return c;
    }
}
