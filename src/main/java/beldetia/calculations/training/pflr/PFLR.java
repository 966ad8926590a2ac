package beldetia.calculations.training.pflr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.PFLRInterpolation;
import beldetia.marvin.modelling.util.Stopper;

import java.util.BitSet;

/**
 * class that implements the Partial Fast Linear Regression algorithm in multivariate space.
 *
 */
public class PFLR implements FittingAlgorithm<PFLRResult>{
    private double[][] descriptors;
    private double[] expValues;
    private float prog=0;
    private int descriptorNum=0, verbose=0;

    public PFLR(){}

    public PFLR(DescriptorMatrix desc, double[] expValues){
        setDescriptorMatrix(desc);
        setExperimentalValues(expValues);
        prog = 0;
        descriptorNum = desc.getColumnCount();
        verbose = 0;
    }

    public void setVerboseLevel(int verbose){this.verbose = verbose;}

    /**
     * sets the descriptor matrix to be used in the regression
     * @param mat a {@link beldetia.calculations.training.DescriptorMatrix} containing
     * the descriptor values
     */
    @Override
    public void setDescriptorMatrix(DescriptorMatrix mat) {
        // Replacing the matrix resets a previously set descriptor count, so the column count of
        // the new matrix becomes the limit unless it is set again afterwards.
        if(descriptors!=null) descriptorNum = 0;
        descriptors = new double[mat.getRowCount()][];
        for(int i=0; i<descriptors.length; i++){
            descriptors[i] = new double[mat.getColumnCount()];
            System.arraycopy(mat.getRow(i),0,descriptors[i],0,mat.getColumnCount());
        // Progress runs from 0 toward 1 while the rows are copied; it stays at (n-1)/n and is
        // never set to 1 here.
        prog = i/(float)descriptors.length;}
        if(descriptorNum==0)descriptorNum = mat.getColumnCount();
    }

    /**
     * sets the known values of the training set to be used in the regression
     * @param vals the double array of values
     */
    @Override
    public void setExperimentalValues(double[] vals) {
        expValues = new double[vals.length];
        System.arraycopy(vals,0,expValues,0,vals.length);
    }

    /**
     * sets the number of descriptors the resulting regression should use. If this is not set, the maximum number of
     * descriptors in the matrix will be used.
     * @param descriptorNum the maximum number of descriptors
     * @return true, if descriptorNum is valid
     */
    public boolean setDescriptorNum(int descriptorNum) {
        if(descriptors==null){
            this.descriptorNum = descriptorNum;
            return true;}
        // Only checked against an already loaded matrix; a count set before any matrix is kept as
        // given and is not range-checked.
        if(descriptorNum<=descriptors[0].length && descriptorNum>0){
            this.descriptorNum = descriptorNum;
            return true;}
        return false;
    }

    @Override
    public PFLRResult getResult() {
        // Zero or the full column count means no selection, so the result uses every descriptor
        // and skips the leave-one-out search.
        if(descriptorNum==0||descriptorNum==descriptors[0].length) return new PFLRResult(descriptors, expValues);
        BitSet selection = selectDescriptors();
        return new PFLRResult(descriptors, expValues, selection);
    }

    // Removes descriptors one by one while the q2 keeps improving.
    private BitSet selectDescriptors(){
        // Starts at negative infinity so the first removal is always tried; a later removal must
        // beat the previous q2 by more than 0.0001.
        double bestRedQ = Double.NEGATIVE_INFINITY, mindiff=.0;
        // fitSet: contains the descriptors that are still there in the selected variable subset.
        BitSet fitSet = new BitSet();
        fitSet.set(0,descriptors[0].length,true);

        Stopper timer = new Stopper();
        double newQ;
        // Stops when the subset shrinks to descriptorNum or when the best single removal no longer
        // raises q2 by more than 0.0001.
        while((fitSet.cardinality()>descriptorNum)&&((bestRedQ+0.0001)<(newQ = removeOneDescriptor(descriptors, expValues, fitSet, bestRedQ)))){
            bestRedQ = newQ;
            long dt = timer.stop();
            timer.start();
            if(verbose>0)System.err.println("Current Q2 is: "+newQ+" in "+dt/1000+" seconds.");
        }
        return fitSet;
    }

    /**
     * For every descriptor still in fitSet, it leaves that descriptor out and predicts each sample
     * from its nearest neighbours, scoring the run by Pearson R2. The descriptor whose absence
     * gives the best q2 is removed, but only if that q2 beats time0Q2. Returns the best q2 either
     * way, so the caller compares it against its own threshold.
     */
    private double removeOneDescriptor(double[][]data, double[] vals, BitSet fitSet, double time0Q2){
    // Calculates the q2 for each descriptor left out, predicting every sample from its
    // closest neighbours with PFLR. Pearson R2 is q2 here.
            double newQ2;
            int numToRemove=0;
            // At most 14 neighbours, and one fewer than the sample count, because the sample
            // itself is skipped as a zero-distance match.
            int subspaceSize = Math.min(data.length-1, 14);
            int remainDescri = fitSet.cardinality();
            double rel_mse[] = new double[data[0].length];
            for(int i=0; i<rel_mse.length; i++) rel_mse[i] = Double.NEGATIVE_INFINITY;
            double bestRedQ = Double.NEGATIVE_INFINITY;
            double[] bestPredY = null;
// Here we got data matrix and there for every descriptor we calculate the q2
    for(int i=fitSet.nextSetBit(0); i>-1; i=fitSet.nextSetBit(i+1)){
        // The subspace rows are overwritten with references to data rows, so the column size given
        // here is never used.
        double[][] subspace = new double[subspaceSize][remainDescri-1];
        double[] subTAR = new double[subspaceSize]; // subspace table with the property details

        double[] predYTable = new double[data.length];   // cumulative table with the PRESSed property details

         // We leave one out, that one, what we are using now
            fitSet.set(i, false);
        // system of equations to solve:
        for(int l_o_i =0; l_o_i<data.length; l_o_i++){
            double[] vert = data[l_o_i];
        // Here subspace is the pointer to the structure which contains the
        // sub space, which is calculated from our kernel.
        int[] trueIndices = new int[14];

        // Distances use only the descriptors in fitSet, so the left-out descriptor does not affect
        // neighbour choice.
        findClosestVectors(vert, subspace, trueIndices, data, true, fitSet);
        PFLRInterpolation pflr = new PFLRInterpolation(subspace);
        pflr.setSelection(fitSet);
        double[] coeff4 = pflr.getCoefficients(vert);
        double err = 0;

        for(int k=0; k<coeff4.length; k++)
        err += coeff4[k]*(vals[trueIndices[k]]);

        predYTable[l_o_i] = err;
        }
            // and now we calculate the resulting q2
            rel_mse[i] = Stat.pearsonR2(predYTable, vals);
            // Here we put the left out descriptor back
            fitSet.set(i);
            // Here we may set the information of the maximal descriptor!
            if(i==0)bestRedQ = rel_mse[numToRemove];
            if(rel_mse[i]>bestRedQ) {
                numToRemove=i;
                bestRedQ = rel_mse[i];
                bestPredY = predYTable;
            }
    }
        if(verbose>2){
            System.err.println("q2 predicted vaules");
            ErrPrint.errPrint("orig", vals);
            ErrPrint.errPrint("pred", bestPredY);
        }


    if((newQ2=bestRedQ)>time0Q2){
        // The bit is cleared only on improvement, so fitSet comes back unchanged when no removal
        // helps.
        fitSet.set(numToRemove, false);
    }

    return newQ2;
    }

    // Finds the closest k vectors to v0
    // Input: matrix pAT, with row vectors,
    //        vect v0, the sample
    // Output matrix with ordered list of the closest k vectors.{k-t}
    // list is represented as the vectors are a list {v_0, ..., v_k-1}, v_i is the closest to v_0, without id numbers...
    private void findClosestVectors(double[] v0, double[][] outmatrix, int[] mapToInds, double[][] pAT, boolean exclude0Dist, BitSet selection){
        double[] tDistVect = new double[pAT.length];
            int[] indexVect  = new int[pAT.length];
            double tDot;
        //calculate the square distances.
        for(int i=0; i<pAT.length;i++){
        double[] diffVect = JLinAlg.vectSubtract(v0, pAT[i], selection);
        tDot = JLinAlg.VDot(diffVect, diffVect, selection);
        tDistVect[i] = tDot;
        indexVect[i] = i;
        }
        //order the list.
        int lowInd;
        // One extra neighbour is sorted so that skipping a zero-distance match still leaves
        // outmatrix.length candidates. This needs at least outmatrix.length+1 rows.
        int k = outmatrix.length +1;
        double swTmp;
        int swiTmp;
        // Partial selection sort: only the first k positions are ordered, O(k*n) instead of a full
        // sort.
        for(int i=0; i<k; i++){
            lowInd = i;
                for(int j=i; j<tDistVect.length;j++){
            if(tDistVect[lowInd]>tDistVect[j])lowInd = j;
            }
        swTmp = tDistVect[i]; tDistVect[i]=tDistVect[lowInd];tDistVect[lowInd] = swTmp;
        swiTmp = indexVect[i];indexVect[i] = indexVect[lowInd];indexVect[lowInd]=swiTmp;
        }

        int shift = 0;
        for(int i=0; i<outmatrix.length; i++){
        // Once the sample's own row is met, every later slot reads one position further down the sorted
        // list. Example: with sorted distances 0,2,5, slots get the rows at distances 2 and 5.
        if(exclude0Dist && shift==0 && pAT[indexVect[i]]==v0)shift++;
            outmatrix[i]=pAT[indexVect[i+shift]];
            mapToInds[i]=indexVect[i+shift];
        }
    }

    public float getProgress(){return prog;}

}
