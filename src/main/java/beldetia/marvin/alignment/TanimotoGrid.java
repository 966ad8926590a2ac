package beldetia.marvin.alignment;

/**
 * The Tanimoto index is the ratio of the volume of overlap of the two molecules
 * over the volume of their union. As a volume index it can be seen as a measure
 * of the normalized overlap volume of the two molecules. When the Tanimoto index
 * is 1 two molecules are completely overlapping, when the index is 0 they have
 * no mutual volume overlap.
 */
class TanimotoGrid extends VolumeOverlapGrid {

    private VolumeOverlapGrid vg1;
    private VolumeOverlapGrid vg2;

    TanimotoGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);

        // Each molecule is overlapped with itself to get its own volume, which the union term in
        // value() needs. These grids must be updated before this.update(), because that update
        // evaluates value().
        vg1 = new VolumeOverlapGrid(am1, am1);
        vg2 = new VolumeOverlapGrid(am2, am2);
        vg1.update();
        vg2.update();

        this.update();
    }

    /**
     * Per-color-pair Tanimoto value: overlap / (self1 + self2 - overlap), scaled by scaleVis. With
     * overlap 2, self volumes 3 and 3, it gives 2/(3+3-2) = 0.5 before scaling. Pairs with a
     * non-positive color weight give 0.
     */
    @Override
    double value(double[] pos, int i, int j) throws AlignmentException {
        double val = 0;
        double t = col.getWeight(i, j);
        if (t > 0.0) {
            double sumOverlap = 0;
            for (VolumeOverlapConstraint con : atomicOverlaps) {
                // The type scale is recomputed for every (i, j) pair because the constraints are
                // shared across all color pairs.
                con.calcTypeScale(i, j, am1.getColors());

                con.setCurrentColorWeight(t);
                sumOverlap += con.getValue(pos);
            }
            for (VolumeOverlapConstraint con : productOverlaps) {
                con.calcTypeScale(i, j, am1.getColors());

                con.setCurrentColorWeight(t);
                sumOverlap += con.getValue(pos);
            }

            val = sumOverlap / (vg1.value(pos, i, j) + vg2.value(pos, i, j) - sumOverlap) * scaleVis;
        }
        return val;
    }
}
