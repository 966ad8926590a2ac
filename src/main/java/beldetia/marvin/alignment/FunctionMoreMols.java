/*
 * Builds an objective function over several alignment molecules for a gradient optimizer. The
 * constructor lays out the degrees of freedom of all molecules in one shared variables and
 * gradient array. When the first molecule's nodes are a GaussianSum, it also creates one
 * VolumeOverlap for each unordered molecule pair. Each setVariables call pushes the vector into
 * every molecule and then runs update, so later getFunctionValue and getFunctionGradient calls
 * read the refreshed constraints and overlaps. A molecule center that drifts too far, or too many
 * small steps, sets state that isCancelled reports to the optimizer.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.ArrayList;
import java.util.Iterator;

class FunctionMoreMols extends Function
{

    ArrayList<AlignmentConstraint> constr;
    /**
     * Holds one overlap per molecule pair, filled in the order (0,1), (0,2), …, (1,2), …. It stays
     * null unless the first molecule's nodes are a GaussianSum, and every later use checks for
     * that null.
     */
    VolumeOverlap[] overlaps;
    ArrayList<AlignmentMolecule> am;
    /**
     * Snapshot of translation and rotation values, taken when the optimizer reports zero inner
     * steps (the start of a line search) and written back into the molecules at later inner steps.
     */
    private double[] variablesAtLineSrchBegin;
    private boolean centerDisplacement = false;
    /**
     * Distance a molecule center may move before centerDisplacement is set and the optimization is
     * cancelled; setCenterDisplacementLimit changes it.
     */
    private double centerDisplacementLimit = 2.0;
    /**
     * When true, the constructor builds VolumeOverlapGrid pairs, and getGrid returns the first of
     * them.
     */
    private boolean overlapVisualization = false;
    private int smallStepCount = 0;
    /**
     * The value -1 turns off small-step counting and its cancellation. setVariables also runs its
     * center checks only once stepCount exceeds this value.
     */
    private int smallStepCountLimit = -1;
    private GradientOptimization gr;


    FunctionMoreMols(ArrayList<AlignmentMolecule> am,
        ArrayList<AlignmentConstraint> constr, int prec, int precTir)
        throws AlignmentException
    {
        super(prec, precTir);
        for (AlignmentMolecule m : am) {
            statusOpt.addStatusMol(m.getStatus());
        }
        this.am = am;
        this.constr = constr;
        if (am.get(0).nodes instanceof GaussianSum) {
            // n molecules give n(n-1)/2 pairs, e.g. 4 molecules give 6 overlaps.
            this.overlaps = new VolumeOverlap[am.size() * (am.size() - 1) / 2];
            int volumeIndex = 0;
            for (int i = 0; i < am.size() - 1; i++) {
                for (int j = i + 1; j < am.size(); j++) {
                    if (!overlapVisualization) {
                        this.overlaps[volumeIndex++] = new VolumeOverlap(am.get(i), am.get(j));
                    } else {
                        this.overlaps[volumeIndex++] = new VolumeOverlapGrid(am.get(i), am.get(j));
                    }
                }
            }
        }
        // The shared length is the sum of each molecule's degree-of-freedom count; gradient,
        // variables and the snapshot all use it.
        int length = 0;
        for (AlignmentMolecule m : am) {
            length += m.getDFCount();
        }
        gradient = new double[length];
        variables = new double[length];
        variablesAtLineSrchBegin = new double[length];

        // setting position values
        int position = 0;
        int translPos = 0;
        // Offsets are handed out consecutively: translation, then rotation, then dihedrals,
        // molecule by molecule. For example, a first movable molecule with translation and
        // rotation lengths 3 and 3 gets its translation at 0, its rotation at 3 and its first
        // dihedral at 6.
        for (int i = 0; i < am.size(); i++) {
            AlignmentMolecule m = am.get(i);
            if (m.isEnableTranslateAndRotate()) {
                m.getTranslate().setPosition(position);
                translPos = m.getTranslate().getLength();
                position += translPos;
                m.getRotate().setPosition(position);
                position += m.getRotate().getLength();
            }
            if (!m.isRigidMol()) {
                FlexibleMolecule fm = (FlexibleMolecule) m;

                // Dihedrals rotate on both sides here, whereas the single-molecule and
                // quaternion-fit functions switch one-side rotation on.
                fm.setOneSideRotationForAllDihedrals(false);
                final Iterator iterator = fm.getDihedrals().iterator();
                while (iterator.hasNext()) {
                    final Dihedral dihedral = (Dihedral) iterator.next();

                    dihedral.setPosition(position);
                    position += dihedral.getLength();
                }
            }
        }
    }


    /**
     * Clears every node's centering flag, then marks members. In SELECTED mode a selected node is
     * a member; otherwise atomic Gaussians and simple nodes are members, and Gaussian products are
     * too in FULL mode. Both ends of every constraint are always members. The mode is read from
     * the first overlap, which relies on setMode giving every pair the same mode. Finally, centers
     * are recalculated only for molecules that can translate and rotate.
     */
    public void markNodesForCentering()
    {
        final VolumeOverlap.MODE mode;

        if (overlaps != null) {
            mode = overlaps[0].getMode();
            final Iterator i_am = am.iterator();

            while (i_am.hasNext()) {
                final AlignmentMolecule a_am = (AlignmentMolecule) i_am.next();

                for (int i = 0; i < a_am.nodes.size(); i++) {
                    final Node a_node = a_am.nodes.get(i);

                    a_node.setCenteringMember(false);

                    if ((mode == VolumeOverlap.MODE.SELECTED) && a_node.isSelected()) {
                        a_node.setCenteringMember(true);
                    } else {
                        if ((a_node instanceof AtomicGaussian) || (a_node instanceof NodeSimple)) {
                            a_node.setCenteringMember(true);
                        }
                        if ((mode == VolumeOverlap.MODE.FULL) && (a_node instanceof MolecularGaussianProduct)) {
                            a_node.setCenteringMember(true);
                        }
                    }
                }
            }
        }
        if (constr != null) {
            for (int i = 0; i < constr.size(); i++) {
                AlignmentConstraint a_c = constr.get(i);

                a_c.getNode1().setCenteringMember(true);
                a_c.getNode2().setCenteringMember(true);
            }
        }
        final Iterator i_am = am.iterator();

        while (i_am.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) i_am.next();

            if (a_am.isEnableTranslateAndRotate()) {
                a_am.calcMyCenter();
                a_am.centerDistance();
            }
        }
    }


    void setVis(Visualizer v)
    {
        super.setVis(v);
        // Needs overlaps to exist; the visualizer receives only the first pair's overlap.
        v.setVol(overlaps[0]);
    }


    public VolumeOverlapGrid getGrid()
    {
        // The cast holds only because visualization mode builds grid overlaps.
        return overlapVisualization ? (VolumeOverlapGrid) overlaps[0] : null;
    }


    /**
     * Disables the constraints of the given Orientation in the volume overlap
     * belonging to the same pair of molecules.
     */
    public void disableVolumeForConstraints(Orientation orientation)
    {
        // Orientations whose constraints are not addable are ignored. Otherwise exactly one
        // overlap must match the orientation's molecule pair, in either order. A second match or
        // no match throws UnsupportedOperationException.
        if (orientation.areConstraintsAddable()) {
            boolean orientationFound = false;

            for (int i = 0; i < overlaps.length; i++) {
                if (((overlaps[i].am1 == orientation.am1) && (overlaps[i].am2 == orientation.am2)) ||
                        ((overlaps[i].am2 == orientation.am1) &&
                            (overlaps[i].am1 == orientation.am2))) {
                    if (orientationFound) {
                        throw new UnsupportedOperationException("Has been found");
                    }
                    orientationFound = true;
                    overlaps[i].disableConstraints(orientation.constr);
                }
            }
            if (!orientationFound) {
                throw new UnsupportedOperationException("Orientation not found");
            }
        }
    }


    /**
     * Clears the displacement flag and the small-step counter, and reselects centering nodes
     * before the base reset. Proximities of the flexible molecules are reset after it.
     */
    void reset()
    {
        centerDisplacement = false;

        markNodesForCentering();
        super.reset();
        for (int k = 0; k < am.size(); k++) {
            AlignmentMolecule a_am = am.get(k);

            if (!a_am.isRigid()) {
                ((FlexibleMolecule) a_am).resetProximities();
            }
        }
        smallStepCount = 0;
    }


    public void setMode(VolumeOverlap.MODE mode)
    {
        if (overlaps != null) {
            for (int i = 0; i < overlaps.length; i++) {
                overlaps[i].setMode(mode);
            }
        }
    }


    /**
     * Sets proximity usage for the flexible alignment molecules.
     */
    public void setProximity(boolean val)
    {
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule am = (AlignmentMolecule) iterator.next();

            if (!am.isRigid()) {
                ((FlexibleMolecule) am).setProximity(val);
            }
        }
    }


    public void setGr(GradientOptimization gr)
    {
        this.gr = gr;
    }


    /**
     * Refreshes in this order: the shared constraints, each molecule's degree-of-freedom iterator,
     * Gaussian products (FULL mode only), and finally every pair overlap. A checked
     * AlignmentException from an overlap is rethrown unchecked.
     */
    void update()
    {
        FlexibleMolecule.updateConstraints(constr);
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule am = (AlignmentMolecule) iterator.next();

            am.updateIterator();
        }
        if (overlaps != null) {
            if (overlaps[0].getMode() == VolumeOverlap.MODE.FULL) {
                final Iterator iterator2 = am.iterator();

                while (iterator2.hasNext()) {
                    final AlignmentMolecule a_am = (AlignmentMolecule) iterator2.next();

                    a_am.updateGaussianProducts();
                }
            }
            final VolumeOverlap[] overlaps = this.overlaps;
            final int i = overlaps.length;

            for (int j = 0; j < i; j++) {
                final VolumeOverlap overlap1 = overlaps[j];

                try {
                    overlap1.update();
                } catch (AlignmentException e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }
    }


    /**
     * Adds each flexible molecule's own value, every shared constraint energy and the weighted
     * overlaps of all pairs. It reads the state left by the last setVariables and update.
     */
    public double getFunctionValue()
    {
        double ret = 0.0;
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

            if (!a_am.isRigid()) {
                ret += ((FlexibleMolecule) a_am).functionValue();
            }
        }
        if (constr != null) {
            final Iterator iterator2 = constr.iterator();

            while (iterator2.hasNext()) {
                final AlignmentConstraint a_c = (AlignmentConstraint) iterator2.next();

                ret += a_c.getEnergy();
            }
        }
        try {
            ret += getVolOverlap();
        } catch (AlignmentException e) {
            throw new UnsupportedOperationException(e);
        }
        return ret;
    }


    /**
     * Zeroes the field and then accumulates into it: each molecule adds its terms together with
     * the shared constraints, then each overlap adds its part. An overlap may return a different
     * array, which replaces the field, and checkGradient runs on the final result.
     */
    public double[] getFunctionGradient()
    {
        if (vis != null) {
            vis.showSteps();
        }
        stepCount++;
        try {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0.0;
            }
            final Iterator iterator = am.iterator();

            while (iterator.hasNext()) {
                final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

                a_am.gradient(gradient, constr);
            }
            if (overlaps != null) {
                if (overlaps.length == 1) {
                    gradient = overlaps[0].gradient(gradient);
                } else {
                    final VolumeOverlap[] overlaps = this.overlaps;
                    final int i = overlaps.length;

                    for (int j = 0; j < i; j++) {
                        final VolumeOverlap overlap1 = overlaps[j];

                        gradient = overlap1.gradient(gradient);
                    }
                }
            }
        } catch (AlignmentException e) {
            throw new UnsupportedOperationException(e);
        }
        checkGradient();
        return gradient;
    }


    public boolean setVariables(double[] vars)
    {
        variables = vars;
        // Compares the newly assigned vector against the molecules before they receive it.
        countSmallStep();

        // skipped while the numeric gradient is being computed
        if ((!isInsideNumericGradient) && (gr != null)) {
            // At a line-search start each movable molecule refreshes its coordinates and saves its
            // translate and rotate values into the snapshot. At inner steps the coordinates are
            // refreshed and the saved values are written back before the new vector is applied.
            // Both branches are skipped during numeric gradients and when no optimizer has been
            // set.
            if (gr.getNumberOfInnerSteps() == 0) {
                final Iterator iterator = am.iterator();

                while (iterator.hasNext()) {
                    final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

                    if (a_am.isEnableTranslateAndRotate()) {
                        a_am.crdSafeRefresh();
                        variablesAtLineSrchBegin = a_am.getVariables(variablesAtLineSrchBegin);
                    }
                }
            } else {
                final Iterator iterator = am.iterator();

                while (iterator.hasNext()) {
                    final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

                    if (a_am.isEnableTranslateAndRotate()) {
                        a_am.crdMolRefresh();
                        a_am.setVariableValueOnly(variablesAtLineSrchBegin);
                    }
                }
            }
        }
        // Each molecule reads its own slice using the offsets set in the constructor; update must
        // follow so that constraints and overlaps match the new geometry.
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

            a_am.setVariables(variables);
        }
        update();
        if ((!isInsideNumericGradient) && (gr != null)) { // same as above
            // Runs only at line-search starts and once stepCount exceeds smallStepCountLimit,
            // which is always true for the default -1 and any nonnegative count. A rigid molecule
            // whose center moved more than 0.01 throws. Any molecule beyond
            // centerDisplacementLimit sets the flag that isCancelled reports.
            if ((gr.getNumberOfInnerSteps() == 0) && (stepCount > smallStepCountLimit)) {
                final Iterator iterator2 = am.iterator();

                while (iterator2.hasNext()) {
                    final AlignmentMolecule a_am = (AlignmentMolecule) iterator2.next();
                    final double dist = a_am.centerDistance();

                    if (a_am.isRigid()) {
                        if (dist > 0.01) {
                            throw new UnsupportedOperationException(
                                "Center displacement for rigid mol!!!!");
                        }
                    }
                    if (dist > centerDisplacementLimit) {
                        centerDisplacement = true;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Turns big softness on or off for the Gaussian nodes of all molecules.
     */
    public void bigSoft(boolean bigstep)
    {
        // Casts every molecule's nodes to GaussianSum, so all molecules must use Gaussian nodes.
        for (int i = 0; i < am.size(); i++) {
            ((GaussianSum) am.get(i).nodes).bigSoft(bigstep);
        }
    }


    /**
     * Counts the steps where every degree of freedom made only a small step.
     */
    private void countSmallStep()
    {
        // A step counts as small only if every degree of freedom of every molecule reports a small
        // step against the current variables. The first large one returns without counting. Large
        // steps do not reset the counter; only reset does.
        if (smallStepCountLimit == -1) {
            return;
        }

        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

            a_am.updateIterator();
            final Iterator iterator2 = a_am.getDfIterator();

            while (iterator2.hasNext()) {
                final DegreeOfFeedom a_df = (DegreeOfFeedom) iterator2.next();

                if (!a_df.isSmallStep(variables)) {
                    a_am.updateIterator();
                    return;
                }
            }
            a_am.updateIterator();
        }
        smallStepCount++;
    }


    /**
     * Each molecule writes its current values into the shared array at its own offsets.
     */
    public double[] getVariables()
    {
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

            variables = a_am.getVariables(variables);
        }
        return variables;
    }


    /**
     * Returns 0.0 without overlaps; otherwise the sum of weighted overlaps over all pairs.
     */
    private double getVolOverlap()
        throws AlignmentException
    {
        double ret = 0.0;

        if (overlaps != null) {
            if (overlaps.length == 1) {
                ret = overlaps[0].getWeightedOverlap();
            } else {
                final VolumeOverlap[] overlaps = this.overlaps;
                final int i = overlaps.length;

                for (int j = 0; j < i; j++) {
                    final VolumeOverlap overlap1 = overlaps[j];

                    ret += overlap1.getWeightedOverlap();
                }
            }
        }
        return ret;
    }


    /**
     * The constraint score adds the wish energies of flexible molecules and the shared constraint
     * energies. The flexible molecules also fill in their warning info, and the volume score is
     * the total weighted overlap.
     */
    public void fillStatus()
    {
        double constrEnergy = 0.0;
        final Iterator iterator = am.iterator();

        while (iterator.hasNext()) {
            final AlignmentMolecule a_am = (AlignmentMolecule) iterator.next();

            if (!a_am.isRigid()) {
                final ArrayList c = ((FlexibleMolecule) a_am).getWishes();

                if (c != null) {
                    for (final Iterator k = c.iterator(); k.hasNext();) {
                        final MolecularConstraint a_c = (MolecularConstraint) k.next();

                        constrEnergy += a_c.getEnergy();
                    }
                }
                ((FlexibleMolecule) a_am).fillWarningInfo();
            }
        }
        if (constr != null) {
            final Iterator iterator2 = constr.iterator();

            while (iterator2.hasNext()) {
                final AlignmentConstraint a_c = (AlignmentConstraint) iterator2.next();

                constrEnergy += a_c.getEnergy();
            }
        }
        statusOpt.setConstraintScore(constrEnergy);
        try {
            statusOpt.setVolumeScore(getVolOverlap());
        } catch (AlignmentException e) {
            throw new UnsupportedOperationException(e);
        }
    }


    /**
     * The optimization is cancelled when a molecule center moved farther than
     * the displacement limit, or after too many small steps.
     */
    public boolean isCancelled()
    {
        if (centerDisplacement) {
            return true;
        }
        // With a limit of 5, the sixth counted small step cancels the optimization.
        if ((smallStepCountLimit > -1) && (smallStepCount > smallStepCountLimit)) {
            return true;
        }
        return super.isCancelled();
    }


    public boolean isCenterDisplacement()
    {
        return centerDisplacement;
    }


    public void setCenterDisplacementLimit(double l)
    {
        centerDisplacementLimit = l;
    }


    /**
     * Normalizes the angle changes of dihedrals and rotations.
     */
    public ChangeCorrector getChangeCorrector()
    {
        // The corrector changes the given array in place and returns it. For each Dihedral or
        // EulerRotate degree of freedom, the entry at its position is passed through
        // Function.angleDiff; translation entries are left unchanged.
        return new ChangeCorrector() {

            public double[] correct(double[] vector)
            {
                final Iterator am_iter = am.iterator();

                while (am_iter.hasNext()) {
                    final AlignmentMolecule a_am = (AlignmentMolecule) am_iter.next();

                    a_am.updateIterator();
                    final Iterator df_iter = a_am.getDfIterator();

                    while (df_iter.hasNext()) {
                        final DegreeOfFeedom a_df = (DegreeOfFeedom) df_iter.next();

                        if ((a_df instanceof Dihedral) || (a_df instanceof EulerRotate)) {
                            vector[a_df.getPosition()] = Function.angleDiff(vector[a_df.getPosition()]);
                        }
                    }
                }
                return vector;
            }
        };
    }


    public void setSmallStepCountLimit(int limit)
    {
        smallStepCountLimit = limit;
    }

}
