/*
 * Scores how well a fixed query molecule matches successive 3D target molecules by pairing their
 * selected feature nodes and then aligning the molecules. The constructor registers the query as
 * molecule 0 of an AlignmentBase and builds one SelectedQueryNode per selected query node. Each
 * similarity call installs the target as molecule 1 and keeps the query nodes that have
 * type-compatible target nodes, ranking their candidates by histogram similarity. It then
 * backtracks over assignments in which each position takes a target node or a joker, pruning by
 * distance-range overlap and the triangle inequality. Complete assignments that pass an RMSD check
 * go into a small best-by-histogram store, refined by shape-overlap optimization unless fast mode
 * is on; that state feeds the getters, which must therefore follow similarity.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements Licensable: similarity checks the "3D Alignment" feature before doing any work, and
 * isLicensed reports it for the configured environment.
 */
public class Similarity3D implements Licensable {

    /**
     * Holds the molecule list (query at 0, target at 1), the current constraint list alignmentC
     * and the active optimization function.
     */
    private AlignmentBase alignmentBase;
    /**
     * Performs the rigid superposition in acceptByAlign, used only when both molecules are rigid.
     */
    private QuaternionAlign quaternionAlign;

    /**
     * The query, fixed for the life of this object; its molID is 0, which later code uses to tell
     * query nodes from target nodes inside constraints.
     */
    private AlignmentMolecule amq;
    /**
     * The target of the latest similarity call, replaced on each call.
     */
    private AlignmentMolecule amt;

    /**
     * One entry per selected query node, created once, then reset and refilled for every target.
     */
    private SelectedQueryNode[] selectedQueryNodes;
    /**
     * Color scheme of the query, used to decide node type compatibility and histogram
     * comparability.
     */
    private NodeColor color;

    private DistanceRangeStore queryRanges;
    /**
     * Null when the target has no distance ranges, in which case similarity falls back to plain
     * shape alignment.
     */
    private DistanceRangeStore targetRanges;
    /**
     * Indexed by target selected node; holds the backtracking position that currently claims that
     * node, or -1, so each target node pairs with at most one query node.
     */
    private int[] selectedFromTarget;

    /**
     * Minimal opt parameters
     */
    private int acceptedPairCountMinLimit = 3;  //THIS PAIR COUNT IS ACCEPTED IF SOLUTION FOUND

    // scratch ranges for the range overlap and triangle inequality checks
    private DistanceRange scratchRange1;
    /**
     * Reused as output arguments of DistanceRange.section, so the pruning checks allocate nothing
     * per step.
     */
    private DistanceRange scratchRange2;
    private DistanceRange scratchRange3;

    /**
     * Query nodes with at least one compatible target node; backtracking position i always refers
     * to activeQueryNodes[i].
     */
    private SelectedQueryNode[] activeQueryNodes;

    /**
     * Rebuilt by initBT for each relaxation round of similarity.
     */
    private Backtracking backtracking;

    /**
     * End minimal opt parameters
     */


    /**
     * For alignment opt parameters
     */
    private double noproxyRMSDLimit = 0.2;
    /**
     * A paired alignment above noproxyRMSDLimit is rejected, and so is one above this limit after
     * the proximity stage.
     */
    private double proxyRMSDLimit = 0.7;
    /**
     * Convergence limits installed on alignmentBase: the paired limit for constraint fitting, the
     * shape limit for overlap optimization.
     */
    private double gradientLimitForPaired = 0.1;
    private double gradientLimitForShape = 1;

    /**
     * Set through keepQueryRigid; while true, acceptByAlign and initShapeFunction leave the
     * query's rigid path as it is.
     */
    private boolean forcedRigidQuery = false;
    /**
     * End alignment opt parameters
     */


    /**
     * For backtracking opt parameters
     */
    private boolean useAlignInBackTrack = false;
    /**
     * With both flags false, tryToSaveResult skips the proximity stage and good() runs no trial
     * alignment; the refinement loop in similarity passes true regardless.
     */
    private boolean useProx = false;
    /**
     * End backtracking opt parameters
     */

    private FunctionMoreMols functionShape;


    /**
     * Output parameters
     */
    private boolean showRingCenters = true;
    /**
     * Control what save adds to the returned molecule; getAlignedMoleculesAsFragments sets both to
     * false for good.
     */
    private boolean showExtraGauss = false;

    /**
     * Best accepted assignments of the latest call. The first mapCount slots are filled, and
     * minPointer indexes the one with the lowest histogram score, which is the next to be evicted.
     */
    private PairResult[] map;
    /**
     * Read when similarity allocates the store, so a new limit takes effect on the next call.
     */
    private int mapCountMaxLimit = 4;

    private int mapCount = 0;
    private int minPointer = 0;

    /**
     * Step count of the tanimoto-stage optimization; updated only when optimizeTanimoto is true.
     */
    private int shapeOptSteps = 0;
    /**
     * When true, similarity keeps coordinates for every result and prints a debug summary to
     * standard error.
     */
    private boolean show = false;
    /**
     * Index in map of the chosen result; -1 until similarity picks one.
     */
    private int posMax = -1;
    private boolean optimizeTanimoto = false;
    /**
     * Highest histogram sum among stored results; set to -1 before each scan.
     */
    private double bestHistogram = 0.0;

    /**
     * Wall-clock milliseconds of the backtracking rounds, including the alignments run while
     * saving results.
     */
    private long btTime = 0;

    private String licenseEnvironment = "";

    /**
     * When true, results are ranked by histogram score only, so shape and tanimoto stay at their
     * default of zero.
     */
    private boolean fastMode = false;

    /**
     * Throws LicenseException when the "3D Alignment" feature is not licensed for
     * licenseEnvironment.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
                "3D Alignment",
                licenseEnvironment
        );
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
                "3D Alignment",
                licenseEnvironment
        );
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }


    public void setFastMode(boolean b){
       this. fastMode =b;
    }

    public void setPairResultArraySizeLimit(int lim) {
        mapCountMaxLimit = lim;
    }

    /**
     * Sums the score of the chosen candidate for positions 0 through the current one; jokers add
     * 0. Example: scores 0.8, joker, 0.5 give 1.3.
     */
    private double histogramScore() {
        double sum = 0;
        for (int i = 0; i <= backtracking.getPos(); i++) {
            sum += activeQueryNodes[i].getHistogramScore(backtracking.getValue(i));
        }
        return sum;
    }

    /**
     * Prepares the query once: molID 0, variables initialized with false (the target later uses
     * true), iterator created, and the molecule added as the first AlignmentBase molecule. Throws
     * AlignmentException carrying the query SMILES when no distance ranges exist, since the
     * pairing search needs them.
     */
    public Similarity3D(AlignmentMolecule alignmentQuery) throws AlignmentException {
        alignmentQuery.setMolID(0);
        alignmentQuery.initVariables(false);
        alignmentQuery.createDFIterator();

        this.alignmentBase = new AlignmentBase();
        this.alignmentBase.setProperty(AlignmentProperties.PAIRED);
        this.alignmentBase.addMol(alignmentQuery);
        quaternionAlign = new QuaternionAlign();

        this.amq = alignmentQuery;
        color = alignmentQuery.getColors();

        queryRanges = alignmentQuery.distanceRangeStore();
        if (queryRanges == null) {
            throw new AlignmentException("No distance ranges were generated for query. " + alignmentQuery.getMoleculeOrig().toFormat("SMILES"));
        }
        selectedQueryNodes = new SelectedQueryNode[queryRanges.getSelected().length];

        scratchRange1 = new DistanceRange(color);
        scratchRange2 = new DistanceRange(color);
        scratchRange3 = new DistanceRange(color);

        // Index i matches the position of the node in queryRanges.getSelected().
        for (int i = 0; i < selectedQueryNodes.length; i++) {
            selectedQueryNodes[i] = new SelectedQueryNode(i);
        }

        if (!alignmentQuery.isRigid()) {
            FlexibleMolecule amf = (FlexibleMolecule) alignmentQuery;
            amf.setProximityEnabledNodes(amf.getProximityEnabledNodes());
        }
    }

    /**
     * Has effect only for a non-rigid query; for a rigid query, forcedRigidQuery keeps its value.
     */
    public void keepQueryRigid(boolean b) {
		if (!amq.isRigidMol()) {
        	((FlexibleMolecule) amq).setRigidPath(b);
            forcedRigidQuery = b;
		}
    }

    /**
     * Counts the type-compatible target nodes for each query node and keeps those with a positive
     * count. It then sizes their candidate arrays, fills them with target indices, and scores and
     * sorts the candidates. init resets count to 0 and add raises it again, so count ends equal to
     * the array length, which similarity and good() rely on to encode the joker. Example: a query
     * node compatible with target nodes 2 and 5 gets count 2 and candidates {2, 5} before sorting.
     */
    private SelectedQueryNode[] getQueryNodesMatchedToTargetType() {

        for (int i = 0; i < selectedQueryNodes.length; i++) {
            selectedQueryNodes[i].resetCount();
        }

        Node[] targetSelecteds = targetRanges.getSelected();

        for (int i = 0; i < targetSelecteds.length; i++) {
            for (int j = 0; j < selectedQueryNodes.length; j++) {
                if (selectedQueryNodes[j].isTypeEquals(targetSelecteds[i])) {
                    selectedQueryNodes[j].incCount();
                }
            }
        }
        int size = 0;
        for (int j = 0; j < selectedQueryNodes.length; j++) {
            if (selectedQueryNodes[j].getCount() > 0) {
                size++;
            }
        }
        SelectedQueryNode[] queryNodes = new SelectedQueryNode[size];
        int ptr = 0;
        for (int i = 0; i < selectedQueryNodes.length; i++) {
            if (selectedQueryNodes[i].getCount() > 0) {
                queryNodes[ptr++] = selectedQueryNodes[i];
                selectedQueryNodes[i].init();
            }
        }

        for (int i = 0; i < queryNodes.length; i++) {
            for (int j = 0; j < targetSelecteds.length; j++) {
                if (queryNodes[i].isTypeEquals(targetSelecteds[j])) {
                    queryNodes[i].add(j);
                }
            }
        }

        for (int i = 0; i < queryNodes.length; i++) {
            queryNodes[i].calcHistogramScores();
        }


        return queryNodes;

    }

    /**
     * Reset coords to original and new ring centers
     */
    private void resetToOrigCoords(AlignmentMolecule alignmentMolecule) {
        // Restores the stored coordinates and recomputes ring centers and the iterator; flexible
        // molecules also refresh constraints and dihedrals, so every candidate alignment starts
        // from the same geometry.
        alignmentMolecule.resetToOriginalCoordinates();
        alignmentMolecule.updateRingCenters();
        alignmentMolecule.updateIterator();
        if (!alignmentMolecule.isRigid()) {
            FlexibleMolecule flexibleTarget = (FlexibleMolecule) alignmentMolecule;
            flexibleTarget.updateConstraints();
            flexibleTarget.updateDihedrals();
        }
    }

    /**
     * Turns the current backtracking assignment into one quadratic constraint per non-joker
     * position, after resetting both molecules and the intra-distance map. The length test skips
     * jokers, whose value equals the candidate count.
     */
    private void addConstraints() throws AlignmentException {
        alignmentBase.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);
        alignmentBase.resetIntraDistMap();

        for (int i = 0; i <= backtracking.getPos(); i++) {
            if (activeQueryNodes[i].target.length > backtracking.getValue(i)) {
                Node targetNode = activeQueryNodes[i].getTargetNode(backtracking.getValue(i));
                Node queryNode = activeQueryNodes[i].getQueryNode();
                AlignmentConstraint ac = new AlignmentConstraint(queryNode, targetNode, 1.0, 1.0, PotentialType.QUADRATIC);
                ac.setStatus(2);
                alignmentBase.addAlignmentConstraint(ac);
            }
        }
    }


    /**
     * Same reset, but replays a stored constraint set so a saved result can be realigned during
     * refinement.
     */
    private void addConstraints(AlignmentConstraint[] constraints) throws AlignmentException {
        alignmentBase.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);

        alignmentBase.resetIntraDistMap();
        for (int i = 0; i < constraints.length; i++) {
            alignmentBase.addAlignmentConstraint(constraints[i]);
        }
    }

    /**
     * Tests whether the constrained pairs can be superposed closely; rigid paths are first
     * recomputed from the constraints. For a rigid pair it runs a quaternion fit, and RMSD is the
     * square root of the mean squared constraint distance; for example, squared distances 0.01,
     * 0.04 and 0.04 give sqrt(0.03) ≈ 0.173, accepted under 0.2. Otherwise a quaternion-fit
     * function is optimized with the paired gradient limit, and calcRMSD is checked against the
     * same limit. With useProx, a second run with proximity enabled must stay within
     * proxyRMSDLimit.
     */
    private boolean acceptByAlign(boolean useProx) throws AlignmentException {

        if (!amq.isRigid()) {
            ((FlexibleMolecule) amq).freezeAllBonds(true);
        }
        if (!amq.isRigidMol() && !forcedRigidQuery) {
            FlexibleMolecule amf = (FlexibleMolecule) amq;
            amf.setRigidPath(false);
            amf.calcRigidPath(alignmentBase.alignmentC);
        }
        if (!amt.isRigidMol()) {
            FlexibleMolecule amf = (FlexibleMolecule) amt;
            amf.setRigidPath(false);
            amf.calcRigidPath(alignmentBase.alignmentC);
        }

        double tol = -1;
        if (amq.isRigid() && amt.isRigid()) {

            quaternionAlign.align(alignmentBase.alignmentC, amt);
            double rmsd = 0;
            for (int i = 0; i < alignmentBase.alignmentC.size(); i++) {
                rmsd += alignmentBase.alignmentC.get(i).getDistSQ();
            }
            tol = Math.sqrt(rmsd / alignmentBase.alignmentC.size());

            if (tol > noproxyRMSDLimit) {
                return false;
            }
        } else {

            FunctionTwoMolsQuatFit func = new FunctionTwoMolsQuatFit(amq, amt, alignmentBase.alignmentC, alignmentBase.getStepLimit(), alignmentBase.getTimeLimit());
            func.setProximity(false);
            func.update();
            func.getVariables();

            alignmentBase.function = func;
            alignmentBase.setConvergenceLimit(gradientLimitForPaired);
            alignCount++;
            alignmentBase.optimization();

            tol = alignmentBase.calcRMSD();
            if (tol > noproxyRMSDLimit) {
                return false;
            }

            if (useProx) {
                func.setProximity(true);
                alignmentBase.optimization();
            	tol = alignmentBase.calcRMSD();
                if (tol > proxyRMSDLimit) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Counts flexible alignments; printed only in show mode.
     */
    private int alignCount = 0;

    /**
     * Releases the target node claimed by backtracking position ptr. A position claims at most one
     * node at a time, so a second match means that rule was broken and raises
     * UnsupportedOperationException.
     */
    private void deleteAssignedToQuery(int ptr) {
        boolean b = false;
        for (int i = 0; i < selectedFromTarget.length; i++) {
            if (selectedFromTarget[i] == ptr) {
                selectedFromTarget[i] = -1;
                if (b) {
                    throw new UnsupportedOperationException();
                }
                b = true;
            }
        }
    }

    /**
     * Installs an unconstrained FunctionMoreMols over both molecules, in atomic overlap mode, as
     * the active optimization function and clears the rigid paths. optShape and tanimoto use
     * functionShape, so this must run first.
     */
    private void initShapeFunction() throws AlignmentException {
        if (!amq.isRigidMol() && !forcedRigidQuery) {
            FlexibleMolecule amf = (FlexibleMolecule) amq;
            amf.setRigidPath(false);
        }
        if (!amt.isRigidMol()) {
            FlexibleMolecule amf = (FlexibleMolecule) amt;
            amf.setRigidPath(false);
        }


        functionShape = new FunctionMoreMols(alignmentBase.molecules, new ArrayList<AlignmentConstraint>(),
                alignmentBase.getStepLimit(), alignmentBase.getTimeLimit());

        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
        functionShape.setCenterDisplacementLimit(2.0);
        alignmentBase.setConvergenceLimit(gradientLimitForShape);
        alignmentBase.function = functionShape;
        functionShape.resetStepCount();
        functionShape.update();
    }

    /**
     * Optimizes again as long as isCenterDisplacement reports true, then returns the negated
     * function value, so a larger return means more overlap; similarity picks the maximum.
     */
    private double optShape() throws AlignmentException {
        alignmentBase.removeAllConstraints();
        functionShape.update();
        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
        boolean b = true;
        while (b) {
            alignmentBase.optimization();
            b = functionShape.isCenterDisplacement();
        }
        return -functionShape.getFunctionValue();
    }

    /**
     * Computes the Gaussian shape Tanimoto O_qt / (O_qq + O_tt − O_qt) in full overlap mode from
     * the cross overlap and the two self overlaps. Example: O_qt 6, O_qq 10, O_tt 8 give 6 / 12 =
     * 0.5. Both molecules' nodes must be GaussianSum instances for the casts. With
     * optimizeTanimoto false, no further optimization runs.
     */
    private double tanimoto() throws AlignmentException {
        functionShape.setMode(VolumeOverlap.MODE.FULL);
        amq.updateGaussianProducts();
        amt.updateGaussianProducts();
        if (optimizeTanimoto) {
            do {
                alignmentBase.optimization();
            } while (functionShape.isCenterDisplacement());
            shapeOptSteps = functionShape.getStepCount();
        }

        GaussianSum qc = (GaussianSum) amq.nodes;
        GaussianSum tc = (GaussianSum) amt.nodes;
        qc.updateGaussianProducts();
        tc.updateGaussianProducts();

        VolumeOverlap overlap = functionShape.overlaps[0];
        VolumeOverlap qs = new VolumeOverlap(amq, amq);
        VolumeOverlap ts = new VolumeOverlap(amt, amt);


        overlap.update();
        qs.update();
        ts.update();


        double numerator = overlap.getWeightedOverlap();
        double denominator = qs.getWeightedOverlap() + ts.getWeightedOverlap() - numerator;

        return numerator / denominator;

    }

    /**
     * Writes the best result's saved coordinates back into the live molecules and returns a clone;
     * posMax must index an entry whose coordinates were saved.
     */
    public Molecule getAlignedQuery() {
        map[posMax].loadCoordinates();
        return amq.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Same precondition as getAlignedQuery; it also overwrites the live query coordinates.
     */
    public Molecule getAlignedTarget() {
        map[posMax].loadCoordinates();
        return amt.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Clones both aligned molecules, optionally adds Gaussian products and ring-center nodes, and
     * fuses the target after the query atoms. With shape true, it stores the scores as string
     * properties and colors query atoms as set 1 (blue), target atoms as set 2 (yellow) and
     * constrained atoms as set 3 (red), with Q/T labels.
     */
    private Molecule save(double shapeBefore, int optSteps, double tanimotoFinal, double histogram, boolean shape) {

//        ============ QUERY ===========
        Molecule alignedQuery = amq.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            amq.addGaussProducts(alignedQuery);
        }
        if (showRingCenters) {
            amq.addRingCenterNodes(alignedQuery, false);
        }

//        ============ TARGET ===========
        Molecule alignedTarget = amt.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            amt.addGaussProducts(alignedQuery);
        }
        if (showRingCenters) {
            amt.addRingCenterNodes(alignedTarget, false);
        }

// ================= MERGE MOLECULES ============
        alignedQuery.fuse(alignedTarget);


        if (shape) {
            alignedQuery.setProperty("shapeBefore", "" + shapeBefore);
            alignedQuery.setProperty("tanimoto", "" + tanimotoFinal);
            alignedQuery.setProperty("step", "" + optSteps);
            alignedQuery.setProperty("histogram", "" + histogram);
//        ============ COLORING ===========
            MDocument document = new MDocument(alignedQuery);
            document.setAtomSetColorMode(1, 1);
            document.setAtomSetRGB(1, Color.BLUE.getRGB());
            document.setAtomSetColorMode(2, 1);
            document.setAtomSetRGB(2, Color.YELLOW.getRGB());
            document.setAtomSetColorMode(2, 1);
            document.setAtomSetRGB(3, Color.RED.getRGB());
            // The query atom count is the offset at which the target atoms start in the fused
            // molecule.
            int qcount = amq.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            int tcount = amt.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            for (int i = 0; i < qcount; i++) {
                alignedQuery.getAtom(i).setSetSeq(1);
            }
            for (int i = qcount; i < qcount + tcount; i++) {
                alignedQuery.getAtom(i).setSetSeq(2);
            }
            for (int i = 0; i < alignmentBase.alignmentC.size(); i++) { //mark and label constrained atom pairs

                AlignmentConstraint c = alignmentBase.alignmentC.get(i);
                Node node1 = c.getNode1();
                Node node2 = c.getNode2();
                // Constraints may hold their nodes in either order; swapping makes node1 the query
                // node (molID 0).
                if (node1.getMolID() != 0) {
                    node1 = c.getNode2();
                    node2 = c.getNode1();
                }
                int aSeq = amt.getAtomSeqInReturnedMol(node2, showExtraGauss);
                int qSeq = amq.getAtomSeqInReturnedMol(node1, showExtraGauss);
                MolAtom a = alignedQuery.getAtom(qSeq);
                a.setSetSeq(3); //red
                a.setExtraLabel("Q" + qSeq);
                // The target index is shifted by qcount because fuse appended the target after the
                // query.
                a = alignedQuery.getAtom(qcount + aSeq);
                a.setSetSeq(3); //red
                a.setExtraLabel("T" + aSeq);
            }

        }
        return alignedQuery;

    }

    /**
     * Counts positions whose current value is a real candidate rather than the joker.
     */
    private int activePairCount() {
        int count = 0;
        for (int i = 0; i < activeQueryNodes.length; i++) {
            if (!activeQueryNodes[i].isJoker(backtracking.getValue(i))) {
                count++;
            }
        }
        return count;
    }

    // ====================================== Linear Constraint Pair algorithm ================
    private boolean checkRangeOverlap() {
        // Rejects the candidate just placed at the current position if, for any earlier non-joker
        // position, the query range between the two query nodes and the target range between the
        // two target nodes do not overlap (range Tanimoto 0). A disagreement between that Tanimoto
        // and DistanceRange.section is an internal error: both ranges are printed, the target is
        // written to molID1.mrv and UnsupportedOperationException is thrown.
        int tIndex = activeQueryNodes[backtracking.getPos()].getTargetIndex(backtracking.getValue());
        int qIndex = activeQueryNodes[backtracking.getPos()].querySelectedIndex;
        double s;
        boolean ovs;
        for (int i = 0; i < backtracking.getPos(); i++) {
            if (activeQueryNodes[i].isJoker(backtracking.getValue(i))) {
                continue;
            }
            DistanceRange range1 = queryRanges.get(qIndex, activeQueryNodes[i].querySelectedIndex);
            int aCount = activeQueryNodes[i].getTargetIndex(backtracking.getValue(i));
            DistanceRange range2 = targetRanges.get(tIndex, aCount);
            s = range1.tanimoto(range2);
            ovs = DistanceRange.section(range1, range2, scratchRange3);
            if (s == 0 && ovs || s != 0 && !ovs) {
                System.err.println(range1);
                System.err.println("");
                System.err.println(range2);
                System.err.println("D: " + s);
                System.err.println("ov: " + ovs);
                MolGeom.writeMol(amt.getAlignedMolecule(), "molID1.mrv");
                throw new UnsupportedOperationException();
            }
            if (s == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * For every pair i < j of earlier non-joker positions, intersects the query and target ranges
     * of the three edges new–i, new–j and i–j. It rejects the candidate when those intersections
     * cannot form a triangle, so it needs at least two earlier positions, hence pos > 1.
     * checkRangeOverlap accepted each edge when its later end was placed, so the intersections are
     * expected to be non-empty, and an empty one throws.
     */
    private boolean checkTriangleInequality() {
        if (backtracking.getPos() > 1) {
            int tIndex = activeQueryNodes[backtracking.getPos()].getTargetIndex(backtracking.getValue());
            int qIndex = activeQueryNodes[backtracking.getPos()].querySelectedIndex;

            for (int i = 0; i < backtracking.getPos() - 1; i++) {
                if (activeQueryNodes[i].isJoker(backtracking.getValue(i))) {
                    continue;
                }

                int q1Index = activeQueryNodes[i].querySelectedIndex;
                DistanceRange qr1 = queryRanges.get(qIndex, q1Index);
                int aCount = activeQueryNodes[i].getTargetIndex(backtracking.getValue(i));
                DistanceRange tr1 = targetRanges.get(tIndex, aCount);
                for (int j = i + 1; j < backtracking.getPos(); j++) {
                    if (activeQueryNodes[j].isJoker(backtracking.getValue(j))) {
                        continue;
                    }

                    int q2Index = activeQueryNodes[j].querySelectedIndex;
                    DistanceRange qr2 = queryRanges.get(qIndex, q2Index);

                    DistanceRange qr12 = queryRanges.get(activeQueryNodes[i].querySelectedIndex, activeQueryNodes[j].querySelectedIndex);

                    aCount = activeQueryNodes[j].getTargetIndex(backtracking.getValue(j));
                    DistanceRange tr2 = targetRanges.get(tIndex, aCount);

                    DistanceRange tr12 = targetRanges.get(activeQueryNodes[i].getTargetIndex(backtracking.getValue(i)),
                            activeQueryNodes[j].getTargetIndex(backtracking.getValue(j)));

                    if (!DistanceRange.section(qr1, tr1, scratchRange1) ||
                            !DistanceRange.section(qr2, tr2, scratchRange2) ||
                            !DistanceRange.section(qr12, tr12, scratchRange3)
                            ) {
                        throw new UnsupportedOperationException();
                    }

                    if (!DistanceRange.fulfillsTriangleInequality(scratchRange1, scratchRange2, scratchRange3)) {
                        return false;
                    }

                }
            }
        }

        return true;
    }
    // ====================================== END Linear Constraint Pair algorithm ================

    private void tryToSaveResult() throws AlignmentException {
        // Called for each complete assignment. When the store is full and its weakest entry scores
        // at least as high, it returns before the costly alignment. Accepted assignments are
        // appended while there is room; otherwise they replace the weakest entry and minPointer is
        // found again. Example: limit 4, histograms 3.1, 2.5, 2.9, 2.7 with minPointer 1; a new
        // 2.8 replaces 2.5, and the rescan sets minPointer to 3.
        double histogram = histogramScore();
        if (mapCount == mapCountMaxLimit && map[minPointer].histogram >= histogram) {
            return;
        }

        addConstraints();
        if (!acceptByAlign(useProx)) {
            return;
        }

        AlignmentConstraint[] constraints = new AlignmentConstraint[alignmentBase.alignmentC.size()];
        for (int i = 0; i < alignmentBase.alignmentC.size(); i++) {
            constraints[i] = alignmentBase.alignmentC.get(i);
        }
        PairResult nextSolution = new PairResult(histogram, constraints);     //Save new solution

// ======================Result has room in map==========================
        if (mapCount == 0) {
            map[mapCount] = nextSolution;
            minPointer = mapCount;
            mapCount++;
            return;
        }
        if (mapCount < mapCountMaxLimit) {
            map[mapCount] = nextSolution;
            // The strict comparison keeps the earlier entry as the minimum on ties.
            if (map[minPointer].histogram > nextSolution.histogram) {
                minPointer = mapCount;
            }
            mapCount++;
            return;
        }
// ======================Result has no room in map==========================
        if (map[minPointer].histogram >= nextSolution.histogram) {
            throw new UnsupportedOperationException();
        } else {
            map[minPointer] = nextSolution;

            double m = map[0].histogram; //find new minPointer
            minPointer = 0;
            for (int i = 1; i < map.length; i++) {
                if (m > map[i].histogram) {
                    m = map[i].histogram;
                    minPointer = i;
                }
            }
        }
    }

    /**
     * Lists the current non-joker pairs as [query,target], using 1-based atom indices in the
     * returned molecules.
     */
    private String pairsToString() {
        int oneBased = 1;
        String s = "";
        for (int i = 0; i <= backtracking.getPos(); i++) {
            if (activeQueryNodes[i].target.length > backtracking.getValue(i)) {
                Node targetNode = activeQueryNodes[i].getTargetNode(backtracking.getValue(i));
                Node queryNode = activeQueryNodes[i].getQueryNode();
                s += "[" + (amq.getAtomSeqInReturnedMol(queryNode, showExtraGauss) + oneBased) + "," +
                        (amt.getAtomSeqInReturnedMol(targetNode, showExtraGauss) + oneBased) + "]";
            }
        }
        return s;
    }

    /**
     * Constraint nodes may come in either order; after the swap n2 is the query node (molID 0), so
     * each pair prints as [query,target].
     */
    private String pairsToString(AlignmentConstraint[] cc) {
        int oneBased = 1;
        String s = "";
        for (int i = 0; i < cc.length; i++) {
            Node n1 = cc[i].getNode1();
            Node n2 = cc[i].getNode2();
            if (n1.getMolID() == 0) {
                n1 = cc[i].getNode2();
                n2 = cc[i].getNode1();

            }
            s += "[" + (amq.getAtomSeqInReturnedMol(n2, showExtraGauss) + oneBased) + "," +
                    (amt.getAtomSeqInReturnedMol(n1, showExtraGauss) + oneBased) + "]";
        }
        return s;
    }

    /**
     * Creates a fresh search with one position per active query node; position i ranges over 0 to
     * maxValues[i] − 1, and the last value is the joker.
     */
    private void initBT(int[] maxValues) {
        backtracking = new Backtracking(maxValues.length, maxValues) {

            // Both hooks release the claim held by the current position, since good() leaves its
            // claim in place when a later check fails.
            protected void processBeforeNext() {
                deleteAssignedToQuery(getPos());
            }

            protected void processAfterNext() {
                deleteAssignedToQuery(getPos());
            }

            // In the joker branch, counts positions currently holding their joker value and
            // rejects when more than length − acceptedPairCountMinLimit do; for example, 6
            // positions and limit 3 allow at most 3. In the real branch, claims the target node
            // (failing if another position holds it), then applies the range-overlap and triangle
            // checks and, from position 3 on, an optional trial alignment.
            protected boolean good() {
                if (activeQueryNodes[getPos()].isJoker(getValue())) {
                    int pairCount = 0;
                    for (int j = 0; j < activeQueryNodes.length; j++) {
                        if (activeQueryNodes[j].getCount() == getValue(j)) {
                            pairCount++;
                        }
                    }
                    if (pairCount > activeQueryNodes.length - acceptedPairCountMinLimit) {
                        return false;
                    }
                } else {
                    int count = activeQueryNodes[getPos()].getTargetIndex(getValue());
                    if (selectedFromTarget[count] == -1) {
                        selectedFromTarget[count] = getPos();
                    } else {
                        return false;
                    }
                    if (!checkRangeOverlap()) {
                        return false;
                    }

                    if (!checkTriangleInequality()) {
                        return false;
                    }

                    if (useAlignInBackTrack) {
                        if (getPos() >= 3) {
                            try {
                                addConstraints();

                                if (!acceptByAlign(useProx)) {
                                    return false;
                                }
                            } catch (AlignmentException e) {
                                throw new UnsupportedOperationException(e);
                            }
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Builds the target from its serialized bytes with AlignmentMolecule.create and scores it.
     */
    public double similarity(byte[] bb) throws AlignmentException {
        AlignmentMolecule alignmentTarget = AlignmentMolecule.create(bb);
        return similarity(alignmentTarget);
    }

    /**
     * Returns the histogram sum of the best result, 0 when no assignment survives, or -1 when the
     * target has no distance ranges and only a shape alignment is done. Throws when the query and
     * target color schemes differ.
     */
    public double similarity(AlignmentMolecule alignmentTarget) throws AlignmentException {
        checkLicense();

        if (alignmentBase.molecules.isEmpty()) {
            throw new AlignmentException("specify query!");
        }
        alignmentTarget.initVariables(true);
        alignmentTarget.createDFIterator();

        // The target takes slot 1, replacing the previous call's target, so the list holds the
        // query and one target.
        if (alignmentBase.molecules.size() == 1) {
            alignmentBase.addMol(alignmentTarget);
        } else if (alignmentBase.molecules.size() == 2) {
            alignmentBase.molecules.set(1, alignmentTarget);
        } else {
            throw new IllegalStateException("Molecule count mismatch");
        }

        amt = alignmentBase.getAlignmentMolecule(1);
        alignmentTarget.setMolID(1);
        if (!amt.getColoringScheme().equals(amq.getColoringScheme())) {
            throw new AlignmentException("Query and target color mismatch!");
        }

        amt = alignmentTarget;
        if (!amt.isRigid()) {
            FlexibleMolecule amf = (FlexibleMolecule) amt;
            amf.setProximityEnabledNodes(amf.getProximityEnabledNodes());
        }

        targetRanges = alignmentTarget.distanceRangeStore();
        // Shape-only path: one optimization with the shape function, then a single stored result
        // with histogram -1 whose tanimoto and coordinates are recorded.
        if (targetRanges == null) {
            initShapeFunction();
            alignmentBase.optimization();
            posMax = 0;
            map = new PairResult[1];
            map[0] = new PairResult(-1, null);
            map[0].tanimoto = tanimoto();
            map[0].saveCoordinates();
            mapCount = 1;
            return -1;
        }
        activeQueryNodes = getQueryNodesMatchedToTargetType();
        selectedFromTarget = new int[targetRanges.getSelected().length];
        for (int i = 0; i < targetRanges.getSelected().length; i++) {
            selectedFromTarget[i] = -1;
        }

        // At least half the active nodes, rounded up, must be real pairs, but never fewer than 2;
        // for example, 5 active nodes give 3, and 3 nodes give 2.
        acceptedPairCountMinLimit = (int) Math.ceil(activeQueryNodes.length / 2.0);
        acceptedPairCountMinLimit = Math.max(acceptedPairCountMinLimit, 2);

// ========== FOR BACKTRACKING PACKAGE
        int[] maxValues = new int[activeQueryNodes.length];
        for (int i = 0; i < maxValues.length; i++) {
            // Value getCount() is the joker, one past the last real candidate.
            maxValues[i] = activeQueryNodes[i].getCount() + 1; //+1 for joker
        }
// ================================

// ============ RESET MAP ==========
        map = new PairResult[mapCountMaxLimit];
        mapCount = 0;
        minPointer = 0;


        int totalResultNum = 0;

        long start = System.currentTimeMillis();
        boolean b;
        // Reruns the whole search with the pair minimum lowered by one until a result is stored;
        // the last round uses 2. Example: starting at 3, rounds run with 3 and then 2.
        do {
            initBT(maxValues);
            b = backtracking.findFirst();
            while (b) {
                totalResultNum++;
                tryToSaveResult();
                b = backtracking.findNext();
            }
            if (mapCount == 0) {
                acceptedPairCountMinLimit--;
            }
        }
        while (mapCount == 0 && acceptedPairCountMinLimit > 1);
        btTime = System.currentTimeMillis() - start;


        if (mapCount == 0) {
            return 0;
        } else {
            posMax = -1;
            double maxTanim = -1;
            bestHistogram = -1;
            for (int i = 0; i < mapCount; i++) {
                // Full mode realigns each stored result with proximity, enables target translation
                // and rotation, optimizes shape overlap and keeps the highest overlap as posMax.
                // Coordinates and tanimoto are recorded only when an entry becomes the best so
                // far.
                if (!fastMode) {

                addConstraints(map[i].c);
                acceptByAlign(true);
                alignmentTarget.setEnableTranslateAndRotate(true);

                initShapeFunction();      //shape

                map[i].shape = optShape();


                if (bestHistogram == -1 || bestHistogram < map[i].histogram) {
                    bestHistogram = map[i].histogram;
                }
                if (posMax == -1 || maxTanim < map[i].shape) {
                    maxTanim = map[i].shape;
                    posMax = i;
                    map[i].saveCoordinates();
                    map[i].tanimoto = tanimoto();
                }
            } else {
                    // Fast mode ranks by histogram and saves coordinates for each new best.
                    if (bestHistogram == -1 || bestHistogram < map[i].histogram) {
                        bestHistogram = map[i].histogram;
                        posMax = i;
                        map[i].saveCoordinates();
                    }
                }
                if (show) {
                    map[i].saveCoordinates();
                }
            }

            if (show) {
                long l = System.currentTimeMillis();
                String name = "result_" + l + ".mrv";
                System.err.println("tot: " + totalResultNum + " T: " + (l - start) + " alignCount : " + alignCount + " file: " + name + " acceptedPairCount : " + acceptedPairCountMinLimit);
                System.err.println("histogram shapeBefore optSteps tanimotoFinal");
                ArrayList<Molecule> mm = new ArrayList<Molecule>();
                for (int i = 0; i < mapCount; i++) {
                    map[i].loadCoordinates();
                    for (int j = 0; j < map[i].c.length; j++) {
                        alignmentBase.addAlignmentConstraint(map[i].c[j]);
                    }
                    mm.add(save(map[i].shape, shapeOptSteps, map[i].tanimoto, map[i].histogram, true));
                    System.err.println(map[i]);
                }
                Collections.sort(mm, new MyComp("tanimoto"));
            }
            // This is the histogram sum of the result picked above, which in full mode need not
            // equal bestHistogram.
            return map[posMax].histogram;
        }
    }

    /**
     * Orders molecules by a numeric string property, highest first; a missing property makes
     * Double.parseDouble throw.
     */
    private static class MyComp implements Comparator<Molecule> {
        String prop;

        MyComp(String prop) {
            this.prop = prop;
        }

        @Override
        public int compare(Molecule o1, Molecule o2) {
            double p1 = Double.parseDouble(o1.getProperty(prop));
            double p2 = Double.parseDouble(o2.getProperty(prop));
            if (p1 - p2 < 0) {
                return 1;
            }
            if (p1 - p2 > 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Zero when nothing was stored; also zero in fast mode and on the shape-only path, where shape
     * is never set.
     */
    public double getBestVolumeOverlap() {
        if (mapCount == 0) {
            return 0.0;
        }
        return map[posMax].shape;
    }

    /**
     * Zero when nothing was stored; in fast mode the entry's tanimoto is never computed and stays
     * zero.
     */
    public double getBestTanimoto() {
        if (mapCount == 0) {
            return 0.0;
        }
        return map[posMax].tanimoto;
    }

    /**
     * Without a result, returns the unaligned originals fused together. Otherwise it loads the
     * best coordinates and returns the fused pair without scores or coloring; ring centers and
     * Gaussian products are turned off for this and every later save.
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        if (mapCount == 0) {
            Molecule m1 = amq.getMoleculeOrig().cloneMolecule();
            Molecule m2 = amt.getMoleculeOrig().cloneMolecule();
            m1.fuse(m2);
            return m1;
        }
        showRingCenters = false;
        showExtraGauss = false;
        Molecule aligned = null;
        if (posMax != -1) {
            map[posMax].loadCoordinates();
            aligned = save(map[posMax].shape, shapeOptSteps, map[posMax].tanimoto, map[posMax].histogram, false);
        } else {
            aligned = alignmentBase.getAlignedMoleculesAsFragments();
        }
        return aligned;
    }

    public long getBtTime() {
        return btTime;
    }

    public double getBestHistogram() {
        return bestHistogram;
    }

    /**
     * One stored assignment: its histogram sum, constraints, shape and Tanimoto scores, and a
     * snapshot of both molecules' coordinates.
     */
    private class PairResult {
        double shape;
        double histogram;
        double tanimoto;
        AlignmentConstraint[] c;

        double[][] queryCrd;
        double[][] targetCrd;

        PairResult(double histogram, AlignmentConstraint[] c) {
            this.histogram = histogram;
            this.c = c;
        }

        public String toString() {
            return "h: " + histogram + " sh: " + shape + " tan: " + tanimoto + " " + pairsToString(c);
        }

        /**
         * Copies the live coordinates of both molecules so later alignments can overwrite them.
         */
        public void saveCoordinates() {
            queryCrd = MolGeom.arrayCopy(amq.getAllCrd());
            targetCrd = MolGeom.arrayCopy(amt.getAllCrd());
        }

        /**
         * Needs a prior saveCoordinates; overwrites the live coordinates of both molecules.
         */
        public void loadCoordinates() {
            amq.copyAllCrd(queryCrd);
            amt.copyAllCrd(targetCrd);
        }
    }

    /**
     * Candidate list of one query node. count first counts compatible target nodes, then after
     * init counts filled slots, so once filled it equals target.length.
     */
    private class SelectedQueryNode {
        int count = 0;

        int querySelectedIndex;
        private TargetSimilarity[] target;

        SelectedQueryNode(int querySelectedIndex) {
            this.querySelectedIndex = querySelectedIndex;
        }

        /**
         * Maps a candidate position, which after sorting follows descending score, to an index
         * into the target's selected nodes.
         */
        int getTargetIndex(int ptr) {
            return target[ptr].getTarget();
        }

        void resetCount() {
            count = 0;
        }

        void incCount() {
            count++;
        }

        public int getCount() {
            return count;
        }

        void init() {
            target = new TargetSimilarity[count];
            count = 0;
        }

        /**
         * Returns false instead of overflowing when the array is already full.
         */
        public boolean add(int targetPtr) {
            if (count >= target.length) {
                return false;
            }
            target[count++] = new TargetSimilarity(targetPtr);
            return true;
        }

        public boolean isTypeEquals(Node node) {
            Node qn = getQueryNode();
            return color.isSameTypeOrBothShapeLabelled(node.getType(), qn.getType());
        }

        Node getQueryNode() {
            return queryRanges.getSelected()[querySelectedIndex];
        }

        Node getTargetNode(int ptr) {
            return targetRanges.getSelected()[target[ptr].getTarget()];
        }


        /**
         * Joker positions score 0, so they add nothing to histogramScore.
         */
        public double getHistogramScore(int targetPos) {
            if (isJoker(targetPos)) {
                return 0.0;
            }
            return target[targetPos].getSimilarity();
        }

        /**
         * Scores each candidate as the sum of histogram Tanimotos over all comparable pairs of
         * query and target atomic histograms, and sorts candidates by descending score, so
         * candidate 0 scores highest.
         */
        public void calcHistogramScores() {
            AtomicHistogram[] qs = queryRanges.getHistogram(querySelectedIndex);
            for (int i = 0; i < target.length; i++) {
                double sim = 0.0;
                AtomicHistogram[] ts = targetRanges.getHistogram(getTargetIndex(i));
                for (int j = 0; j < qs.length; j++) {
                    for (int k = 0; k < ts.length; k++) {
                        if (qs[j].isComaparable(ts[k], color)) {
                            sim += qs[j].tanimoto(ts[k]);
                        }
                    }
                }
                this.target[i].setSimilarity(sim);

                Arrays.sort(this.target, new HistogramComparator());
            }
        }

        /**
         * Any position at or past the candidate count is the joker; with maxValues set to count +
         * 1, that is exactly the value count.
         */
        public boolean isJoker(int targetPos) {
            if (target.length <= targetPos) {
                return true;
            }
            return false;
        }


        /**
         * Debug form: the query atom index in braces, then each candidate's target atom index with
         * a two-decimal score; R marks MultiCenterGaussian candidates.
         */
        @Override
        public String toString() {

            DecimalFormat f = new DecimalFormat("0.00");

            int qSeq = amq.getAtomSeqInReturnedMol(getQueryNode(), showExtraGauss);
            String s = "{ " + qSeq + " } ";

            for (int i = 0; i < getCount(); i++) {

                int ts = amt.getAtomSeqInReturnedMol(getTargetNode(i), showExtraGauss);
                String ringMark = "";
                if (getTargetNode(i) instanceof MultiCenterGaussian) {
                    ringMark = "R";
                }

                s += ts + ringMark + "[" + f.format(getHistogramScore(i)) + "]" + " ";
            }
            return s;
        }

        /**
         * Puts higher similarity first.
         */
        private class HistogramComparator implements Comparator<TargetSimilarity> {

            @Override
            public int compare(TargetSimilarity o1, TargetSimilarity o2) {
                if (o1.getSimilarity() < o2.getSimilarity()) {
                    return 1;
                }
                if (o1.getSimilarity() > o2.getSimilarity()) {
                    return -1;
                }
                return 0;
            }
        }
    }

    /**
     * A candidate: an index into the target's selected nodes and its histogram score.
     */
    private static class TargetSimilarity {
        private int target;
        private double similarity;

        TargetSimilarity(int target) {
            this.target = target;
        }

        public double getSimilarity() {
            return similarity;
        }

        public void setSimilarity(double similarity) {
            this.similarity = similarity;
        }

        public int getTarget() {
            return target;
        }
    }
}
