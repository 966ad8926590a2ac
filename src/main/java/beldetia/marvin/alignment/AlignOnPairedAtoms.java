/*
 * Aligns a second molecule onto a reference molecule using atom pairs that the caller chooses. The
 * reference is always kept at index 0 and the molecule being moved at index 1. Callers set the
 * reference, then the molecule to align, add atom pairs, and then call findFirst. If both
 * molecules are rigid, one quaternion fit is done. Otherwise a two-molecule quaternion-fit
 * function is optimized, and findNext can restart it from randomized dihedrals.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Aligns a molecule to a reference molecule on user defined atom pairs.
 */
public class AlignOnPairedAtoms extends AlignmentBase {
    private QuaternionAlign q;

    public AlignOnPairedAtoms(){
        super();
        setProperty( AlignmentProperties.PAIRED);
        factory.setNodeType( AlignmentProperties.NodeType.SIMPLE);
        q = new QuaternionAlign();
    }

    public void removeMolecules(){
        removeAllMolecules();
    }

    public void setReferenceMolecule( Molecule mol, boolean isRigid) throws AlignmentException {
        // Clears every stored molecule, so setting a new reference also drops any molecule to
        // align that was set before.
        removeAllMolecules();
        addMolecule( mol, isRigid, isRigid);
    }

    public void setMoleculeToAlign( Molecule mol, boolean isRigid) throws AlignmentException {
        // Needs the reference to be at index 0 already, so setReferenceMolecule must be called
        // first.
        if( molecules.size() == 0 )
            throw new AlignmentException( "Set the reference molecule first.");
        else if( molecules.size() > 2 )
            throw new IllegalStateException();

        // Keeps the reference and drops any earlier molecule to align, so the new molecule always
        // ends up at index 1.
        AlignmentMolecule ref = molecules.get( 0);
        removeMolecules();
        addMol( ref);
        addMolecule( mol, isRigid, false);
    }

    public double[][] getCoordinatesOfReference(){
        return getAlignmentMolecule( 0).getMolCrd();
    }

    public double[][] getCoordinatesOfAligned(){
        return getAlignmentMolecule( 1).getMolCrd();
    }

    public Molecule getReferenceWithNewCoordinates(){
        return getMoleculeWithAlignedCoordinates( 0);
    }

    public Molecule getAlignedWithNewCoordinates(){
        return getMoleculeWithAlignedCoordinates( 1);
    }

    public void addAtomPair( int i, int j, double maxDist) throws AlignmentException {
        // Atom i belongs to the reference (molecule 0) and atom j to the aligned molecule
        // (molecule 1).
        addAlignmentConstraint( 0, i, 1, j, maxDist, 0, PotentialType.QUADRATIC, 2);
    }

    public void addAtomPair( int i, int j) throws AlignmentException {
        // Uses a default maxDist of 1.
        addAtomPair( i, j, 1);
    }

    public void findFirst() throws AlignmentException {
        checkLicense();

        if( alignmentC.isEmpty() )
            throw new NoConstraintException();
        else if( molecules.size() != 2 )
            throw new AlignmentException( "2 molecules are reqested to align.");

        // A molecule that is not rigid is cast to FlexibleMolecule, and its rigid path is rebuilt
        // from the current pairs.
        if( ! molecules.get( 0).isRigidMol() ){
            FlexibleMolecule mol = (FlexibleMolecule) molecules.get( 0);
            mol.setRigidPath( false);
            mol.calcRigidPath( alignmentC);
        }

        if( ! molecules.get( 1).isRigidMol() ){
            FlexibleMolecule mol = (FlexibleMolecule) molecules.get( 1);
            mol.setRigidPath( false);
            mol.calcRigidPath( alignmentC);
        }

        if(  molecules.get( 0).isRigid() && molecules.get( 1).isRigid() ){
            if( vis != null ){
                vis.init( molecules, alignmentC);
                vis.showSteps();
            }

            // Both molecules are rigid, so one direct quaternion fit moves molecule 1 and no
            // iterative optimization runs.
            q.align( alignmentC, molecules.get( 1));

            if( vis != null ){
                vis.showSteps();
                vis.showSteps();
            }
        } else {
            if( vis != null )
                vis.init( molecules, alignmentC);

            function = new FunctionTwoMolsQuatFit( molecules.get( 0),
                                                   molecules.get( 1),
                                                   alignmentC,
                                                   getStepLimit(),
                                                   getTimeLimit());
            // The function is updated and its variables are read before the visualizer is attached
            // and optimization starts.
            function.update();
            function.getVariables();

            if( vis != null ){
                function.setVis( vis);
                vis.showSteps();
            }

            optimization();
        }
    }

    public void findNext() throws AlignmentException {
        checkLicense();

        // Does nothing when both molecules are rigid. Otherwise it randomizes dihedrals and
        // optimizes again from the new starting point.
        if( ! molecules.get( 0).isRigid() || ! molecules.get( 1).isRigid() ){
            randomizeDihedrals();
            optimization();
        }
    }

    public double getRmsd(){
        return calcRMSD();
    }

    public void removeAllPairs() {
        removeAllConstraints();
    }
}
