/*
 * Minimal force field in which init, setCoordinates and optimize do nothing, and optimize returns
 * null. Long-range terms are zero. The dihedral energy and gradient come from a linear search of
 * the list given to setDihedrals, so setDihedrals must be called before them or the null list
 * throws. The energy is cos of the angle and the gradient is its derivative.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;

class FFTest implements ForceFieldInterface {

    ArrayList<Dihedral> dihedrals;

    @Override
    public void init(Molecule m) {
    }

    public void setDihedrals(ArrayList<Dihedral> dihedrals) {
        this.dihedrals = dihedrals;
    }

    @Override
    public double[][] optimize() {
        return null;
    }

    @Override
    public void setCoordinates(double[][] v) {
    }

    @Override
    public double dihedralEnergy(int a, int b) {
        for (int i=0; i<dihedrals.size(); i++) {
            Dihedral d = dihedrals.get(i);
            // Matching is order-sensitive: only (a,b) in nB,nC order matches, and the first
            // matching dihedral wins; with no match the call throws.
            if (d.nB.getFirstAtomSeq()==a &&
                d.nC.getFirstAtomSeq()==b) {
                return Math.cos(d.getAngle());
            }
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public double longRangeEnergy(int a, int b) {
        return 0.0;
    }

    @Override
    public double dihedralGradient(int a, int b) {
        for (int i=0; i<dihedrals.size(); i++) {
            Dihedral d = dihedrals.get(i);
            if (d.nB.getFirstAtomSeq()==a &&
                d.nC.getFirstAtomSeq()==b) {
                // -sin is the derivative of the cos energy returned by dihedralEnergy for the same
                // pair.
                return -Math.sin(d.getAngle());
            }
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public double longRangeGradient(int a, int b) {
        return 0.0;
    }
}
