/*
 * Drives the search over relative placements of two alignment molecules with the same coloring
 * scheme. A subclass supplies constraint sets through addConstraints. nextOrientation then
 * restores the coordinates stored by saveConformations and has a QuaternionAlign fit the first
 * molecule to those constraints, so saveConformations must run before the first nextOrientation.
 * randomize starts both molecules again from their original coordinates, with new dihedrals for
 * flexible ones.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;

abstract class Orientation {

    boolean switch12 = false;
    AlignmentMolecule am1;
    AlignmentMolecule am2;
    QuaternionAlign qua;
    ArrayList<AlignmentConstraint> constr;
    boolean enableVis = true;
    public static double WEIGHT = 10;
    double[][] crd1;
    double[][] crd2;

    /**
     * Rejects pairs whose coloring schemes differ, and a first molecule that cannot be translated
     * and rotated, since the quaternion fit moves that molecule.
     */
    public Orientation(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        this.am1 = am1;
        this.am2 = am2;
        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new AlignmentException("Coloring Scheme mismatch. ");
        }
        if (!am1.isEnableTranslateAndRotate()) {
            throw new AlignmentException("First molecule is requested to be translated/rotated freely.");
        }
        qua = new QuaternionAlign();
        constr = new ArrayList<AlignmentConstraint>();
    }

    public abstract boolean addConstraints() throws AlignmentException;

    /**
     * nextOrientation delivers the next possible orientation of the moleculeset.
     *
     * It clears all previous constraints, asks for a new set, restores the saved
     * conformations, finally passes the constraints to the qua.
     * @return True, when there are new constraints, otherwise false.
     */
    public boolean nextOrientation() throws AlignmentException {
        // Cleared first so that constraints from the previous orientation never mix into the new
        // fit.
        constr.clear();
        if (! addConstraints()) {
            return false;
        }
        // Restoring before the fit makes each orientation start from the saved conformations
        // rather than from where the previous fit left the molecules.
        putConformations();
        qua.align(constr, am1);
        return true;
    }

    public abstract void reset();

    public ArrayList<AlignmentConstraint> getConstr() {
        return constr;
    }

    /**
     * Always resets to original coordinates. Only flexible molecules get new dihedrals, so a rigid
     * molecule returns false. The derived data is rebuilt in both cases.
     */
    private boolean randomize(AlignmentMolecule mol) {
        mol.resetToOriginalCoordinates();
        boolean changed = false;
        if (! mol.isRigid()) {
            FlexibleMolecule flMol = (FlexibleMolecule) mol;
            flMol.randomizeDihedrals();
            flMol.updateConstraints();
            flMol.updateDihedrals();
            changed = true;;
        }
        mol.updateGaussianProducts();
        mol.updateRingCenters();
        mol.updateIterator();
        return changed;
    }

    public boolean randomize() {
        // Both calls are made before the || is evaluated, so the second molecule is randomized
        // even when the first one changed.
        boolean b1 = randomize(am1);
        boolean b2 = randomize(am2);
        return b1 || b2;
    }

    public abstract boolean areConstraintsAddable();

    void saveConformations() {
        crd1 = MolGeom.arrayCopy(am1.getAllCrd());
        crd2 = MolGeom.arrayCopy(am2.getAllCrd());
    }

    /**
     * Throws if saveConformations has not run, because the stored arrays are still null. For
     * flexible molecules the constraints and dihedrals are refreshed from the copied coordinates.
     */
    void putConformations() {
        am1.copyAllCrd(crd1);
        am2.copyAllCrd(crd2);
        if (! am1.isRigid()) {
            FlexibleMolecule flMol1 = (FlexibleMolecule) am1;
            flMol1.updateConstraints();
            flMol1.updateDihedrals();
        }
        if (! am2.isRigid()) {
            FlexibleMolecule flMol2 = (FlexibleMolecule) am2;
            flMol2.updateConstraints();
            flMol2.updateDihedrals();
        }
    }

    public AlignmentMolecule getAm1() {
        return am1;
    }

    public AlignmentMolecule getAm2() {
        return am2;
    }

    public abstract int getOrientationCount();

}
