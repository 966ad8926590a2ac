package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * The force field terms that flexible alignment uses: torsion energies around bonds, the
 * long-range terms between atoms, at the coordinates set, and minimization.
 */
interface ForceFieldInterface {

    /**
     * Sets up the terms for the molecule whose atoms the integer indexes of the other methods
     * refer to.
     */
    void init(Molecule mol);

    /** @return the energy of the torsions around the bond from atom a to atom b */
    double dihedralEnergy(int a, int b);

    /** @return the derivative of that torsion energy by the dihedral angle */
    double dihedralGradient(int a, int b);

    /** @return the long-range (van der Waals and Coulomb) energy of two atoms */
    double longRangeEnergy(int i, int j);

    /** @return the derivative of that energy by the distance */
    double longRangeGradient(int i, int j);

    /** Minimizes the energy; @return the coordinates reached, one row an atom */
    double[][] optimize();

    /** Sets the coordinates, one row (x, y, z) an atom. */
    void setCoordinates(double[][] coords);
}
