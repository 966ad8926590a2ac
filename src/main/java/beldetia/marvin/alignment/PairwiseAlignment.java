package beldetia.marvin.alignment;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 *
 * Implementation of the the {@link PairwiseComparison} interface for alignment usage.
 * Aligns the field set up by {@link #setQuery(beldetia.struc.Molecule)} and that is set up by
 * {@link #similarity(beldetia.struc.Molecule)}.
 * 
 */

public class PairwiseAlignment implements PairwiseComparison {

        private Alignment al;
        private boolean queryRigid = true;
        private boolean targetRigid = false;

        /**
         * Creates the alignment
         * @param props the alignment properties
         */
        public PairwiseAlignment(AlignmentProperties props) {
                al = new Alignment(props);
        }

        /**
         * Creates the alignment. The default properties will be applied.
         */
        public PairwiseAlignment() {
                this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

        public void addNodeColorWeight(int t1, int t2, double weight) {
                al.addNodeColorWeight(t1, t2, weight);
        }

        /**
         * Resets the instance. Removes all molecules and all constraints.
         *
         */
        public void removeAllMolecules() {
                al.removeAllMolecules();
                al.removeAllConstraints();
        }

        /**
         * Sets the query molecule. It shall be the first molecule to set eachtime
         * when the algoithm begins. After the query is set, the alignment is
         * ready to get the target molecule {@link #similarity(beldetia.struc.Molecule)}.
         * @param query
         * @throws AlignmentException
         */
    public void setQuery(Molecule query) throws AlignmentException {
                // The generate flags are both the inverse of queryRigid, so the query is built
                // flexible only when rigidity is not forced.
                AlignmentMolecule am = al.factory.generate(0, query, !queryRigid, !queryRigid);
                setQuery(am);
    }

    public void setQuery(AlignmentMolecule molecule) throws AlignmentException {
        // The query always takes slot 0, either as the first molecule or by replacing the current
        // one.
        if (al.molecules.isEmpty()) {
                al.addMol(molecule);
        } else {
            al.molecules.set(0, molecule);
        }
        molecule.setMolID(0);
        // Variables are set up as flexible only when the molecule is a FlexibleMolecule.
        molecule.initVariables(molecule instanceof FlexibleMolecule);
        molecule.createDFIterator();
    }


        public void setMode(AlignmentAccuracyMode accmode) {
                al.setMode(accmode);
        }

    /**
     * Tries to overlap the query molecule onto the target molecule, setted by
     * similarity method.
     * @param target the target molecule.
     * @return the volume score of the alignment.
     * @throws AlignmentException
     */
    public double similarity(Molecule target) throws AlignmentException {
         // The target is generated with the third flag always true; only the last flag follows
         // targetRigid.
         return similarity(al.factory.generate(1, target, true, !targetRigid));
     }

    public double similarity(AlignmentMolecule molecule) throws AlignmentException {
            molecule.setMolID(1);
        molecule.initVariables(true);
       molecule.createDFIterator();
        // A query must already be set; with neither one nor two molecules present the call fails.
        if (! (al.molecules.size() == 1 || al.molecules.size() == 2)) {
                throw new AlignmentException("Size mismatch.");
        }
        // The target takes slot 1, added on the first call and replaced on later calls, so one
        // query can be compared with many targets.
        if (al.molecules.size() == 1) {
                al.addMol(molecule);
        } else {
                al.molecules.set(1, molecule);
        }

        al.align();
        return al.getVolumeScore();
    }

    public void setCount(int count) {
            al.setConformerCount(count);
    }

    void setVis(Visualizer vis) {
            al.setVis(vis);
    }

    public Molecule getAlignedMoleculesAsFragments() {
        return al.getAlignedMoleculesAsFragments();
    }

        public double getShapeTanimoto() throws AlignmentException {
        return al.tanimoto();
    }

        /**
         * The given progress bar is ignored; setProgressMonitor is the working hook.
         */
        public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi) {
        }

        public void setProgressMonitor(MProgressMonitor monitor) {
                al.setProgressMonitor(monitor);
        }

        public Molecule getAlignedTarget() {
                return al.getMoleculeWithAlignedCoordinates(1);
        }

        public Molecule getAlignedQuery() {
                return al.getMoleculeWithAlignedCoordinates(0);
        }

        /**
         * Read only when setQuery(Molecule) builds the query, so it must be set before that call.
         */
        public void setQueryRigidForced(boolean queryRigid) {
                this.queryRigid = queryRigid;
        }
        
        /**
         * Read only when similarity(Molecule) builds the target, so it must be set before that
         * call.
         */
        public void setTargetRigidForced(boolean targetRigid) {
                this.targetRigid = targetRigid;
        }

        public void setMinimumCommonSize(int minimumCommonSize) {
                al.setMinimumCommonSize(minimumCommonSize);
        }

        public void setFlexibleRingSize(int flexibleRingSize) {
            al.setFlexibleRingSize(flexibleRingSize);
        }

        public void setLicenseEnvironment(String licenseEnvironment) {
            al.setLicenseEnvironment(licenseEnvironment);
        }
}
