package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *  This class represents the summary of volume overlap constraints of two molecules.
 */
class VolumeOverlap {

    /**A set contains volume overlap constraint objects.*/
    ArrayList<VolumeOverlapConstraint> atomicOverlaps;
    ArrayList<VolumeOverlapConstraint> productOverlaps;
    ArrayList<VolumeOverlapConstraint> selectedNodeOverlaps;
    private MODE mode = MODE.FULL;
    /**The first molecule we handle*/
    AlignmentMolecule am1;
    /**The second molecule we handle*/
    AlignmentMolecule am2;
    GaussianSum sum1;
    GaussianSum sum2;
    NodeColor col;
    int[] t1;
    int[] t2;

    public enum MODE {

        SELECTED, ATOMIC, FULL
    }

    /**
     * Constructor of a VolumeOverlap instance. It creates VolumeOverlapConstraint 
     * instances for pairs of Node instances from two different molecules if the
     * color weight between them is positive and both Node instances are free (are
     * not assigned to each other).
     * 
     * @param am1 the first molecule
     * @param am2 the second molecule
     * @throws AlignmentException 
     */
    VolumeOverlap(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        this.am1 = am1;
        this.am2 = am2;
        sum1 = (GaussianSum) am1.nodes;
        sum2 = (GaussianSum) am2.nodes;
        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new UnsupportedOperationException("Coloring scheme mismatch");
        }
        col = am1.getColors();
        atomicOverlaps = new ArrayList<VolumeOverlapConstraint>();
        productOverlaps = new ArrayList<VolumeOverlapConstraint>();
        selectedNodeOverlaps = new ArrayList<VolumeOverlapConstraint>();

        MolecularGaussian n1, n2;
        //atomic multicenter restraints are not real atomic restraints
        for (int i = 0; i < sum1.size() - sum1.getMulticenterNodeCount(); ++i) {
            n1 = sum1.get(i);
            //in case of fixed alignments
            if (n1 instanceof AtomicGaussian && am1.isAssigned(i)) {
                continue;
            }
            for (int j = 0; j < sum2.size() - sum2.getMulticenterNodeCount(); ++j) {
                n2 = sum2.get(j);
                //in case of fixed alignments
                if (n2 instanceof AtomicGaussian && am2.isAssigned(j)) {
                    continue;
                }
                final VolumeOverlapConstraint con;
                if (n1 instanceof AtomicGaussian && n2 instanceof AtomicGaussian) {
                    double c = col.getWeight(n1.getType(), n2.getType());
                    if (c > 0.0) {
                        con = new VolumeOverlapConstraint(n1, n2);
                        con.setCurrentColorWeight(c);
                        con.calcTypeScale(n1.getType(), n2.getType(), col);
                        // A selected atomic pair is added to both selectedNodeOverlaps and
                        // atomicOverlaps, sharing one object, so disabling or rescaling it affects
                        // both modes.
                        if (n1.isSelected() && n2.isSelected()) {
                            selectedNodeOverlaps.add(con);
                        }
                    } else {
                        continue;
                    }
                } else {
                    // Pairs involving a Gaussian product are always added, with no color weight
                    // check. Their weight and scale are set per type pair at evaluation time.
                    con = new VolumeOverlapConstraint(n1, n2);
                }

                //put the constraint
                if (n1 instanceof AtomicGaussian && n2 instanceof AtomicGaussian) {
                    atomicOverlaps.add(con);
                } else {
                    productOverlaps.add(con);
                }
            }
        }
        //create restraints between all selected ring center
        MultiCenterGaussian mcg1, mcg2;
        for (int i = sum1.size() - sum1.getMulticenterNodeCount(); i < sum1.size(); ++i) {
            mcg1 = (MultiCenterGaussian) sum1.get(i);
            for (int j = sum2.size() - sum2.getMulticenterNodeCount(); j < sum2.size(); ++j) {
                mcg2 = (MultiCenterGaussian) sum2.get(j);
                double c = col.getWeight(mcg1.getType(), mcg2.getType());
                if (c > 0) {
                    final VolumeOverlapConstraint con2 = new VolumeOverlapConstraint(mcg1, mcg2);
                    con2.setCurrentColorWeight(c);
                    con2.calcTypeScale(mcg1.getType(), mcg2.getType(), col);
                    selectedNodeOverlaps.add(con2);
                }
            }
        }
        t1 = sum1.getDifferentTypes();
        t2 = sum2.getDifferentTypes();
    }

    /**
     * Flexible molecules are switched to selected mode only in SELECTED mode. Rigid molecules are
     * left untouched.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
        if (mode == MODE.SELECTED) {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(true);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(true);
            }
        } else {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(false);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(false);
            }
        }
    }

    public MODE getMode() {
        return mode;
    }

    /**
     * 
     * Updates all the constraints stored in the parameter with respect to the
     * current positions of the molecules
     * 
     * @param constraints - an ArrayList of VolumeOverlapConstraint instances
     * 
     * @see VolumeOverlapConstraint.update()
     */
    private void update(ArrayList<VolumeOverlapConstraint> constraints) {
        for (int i = 0; i < constraints.size(); ++i) {
            constraints.get(i).update();
        }
    }

    /**
     * Updates the constraints belonging to the current mode with
     * respect to the current positions of the molecules.
     * 
     * @throws AlignmentException
     * @see VolumeOverlapConstraint.update()
     */
    public void update() throws AlignmentException {
        // Each mode includes the previous one: SELECTED uses only selected pairs, ATOMIC uses
        // atomic pairs, and FULL adds the product pairs.
        if (mode == MODE.SELECTED) {
            update(selectedNodeOverlaps);
            return;
        }
        update(atomicOverlaps);
        if (mode == MODE.ATOMIC) {
            return;
        }
        if (mode == MODE.FULL) {
            update(productOverlaps);
            return;
        }
    }

    /**
     * Returns the summarized values of the energy functions of the 
     * enabled VolumeOverlapConstraint instances in an ArrayList, scaled for
     * the given pair of types.
     * 
     * @param type the first type
     * @param cz the second type
     * @param constraints the constraints to sum
     * @return the summarized energy
     */
    private double overlap(int type, int cz, ArrayList<VolumeOverlapConstraint> constraints) {
        double sum = 0.0;
        for (int i = 0; i < constraints.size(); ++i) {
            VolumeOverlapConstraint con = constraints.get(i);
            if (con.isDisabled()) {
                continue;
            }
            // This mutates shared constraint state, so a later use of the constraint sees the last
            // type scale set here.
            con.calcTypeScale(type, cz, col);
            sum += con.getEnergy();
        }
        return sum;
    }

    /**
     * Returns the weighted summarized values of the energy functions of the 
     * VolumeOverlapConstraint instances stored (which are not disabled). 
     * 
     * @return the weighted overlap
     * @throws AlignmentException 
     */
    public double getWeightedOverlap() throws AlignmentException {
        double sum = 0.0;
        if (mode == MODE.SELECTED) {
            for (VolumeOverlapConstraint con : this.selectedNodeOverlaps) {
                if (con.isDisabled()) {
                    continue;
                }
                sum += con.getEnergy();
            }
            return sum;
        }
        for (VolumeOverlapConstraint con : this.atomicOverlaps) {
            if (con.isDisabled()) {
                continue;
            }
            sum += con.getEnergy();
        }

        //only atomic contraints
        if (mode == MODE.ATOMIC) {
            return sum;
        }
        // Product overlaps are summed over every pair of distinct types, weighted by color weight.
        // A zero weight skips the pair.
        for (int i = 0; i < t1.length; ++i) {
            for (int j = 0; j < t2.length; ++j) {
                double c = col.getWeight(t1[i], t2[j]);
                if (c != 0.0) {
                    sum += overlap(t1[i], t2[j], productOverlaps) * c;
                }
            }
        }

        return sum;
    }

    /**
     * Disables the stored VolumeOverlapConstraints with respect to the 
     * specified AlignmentConstraints.
     * 
     * @param constraints an ArrayList of AlignmentConstraint instances
     */
    void disableConstraints(ArrayList<AlignmentConstraint> constraints) {
        // Only the atomic and product lists are affected. Selected ring-center constraints are
        // never disabled here.
        for (AlignmentConstraint ac : constraints) {
            for (VolumeOverlapConstraint v : atomicOverlaps) {
                v.setDisabled(ac);
            }
            for (VolumeOverlapConstraint v : productOverlaps) {
                v.setDisabled(ac);
            }
        }
    }

    /**
     * Enables all the stored atomic and product VolumeOverlapConstraint instances
     * by turning off the VolumeOverlapConstraint.disabled flags.
     */
    public void enableAll() {
        for (VolumeOverlapConstraint v : atomicOverlaps) {
            v.setDisabled(false);
        }
        for (VolumeOverlapConstraint v : productOverlaps) {
            v.setDisabled(false);
        }
    }

    /**
     * Calculates the additional derivative of an another molecule's position 
     * parameters due to this Node pair.
     * 
     * @param df an instance of the class of an another molecule's position 
     * parameter
     * @param dUdc the deriative of the new molecule
     * @param constraints the constraint between this two Node pairs stored
     * @param cx is the type of the first Node instance
     * @param cz is the type of the second Node instance
     * @param c the color weight of the two types
     * @return an array of doubles contains the addition
     * @throws AlignmentException 
     */
    private double[] calcOverlapDerivate(DegreeOfFeedom df, double[] dUdc, ArrayList<VolumeOverlapConstraint> constraints, int cx, int cz, double c) throws AlignmentException {
        for (int i = 0; i < constraints.size(); ++i) {
            VolumeOverlapConstraint con = constraints.get(i);

            if (con.isDisabled()) {
                continue;
            }
            con.calcTypeScale(cx, cz, col);
            // Sets the weight to c on top of the per-type scale, so the gradient matches the
            // weighting used in getWeightedOverlap.
            con.setCurrentColorWeight(c);
            dUdc = df.gradient(dUdc, con);
        }
        return dUdc;
    }

    /**
     *
     * Calculates the additional derivative of an another molecule's position 
     * parameters due to this Node pair.
     * 
     * @param df the instance of the class of an another molecule's position 
     * parameter
     * @param dUdc the deriative of the new molecule
     * @return an array of doubles contains the addition 
     * @throws AlignmentException 
     */
    private double[] calcOverlapDerivate(DegreeOfFeedom df, double[] dUdc) throws AlignmentException {
        // Disabled degrees of freedom return the accumulator unchanged.
        if (!df.isEnabled()) {
            return dUdc;
        }
        if (mode == MODE.SELECTED) {
            for (int i = 0; i < selectedNodeOverlaps.size(); ++i) {
                VolumeOverlapConstraint con = selectedNodeOverlaps.get(i);
                if (con.isDisabled()) {
                    continue;
                }
                dUdc = df.gradient(dUdc, con);
            }
            return dUdc;
        }
        for (int i = 0; i < atomicOverlaps.size(); ++i) {
            VolumeOverlapConstraint con = atomicOverlaps.get(i);
            if (con.isDisabled()) {
                continue;
            }
            dUdc = df.gradient(dUdc, con);
        }
        if (mode == MODE.ATOMIC) {
            return dUdc;
        }
        for (int i = 0; i < t1.length; ++i) {
            for (int j = 0; j < t2.length; ++j) {
                double c = col.getWeight(t1[i], t2[j]);
                if (c != 0.0) {
                    dUdc = calcOverlapDerivate(df, dUdc, productOverlaps, t1[i], t2[j], c);
                }
            }
        }

        return dUdc;
    }

    /**
     * Iterates all over the AlignmentMolecule.DegreeOfFeedom instances of both 
     * Molecule instances and calculates the additional derivative.
     * 
     * @param dUdc the old derivative value
     * @return the new derivative value
     * @throws AlignmentException 
     */
    public double[] gradient(double[] dUdc) throws AlignmentException {
        //All of the degrees of freedom of molecule1
        am1.iteratorPos = 0;
        for (Iterator it = am1.getDfIterator(); it.hasNext();) {
            DegreeOfFeedom df = (DegreeOfFeedom) it.next();
            dUdc = calcOverlapDerivate(df, dUdc);
        }

        //All of the degrees of freedom of molecule2
        am2.iteratorPos = 0;
        for (Iterator it = am2.getDfIterator(); it.hasNext();) {
            DegreeOfFeedom df = (DegreeOfFeedom) it.next();
            dUdc = calcOverlapDerivate(df, dUdc);
        }

        return dUdc;
    }
}
