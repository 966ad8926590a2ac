package beldetia.calculations.training.pflr;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.PFLRInterpolation;
import beldetia.marvin.modelling.util.StringConversionUtility;

import java.security.GuardedObject;
import java.util.BitSet;

/**
 * The prediction algorithm for PFLR. Construct using a descriptor matrix, and the PFLR.getResult() method.
 *
 */
public class PFLRResult implements java.io.Serializable {
    private double[][] trainX;
    private double[] trainY;
    private PFLRInterpolation pflr;
    private BitSet selected;

    /**
     * Deep-copies inputs so later changes to the caller's arrays do not alter the model; with no
     * selection, all descriptors are used.
     */
    public PFLRResult(double[][] desc, double[] expValues){
        trainX = new double[desc.length][];
        for(int i=0; i<trainX.length; i++){
            trainX[i] = new double[desc[0].length];
            System.arraycopy(desc[i],0,trainX[i],0,desc[i].length);
        }
        trainY = new double[expValues.length];
        System.arraycopy(expValues,0,trainY,0,expValues.length);
        pflr = new PFLRInterpolation();
        selected = null;
    }

    public PFLRResult(double[][] desc, double[] expValues, BitSet selected){
        trainX = new double[desc.length][];
        for(int i=0; i<trainX.length; i++){
            trainX[i] = new double[desc[0].length];
            System.arraycopy(desc[i],0,trainX[i],0,desc[i].length);
        }
        trainY = new double[expValues.length];
        System.arraycopy(expValues,0,trainY,0,expValues.length);
        pflr = new PFLRInterpolation();
        // The BitSet is stored by reference, not copied, and getSelection hands out clones of it.
        this.selected = selected;
        pflr.setSelection(selected);
    }

    /**
     * Prediction is a weighted sum of neighbour training values, with weights from the
     * interpolation over the subspaceSize nearest training rows.
     */
    private double predict(double[] sample, int subspaceSize){
        double[][] subspace = new double[subspaceSize][];
        int[] trueIndices = new int[subspaceSize];
        double rval = 0;
        // Zero-distance neighbours are kept here, so a sample identical to a training row uses
        // that row.
        findClosestVectors(sample, subspace, trueIndices, false, selected);
        pflr.setSubspaceVectors(subspace);
        double[] coefficients = pflr.getCoefficients(sample);
        for(int i=0; i<subspaceSize; i++) rval += coefficients[i]*trainY[trueIndices[i]];
        return rval;
    }

    /**
     * method that returns the predicted value for a given sample containing descriptor values
     * @param sample the sample
     * @return the predicted value
     */
    public double predict(double[] sample){
        // Matches the 14-neighbour cap used while selecting descriptors; the training set must
        // have at least 14 rows.
        return predict(sample,14);
    }

    // Finds the closest k vectors to v0
    // Input: matrix pAT, with row vectors,
    //        vect v0, the sample
    // Output matrix with ordered list of the closest k vectors.{k-t}
    // list is represented as the vectors are a list {v_0, ..., v_k-1}, v_i is the closest to v_0, without id numbers...
    private void findClosestVectors(double[] v0, double[][] outmatrix, int[] mapToInds, boolean exclude0Dist, BitSet selection) {
        double[] tDistVect = new double[trainX.length];
        int[] indexVect = new int[trainX.length];
        double tDot;
        //calculate the square distances.
        for (int i = 0; i < trainX.length; i++) {
            double[] diffVect;
            if (selection == null) diffVect = JLinAlg.vectSubtract(v0, trainX[i]);
            else diffVect = JLinAlg.vectSubtract(v0, trainX[i], selection);
            // The selection limits only the subtraction; the dot product runs over the whole
            // difference vector.
            tDot = JLinAlg.VDot(diffVect, diffVect);
            tDistVect[i] = tDot;
            indexVect[i] = i;
        }
        //order the list.
        int lowInd, numberOfNeighbors;
        // The extra candidate is sorted only when zero-distance matches may be skipped, as the
        // shift below can then reach one position further.
        if (exclude0Dist) numberOfNeighbors = outmatrix.length + 1;
        else numberOfNeighbors = outmatrix.length;
        double swTmp;
        int swiTmp;
        for (int i = 0; i < numberOfNeighbors; i++) {
            lowInd = i;
            for (int j = i; j < tDistVect.length; j++) {
                if (tDistVect[lowInd] > tDistVect[j]) lowInd = j;
            }
            swTmp = tDistVect[i];
            tDistVect[i] = tDistVect[lowInd];
            tDistVect[lowInd] = swTmp;
            swiTmp = indexVect[i];
            indexVect[i] = indexVect[lowInd];
            indexVect[lowInd] = swiTmp;
        }

        int shift = 0;
        for (int i = 0; i < outmatrix.length; i++) {
            if (exclude0Dist && ((tDistVect[i]) == 0)) shift++;
            outmatrix[i] = trainX[indexVect[i + shift]];
            mapToInds[i] = indexVect[i + shift];
        }
    }

    /**
     * Sets whether a non-immediate neighbour should be used as the translation of the coordinate system. This feature
     * implements partiality to PFLR.
     * @param useCenter boolean indicating whether the experimental value of the most distant neighbour should be used
     */
    public void setUseCenter(boolean useCenter){this.pflr.setUseCenter(useCenter);}

    /**
     * Retrieves the training descriptor matrix for the algorithm.
     * @return a double[][] of descriptor values
     */
    public double[][] getTraningXData(){
        double[][] retrn = new double[trainX.length][];
        for(int i=0; i<retrn.length; i++){
            retrn[i] = new double[trainX[i].length];
            System.arraycopy(trainX[i],0,retrn[i],0,retrn[i].length);
        }
        return retrn;
    }

    /**
     * Retrieves the experimental values used for training
     * @return the experimental values
     */
    public double[] getTrainingYData(){
        double[] retrn = new double[trainY.length];
        System.arraycopy(trainY,0,retrn,0,retrn.length);
        return retrn;
    }

    /**
     * If feature selection was used, the descriptors that are used in this regression model
     * @return a BitSet with the set bits corresponding to the descriptors of the training matrix that are included
     * in the model, and unset otherwise
     */
    public BitSet getSelection(){return selected==null?null:(BitSet)selected.clone();
    }

    /**
     * returns a String representation of this result object for export/import purposes
     * @return a String representation
     */
    public String toString() {
        // Serialised through StringConversionUtility; fromString casts the decoded object straight
        // to PFLRResult.
        return StringConversionUtility.itemToString(new GuardedObject(this, null));
    }

    public static PFLRResult fromString(String string) {
        return (PFLRResult) StringConversionUtility.fromString(string);
    }
}
