/*
 * Wraps an MMFF94 force field behind ForceFieldInterface. init loads the molecule and caches its
 * torsion components, and the dihedral queries filter these by central bond; torsions stays null
 * until init runs. Coordinates pass in and out as n×3 arrays, while MMFF94 keeps them as one flat
 * array of x,y,z triples. optimize runs the minimiser and returns the resulting coordinates.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.TorsionComponent;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * The abstraction layer over MMFF.
 */
class MMFF implements ForceFieldInterface {


    private MMFF94 mmff = null;


    private Vector<MMFFComponent> torsions = null;

    MMFF() throws MMFF94Exception {
        mmff = new MMFF94();
    }

    public void init(Molecule mol) {
        mmff.init(mol);
        // torsion components
        torsions = mmff.getMMFFComponents(4);
    }


    /**
     * Sums the energies of every torsion whose central bond runs from aIn to bIn.
     */
    public double dihedralEnergy(int aIn, int bIn) {
        double ret = 0;

        Vector torsions = getTorsionComponents(aIn, bIn);
        for (int i = 0; i < torsions.size(); i++) {
            ret += ((TorsionComponent) torsions.get(i)).getEnergy();
        }

        return ret;
    }

    /**
     * Adds the first entry of each matching torsion's derivative array.
     */
    public double dihedralGradient(int aIn, int bIn) {
        double ret = 0;

        Vector torsions = getTorsionComponents(aIn, bIn);
        for (int i = 0; i < torsions.size(); i++) {

            double e = ((TorsionComponent) torsions.get(i)).getEnergy();

            ret += ((TorsionComponent) torsions.get(i)).getDerivative()[0];

        }
        return ret;
    }

    // torsion components whose central bond runs from the first to the second given atom
    private Vector<TorsionComponent> getTorsionComponents(int aIn, int bIn) {

        Vector<TorsionComponent> ans = new Vector<TorsionComponent>();

        // Direction matters: a torsion stored with its central atoms in the order bIn, aIn is not
        // matched.
        for (int i = 0; i < torsions.size(); i++) {
            TorsionComponent tcomp = (TorsionComponent) torsions.get(i);
            int[] atomIDs = tcomp.getInternalCoordinates()[0].getAtomIndeces();

            if (atomIDs[1] == aIn && atomIDs[2] == bIn) {
                ans.add(tcomp);
            }

        }

        return ans;
    }


    public double longRangeEnergy(int i, int j) {
        return mmff.getLongRange_E(i, j);
    }

    public double longRangeGradient(int i, int j) {
        return mmff.getLongRange_dE(i, j);
    }


    /**
     * A failed optimisation is only reported on stderr, and the coordinates current at that point
     * are still returned.
     */
    public double[][] optimize() {
        try {
            mmff.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            System.err.println("Optimization failed!");
        }

        return getCoordinates();

    }

    public void setGradientRMSLimit(double limit) {
        mmff.setGradientRMSLimit(limit);
    }

    public double[][] getCoordinates() {
        double[] vars = mmff.getVariables();
        int ccount = 0;

        // 9 variables give 3 rows; a remainder that is not a multiple of 3 is dropped.
        double[][] ans = new double[vars.length / 3][3];

        for (int g = 0; g < ans.length; g++) {
            ans[g][0] = vars[ccount++];
            ans[g][1] = vars[ccount++];
            ans[g][2] = vars[ccount++];
        }

        return ans;
    }

    public void setCoordinates(double coords[][]) {
        // convert coords into the internal format
        double[] myCoords = new double[coords.length * 3];
        int i = 0;

        // Row k fills indices 3k to 3k+2, the inverse of getCoordinates.
        for (int k = 0; k < coords.length; ++k) {
            myCoords[i++] = coords[k][0];
            myCoords[i++] = coords[k][1];
            myCoords[i++] = coords[k][2];
        }
        mmff.copyCoordinatesFrom(myCoords);
    }


}
