package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The class for rotating a 2D molecule one molecule on top of an
 * other. This class is NOT intended to align unrelated molecules.
 * <p/>
 * Only checks that the second molecule does not rotate into the 3D space!
 * TODO: sweep through all stereo centres and make sure every stereo centre is preserved!!
 */
public class HitAlignment2D {

    private double angle;
    private AlignRigidEasy aligner;
    private double[] axis = new double[3];

    private final static double Z[] = {0, 0, 1};

    /**
     * LIMIT is in degrees, and lim is 90 degrees minus LIMIT, in radians.
     */
    private final double LIMIT = 1.0;

    private final double lim;

    public HitAlignment2D(Molecule mol1) {
        aligner = new AlignRigidEasy();
        aligner.setReference(mol1);
        lim = Math.PI/2 - LIMIT * Math.PI/180;
        if (mol1.getDim() != 2) {
            throw new IllegalArgumentException("Molecule has to be in 2D.");
        }
    }

    public void setMoleculeToRotate(Molecule mol2) {
        if (mol2.getDim() != 2) {
            throw new IllegalArgumentException("Molecule has to be in 2D.");
        }
        aligner.setRotatable(mol2);
    }

    /**
     * Align the two molecules to mimimize the sum of differences between
     * given positions.
     */
    public void align(int mapping[][]) throws AlignmentException {

        aligner.align(mapping);
        double t[] = aligner.getQuaternion();

        // s is the sine of half the rotation angle, and it is zero for the identity rotation,
        // which makes the axis components divide by zero.
        double s = Math.sqrt(1.0 - t[0]*t[0]);

        axis[0] = t[1] / s;
        axis[1] = t[2] / s;
        axis[2] = t[3] / s;

        // The quaternion's scalar part is cos(angle/2), so this gives the full rotation angle.
        angle = 2. * Math.acos(t[0]);

        // Any atom with z above 0.001 after the rotation counts as rotated out of the plane and
        // raises an error.
        checkZExpansion(aligner.getRotatedMolecule());
    }

    public Molecule getRotatedMolecule(){
        return aligner.getRotatedMolecule();
    }

    public Molecule getRotatedMoleculeAndFilpBonds(){
        Molecule out = aligner.getRotatedMolecule();
        if(shouldFlipWedgeBonds()){
            // The bond flags are changed on a clone, so the aligner's molecule keeps its wedges.
            out = out.cloneMolecule();
            MolBond[] bonds = out.getBondArray();
            for(MolBond b : bonds){
                flipWedge(b);
            }
        }
        return out;
    }

    private static void checkZExpansion(Molecule m) throws AlignmentException {
        MolAtom[] atoms = m.getAtomArray();
        for(MolAtom ma : atoms){
            if(ma.getZ() > 0.001){
                throw new AlignmentException("2D molecule has been rotated into the 3D space. Atom/atom mapping error!");
            }
        }
    }

    // swaps wedge up (16) and wedge down (32) within the wedge bits (0x30)
    private static void flipWedge(MolBond b){
        if((b.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP){
            b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
        }else{
            if((b.getFlags() & MolBond.STEREO1_MASK) == MolBond.DOWN){
                b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            }
        }
    }

    public double rmsd() {
        return aligner.rmsd();
    }

    boolean shouldFlipWedgeBonds(){
        // This normalises the axis field in place.
        MolGeom.normalize(axis);
        double angle = Math.acos(Math.abs(MolGeom.dot3D( axis, Z)));
        // An axis more than lim away from the Z line (either sense) means the molecule was turned
        // over, so the wedge up/down sense has to swap.
        return (angle > lim);
    }

    /**
     * The angle used to align the two parts of the
     * moelcule. In cases that the two molecules can be overlapped
     * without rotating them perpedicularly, this angle can be close
     * to zero.
     */
    public double getRotationAngle() {
        return angle;
    }
}
