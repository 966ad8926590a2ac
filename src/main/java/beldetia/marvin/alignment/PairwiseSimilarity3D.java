/*
 * Scores target molecules against one query by 3D alignment, through a single Similarity3D
 * instance. The constructor fixes the AlignmentMoleculeFactory settings, which both sides share.
 * setQuery builds a new Similarity3D around the converted query, and similarity converts each
 * target and scores it against that query. A query must be set before similarity, setCount,
 * setLicenseEnvironment or any of the aligned-result getters are called.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public class PairwiseSimilarity3D implements PairwiseComparison {

    private Similarity3D similarity3D;
    private AlignmentMoleculeFactory amf;
    /**
     * The query defaults to rigid and the target to flexible; generate receives the negated flag
     * as its last argument, so these must be set before the matching setQuery or similarity call.
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;

    public PairwiseSimilarity3D() {
        // Query and target go through this same factory, so both alignment molecules get the same
        // colouring, node type and shape points.
        amf = new AlignmentMoleculeFactory();
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setDehidrogenize(true);
        amf.setAromatize(true);
        amf.setGenerateDistanceRanges(true);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
        amf.setCreateRingCenters(true);
    }

    public void removeAllMolecules() {
        // After this, similarity throws "Add the query first" until a new query is set.
        similarity3D = null;
    }

    public void setQuery(Molecule query) throws AlignmentException {
        // The query is generated with index 0 and third argument false, while targets use 1 and
        // true.
        setQuery(amf.generate(0, query, false, !queryRigid));
    }

    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        // Each call replaces the Similarity3D, so setCount and setLicenseEnvironment act on the
        // new instance only when called after this.
        similarity3D = new Similarity3D(query);
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface progressBar) {
        amf.setProgressBar(progressBar);
    }

    public void setCount(int count) {
        similarity3D.setPairResultArraySizeLimit(count);
    }

    public double similarity(Molecule target) throws AlignmentException {
        return similarity(amf.generate(1, target, true, !targetRigid));
    }

    public double similarity(AlignmentMolecule target) throws AlignmentException {
        if (similarity3D == null) {
            throw new AlignmentException("Add the query first");
        }
        return similarity3D.similarity(target);
    }

    public Molecule getAlignedMoleculesAsFragments() {
        Molecule ff = null;
        try {
            // The checked AlignmentException is rethrown as an unchecked
            // UnsupportedOperationException, so this getter declares no exception.
            ff = similarity3D.getAlignedMoleculesAsFragments();
        } catch (AlignmentException ex) {
            throw new UnsupportedOperationException(ex);
        }
        return ff;
    }

    public Molecule getAlignedTarget() {
        return similarity3D.getAlignedTarget();
    }

    public Molecule getAlignedQuery() {
        return similarity3D.getAlignedQuery();
    }

    public void setQueryRigidForced(boolean rigid) {
        this.queryRigid = rigid;
    }

    public void setTargetRigidForced(boolean rigid) {
        this.targetRigid = rigid;
    }

    public void addNodeColorWeight(int type, int color, double weight) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getShapeTanimoto() throws AlignmentException {
        return similarity3D.getBestTanimoto();
    }

    public void setLicenseEnvironment(String environment) {
        similarity3D.setLicenseEnvironment(environment);
    }
}
