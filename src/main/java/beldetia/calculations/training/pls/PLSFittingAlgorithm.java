package beldetia.calculations.training.pls;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.BitSet;

/**
 * This class fits a model for the Partial Least Squares algorithm.
 * The criteria for testing the regression quality is a stop limit for the residual sum of squares
 */
public class PLSFittingAlgorithm implements FittingAlgorithm<double[]> {
    private JLinAlg.Matrix X;
    private double[] Y;

    private boolean calcneeded;

    private double[] result;

    private float progress;

    public int getMaxComponents() {
        return maxComponents;
    }

    public void setMaxComponents(int maxComponents) {
        this.maxComponents = maxComponents;
    }

    public double getStopVal() {
        return stopVal;
    }

    public void setStopVal(double stopVal) {
        this.stopVal = stopVal;
    }

    // maximum number of component vectors to be used. the actual number can be less.
    private int maxComponents;
    // stoping criteria
    private double stopVal;

    public PLSFittingAlgorithm() {
        super();
        calcneeded = true;
        result = null;
        progress = 0.f;
        stopVal = 1e-4;// the value to stop the loop
    }

    public PLSFittingAlgorithm(double[][] X, double[] Y) {
        super();
        this.X = new JLinAlg.Matrix(X);
        setExperimentalValues(Y);
        calcneeded = true;
        maxComponents = this.X.nCols;
        stopVal = 1e-4;// the value to stop the loop
    }

    private void regress() {
        // scale X
        // center X
        double[] means = new double[this.X.getRow(0).length];
        double[] variances = new double[this.X.getRow(0).length];
        double[][] scaledX = new double[this.X.getCol(0).length][this.X.nCols];
        for (int i = 0; i < this.X.nCols; i++) {
            // Column i copied out, autoscaled, then written element by element into a scaled copy of X.
            double[] row = JLinAlg.VectCopy(X.getCol(i));
            means[i] = Stat.mean(X.getCol(i));
            variances[i] = Stat.variance(X.getCol(i));
            Stat.autoScale(row, means[i], variances[i]);
            for (int j = 0; j < row.length; j++) {
                scaledX[j][i] = row[j];
            }
        }
        JLinAlg.Matrix rawX = this.X;
        this.X = new JLinAlg.Matrix(scaledX);
        final double meanY = Stat.mean(Y);
        final double varianceY = Stat.variance(Y);
        // A copy of Y is scaled, so the field keeps the raw values for a later regress.
        final double[] Y = JLinAlg.VectCopy(this.Y);
        Stat.autoScale(Y, meanY, varianceY);

        // intializations
        JLinAlg.Matrix XXT = JLinAlg.mtMMultiply(this.X, this.X);
        // Near-zero eigenvalues below 1E-10 are handled during rediagonalisation, making the
        // inverse-related aREV usable for rank-deficient X.
        XXT.reDiagonalize(1E-10);
        XXT.checkRank();
        JLinAlg.Matrix T = JLinAlg.mMtMultiply(this.X, XXT.aREV);
        this.X = rawX;

        double[] u = JLinAlg.VectCopy(Y);
        double[] eigVal = new double[T.nCols];

        int eigenIdx = 0;
        BitSet selectedEigenVectors = new BitSet(T.nCols);

        double normY = Math.sqrt(JLinAlg.VDot(Y, Y));
        double nNorm = Math.sqrt(JLinAlg.VDot(u, u));

        // indices of selected eigenvectors
        int[] indices = new int[T.nCols];

        // When maxComponents is unset (0, as after the no-argument constructor) or at least the
        // column count, the limit is nCols-1; with the <= in the loop, up to totalComponentNum+1
        // components can be taken.
        int totalComponentNum = maxComponents > 0 && maxComponents < T.nCols ? maxComponents - 1 : T.nCols - 1;

        // Iterates until the residual falls to stopVal relative to the norm of Y; the default 1e-4
        // stops at a 0.01% residual.
        while (nNorm/normY > this.stopVal && eigenIdx <= totalComponentNum) {

            double maxEigVal = -1;
            int maxEigIdx = -1;
            for (int i = 0; i < T.nCols; i++) {
                if (!selectedEigenVectors.get(i)) {
                    double length = Math.sqrt(JLinAlg.VDot(T.getCol(i), T.getCol(i)) * JLinAlg.VDot(u, u));
                    // Absolute cosine between the column and the current residual; the most
                    // correlated unused column is taken next.
                    double eigVali = Math.abs(JLinAlg.VDot(T.getCol(i), u) / length);
                    if (eigVali > maxEigVal) {
                        maxEigVal = eigVali;
                        maxEigIdx = i;
                    }
                }
            }

            if (maxEigIdx > -1) {
                // selecting the eigenvector
                indices[eigenIdx] = maxEigIdx;
                selectedEigenVectors.set(maxEigIdx);
                double[] ti = T.getCol(maxEigIdx);

                // computing the eigenvalue
                eigVal[maxEigIdx] = JLinAlg.VDot(ti, u) / JLinAlg.VDot(ti, ti);

                //zeroing
                for (int i = 0; i < u.length; i++) {
                    // Deflation: the projection onto the chosen column is removed so the next pick
                    // explains what is left.
                    u[i] = u[i] - eigVal[maxEigIdx] * ti[i];
                }
                eigenIdx++;
                nNorm = Math.sqrt(JLinAlg.VDot(u, u));

            } else {
                // No unused column remains, so the loop is forced to end.
                eigenIdx = T.nCols;
            }
        }
        double[] betah = JLinAlg.VLinComb(eigVal, JLinAlg.cpMatrixDB(XXT.aREV), null);
        calcneeded = false;
        result = new double[betah.length + 1];

        double _sum = 0d;
        for (int i = 0; i < betah.length; i++) {
            // Coefficients are rescaled from autoscaled units back to raw descriptor and property
            // units.
            result[i] = betah[i] * varianceY / variances[i];
            _sum += (means[i] * betah[i] / variances[i]);
        }
        // The intercept is stored as the last element, after one coefficient per descriptor.
        result[result.length - 1] = (-varianceY * _sum) + meanY;

    }

    public void setDescriptorMatrix(DescriptorMatrix descriptors) {
        double[][] descData = new double[descriptors.getRowCount()][descriptors.getColumnCount()];
        for (int i = 0; i < descData.length; i++) {
            for (int j = 0; j < descData[i].length; j++) {
                descData[i][j] = descriptors.getValueAt(i, j);
            }
        }
        this.X = new JLinAlg.Matrix(descData);
        calcneeded = true;
    }

    public void setExperimentalValues(double[] expValues) {
        this.Y = JLinAlg.VectCopy(expValues);
        calcneeded = true;
    }

    public double[] getResult() {
        if (calcneeded) regress();
        return result;
    }

    public float getProgress() {
        return progress;
    }
}
