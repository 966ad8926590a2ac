/*
 * Builds an objective over the dihedrals of two molecules whose translation and rotation are both
 * disabled. The first molecule's dihedrals take the leading variable slots and the second
 * molecule's follow. After every variable change QuaternionAlign repositions the second molecule
 * from the constraints, so the optimizer moves only internal angles. The value adds both flexible
 * terms and twice the constraint energy, and the gradient adds both molecules' contributions.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Optimizes the dihedrals of two molecules, the second one being fitted onto
 * the constraints by quaternion alignment.
 */
class FunctionTwoMolsQuatFit extends Function
{

    AlignmentMolecule am1;
    AlignmentMolecule am2;
    ArrayList<AlignmentConstraint> constr;
    QuaternionAlign qua;


    FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2,
        ArrayList<AlignmentConstraint> constr, int prec, int prec2Tir)
        throws AlignmentException
    {
        super(prec, prec2Tir);
        this.am1 = am1;
        this.am2 = am2;
        am1.setEnableTranslateAndRotate(false);
        am2.setEnableTranslateAndRotate(false);
        statusOpt.addStatusMol(am1.getStatus());
        statusOpt.addStatusMol(am2.getStatus());
        this.constr = constr;
        // Counts are dihedral counts; a rigid molecule contributes none.
        int a1DFCount = 0, a2DFCount = 0;
        int position = 0;

        qua = new QuaternionAlign();
        if (!am1.isRigid()) {
            final FlexibleMolecule a_am1 = (FlexibleMolecule) am1;

            a1DFCount = a_am1.getDihedrals().size();
            a_am1.setOneSideRotationForAllDihedrals(true);
            final Iterator iterator = a_am1.getDihedrals().iterator();

            while (iterator.hasNext()) {
                final Dihedral dihedral = (Dihedral) iterator.next();

                dihedral.setPosition(position);
                position += dihedral.getLength();
            }
        }
        if (!am2.isRigid()) {
            final FlexibleMolecule a_am2 = (FlexibleMolecule) am2;

            a_am2.setOneSideRotationForAllDihedrals(true);
            a2DFCount = a_am2.getDihedrals().size();
            final Iterator iterator = a_am2.getDihedrals().iterator();

            while (iterator.hasNext()) {
                final Dihedral dihedral = (Dihedral) iterator.next();

                dihedral.setPosition(position);
                position += dihedral.getLength();
            }
        }
        // For example, 3 and 2 single-slot dihedrals give length 5, with the first molecule at 0–2
        // and the second at 3–4.
        final int mySize = a1DFCount + a2DFCount;

        gradient = new double[mySize];
        variables = new double[mySize];

        // Aligns once before the angles are read, so the starting vector reflects the fitted
        // geometry.
        qua.align(constr, am2);

        try {
            if (!am1.isRigid()) {
                final FlexibleMolecule a_am1 = (FlexibleMolecule) am1;

                // Each dihedral recomputes its angle from the current coordinates and writes it
                // into variables at its offset. A linear bond angle is rethrown as an unchecked
                // exception.
                a1DFCount = a_am1.getDihedrals().size();
                a_am1.setOneSideRotationForAllDihedrals(true);
                final Iterator iterator = a_am1.getDihedrals().iterator();

                while (iterator.hasNext()) {
                    final Dihedral dihedral = (Dihedral) iterator.next();

                    dihedral.recalcAngle();
                    dihedral.getVariable(variables);
                }
            }
            if (!am2.isRigid()) {
                final FlexibleMolecule a_am2 = (FlexibleMolecule) am2;

                a_am2.setOneSideRotationForAllDihedrals(true);
                final Iterator iterator = a_am2.getDihedrals().iterator();

                while (iterator.hasNext()) {
                    final Dihedral dihedral = (Dihedral) iterator.next();

                    dihedral.recalcAngle();
                    dihedral.getVariable(variables);
                }
            }
        } catch (MolGeom.LinearBondAngleException e) {
            throw new UnsupportedOperationException(e);
        }
    }


    /**
     * Resets proximities only for flexible molecules, then runs the base reset.
     */
    void reset()
    {
        if (!am1.isRigid()) {
            ((FlexibleMolecule) am1).resetProximities();
        }
        if (!am2.isRigid()) {
            ((FlexibleMolecule) am2).resetProximities();
        }
        super.reset();
    }


    public void setProximity(boolean val)
    {
        if (!am1.isRigid()) {
            ((FlexibleMolecule) am1).setProximity(val);
        }
        if (!am2.isRigid()) {
            ((FlexibleMolecule) am2).setProximity(val);
        }
    }


    /**
     * Refreshes the shared constraints first, then each flexible molecule's iterator and own
     * constraints; rigid molecules are skipped.
     */
    void update()
    {
        FlexibleMolecule.updateConstraints(constr);

        if (!am1.isRigid()) {
            am1.updateIterator();
            ((FlexibleMolecule) am1).updateConstraints();
        }
        if (!am2.isRigid()) {
            am2.updateIterator();
            ((FlexibleMolecule) am2).updateConstraints();
        }
    }


    public double getFunctionValue()
    {
        double ret = 0.0;

        if (!am1.isRigid()) {
            ret += ((FlexibleMolecule) am1).functionValue();
        }
        if (!am2.isRigid()) {
            ret += ((FlexibleMolecule) am2).functionValue();
        }
        double c = 0.0;
        final Iterator iterator = constr.iterator();

        while (iterator.hasNext()) {
            final AlignmentConstraint a_c = (AlignmentConstraint) iterator.next();

            c += a_c.getEnergy();
        }
        // Counts the constraint energy twice, e.g. a total of 1.5 adds 3.0. Unlike fillStatus,
        // this method needs constr to be non-null.
        ret += 2.0 * c;

        return ret;
    }


    /**
     * Zeroes the array, then both molecules add their terms with the shared constraints; each call
     * may return an array that replaces the field.
     */
    public double[] getFunctionGradient()
    {
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0.0;
        }
        gradient = am1.gradient(gradient, constr);
        gradient = am2.gradient(gradient, constr);
        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }
        return gradient;
    }


    /**
     * Applies the vector to both molecules, realigns the second, and only then runs update, so the
     * constraints see the aligned coordinates.
     */
    public boolean setVariables(double[] vars)
    {
        variables = vars;
        am1.setVariables(variables);
        am2.setVariables(variables);
        try {
            qua.align(constr, am2);
        } catch (AlignmentException e) {
            throw new UnsupportedOperationException(e);
        }
        update();
        return true;
    }


    public void setGr(GradientOptimization gr)
    {}


    public void fillStatus()
    {
        double constrEnergy = 0.0;

        if (constr != null) {
            final Iterator iterator = constr.iterator();

            while (iterator.hasNext()) {
                final AlignmentConstraint a_c = (AlignmentConstraint) iterator.next();

                constrEnergy += a_c.getEnergy();
            }
        }
        statusOpt.setConstraintScore(constrEnergy);
    }


    /**
     * Returns the array last passed to setVariables or filled by the constructor, without reading
     * the molecules again.
     */
    public double[] getVariables()
    {
        return variables;
    }

}
