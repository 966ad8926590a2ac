/*
 * Samples the overlap of two alignment molecules on a regular 3D grid, producing one grid per type
 * pair whose color weight is positive. fillVolData walks those pairs with the shared
 * TypePairIterator and stores each grid as a molecule property. volData sizes each grid from the
 * combined extents of both Gaussian sums plus a margin, then evaluates value at every point. value
 * sums getValue over the atomic and product overlap constraints after setting their type scale and
 * color weight. Those constraints are therefore left configured for the last type pair evaluated.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Iterator;

class VolumeOverlapGrid extends VolumeOverlap {

    float scaleVis = 100.0f;  //just watchable numbers
    private float margin = 1.0f;
    private float bin = 0.5f;
    private TypePairIterator it = new TypePairIterator();

    VolumeOverlapGrid(AlignmentMolecule m1, AlignmentMolecule m2) throws AlignmentException {
        super(m1, m2);
    }

    public void setBin(float bin){
        this.bin = bin;
    }

    public void setMargin(float m){
        this.margin = m;
    }

    /**
     * Bound of the union of both molecules' extents along one axis, using the larger maximum or
     * the smaller minimum.
     */
    double getMinMax(int dim, boolean max, int i, int j) {
        double a = sum1.getMinMax(dim, max, i);
        double b = sum2.getMinMax(dim, max, j);
        if (max) {
            return Math.max(a, b);
        } else {
            return Math.min(a, b);
        }
    }

    /**
     * The iterator is a shared field, so it is reset first; otherwise a second call would produce
     * no grids.
     */
    public Molecule fillVolData(Molecule retMol) throws AlignmentException {
        it.reset();
        while (it.hasNext()) {
            int[] next = it.next();
            VolumetricData data = volData(next[0], next[1]);
            retMol.properties().set("VOLUMETRIC_DATA:" + next[0] + "_" + next[1], data);
        }
        return retMol;
    }

    double value(double[] p, int type1, int type2) throws AlignmentException {
        double ret = 0;
        double colW = col.getWeight(type1, type2);
        // Pairs with non-positive color weight contribute 0 at every point without touching the
        // constraints.
        if (colW > 0) {
            for (VolumeOverlapConstraint c : atomicOverlaps) {
                c.calcTypeScale(type1, type2, am1.getColors());
                c.setCurrentColorWeight(colW);
                ret += c.getValue(p);
            }
            for (VolumeOverlapConstraint c : productOverlaps) {
                c.calcTypeScale(type1, type2, am1.getColors());
                c.setCurrentColorWeight(colW);
                ret += c.getValue(p);
            }
            ret = ret * scaleVis;
        }
        return ret;
    }

    public void setScaleVis(float s){
        scaleVis = s;
    }

    private VolumetricData volData(int type1, int type2) throws AlignmentException {

        double[] p = new double[3];
        float[] binsizes = new float[] { bin, bin, bin };
        float[][] orient = new float[][]{ {bin,0,0}, {0, bin,0}, {0,0,bin}};
        float[] origin = new float[3];
        origin[0] = (float)(getMinMax(0, false, type1, type2) - margin);
        double xmax = getMinMax(0, true, type1, type2) + margin;
        origin[1] = (float)(getMinMax(1, false, type1, type2) - margin);
        double ymax = getMinMax(1, true, type1, type2) + margin;
        origin[2] = (float)(getMinMax(2, false, type1, type2) - margin);
        double zmax = getMinMax(2, true, type1, type2) + margin;
        // Point counts truncate, for example min 0, max 4, margin 1, bin 0.5 gives origin -1, xmax
        // 5 and 12 points from -1 to 4.5.
        int xs =  (int)((xmax-origin[0]) / bin);
        int ys =  (int)((ymax-origin[1]) / bin);
        int zs =  (int)((zmax-origin[2]) / bin);
        int totalGridpoint = zs*ys*xs;
        System.err.println("total gridpoint : " + totalGridpoint);
        int stepsFinished = 0;
        // Stored as [z][y][x] although the loops run x outermost.
        float[][][] data = new float[zs][ys][xs];
        double prevErrWarn = Double.MAX_VALUE;
        DecimalFormat df = new DecimalFormat("0.");
        for (int dim0 = 0; dim0 < xs; dim0++) {
            p[0] = origin[0] + dim0 * bin;
            for (int dim1 = 0; dim1 < ys; dim1++) {
                p[1] = origin[1] + dim1 * bin;
                for (int dim2 = 0; dim2 < zs; dim2++) {
                    p[2] = origin[2] + dim2 * bin;
                    data[dim2][dim1][dim0] = (float)value(p, type1, type2);
                    stepsFinished ++;
                    // Prints progress when the percentage modulo 10 drops, that is on the first
                    // step and each time a 10% boundary is crossed.
                    if(((double) stepsFinished/totalGridpoint)*100%10 < prevErrWarn){
                        System.err.println(df.format(((double) stepsFinished/totalGridpoint)*100) + "%");
                    }
                    prevErrWarn = (((double) stepsFinished/totalGridpoint)*100)%10;
                }
            }
        }
        return new VolumetricData(orient, binsizes, origin, data);
    }

    TypePairIterator getIterator() {
        return it;
    }

    class TypePairIterator implements Iterator<int[]> {

        int i = -1;
        int j = -1;
        int[] ret = new int[2];

        @Override
        public boolean hasNext() {
            // Exhausted once both indices sit at their last type, so reset() must run before
            // iterating again.
            return !(i == t1.length - 1 && j == t2.length - 1);
        }

        @Override
        public int[] next() {
            try {
                double w;
                do {
                    // Steps j along the current row; on the first call (i = -1) or at a row's end,
                    // moves to the next i with j = 0, so the first pair is (0, 0).
                    if (j != t2.length - 1 && i != -1) {
                        ++j;
                    } else if (i < t1.length - 1) {
                        j = 0;
                        ++i;
                    }
                    w = col.getWeight(t1[i], t2[j]);
                    if (w > 0) {
                        ret[0] = t1[i];
                        ret[1] = t2[j];
                    }
                } while (w == 0 && hasNext());
                return ret;
            } catch (AlignmentException e) {
                // Iterator.next cannot throw checked exceptions, so the color lookup failure is
                // wrapped.
                throw new UnsupportedOperationException(e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void reset() {
            i = -1;
            j = -1;
        }
    }
}
