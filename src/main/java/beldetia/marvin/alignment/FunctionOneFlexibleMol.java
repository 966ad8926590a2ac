/*
 * Builds an objective over the dihedral angles of one flexible molecule, with one variable slot
 * per dihedral. Translation and rotation are switched off and every dihedral rotates on one side
 * only. setVariables applies the vector and calls update, which refreshes the iterator,
 * constraints and force-field potential that getFunctionValue and getFunctionGradient then read.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

import java.util.ArrayList;
import java.util.Iterator;

class FunctionOneFlexibleMol extends Function
{

    private FlexibleMolecule fm;


    FunctionOneFlexibleMol(int prec, int prec2Tir, int steps)
    {
        super(prec, prec2Tir);

    }


    /**
     * OneFlexibleMol optimization.
     *
     * @param fm The instance for the optimized molecule structure.
     */
    FunctionOneFlexibleMol(FlexibleMolecule fm)
        throws AlignmentException
    {
        // Delegates with -1 for both precisions and 0 steps.
        this(fm, -1, -1, 0);
    }


    /**
     * OneFlexibleMol optimization.
     *
     * @param fm The instance for the optimized molecule structure.
     */
    FunctionOneFlexibleMol(FlexibleMolecule fm, int prec, int prec2Tir, int steps)
        throws AlignmentException
    {
        super(prec, prec2Tir);
        statusOpt.addStatusMol(fm.getStatus());
        this.fm = fm;
        gradient = new double[fm.getDihedrals().size()];
        variables = new double[fm.getDihedrals().size()];
        // setting position values
        int position = 0;
        // Offsets are assigned in the molecule's dihedral order, starting at 0.
        final Iterator iterator = fm.getDihedrals().iterator();

        while (iterator.hasNext()) {
            final Dihedral dihedral = (Dihedral) iterator.next();

            dihedral.setPosition(position);
            position += dihedral.getLength();
        }
        fm.setEnableTranslateAndRotate(false);
        fm.setOneSideRotationForAllDihedrals(true);
        // Runs update at construction so the first value and gradient use the current geometry.
        update();
    }


    final void update()
    {
        fm.updateIterator();
        fm.updateConstraints();
        fm.updateForceFieldPotential();
    }


    void reset()
    {
        fm.resetProximities();
        super.reset();
    }


    public double getFunctionValue()
    {
        return fm.functionValue();
    }


    public double[] getFunctionGradient()
    {
        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0.0;
        }
        // The molecule adds its terms into the array, hence the zeroing first. No alignment
        // constraints take part in this function.
        fm.gradient(gradient, null);
        checkGradient();
        return gradient;
    }


    public boolean setVariables(double[] vars)
    {
        variables = vars;
        fm.setVariables(variables);
        update();
        return true;
    }


    public void setGr(GradientOptimization gr)
    {}


    public void fillStatus()
    {
        double constrEnergy = 0.0;
        final ArrayList myWishes = fm.getWishes();

        if (myWishes != null) {
            for (final Iterator i = myWishes.iterator(); i.hasNext();) {
                final MolecularConstraint a_c = (MolecularConstraint) i.next();

                constrEnergy += a_c.getEnergy();
            }
        }
        fm.fillWarningInfo();
        statusOpt.setConstraintScore(constrEnergy);

        statusOpt.addStatusMol(fm.getStatus());
    }


    public final double[] getVariables()
    {
        return fm.getVariables(variables);
    }


    void setExpandVolume(boolean bool)
    {
        if (bool) {
            // Expanding the volume uses sign -1.0; otherwise the sign is 1.0.
            fm.setVolumeSign(-1.0);
        } else {
            fm.setVolumeSign(1.0);
        }
    }

}
