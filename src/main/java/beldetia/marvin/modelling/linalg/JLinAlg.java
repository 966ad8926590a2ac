/*
 * Provides dense linear algebra on double arrays, each vector addressed by an (array, offset)
 * pair, plus a Matrix type that keeps full, packed triangular or diagonal data in one flat array
 * starting at pShft. The static vector and product routines pick their path from the matrices'
 * type bits and are reused by every higher-level piece. matrixDiagonalize runs Jacobi rotations to
 * fill a matrix's aEVa, aLEV and aREV, then sorts and trims them by rank; getInverse and
 * miVMultiply read those results back. VectorSet, VectorSubSet, SubSpace and OrthogonalBasis build
 * Gram-Schmidt bases on top of the vector routines. Storage for a VectorSet can be carved from the
 * static pool in workingSpace, which is state shared by every caller in the JVM.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.util.StringConversionUtility;

import java.io.Serializable;
import java.security.AllPermission;
import java.security.GuardedObject;
import java.text.DecimalFormat;
import java.util.BitSet;

/**
 * Stateless collection of static routines; all state lives in the Matrix, VectorSet and
 * workingSpace objects passed in. Routines taking (n, array, offset) arguments touch exactly n
 * consecutive entries from that offset and rely on Java's bounds checks for bad ranges.
 */
public class JLinAlg
{
    /**
     * Same value as the literal limit that the VectNormalize, VectUnit and vectVectDivide
     * overloads below pass in place of a caller-supplied one.
     */
    static final double zeroLimit = 1.0E-008D;

    /**
     * Length is the square root of the vector's dot product with itself, so {3,4} gives 5.
     */
    public static double VLength(double[] vec)
    {
        return Math.sqrt(JLinAlg.VDot(vec, vec));
    }

    /**
     * Only components whose bits are set in sub contribute; for vec {3,4,12} with bits {0,1} the
     * result is 5, and a null sub counts every component.
     */
    public static double VLength(double[] vec, BitSet sub)
    {
        return Math.sqrt(JLinAlg.VDot(vec, vec, sub));
    }

    /**
     * Dot product of row i1 of m1 with row i2 of m2 over the smaller of the two column counts.
     */
    public static double VDot(Matrix m1, int i1, Matrix m2, int i2)
    {
        double res = 0.0D;
        int step = Math.min(m1.nCols, m2.nCols);

        // Packed triangular layouts have no contiguous row, so their rows are read element by
        // element through getElement. The other branch reads row i as the slice starting at pShft
        // + i*nCols, which matches full row-major storage.
        if ((m1.mType.get(Matrix.L_TRIA)) || (m1.mType.get(Matrix.U_TRIA)) || (m2.mType.get(Matrix.L_TRIA)) || (m2.mType.get(Matrix.U_TRIA)))
        {
            for (int i = 0; i < step; ++i)
                res += m1.getElement(i1, i) * m2.getElement(i2, i);
        }
        else {
            res = JLinAlg.VDot(step, m1.aVec, m1.pShft + i1 * m1.nCols, m2.aVec, m2.pShft + i2 * m2.nCols);
        }

        return res;
    }

    /**
     * Runs over the common prefix only: {1,2,3} with {4,5} gives 1*4 + 2*5 = 14.
     */
    public static double VDot(double[] v1, double[] v2)
    {
        return JLinAlg.VDot(Math.min(v1.length, v2.length), v1, 0, v2, 0);
    }

    public static double VDot(double[] v1, double[] v2, BitSet sub)
    {
        return JLinAlg.VDot(Math.min(v1.length, v2.length), v1, 0, v2, 0, sub);
    }

    /**
     * Core strided dot product used by most routines here; it reads n entries of each array
     * starting at i1 and i2 and returns 0 when n is 0.
     */
    public static double VDot(int n, double[] v1, int i1, double[] v2, int i2)
    {
        double res = 0.0D;
        for (int i = 0; i < n; ++i)
            res += v1[(i1 + i)] * v2[(i2 + i)];
        return res;
    }

    /**
     * With a non-null sub the loop follows set bits instead of n, so every set bit must lie inside
     * both arrays' ranges or the access throws.
     */
    public static double VDot(int n, double[] v1, int i1, double[] v2, int i2, BitSet sub)
    {
        double res = 0.0D;

        if (sub == null) {
            for (int i = 0; i < n; ++i)
                res += v1[(i1 + i)] * v2[(i2 + i)];
        }
        else {
            int i = sub.nextSetBit(0);
            while (i >= 0) {
                res += v1[(i1 + i)] * v2[(i2 + i)];
                i = sub.nextSetBit(i + 1);
            }
        }

        return res;
    }

    /**
     * Computes v1 · (mtr v2): mtr is applied to v2 from offset i2 first, then the first n entries
     * of that product are dotted with v1, so n must not exceed mtr.nRows. A null mtr falls back to
     * the plain dot product.
     */
    public static double VDot(int n, double[] v1, int i1, double[] v2, int i2, Matrix mtr)
    {
        double res;
        if (mtr != null) {
            double[] tVec = JLinAlg.mVMultiply(mtr, v2, i2);
            res = JLinAlg.VDot(n, v1, i1, tVec, 0);
        }
        else {
            res = JLinAlg.VDot(n, v1, i1, v2, i2);
        }

        return res;
    }

    /**
     * Gram matrix of two vector sets with a freshly allocated result; see the three-argument MDot
     * for the metric rule.
     */
    public static Matrix MDot(JLinAlg.VectorSet vS1, JLinAlg.VectorSet vS2)
    {
        return JLinAlg.MDot(vS1, vS2, null);
    }

    /**
     * Checks that the two sets share a vector length, printing a message to stderr and throwing
     * UnsupportedOperationException when they differ.
     */
    public static void VCoeff(JLinAlg.VectorSet vS, int source, JLinAlg.VectorSet vSet, double[] coeff, int dest) { if ((vS.sType.get(VectorSet.METR_M)) && (vSet.sType.get(VectorSet.METR_M)) && 
      (vS.vMtr == vSet.vMtr));

        if (vS.vLen != vSet.vLen)
        {
            System.err.println("Vector length mismatch in VCoeff");
            throw new UnsupportedOperationException("Vector length mismatch in VCoeff");
        }
    }

    /**
     * Gram-Schmidt pass: each source vector is copied into target slot nv, reduced by its
     * projections on the nv vectors already kept, and kept (nv advanced) only if what remains is
     * longer than limit; otherwise the next source vector overwrites the same slot. Target may be
     * the source set itself, as SubSpace.SchmidtO does, because slot nv never runs ahead of source
     * index i. Example with UNIT_V and vectors (1,0),(2,0),(0,3): the first is kept, the second
     * reduces to zero and is dropped, the third becomes (0,1); target.nVec ends at 2.
     */
    public static void VSchmidtO(JLinAlg.VectorSet source, JLinAlg.VectorSet target, double limit)
    {
        int nv = 0;
        if (target == null) {
            // A null target is replaced by a new set with the source's count, length, type bits,
            // overlap and metric, backed by working storage.
            target = new JLinAlg.VectorSet(source.nVec, source.vLen, null, 0, source.sType, source.vOvr, source.vMtr);
        }

        // One scratch array serves twice: the first nVec entries receive projection coefficients
        // and the following vLen entries receive the projection vector built from them.
        double[] aCoeff = new double[source.nVec + source.vLen];
        int coeffShift = source.nVec;

        for (int i = 0; i < source.nVec; ++i) {
            JLinAlg.VectCopy(source.vLen, source.vSet[i], source.vShft[i], target.vSet[nv], target.vShft[nv]);

            // Normalizing before taking the coefficients makes them projection lengths of a unit
            // vector; the coefficients are plain (metric) dot products, which equal projections
            // only when the earlier kept vectors are unit length as well.
            if (target.sType.get(VectorSet.UNIT_V)) JLinAlg.VectNormalize(target.vLen, target.vSet[nv], target.vShft[nv], target.vSet[nv], target.vShft[nv], target.vMtr, limit);
            // Coefficients against the nv vectors already kept, written to aCoeff[0..nv-1].
            JLinAlg.VCoeff(target.vLen, target.vSet[nv], target.vShft[nv], nv, target.vSet, target.vShft, target.vMtr, aCoeff, 0);
            JLinAlg.VLinComb(target.vLen, aCoeff, 0, nv, target.vSet, target.vShft, aCoeff, coeffShift);
            // Removes the projection in place, leaving the component orthogonal to the kept
            // vectors.
            JLinAlg.vectSubtract(target.vLen, target.vSet[nv], target.vShft[nv], aCoeff, coeffShift, target.vSet[nv], target.vShft[nv]);
            boolean goodVec;
            if (target.sType.get(VectorSet.UNIT_V))
                goodVec = JLinAlg.VectNormalize(target.vLen, target.vSet[nv], target.vShft[nv], target.vSet[nv], target.vShft[nv], target.vMtr, limit);
            else {
                // Without UNIT_V the vector is not rescaled; its metric length alone decides
                // whether it is kept.
                goodVec = Math.sqrt(JLinAlg.VDot(target.vLen, target.vSet[nv], target.vShft[nv], target.vSet[nv], target.vShft[nv], target.vMtr)) > limit;
            }

            if (goodVec)
                ++nv; 
        }
        // Only accepted vectors count, so nVec can shrink below the source count.
        target.nVec = nv;
    }

    /**
     * Writes into aCoeff[coeffShift .. coeffShift+dest-1] the metric dot products of v with
     * vSet[0..dest-1]; in VSchmidtO dest is both the count of earlier vectors and the index of the
     * vector being processed.
     */
    public static void VCoeff(int m, double[] v, int iV, int dest, double[][] vSet, int[] vSh, Matrix mtr, double[] aCoeff, int coeffShift) { if (aCoeff == null) {
            aCoeff = new double[dest];
        }

        for (int i = 0; i < dest; ++i)
            aCoeff[(coeffShift + i)] = JLinAlg.VDot(m, v, iV, vSet[i], vSh[i], mtr);
    }

    /**
     * Combination of all nVec vectors of the set with a new result array of length vLen.
     */
    public static double[] VLinComb(double[] aCoeff, JLinAlg.VectorSet vSet)
    {
        return JLinAlg.VLinComb(vSet.vLen, aCoeff, 0, vSet.nVec, vSet.vSet, vSet.vShft, null, 0);
    }

    public static double[] VLinComb(double[] aCoeff, JLinAlg.VectorSet vSet, double[] vec)
    {
        return JLinAlg.VLinComb(vSet.vLen, aCoeff, 0, vSet.nVec, vSet.vSet, vSet.vShft, vec, 0);
    }

    public static double[] VLinComb(double[] aCoeff, int coeffShift, JLinAlg.VectorSet vSet, double[] vec, int vecShift)
    {
        return JLinAlg.VLinComb(vSet.vLen, aCoeff, coeffShift, vSet.nVec, vSet.vSet, vSet.vShft, vec, vecShift);
    }

    /**
     * Builds vec = sum of aCoeff[coeffShift+i] * vSet[i] for i below nv. A supplied vec is cleared
     * over m entries first, so earlier contents never leak into the sum; a null vec gets a new
     * array of length m, and vecShift must then be 0. Example: coefficients {2,-1} over vectors
     * (1,0) and (1,1) give (1,-1).
     */
    public static double[] VLinComb(int m, double[] aCoeff, int coeffShift, int nv, double[][] vSet, int[] vSh, double[] vec, int vecShift)
    {
        if (vec == null) {
            vec = new double[m];
        }
        else {
            JLinAlg.VectClear(m, vec, vecShift);
        }
        for (int i = 0; i < nv; ++i)
            JLinAlg.VectScaleAndAdd(m, vec, vecShift, aCoeff[(coeffShift + i)], vSet[i], vSh[i], vec, vecShift);
        return vec;
    }

    /**
     * Combines only the vectors the subset selects, in subset order, through vInd.
     */
    public static double[] VLinComb(double[] aCoeff, JLinAlg.VectorSubSet vSS)
    {
        double[] vec = new double[vSS.vSet.vLen];
        JLinAlg.VLinComb(aCoeff, 0, vSS, vec, 0);
        return vec;
    }

    public static double[] VLinComb(double[] aCoeff, JLinAlg.VectorSubSet vSS, double[] vec)
    {
        return JLinAlg.VLinComb(aCoeff, 0, vSS, vec, 0);
    }

    public static double[] VLinComb(double[] aCoeff, int coeffShift, JLinAlg.VectorSubSet vSS, double[] vec, int vecShift)
    {
        // Here nv is the vector length and dim the number of subset vectors; coefficient i weights
        // the underlying vector vInd[i].
        int nv = vSS.vSet.vLen;
        int dim = vSS.nVec;
        if (vec == null) {
            vec = new double[nv];
        }
        else {
            JLinAlg.VectClear(nv, vec, vecShift);
        }
        for (int i = 0; i < dim; ++i)
            JLinAlg.VectScaleAndAdd(nv, vec, vecShift, aCoeff[(coeffShift + i)], vSS.vSet.vSet[vSS.vInd[i]], vSS.vSet.vShft[vSS.vInd[i]], vec, vecShift);
        return vec;
    }

    /**
     * Variant for a packed set: the mV vectors lie back to back in one array starting at vSshift,
     * each nV entries long. For nV=2, mV=2, data {1,0,0,1} and coefficients {3,4} the result is
     * (3,4).
     */
    public static double[] VLinComb(int nV, double[] aCoeff, int aCshift, int mV, double[] ptrVSet, int vSshift, double[] vec, int vShift)
    {
        if (vec == null) {
            vec = new double[nV];
        }
        else {
            JLinAlg.VectClear(nV, vec, vShift);
        }
        for (int i = 0; i < mV; ++i)
            JLinAlg.VectScaleAndAdd(nV, vec, vShift, aCoeff[(aCshift + i)], ptrVSet, vSshift + i * nV, vec, vShift);
        return vec;
    }

    /**
     * Variant for ragged vector arrays: the result length is the longest of the first
     * min(aCoeff.length, vSet.length) vectors, and shorter vectors only touch their own prefix
     * because the four-argument VectScaleAndAdd copies the tail of vec unchanged.
     */
    public static double[] VLinComb(double[] aCoeff, double[][] vSet, double[] vec)
    {
        int nVec = 0;
        int mVec = Math.min(aCoeff.length, vSet.length);
        for (int i = 0; i < mVec; ++i)
            if (vSet[i].length > nVec) nVec = vSet[i].length;
        if (vec == null) {
            vec = new double[nVec];
        }
        else {
            JLinAlg.VectClear(nVec, vec, 0);
        }
        for (int i = 0; i < mVec; ++i)
            JLinAlg.VectScaleAndAdd(vec, aCoeff[i], vSet[i], vec);
        return vec;
    }

    /**
     * Gather: t[iT+i] = s[iS+ind[i]]; with ind {2,0} and s {5,6,7} the result is {7,5}.
     */
    public static double[] VectCompress(int n, int[] ind, double[] t, int iT, double[] s, int iS) {
        if (t == null)
            t = new double[n];
        else {
            JLinAlg.VectClear(n, t, iT);
        }
        for (int i = 0; i < n; ++i) {
            t[(iT + i)] = s[(iS + ind[i])];
        }
        return t;
    }

    /**
     * Scatter, the inverse of VectCompress: v is cleared over size entries, then t[iT+i] lands at
     * position s[i]; with s {2,0}, t {7,5} and size 3 the result is {5,0,7}. A new array is sized
     * iV + size so that the offset stays valid.
     */
    public static double[] VectExtract(int n, int[] s, double[] t, int iT, int size, double[] v, int iV) {
        if (v == null)
            v = new double[iV + size];
        else {
            JLinAlg.VectClear(size, v, iV);
        }
        for (int i = 0; i < n; ++i) {
            v[(iV + s[i])] = t[(iT + i)];
        }
        return v;
    }

    /**
     * The metric is used only when both sets have METR_M and refer to the same metric object;
     * otherwise the plain dot product applies. Both sets must have equal vector lengths.
     */
    public static Matrix MDot(JLinAlg.VectorSet vSet1, JLinAlg.VectorSet vSet2, Matrix m0) { Matrix m = null;
        if ((vSet1.sType.get(VectorSet.METR_M)) && (vSet2.sType.get(VectorSet.METR_M)) && 
          (vSet1.vMtr == vSet2.vMtr)) m = vSet1.vMtr;

        int m1 = vSet1.vLen;
        if (vSet1.vLen != vSet2.vLen)
        {
            System.err.println("Vector length mismatch in MDot");
            throw new UnsupportedOperationException("Vector length mismatch in MDot");
        }
        return JLinAlg.MDot(m1, vSet1.nVec, vSet1.vSet, vSet1.vShft, vSet2.nVec, vSet2.vSet, vSet2.vShft, m, m0);
    }

    public static Matrix MDot(int n, int nV1, double[][] vSet1, int[] vS1, int nV2, double[][] vSet2, int[] vS2, Matrix m)
    {
        return JLinAlg.MDot(n, nV1, vSet1, vS1, nV2, vSet2, vS2, m, null);
    }

    /**
     * Fills m0[i][k] with the metric dot product of vector i of the first set and vector k of the
     * second. When both arguments name the same arrays and count, a new result is created as
     * packed lower-triangular and symmetric, so entries (i,k) and (k,i) share one stored slot and
     * the second write stores the same value.
     */
    public static Matrix MDot(int n, int nV1, double[][] vSet1, int[] vS1, int nV2, double[][] vSet2, int[] vS2, Matrix mtr, Matrix m0)
    {
        if (m0 == null) {
            BitSet mType = null;
            if ((nV1 == nV2) && (vSet1 == vSet2) && (vS1 == vS2)) {
                mType = new BitSet(8);
                mType.set(Matrix.L_TRIA);
                mType.set(Matrix.SYMM_M);
            }
            m0 = new Matrix(nV1, nV2, mType);
        }
        boolean symm = (nV1 == nV2) && (vSet1 == vSet2) && (vS1 == vS2);
        for (int i = 0; i < nV1; ++i) {
            int k0 = symm ? i + 1 : 0;
            for (int k = 0; k < nV2; ++k) {
                m0.setElement(i, k, JLinAlg.VDot(n, vSet1[i], vS1[i], vSet2[k], vS2[k], mtr));
            }
        }
        return m0;
    }

    /**
     * Norm comes from the metric dot product; a negative squared norm, possible under a metric
     * that is not positive definite, is treated as 0. At or below limit the result is cleared and
     * false returned, otherwise res receives vec/norm, and res may be vec itself. Example: (3,4)
     * becomes (0.6,0.8) and returns true.
     */
    public static boolean VectNormalize(int n, double[] vec, int iVec, double[] res, int iRes, Matrix mtr, double limit) {
        double norm2 = JLinAlg.VDot(n, vec, iVec, vec, iVec, mtr);
        double norm = norm2 < 0.0D ? 0.0D : Math.sqrt(norm2);
        if (norm <= limit) {
            JLinAlg.VectClear(n, res, iRes);
            return false;
        }
        JLinAlg.VectScale(n, vec, iVec, 1.0D / norm, res, iRes);
        return true;
    }

    public static boolean VectNormalize(int n, double[] vec, int iVec, double[] res, int iRes, Matrix mtr)
    {
        return JLinAlg.VectNormalize(n, vec, iVec, res, iRes, mtr, 1.0E-008D);
    }

    public static boolean VectNormalize(int n, double[] vec, int iVec, double[] res, int iRes)
    {
        return JLinAlg.VectNormalize(n, vec, iVec, res, iRes, null, 1.0E-008D);
    }

    /**
     * Returns a new unit-length copy; a vector at or below the limit yields all zeros, and the
     * success flag is not reported.
     */
    public static double[] VectUnit(int n, double[] vec, int iVec, Matrix mtr) {
        double[] res = new double[n];
        JLinAlg.VectNormalize(n, vec, iVec, res, 0, mtr, 1.0E-008D);
        return res;
    }

    public static double VSum(double[] vec, boolean unxfm) {
        return JLinAlg.VSum(vec.length, vec, 0, unxfm);
    }

    /**
     * With unxfm the absolute values are summed: {1,-2} gives 3, while the plain sum gives -1.
     */
    public static double VSum(int n, double[] vec, int iV, boolean unxfm) {
        double res = 0.0D;
        if (unxfm) {
            for (int i = 0; i < n; ++i)
                res += Math.abs(vec[(iV + i)]);
        }
        else
            for (int i = 0; i < n; ++i)
                res += vec[(iV + i)];
        return res;
    }

    /**
     * Element-wise product c[i] = a[i]*b[i]; c may coincide with a or b because each entry is read
     * before it is written.
     */
    public static void VVMul(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC)
    {
        for (int i = 0; i < n; ++i)
            c[(iC + i)] = (a[(iA + i)] * b[(iB + i)]);
    }

    public static double[] VVMul(int n, double[] a, int iA, double[] b, int iB)
    {
        double[] res = new double[n];
        JLinAlg.VVMul(n, a, iA, b, iB, res, 0);
        return res;
    }

    public static double[] VVMul(double[] a, double[] b)
    {
        return JLinAlg.VVMul(Math.min(a.length, b.length), a, 0, b, 0);
    }

    /**
     * Fills the caller's c over the common length of a and b and returns it.
     */
    public static double[] VVMul(double[] a, double[] b, double[] c)
    {
        JLinAlg.VVMul(Math.min(a.length, b.length), a, 0, b, 0, c, 0);
        return c;
    }

    public static void VectClear(double[] vec) {
        JLinAlg.VectClear(vec.length, vec, 0);
    }

    public static void VectClear(int n, double[] vec, int iVec) {
        for (int i = 0; i < n; ++i)
            vec[(iVec + i)] = 0.0D;
    }

    /**
     * A null target is allocated with the source's length; otherwise only the common prefix is
     * copied.
     */
    public static double[] VectCopy(double[] source, double[] target)
    {
        if (target == null) {
            target = new double[source.length];
        }
        JLinAlg.VectCopy(Math.min(source.length, target.length), source, 0, target, 0);
        return target;
    }

    /**
     * Within one array the overlap-aware in-place move handles the copy; separate arrays go
     * through System.arraycopy.
     */
    public static void VectCopy(int n, double[] source, int iS, double[] target, int iT)
    {
        if (source == target)
            JLinAlg.VectCopy(n, source, iS, iT);
        else
            System.arraycopy(source, iS, target, iT, n);
    }

    public static double[] VectCopy(double[] source) {
        return JLinAlg.VectCopy(source.length, source, 0);
    }

    /**
     * Returns a new array holding size entries of source from iStb.
     */
    public static double[] VectCopy(int size, double[] source, int iStb)
    {
        double[] copy = new double[size];
        int iTrg = 0;
        for (int i = 0; i < size; ++i)
            copy[(iTrg + i)] = source[(iStb + i)];
        return copy;
    }

    /**
     * Moves a range inside one array; the loop direction keeps overlapping ranges intact. Moving
     * to a lower offset copies forward, moving to a higher one copies backward, so shifting
     * {1,2,3,_} by one to the right yields {1,1,2,3}.
     */
    public static void VectCopy(int size, double[] source, int iStb, int iTrg)
    {
        if (iStb == iTrg) {
            return;
        }
        if (iStb > iTrg) {
            for (int i = 0; i < size; ++i)
                source[(iTrg + i)] = source[(iStb + i)];
        }
        else {
            for (int i = size - 1; i >= 0; --i)
                source[(iTrg + i)] = source[(iStb + i)];
        }
    }

    public static double VectMaxComponent(double[] source, boolean doAbs) {
        return JLinAlg.VectMaxComponent(source.length, source, 0, doAbs);
    }

    /**
     * Reads source[iStb] before looping, so dim must be at least 1. With doAbs the largest
     * magnitude is returned as a non-negative value, not the signed component.
     */
    public static double VectMaxComponent(int dim, double[] source, int iStb, boolean doAbs) {
        double maxComp = source[iStb];
        if (doAbs) maxComp = Math.abs(source[iStb]);
        for (int i = 1; i < dim; ++i)
        {
            double compOfInterest;
            if (doAbs)
                compOfInterest = Math.abs(source[(iStb + i)]);
            else {
                compOfInterest = source[(iStb + i)];
            }
            maxComp = Math.max(maxComp, compOfInterest);
        }
        return maxComp;
    }

    public static double VectMinComponent(double[] source, boolean doAbs) {
        return JLinAlg.VectMinComponent(source.length, source, 0, doAbs);
    }

    /**
     * Mirror of VectMaxComponent with Math.min; same requirement that dim is at least 1.
     */
    public static double VectMinComponent(int dim, double[] source, int iStb, boolean doAbs) {
        double minComp = source[iStb];
        if (doAbs) minComp = Math.abs(source[iStb]);
        for (int i = 1; i < dim; ++i)
        {
            double compOfInterest;
            if (doAbs)
                compOfInterest = Math.abs(source[(iStb + i)]);
            else {
                compOfInterest = source[(iStb + i)];
            }
            minComp = Math.min(minComp, compOfInterest);
        }
        return minComp;
    }

    /**
     * Index is relative to iStb; dim below 1 returns 0, and ties keep the earliest index because
     * only a strictly greater value replaces the current one.
     */
    public static int VectMaxIndex(int dim, double[] source, int iStb, boolean doAbs) {
        if (dim < 1) {
            return 0;
        }
        double maxComp = source[iStb];
        int maxIdx = 0;
        if (doAbs) maxComp = Math.abs(source[iStb]);
        for (int i = 1; i < dim; ++i)
        {
            double compOfInterest;
            if (doAbs)
                compOfInterest = Math.abs(source[(iStb + i)]);
            else {
                compOfInterest = source[(iStb + i)];
            }
            if (maxComp < compOfInterest) {
                maxIdx = i;
                maxComp = compOfInterest;
            }
        }
        return maxIdx;
    }

    /**
     * Mirror of VectMaxIndex: strictly smaller values win, so ties keep the first index, and dim
     * below 1 returns 0.
     */
    public static int VectMinIndex(int dim, double[] source, int iStb, boolean doAbs) {
        if (dim < 1) {
            return 0;
        }
        double minComp = source[iStb];
        int minIdx = 0;
        if (doAbs) minComp = Math.abs(source[iStb]);
        for (int i = 1; i < dim; ++i)
        {
            double compOfInterest;
            if (doAbs)
                compOfInterest = Math.abs(source[(iStb + i)]);
            else {
                compOfInterest = source[(iStb + i)];
            }
            if (minComp > compOfInterest) {
                minIdx = i;
                minComp = compOfInterest;
            }
        }
        return minIdx;
    }

    /**
     * Scales row i1 of m1 into row i2 of m2; both rows are addressed as full row-major slices of
     * m1.nCols entries.
     */
    public static void VectScale(Matrix m1, int i1, double da, Matrix m2, int i2)
    {
        JLinAlg.VectScale(m1.nCols, m1.aVec, m1.pShft + i1 * m1.nCols, da, m2.aVec, m2.pShft + i2 * m2.nCols);
    }

    public static double[] VectScale(double[] source, double da)
    {
        return JLinAlg.VectScale(source, da, null);
    }

    /**
     * A null target gets a new array of the source's length.
     */
    public static double[] VectScale(double[] source, double da, double[] target)
    {
        int nComp = source.length;
        if (target == null) {
            target = new double[nComp];
        }
        return JLinAlg.VectScale(nComp, source, 0, da, target, 0);
    }

    public static double[] VectScale(int nComp, double[] source, int iSstb, double da)
    {
        double[] target = new double[nComp];
        JLinAlg.VectScale(nComp, source, iSstb, da, target, 0);
        return target;
    }

    /**
     * Writes target[iTstb+i] = da * source[iStb+i]; target may be the source array itself.
     */
    public static double[] VectScale(int nComp, double[] source, int iStb, double da, double[] target, int iTstb)
    {
        for (int i = 0; i < nComp; ++i)
            target[(iTstb + i)] = (da * source[(iStb + i)]);
        return target;
    }

    public static double[] VectAdd(double[] a, double[] b) {
        return JLinAlg.VectAdd(a, b, null);
    }

    /**
     * Length comes from a, so b and a supplied c must be at least as long as a.
     */
    public static double[] VectAdd(double[] a, double[] b, double[] c)
    {
        if (c == null) {
            c = new double[a.length];
        }
        return JLinAlg.VectAdd(a.length, a, 0, b, 0, c, 0);
    }

    public static double[] VectAdd(double[] a, double[] b, double[] c, BitSet sub)
    {
        if (c == null) {
            c = new double[a.length];
        }
        return JLinAlg.VectAdd(a.length, a, 0, b, 0, c, 0, sub);
    }

    public static double[] VectAdd(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC)
    {
        for (int i = 0; i < n; ++i)
            c[(iC + i)] = (a[(iA + i)] + b[(iB + i)]);
        return c;
    }

    /**
     * With a non-null sub only set bits below n are added; entries of c at unset bits keep their
     * previous values.
     */
    public static double[] VectAdd(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC, BitSet sub)
    {
        if (sub == null) {
            for (int i = 0; i < n; ++i)
                c[(iC + i)] = (a[(iA + i)] + b[(iB + i)]);
        }
        else {
            int i = 0;
            for (i = sub.nextSetBit(0); (i >= 0) && (i < n); i = sub.nextSetBit(i + 1)) {
                c[(iC + i)] = (a[(iA + i)] + b[(iB + i)]);
            }

        }

        return c;
    }

    /**
     * Result length is the longer input. When a is at least as long as b, the first b.length
     * entries hold a - b.
     */
    public static double[] vectSubtract(double[] a, double[] b) {
        int maxL = Math.max(a.length, b.length);
        double[] c = new double[maxL];
        if (a.length >= b.length) {
            JLinAlg.vectSubtract(b.length, a, 0, b, 0, c, 0);
        }
        else {
            // For a shorter a the result is built as 0 - b over the full length and then a is
            // added over its own length: a {1}, b {2,3} give {-1,-3}.
            JLinAlg.vectSubtract(maxL, c, 0, b, 0, c, 0);
            JLinAlg.VectAdd(a.length, a, 0, c, 0, c, 0);
        }
        return c;
    }

    /**
     * Writes a - b into the caller's c over the common length of a and b.
     */
    public static double[] vectSubtract(double[] a, double[] b, double[] c)
    {
        JLinAlg.vectSubtract(Math.min(a.length, b.length), a, 0, b, 0, c, 0);
        return c;
    }

    public static double[] vectSubtract(double[] a, double[] b, BitSet sub)
    {
        int maxL = Math.max(a.length, b.length);
        double[] c = new double[maxL];
        if (a.length >= b.length) {
            JLinAlg.vectSubtract(b.length, a, 0, b, 0, c, 0, sub);
        }
        else {
            JLinAlg.vectSubtract(maxL, c, 0, b, 0, c, 0, sub);
            JLinAlg.VectAdd(a.length, a, 0, c, 0, c, 0, sub);
        }
        return c;
    }

    public static double[] vectSubtract(double[] a, double[] b, double[] c, BitSet sub)
    {
        JLinAlg.vectSubtract(Math.min(a.length, b.length), a, 0, b, 0, c, 0, sub);
        return c;
    }

    public static double[] vectSubtract(int n, double[] a, int iA, double[] b, int iB)
    {
        return JLinAlg.vectSubtract(n, a, iA, b, iB, null, 0);
    }

    /**
     * A null c is allocated with n entries and iC is reset to 0, so the returned array is filled
     * from its start.
     */
    public static double[] vectSubtract(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC)
    {
        if (c == null) {
            c = new double[n];
            iC = 0;
        }

        for (int i = 0; i < n; ++i)
            c[(iC + i)] = (a[(iA + i)] - b[(iB + i)]);
        return c;
    }

    /**
     * With a non-null sub only set bits are subtracted and n bounds only the clearing; bits at or
     * above the arrays' ranges throw.
     */
    public static double[] vectSubtract(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC, BitSet sub)
    {
        if (c == null) {
            c = new double[n];
            iC = 0;
        }
        else if ((sub != null) && (c != a) && (c != b)) JLinAlg.VectClear(n, c, iC);

        if (sub == null) {
            for (int i = 0; i < n; ++i)
                c[(iC + i)] = (a[(iA + i)] - b[(iB + i)]);
        }
        else {
            int i = sub.nextSetBit(0);
            while (i >= 0) {
                c[(iC + i)] = (a[(iA + i)] - b[(iB + i)]);
                i = sub.nextSetBit(i + 1);
            }
        }

        return c;
    }

    public static double VectRMS(double[] vec) {
        return JLinAlg.VectRMS(vec.length, vec, 0);
    }

    /**
     * Root mean square, sqrt(sum of squares / n); {3,4} gives sqrt(12.5) ≈ 3.536, and n = 0 gives
     * NaN from 0/0.
     */
    public static double VectRMS(int n, double[] v, int shft)
    {
        return Math.sqrt(JLinAlg.VDot(n, v, shft, v, shft) / n);
    }

    /**
     * Prints the head line, then the n values on one stderr line, each formatted 8 wide with 4
     * decimals.
     */
    public static void VectPrint(String head, int n, double[] v, int shft)
    {
        System.err.println(head);
        for (int i = 0; i < n; ++i) {
            System.err.print(JLinAlg.formatNumber(8, 4, v[(shft + i)]));
        }
        System.err.println();
    }

    /**
     * c = a + da*b over the common length; past it, the longer input decides: the tail of a is
     * copied, or the tail of b is scaled by da. Example: a {1,2,3}, da 2, b {1} give {3,2,3}.
     */
    public static double[] VectScaleAndAdd(double[] a, double da, double[] b, double[] c)
    {
        int maxL = Math.max(a.length, b.length);
        if (c == null) {
            c = new double[maxL];
        }
        int minL = Math.min(a.length, b.length);
        c = JLinAlg.VectScaleAndAdd(minL, a, 0, da, b, 0, c, 0);
        if (minL != maxL) {
            if (a.length > b.length) JLinAlg.VectCopy(maxL - minL, a, minL, c, minL); else {
                c = JLinAlg.VectScale(maxL - minL, b, minL, da, c, minL);
            }
        }
        return c;
    }

    /**
     * Core scale-and-add v3 = v1 + da*v2; v3 may be v1, as the linear-combination routines rely
     * on. A null v3 gets n entries, so iV3 must then be 0.
     */
    public static double[] VectScaleAndAdd(int n, double[] v1, int iV1, double da, double[] v2, int iV2, double[] v3, int iV3)
    {
        if (v3 == null) {
            v3 = new double[n];
        }
        for (int i = 0; i < n; ++i)
            v3[(iV3 + i)] = (v1[(iV1 + i)] + da * v2[(iV2 + i)]);
        return v3;
    }

    /**
     * Computes m0 = m1 · m2 into a preallocated m0 through one of three paths selected by type
     * bits.
     */
    public static void mMMultiply(Matrix m1, Matrix m2, Matrix m0) {
        int nC = m2.nCols;
        int nR = m1.nRows;
        double[] vec = new double[m1.nCols];
        // Diagonal m1 times m2 only scales row i of m2 by the diagonal entry i. FULL_M is set on
        // every matrix built by setupFullMatrix, so this path covers any m2 built there.
        if ((m1.mType.get(Matrix.DIAG_M)) && (m2.mType.get(Matrix.FULL_M)))
        {
            for (int i = 0; i < m1.nCols; ++i) {
                int isrc = m2.pShft + m2.rowIndex(i);
                int idst = m0.pShft + m0.rowIndex(i);
                JLinAlg.VectScale(m2.nCols, m2.aVec, isrc, m1.getElement(i, i), m0.aVec, idst);
            }
        }
        else if ((!m0.mType.get(Matrix.U_TRIA)) && (!m0.mType.get(Matrix.L_TRIA)))
        {
            // General path: column k of m2 is extracted once and dotted with each row of m1, read
            // as a contiguous row-major slice, and the result is written row-major into m0.
            for (int k = 0; k < nC; ++k) {
                m2.getCol(k, vec, 0);
                for (int i = 0; i < nR; ++i) {
                    int ii = m1.pShft + i * m1.nCols;
                    int ij = m0.pShft + i * m0.nCols + k;
                    m0.aVec[ij] = JLinAlg.VDot(m1.nCols, m1.aVec, ii, vec, 0);
                }
            }
        }
        else
        {
            // Triangular m0 path: only entries with i ≤ k are computed, and SYMM_M is set so that
            // the packed slot also answers for (k,i). This matches the product only when it is
            // symmetric.
            double[] vec2 = new double[m1.nCols];
            m0.mType.set(Matrix.SYMM_M);
            for (int k = 0; k < nC; ++k) {
                m2.getCol(k, vec, 0);
                for (int i = 0; i <= k; ++i) {
                    m1.getRow(i, vec2, 0);
                    m0.setElement(i, k, JLinAlg.VDot(m2.nRows, vec2, 0, vec, 0));
                }
            }
        }
    }

    public static Matrix mMMultiply(Matrix m1, Matrix m2, BitSet mType)
    {
        int nC = m2.nCols;
        int nR = m1.nRows;
        // Result has m1's row count and m2's column count; setupFullMatrix forces a triangular or
        // diagonal mType to a square shape.
        Matrix m0 = new Matrix(nR, nC, mType);
        JLinAlg.mMMultiply(m1, m2, m0);
        return m0;
    }

    public static Matrix mMMultiply(Matrix m1, Matrix m2)
    {
        BitSet mType = new BitSet(8);
        // Product is marked FULL_M when either factor is.
        if ((m1.mType.get(Matrix.FULL_M)) || (m2.mType.get(Matrix.FULL_M))) {
            mType.set(Matrix.FULL_M);
        }
        return JLinAlg.mMMultiply(m1, m2, mType);
    }

    public static Matrix mtMMultiply(Matrix m1, Matrix m2) {
        return JLinAlg.mtMMultiply(m1, m2, new BitSet(8));
    }

    /**
     * Computes m1ᵀ · m2: entry (k,i) is column k of m1 dotted with column i of m2, so the result
     * is m1.nCols by m2.nCols.
     */
    public static Matrix mtMMultiply(Matrix m1, Matrix m2, BitSet mType)
    {
        int nCol = m1.nCols;
        int nC = m2.nCols;
        Matrix m0 = new Matrix(nCol, nC, mType);
        if ((m1.mType.get(Matrix.FULL_M)) || (m2.mType.get(Matrix.FULL_M))) {
            m0.mType.set(Matrix.FULL_M);
        }
        JLinAlg.mtMMultiply(m1, m2, m0);
        return m0;
    }

    public static void mtMMultiply(Matrix m1, Matrix m2, Matrix m0) {
        int nCol = m1.nCols;
        int nC = m2.nCols;
        // Triangular m0 receives only the (k,i) entries with i ≤ k and is marked symmetric, as
        // with a Gram matrix m1ᵀm1.
        if ((m0.mType.get(Matrix.U_TRIA)) || (m0.mType.get(Matrix.L_TRIA))) {
            double[] vec = new double[m1.nRows];
            double[] vec2 = new double[m2.nRows];
            m0.mType.set(Matrix.SYMM_M);
            for (int k = 0; k < nCol; ++k) {
                m1.getCol(k, vec, 0);
                for (int i = 0; i <= k; ++i) {
                    m2.getCol(i, vec2, 0);
                    m0.setElement(k, i, JLinAlg.VDot(vec, vec2));
                }
            }
        }
        else
        {
            double[] vec = new double[m1.nRows];
            double[] vec2 = new double[m2.nRows];

            for (int k = 0; k < nCol; ++k) {
                m1.getCol(k, vec, 0);
                for (int i = 0; i < nC; ++i) {
                    m2.getCol(i, vec2, 0);
                    // Full result written directly row-major at k*nCols + i.
                    m0.aVec[(m0.pShft + k * m0.nCols + i)] = JLinAlg.VDot(vec, vec2);
                }
            }
        }
    }

    /**
     * Computes m1 · m2ᵀ: entry (i,k) is row i of m1 dotted with row k of m2, giving m1.nRows by
     * m2.nRows.
     */
    public static Matrix mMtMultiply(Matrix m1, Matrix m2, BitSet mType) {
        int nR = m1.nRows;
        int nRt = m2.nRows;
        Matrix m0 = new Matrix(nR, nRt, mType);
        if ((m1.mType.get(Matrix.FULL_M)) || (m2.mType.get(Matrix.FULL_M))) {
            m0.mType.set(Matrix.FULL_M);
        }
        JLinAlg.mMtMultiply(m1, m2, m0);
        return m0;
    }

    public static Matrix mMtMultiply(Matrix m1, Matrix m2) {
        BitSet mType = new BitSet(8);
        if ((m1.mType.get(Matrix.FULL_M)) || (m2.mType.get(Matrix.FULL_M))) {
            mType.set(Matrix.FULL_M);
        }
        return mMtMultiply(m1, m2, mType);
    }

    public static void mMtMultiply(Matrix m1, Matrix m2, Matrix m0) {
        int nR = m1.nRows;
        int nRt = m2.nRows;
        // Triangular m0 path fills only k ≤ i and sets SYMM_M; matrixDiagonalize relies on this to
        // build M·Mᵀ as a packed symmetric matrix.
        if ((m0.mType.get(Matrix.U_TRIA)) || (m0.mType.get(Matrix.L_TRIA))) {
            m0.mType.set(Matrix.SYMM_M);
            for (int i = 0; i < nR; ++i)
                for (int k = 0; k <= i; ++k) {
                    m0.setElement(i, k, JLinAlg.VDot(m1, i, m2, k));
                }
        }
        else
        {
            for (int i = 0; i < nR; ++i)
                for (int k = 0; k < nRt; ++k) {
                    m0.aVec[(m0.pShft + i * m0.nCols + k)] = JLinAlg.VDot(m1, i, m2, k);
                }
        }
    }

    /**
     * Computes m1ᵀ · m2ᵀ: entry (k,i) is column k of m1 dotted with row i of m2, read as a
     * row-major slice, into a preallocated m0.
     */
    public static void mtMtMultiply(Matrix m1, Matrix m2, Matrix m0)
    {
        int nC = m1.nCols;
        int nRt = m2.nRows;
        double[] col = new double[m1.nRows];
        // Triangular m0 gets only i ≤ k, marked symmetric, as in the other product routines.
        if ((m0.mType.get(Matrix.U_TRIA)) || (m0.mType.get(Matrix.L_TRIA))) {
            m0.mType.set(Matrix.SYMM_M);
            for (int k = 0; k < nC; ++k) {
                m1.getCol(k, col, 0);
                for (int i = 0; i <= k; ++i) {
                    int jj = m2.pShft + i * m2.nCols;
                    m0.setElement(k, i, JLinAlg.VDot(m1.nRows, m2.aVec, jj, col, 0));
                }
            }
        }
        else
        {
            for (int k = 0; k < nC; ++k) {
                m1.getCol(k, col, 0);
                for (int i = 0; i < nRt; ++i) {
                    int jj = m2.pShft + i * m2.nCols;
                    m0.aVec[(m0.pShft + k * m0.nCols + i)] = JLinAlg.VDot(m1.nRows, m2.aVec, jj, col, 0);
                }
            }
        }
    }

    public static Matrix mtMtMultiply(Matrix m1, Matrix m2, BitSet mType) {
        int nC = m1.nCols;
        int nRt = m2.nRows;
        Matrix m0 = new Matrix(nC, nRt, mType);
        JLinAlg.mtMtMultiply(m1, m2, m0);
        return m0;
    }

    public static Matrix mtMtMultiply(Matrix m1, Matrix m2) {
        BitSet mType = new BitSet(8);
        if ((m1.mType.get(Matrix.FULL_M)) || (m2.mType.get(Matrix.FULL_M))) {
            mType.set(Matrix.FULL_M);
        }
        return JLinAlg.mtMtMultiply(m1, m2, mType);
    }

    /**
     * Computes v0 = m·v over at most nC columns, writing m.nRows entries of v0 from iV0; the path
     * depends on the storage layout.
     */
    public static double[] mVMultiply(Matrix m, double[] v, int nC, int iV, double[] v0, int iV0)
    {
        int nR = m.nRows;
        int effNC = Math.min(m.nCols, nC);
        // Diagonal storage reduces to an element-wise product of the stored diagonal with v.
        if (m.mType.get(Matrix.DIAG_M)) {
            JLinAlg.VVMul(effNC, m.aVec, m.pShft, v, iV, v0, iV0);
        }
        else if ((m.mType.get(Matrix.L_TRIA)) && (m.mType.get(Matrix.SYMM_M))) {
            int dim = Math.min(m.nCols, nR);
            JLinAlg.VectClear(nR, v0, iV0);
            int ii = 0;
            for (int i = 0; i < dim; ++i) {
                for (int j = 0; j < i; ++j) {
                    double tmp = m.aVec[(m.pShft + ii)];
                    v0[(iV0 + i)] += v[(iV + j)] * tmp;
                    v0[(iV0 + j)] += v[(iV + i)] * tmp;
                    ++ii;
                }
                double tmp = m.aVec[(m.pShft + ii)];
                v0[(iV0 + i)] += v[(iV + i)] * tmp;
                ++ii;
            }
        }
        else {
            double tmp = 0.0D;
            for (int i = 0; i < nR; ++i) {
                tmp = 0.0D;
                if (m.mType.get(Matrix.FULL_M))
                    if ((m.mType.get(Matrix.L_TRIA)) || (m.mType.get(Matrix.U_TRIA))) {
                        int jmin = 0; int jmax = m.nCols;
                        if (!m.mType.get(Matrix.SYMM_M)) {
                            if (m.mType.get(Matrix.U_TRIA)) jmin = i; else jmax = i + 1;
                        }
                        for (int j = jmin; j < jmax; ++j) {
                            tmp += m.getElement(i, j) * v[(iV + j)];
                        }
                    }
                    else {
                        // Full storage: row i is a contiguous row-major slice dotted with v over
                        // effNC entries.
                        tmp = JLinAlg.VDot(effNC, m.aVec, m.pShft + i * m.nCols, v, iV);
                    }
                v0[(iV0 + i)] = tmp;
            }
        }
        return v0;
    }

    public static double[] mVMultiply(Matrix m, double[] v, int iV)
    {
        double[] v0 = new double[m.nRows];
        return JLinAlg.mVMultiply(m, v, m.nCols, iV, v0, 0);
    }

    public static double[] mVMultiply(Matrix m, double[] v, int iV, double[] v0, int iV0)
    {
        return JLinAlg.mVMultiply(m, v, m.nCols, iV, v0, iV0);
    }

    /**
     * Element-wise a/b; entries where |b| is at most the limit are skipped, so c keeps what it
     * held there: 0 in a new array, or the numerator when c is a, as in miVMultiply.
     */
    public static double[] vectVectDivide(int n, double[] a, int iA, double[] b, int iB, double[] c, int iC)
    {
        if (c == null) {
            c = new double[n];
            iC = 0;
        }
        for (int i = 0; i < n; i++) {
            if (Math.abs(b[(iB + i)]) > 1.0E-008D)
                c[(iC + i)] = (a[(iA + i)] / b[(iB + i)]);
        }
        return c;
    }

    /**
     * Applies the pseudo-inverse through the stored decomposition; the result has mat.nCols
     * entries.
     */
    public static double[] miVMultiply(Matrix mat, double[] v, int iV)
    {
        return miVMultiply(mat, v, iV, new double[mat.nCols], 0);
    }

    public static double[] miVMultiply(Matrix mat, double[] v, int iV, double[] v0, int iV0)
    {
        // Diagonalizes on demand; afterwards v1 = aLEV·v, divided by the nRank retained
        // eigenvalues, is mapped back with aREVᵀ, giving aREVᵀ·diag(1/λ)·aLEV·v, the same product
        // getInverse builds.
        if (!mat.mType.get(Matrix.HAVE_D)) mat.diagonalize();
        double[] v1 = JLinAlg.mVMultiply(mat.aLEV, v, iV);
        v1 = JLinAlg.vectVectDivide(mat.nRank, v1, 0, mat.aEVa.aVec, mat.aEVa.pShft, v1, 0);
        return JLinAlg.mtVMultiply(mat.aREV, v1, 0, v0, iV0);
    }

    public static double[] mitVMultiply(Matrix mat, double[] vec, int iV)
    {
        return mitVMultiply(mat, vec, iV, new double[mat.nRows], 0);
    }

    /**
     * Transposed counterpart of miVMultiply: the roles of aLEV and aREV are swapped, and the
     * result has mat.nRows entries.
     */
    public static double[] mitVMultiply(Matrix mat, double[] vec, int iV, double[] v0, int iV0)
    {
        if (!mat.mType.get(Matrix.HAVE_D)) mat.diagonalize();
        double[] v1 = JLinAlg.mVMultiply(mat.aREV, vec, iV);
        v1 = JLinAlg.vectVectDivide(mat.nRank, v1, 0, mat.aEVa.aVec, mat.aEVa.pShft, v1, 0);
        return JLinAlg.mtVMultiply(mat.aLEV, v1, 0, v0, iV0);
    }

    public static double[] mVMultiply(Matrix m, double[] v) {
        return JLinAlg.mVMultiply(m, v, 0);
    }

    public static double[] mVMultiply(Matrix m, double[] v, double[] v0) {
        return JLinAlg.mVMultiply(m, v, 0, v0, 0);
    }

    public static double[] mtVMultiply(Matrix m, double[] v) {
        return JLinAlg.mtVMultiply(m, v, 0, null, 0);
    }

    public static double[] mtVMultiply(Matrix m, double[] v, double[] v0) {
        return JLinAlg.mtVMultiply(m, v, 0, v0, 0);
    }

    public static double[] mtVMultiply(Matrix m, double[] v, int iV) {
        return JLinAlg.mtVMultiply(m, v, iV, null, 0);
    }

    /**
     * mᵀ·v formed as a combination of m's rows weighted by v's entries, which requires full
     * row-major storage; a null v0 is allocated with m.nCols entries.
     */
    public static double[] mtVMultiply(Matrix m, double[] v, int iV, double[] v0, int iV0) {
        return JLinAlg.VLinComb(m.nCols, v, iV, m.nRows, m.aVec, m.pShft, v0, iV0);
    }

    /**
     * New matrix with the source's shape and type bits, then filled by the two-argument cpMatrix.
     */
    public static Matrix cpMatrix(Matrix source)
    {
        Matrix target = new Matrix(source.nRows, source.nCols, source.mType);
        JLinAlg.cpMatrix(source, target);
        return target;
    }

    public static void cpMatrix(Matrix source, Matrix target)
    {
        // Copying requires identical stored lengths; otherwise it prints to stderr and throws
        // UnsupportedOperationException.
        if (source.aLen == target.aLen) {
            JLinAlg.VectCopy(source.aLen, source.aVec, source.pShft, target.aVec, target.pShft);
            // Eigen data is copied only into eigen matrices the target already owns; when any of
            // the three is missing, the target's HAVE_D flag is cleared.
            if ((source.mType.get(Matrix.HAVE_D)) && ((target.aEVa == null) || (target.aLEV == null) || (target.aREV == null))) {
                target.mType.clear(Matrix.HAVE_D);
            }
            else if (source.mType.get(Matrix.HAVE_D)) {
                int shift = 0;
                if (target.aEVa != null) shift = target.aEVa.pShft;
                JLinAlg.VectCopy(source.aEVa.aLen, source.aEVa.aVec, source.aEVa.pShft, target.aEVa.aVec, shift);
                if (target.aLEV != null) shift = target.aLEV.pShft;
                JLinAlg.VectCopy(source.aLEV.aLen, source.aLEV.aVec, source.aLEV.pShft, target.aLEV.aVec, shift);
                if (target.aLEV != null) shift = target.aREV.pShft;
                JLinAlg.VectCopy(source.aREV.aLen, source.aREV.aVec, source.aREV.pShft, target.aREV.aVec, shift);
            }
            if (source.aMtr != null) {
                int shift = 0;
                if (target.aMtr != null) shift = target.aMtr.pShft;
                JLinAlg.VectCopy(source.aMtr.aLen, source.aMtr.aVec, source.aMtr.pShft, target.aMtr.aVec, shift);
            }
        }
        else {
            System.err.println("Length mismatch in cpMatrix");
            throw new UnsupportedOperationException("Length mismatch in cpMatrix");
        }
    }

    /**
     * Expands to a plain nRows × nCols array; every value goes through getElement, so packed
     * layouts are unpacked.
     */
    public static double[][] cpMatrixDB(Matrix source)
    {
        double[][] target = new double[source.nRows][source.nCols];
        JLinAlg.cpMatrix(source, target);
        return target;
    }

    public static void cpMatrix(Matrix source, double[][] ddTarget)
    {
        // Shape mismatches are only reported on stderr; a row shorter than nCols then fails with
        // an index exception.
        if (source.nRows != ddTarget.length) {
            System.err.println("Row count mismatch in cpMatrix");
        }

        for (int i = 0; i < source.nRows; ++i) {
            if (source.nCols != ddTarget[i].length) {
                System.err.println("Row length mismatch in cpMatrix");
            }

            for (int j = 0; j < source.nCols; ++j)
                ddTarget[i][j] = source.getElement(i, j);
        }
    }

    public static void SetRank(Matrix m)
    {
        JLinAlg.SetRank(m, m.zeroLimit);
    }

    /**
     * Drops near-zero eigenpairs. Eigenvalues are expected in ascending order (SortEigValVect);
     * rankEnd1 counts large values before the first small one, and counter ends one past the last
     * small value of that run. Example: diagonal {0, 0, 2, 5} gives rankEnd1 = 0 and counter = 2,
     * so rows 0 and 1 are removed from aEVa, aLEV and aREV, leaving {2,5} and nRank 2.
     */
    public static void SetRank(Matrix m, double limit) {
        if (m.aEVa == null) return;
        double zerolim = limit;
        int rr = m.aEVa.nRows;

        int rankEnd1 = 0;
        int counter = m.aEVa.nRows;

        // With {-5, 0, 3, 7} the loop sees -5 (rankEnd1 = 1), then 0 (counter = 2), and stops at
        // 3, so only the zero row is removed. Sizes are compared by absolute value.
        for (int i = 0; i < m.aEVa.nRows; ++i) {
            if (Math.abs(m.aEVa.getElement(i, i)) >= zerolim)
                if (i >= counter) break;
                else
                    ++rankEnd1;
            if (Math.abs(m.aEVa.getElement(i, i)) >= zerolim)
            {
                continue;
            }
            counter = i + 1;
        }

        rr = counter - rankEnd1;
        if (rr > 0) {
            m.aEVa.removeRows(rankEnd1, rr);
            if (m.aLEV != null) m.aLEV.removeRows(rankEnd1, rr);
            // When aREV and aLEV are the same object, as in the symmetric case, rows are removed
            // only once.
            if ((m.aREV != null) && 
              (m.aREV != m.aLEV)) m.aREV.removeRows(rankEnd1, rr);

        }

        m.nRank = m.aEVa.nRows;
        m.zeroLimit = zerolim;
    }

    /**
     * Keeps only the last nEig eigenpairs, which are the largest after the ascending sort: 5
     * values with nEig = 2 drop rows 0..2. An nEig at or above the count changes nothing.
     */
    public static void SetRank(Matrix m, int nEig) {
        if (m.aEVa == null) return;
        int rr = m.aEVa.nRows;

        int rankEnd0 = m.aEVa.nRows - nEig;
        int rankEnd1 = 0;
        rr = rankEnd0 - rankEnd1;
        if (rr > 0) {
            m.aEVa.removeRows(rankEnd1, rr);
            if (m.aLEV != null) m.aLEV.removeRows(rankEnd1, rr);
            if ((m.aREV != null) && 
              (m.aREV != m.aLEV)) m.aREV.removeRows(rankEnd1, rr);

        }

        m.nRank = m.aEVa.nRows;
    }

    /**
     * posDef=true delegates to the absolute-value version. Otherwise values are compared with
     * their sign, so negatives count as negligible: {-3, 0, 4} removes the first two rows and
     * keeps {4}.
     */
    public static void SetRank(Matrix m, double limit, boolean posDef) {
        if (posDef) {
            JLinAlg.SetRank(m, limit);
            return;
        }

        if (m.aEVa == null) return;
        double zerolim = limit;
        int rr = m.aEVa.nRows;

        int rankEnd1 = 0;
        int counter = m.aEVa.nRows;

        for (int i = 0; i < m.aEVa.nRows; ++i) {
            if (m.aEVa.getElement(i, i) > zerolim)
                if (i >= counter) break;
                else
                    ++rankEnd1;
            if (m.aEVa.getElement(i, i) <= zerolim)
            {
                counter = i + 1;
            }
        }
        rr = counter - rankEnd1;
        if (rr > 0) {
            m.aEVa.removeRows(rankEnd1, rr);
            if (m.aLEV != null) m.aLEV.removeRows(rankEnd1, rr);
            if ((m.aREV != null) && 
              (m.aREV != m.aLEV)) m.aREV.removeRows(rankEnd1, rr);

        }

        m.nRank = m.aEVa.nRows;
        m.zeroLimit = zerolim;
    }

    /**
     * Fills aEVa, aLEV and aREV for m; nothing is done when HAVE_D is already set. A symmetric m
     * is diagonalized directly with aREV sharing aLEV. Any other m goes through M·Mᵀ: its
     * eigenvalues are squared singular values, and the right vectors follow from the left ones.
     */
    public static void matrixDiagonalize(Matrix m, double rankTolerance, double regressionTolerance)
    {
        if (m.mType.get(Matrix.HAVE_D)) {
            return;
        }
        // Provisional rank; SetRank and the trimming at the end lower it.
        m.nRank = Math.min(m.nRows, m.nCols);

        boolean repeatCalc = true;

        double compEPS = 0.0D;
        while (repeatCalc) {
            if (m.mType.get(Matrix.SYMM_M)) {
                JLinAlg.matrixJacobiDiagonalize(m);
                // Sorting must come before aREV is pointed at aLEV: sortEigValVect.swap exchanges
                // rows in both, so with one shared object each swap would be applied twice and
                // cancel.
                JLinAlg.SortEigValVect(m);

                m.aREV = m.aLEV;

                JLinAlg.SetRank(m, rankTolerance);
                repeatCalc = false;
                continue;
            }

            // Non-symmetric case: diagonalize M*M^T, then derive the right vectors from the left ones
            BitSet mType = new BitSet(8);
            // The L_TRIA bit makes mMtMultiply compute only the lower half and mark the product
            // symmetric, so m2 is stored packed.
            mType.set(Matrix.L_TRIA);
            Matrix m2 = JLinAlg.mMtMultiply(m, m, mType);

            JLinAlg.matrixJacobiDiagonalize(m2);
            // M·Mᵀ is square with m.nRows rows, so this many eigenpairs exist before trimming.
            m.nRank = m2.nRows;

            // Existing eigen matrices of m are reused through cpMatrix, which requires matching
            // stored lengths; missing ones are created as copies of m2's.
            if (m.aLEV != null)
                JLinAlg.cpMatrix(m2.aLEV, m.aLEV);
            else {
                m.aLEV = JLinAlg.cpMatrix(m2.aLEV);
            }

            if (m.aEVa != null)
                JLinAlg.cpMatrix(m2.aEVa, m.aEVa);
            else {
                m.aEVa = JLinAlg.cpMatrix(m2.aEVa);
            }

            JLinAlg.SortEigValVect(m);
            JLinAlg.SetRank(m, rankTolerance);

            // Right vectors come from aLEV·m: each left vector u_i gives u_iᵀM = σ_i·v_iᵀ, and
            // Unitary rescales those rows to unit length.
            if (m.aREV != null)
                JLinAlg.mMMultiply(m.aLEV, m, m.aREV); 
            else m.aREV = JLinAlg.mMMultiply(m.aLEV, m);
            m.aREV.Unitary();

            repeatCalc = false;
            // For a square m the sign of each pair is fixed from the dot product of its left and
            // right vectors: a negative value flips the right vector and makes the eigenvalue
            // negative. A magnitude under regressionTolerance requests a repeat, and a tolerance
            // of 0 never does.
            if (m.nRows == m.nCols) {
                for (int ie = 0; (ie < m.aLEV.nRows) && 
                  (!repeatCalc); ++ie)
                {
                    // Square root of the M·Mᵀ eigenvalue, that is the singular value; abs guards
                    // against tiny negative rounding results.
                    double eigVal = Math.sqrt(Math.abs(m.aEVa.getElement(ie, ie)));
                    double ss = JLinAlg.VDot(m.aLEV, ie, m.aREV, ie);
                    repeatCalc = repeatCalc || 
                      (Math.abs(ss) < regressionTolerance);

                    if (ss < 0.0D) {
                        double ed = -1.0D;
                        JLinAlg.VectScale(m.aREV, ie, ed, m.aREV, ie);
                        eigVal = -eigVal;
                    }

                    m.aEVa.setElement(ie, ie, eigVal);
                }
            }
            else {
                // Non-square matrices keep plain singular values; no sign is assigned.
                for (int ie = 0; ie < m.aEVa.nRows; ++ie) {
                    double eigVal = Math.sqrt(Math.abs(m.aEVa.getElement(ie, ie)));
                    m.aEVa.setElement(ie, ie, eigVal);
                }
            }
            // Repeating replaces m in place by its symmetrized form (see Symmetrize). SYMM_M is
            // then set, so the next loop pass takes the symmetric branch.
            if (repeatCalc) {
                m.Symmetrize(0);
            }
            else {
                // Signs may have changed the order, so the pairs are sorted again and the rank is
                // rechecked.
                JLinAlg.SortEigValVect(m);
                JLinAlg.SetRank(m, rankTolerance);
            }
        }

        // HAVE_D is set only after the loop. Vector counts are clipped by lowering nRows directly,
        // without moving stored data, so all three agree on nRank.
        m.mType.set(Matrix.HAVE_D);
        if ((m.nRank != m.aREV.nRows) || (m.nRank != m.aLEV.nRows))
        {
            int n = Math.min(m.aLEV.nRows, m.aREV.nRows);
            n = Math.min(n, m.nRank);
            m.nRank = n;
            m.aLEV.nRows = n;
            m.aREV.nRows = n;
        }
    }

    /**
     * Sorts eigenpairs ascending by the diagonal of aEVa, moving the matching rows of aLEV and
     * aREV along; a failed check is only reported on stderr.
     */
    public static void SortEigValVect(Matrix m)
    {
        if ((m.aEVa == null) || (m.aEVa.nRows <= 0))
            return;
        JLinAlg.sortEigValVect elVSortable = new JLinAlg.sortEigValVect(m);
        JLinAlg.quickSort(0, m.aEVa.nRows - 1, elVSortable);
        if (!JLinAlg.isSorted(0, m.aEVa.nRows - 1, elVSortable))
            System.err.println("ERROR: SORT FAILED");
    }

    /**
     * Cyclic Jacobi eigen-decomposition of a square symmetric m. It works on a two-dimensional
     * copy, so m's own storage is not modified; eigenvalues collect on the diagonal of aEVa and
     * eigenvectors as rows of aLEV, created when missing. Only the upper triangle of the copy is
     * read and zeroed. A non-square m returns without changes.
     */
    public static void matrixJacobiDiagonalize(Matrix m)
    {
        double eps = Double.MIN_VALUE;
        int nRot = 0;
        if (m.nCols != m.nRows) {
            return;
        }
        int n = m.nCols;
        double[][] a = JLinAlg.cpMatrixDB(m);
        double[] b = new double[n];
        double[] z = new double[n];

        Matrix v;
        if (m.aLEV == null) {
            v = new Matrix(n, n);
            v.mType.set(Matrix.UNIT_M);
            m.aLEV = v;
        }
        else {
            v = m.aLEV;
            // A reused aLEV is cleared before the identity is written, so earlier eigenvectors
            // cannot survive.
            JLinAlg.VectClear(m.aLEV.aLen, m.aLEV.aVec, m.aLEV.pShft);
        }

        for (int ip = 0; ip < n; ++ip)
            v.setElement(ip, ip, 1.0D);
        Matrix d;
        if (m.aEVa == null) {
            BitSet mType = new BitSet(8);
            mType.set(Matrix.DIAG_M);
            d = new Matrix(n, n, mType);
            m.aEVa = d;
        }
        else {
            d = m.aEVa;
        }

        // b holds the diagonal at the start of a sweep and z the updates made during it; folding z
        // into b once per sweep keeps rounding in the running diagonal small.
        for (int ip = 0; ip < n; ++ip) {
            b[ip] = a[ip][ip];
            d.setElement(ip, ip, b[ip]);
        }

        // At most 50 sweeps; when they run out, the current approximation is left in place without
        // any signal.
        for (int i = 1; i <= 50; ++i) {
            double sm = 0.0D;
            for (int ip = 0; ip < n - 1; ++ip) {
                for (int iq = ip + 1; iq < n; ++iq) {
                    sm += Math.abs(a[ip][iq]);
                }
            }
            // sm is never negative, so the test passes only when every off-diagonal entry is
            // exactly zero.
            if (Math.abs(sm) < eps) {
                return;
            }
            double tresh;
            // During the first three sweeps only elements above 0.2·sm/n² are rotated, which
            // removes the large ones cheaply before full sweeps begin.
            if (i < 4)
                tresh = 0.2D * sm / (n * n);
            else {
                tresh = 0.0D;
            }
            for (int ip = 0; ip < n - 1; ++ip) {
                for (int iq = ip + 1; iq < n; ++iq) {
                    double g = 100.0D * Math.abs(a[ip][iq]);

                    double dptp = d.getElement(ip, ip);
                    double dptq = d.getElement(iq, iq);
                    // From the fifth sweep on, an element negligible next to both diagonal entries
                    // (adding 100 times it does not change them) is simply set to zero.
                    if ((i > 4) && (Math.abs(dptp) + g == Math.abs(dptp)) && (Math.abs(dptq) + g == Math.abs(dptq))) {
                        a[ip][iq] = 0.0D;
                    }
                    else if (Math.abs(a[ip][iq]) > tresh) {
                        double h = dptq - dptp;
                        double t;
                        // When h dwarfs the element, the tangent is approximated by a_pq/h,
                        // avoiding overflow in θ².
                        if (Math.abs(h) + g == Math.abs(h)) {
                            t = a[ip][iq] / h;
                        }
                        else
                        {
                            // θ = h/(2·a_pq); t is the smaller root of t² + 2θt − 1 = 0, which
                            // keeps the rotation angle at most 45°. Example: h = 0 gives t = 1, c
                            // = s = 1/√2.
                            double w = 0.5D * h / a[ip][iq];
                            t = 1.0D / (Math.abs(w) + Math.sqrt(1.0D + w * w));
                            if (w < 0.0D) t = -t;
                        }
                        double c = 1.0D / Math.sqrt(1.0D + t * t);
                        double s = t * c;
                        // tau = s/(1+c) lets rotate apply the update as small corrections instead
                        // of full c and s products.
                        double tau = s / (1.0D + c);
                        // The diagonal moves by t·a_pq in opposite directions, so the trace is
                        // preserved.
                        double abdupdate = t * a[ip][iq];
                        z[ip] -= abdupdate;
                        z[iq] += abdupdate;
                        d.setElement(ip, ip, dptp - abdupdate);
                        d.setElement(iq, iq, dptq + abdupdate);
                        a[ip][iq] = 0.0D;

                        // The three loops cover j before ip, between ip and iq, and after iq,
                        // addressing each pair only in the upper triangle, where the copy is kept.
                        for (int j = 0; j < ip; ++j) {
                            JLinAlg.rotate(a, j, ip, j, iq, tau, s);
                        }
                        for (int j = ip + 1; j < iq; ++j) {
                            JLinAlg.rotate(a, ip, j, j, iq, tau, s);
                        }
                        for (int j = iq + 1; j < n; ++j) {
                            JLinAlg.rotate(a, ip, j, iq, j, tau, s);
                        }
                        // Rotating rows ip and iq of v accumulates eigenvectors as rows, the
                        // orientation SortEigValVect and removeRows expect.
                        for (int j = 0; j < n; ++j) {
                            JLinAlg.rotate(v, ip, j, iq, j, tau, s);
                        }
                        ++nRot;
                    }
                }
            }
            for (int ip = 0; ip < n; ++ip) {
                b[ip] += z[ip];
                d.setElement(ip, ip, b[ip]);
                z[ip] = 0.0D;
            }
        }
    }

    /**
     * Rotates the pair (g,h) to (c·g − s·h, s·g + c·h), written with tau = s/(1+c) because g − s(h
     * + g·tau) simplifies exactly to c·g − s·h.
     */
    static void rotate(double[][] a, int i, int j, int k, int l, double tau, double s)
    {
        double g = a[i][j];
        double h = a[k][l];
        a[i][j] = (g - s * (h + g * tau));
        a[k][l] = (h + s * (g - h * tau));
    }

    /**
     * Same rotation on a matrix addressed as full row-major storage.
     */
    static void rotate(Matrix a, int i, int j, int k, int l, double tau, double s)
    {
        double g = a.aVec[(a.pShft + i * a.nCols + j)];
        double h = a.aVec[(a.pShft + k * a.nCols + l)];
        a.aVec[(a.pShft + i * a.nCols + j)] = (g - s * (h + g * tau));
        a.aVec[(a.pShft + k * a.nCols + l)] = (h + s * (g - h * tau));
    }

    static double[] OuterProduct3D(double[] a, int ia, double[] b, int ib)
    {
        return OuterProduct3D(a, ia, b, ib, null, 0);
    }

    /**
     * Computes the cross product a × b of two 3-component vectors. When c is null, or starts
     * exactly where a or b does, the result is built in a temporary array and copied afterwards,
     * so the inputs are not overwritten mid-calculation; other partial overlaps are not detected.
     * Example: (1,0,0) and (0,1,0) give (0,0,1).
     */
    static double[] OuterProduct3D(double[] a, int ia, double[] b, int ib, double[] c, int ic) { double[] d = c;
        int id = ic;
        boolean doCopy = false;
        if ((c == null) || ((c == a) && (ic == ia)) || ((c == b) && (ic == ib))) {
            doCopy = c != null;
            c = new double[3];
            ic = 0;
            if (!doCopy) {
                d = c;
                id = ic;
            }
        }
        c[ic] = (a[(ia + 1)] * b[(ib + 2)] - a[(ia + 2)] * b[(ib + 1)]);
        c[(ic + 1)] = (a[(ia + 2)] * b[ib] - a[ia] * b[(ib + 2)]);
        c[(ic + 2)] = (a[ia] * b[(ib + 1)] - a[(ia + 1)] * b[ib]);

        if (doCopy) {
            JLinAlg.VectCopy(3, c, ic, d, id);
            c = d;
            ic = id;
        }
        return c;
    }

    /**
     * True when no element in [start, end] is greater than its successor, which is ascending order
     * under isGreater.
     */
    public static boolean isSorted(int start, int end, JLinAlg.Sortable s0)
    {
        for (int i = start; i < end; ++i) {
            if (s0.isGreater(i, i + 1))
                return false;
        }
        return true;
    }

    /**
     * In-place quicksort over indices Lo..Hi through the Sortable interface. The pivot is tracked
     * by position, not by value, so when a swap moves it, MidPos follows it to its new index.
     */
    public static void quickSort(int Lo, int Hi, JLinAlg.Sortable s0) {
        int I = Lo; int J = Hi; int MidPos = (Lo + Hi) / 2;

        do
        {
            while (s0.isGreater(MidPos, I)) ++I;
            while (s0.isGreater(J, MidPos)) --J;
            if (I <= J) {
                if (I != J) {
                    s0.swap(I, J);
                    if (MidPos == I)
                        MidPos = J;
                    else if (MidPos == J) {
                        MidPos = I;
                    }
                }

                ++I;
                --J;
            }
        }
        while (I <= J);

        // Both partitions are sorted recursively, so the recursion depth grows with unbalanced
        // splits.
        if (Lo < J) quickSort(Lo, J, s0);
        if (I < Hi) quickSort(I, Hi, s0);
    }

    /**
     * Formats a number right-aligned to nLen characters with nDec decimals; NaN and infinities get
     * fixed strings. Example nLen = 8, nDec = 4: the pattern is "00.0000", and -0.5 becomes
     * "-00.5000", then "- 0.5000" after blanking, then " -0.5000" after the sign move. Values
     * needing more integer digits than the pattern widen the string.
     */
    public static String formatNumber(int nLen, int nDec, double fDouble)
    {
        if (Double.isNaN(fDouble)) return " NaN ";
        if (fDouble == Double.POSITIVE_INFINITY) return "+INF";
        if (fDouble == Double.NEGATIVE_INFINITY) return "-INF";
        // One character is kept for the sign, so the pattern has nLen−1 characters, but at least
        // 3.
        int IDLen = nLen - 1;
        if (nLen < 4)
            IDLen = 3;
        char[] IDesc = new char[IDLen];

        for (int i = 0; i < IDesc.length; ++i)
            IDesc[i] = '0';
        if (nDec < 0) nDec = 0;
        // nDec is clamped to [0, nLen−3] so that at least one integer digit and the point fit.
        if (nDec > nLen - 3) nDec = nLen - 3;
        if (nDec != 0) {
            IDesc[(IDesc.length - nDec - 1)] = '.';
        }
        DecimalFormat df = new DecimalFormat(String.valueOf(IDesc));
        // Positive values get a leading space in place of the minus sign, so both signs produce
        // equal widths.
        String nBuffer = (fDouble < 0.0D ? "" : " ") + df.format(fDouble);
        char[] tmp = nBuffer.toCharArray();
        if (tmp != null) {
            // blank out leading zeros, then move the minus sign next to the first digit
            int i = 1;
            while ((i < tmp.length - 2) && (tmp[i] == '0') && (tmp[(i + 1)] != '.'))
                tmp[(i++)] = ' ';
            int j = 0;
            while ((j < tmp.length - 1) && (tmp[j] == '-') && (tmp[(j + 1)] == ' ')) {
                tmp[j] = ' ';
                ++j;
                tmp[j] = '-';
            }
            nBuffer = String.valueOf(tmp);
        }

        return nBuffer;
    }

    /**
     * Incremental Gram-Schmidt basis with a fixed capacity. Besides the orthonormal vectors it
     * stores, per basis vector k, k+1 coefficients expressing it in the original added vectors, so
     * components in the basis can be converted back to weights of those originals.
     */
    public static class OrthogonalBasis
    {
        /**
         * Tolerance both for rejecting vectors that lie almost in the current span and for the
         * normalization after projection.
         */
        private double small = 1.0E-008D;
        private int maxNumberOfVectors = 0;
        private int numberOfVectors = 0;
        private double[][] basis = (double[][])null;
        private double[][] basisCoefficients = (double[][])null;
        /**
         * Scratch space: projection coefficients on the existing basis, plus the reciprocal length
         * of the vector being added in slot numberOfVectors.
         */
        double[] c = null;

        public OrthogonalBasis(int size) {
            this.maxNumberOfVectors = size;
            this.basis = new double[size][];
            this.basisCoefficients = new double[size][];
            this.c = new double[size];
        }

        public OrthogonalBasis(int size, double small)
        {
            this.maxNumberOfVectors = size;
            this.small = small;
            this.basis = new double[size][];
            this.basisCoefficients = new double[size][];
            this.c = new double[size];
        }

        /**
         * Rejects a vector when the basis is full, its length differs from the basis, it is zero,
         * or it lies within small of the current span. Otherwise it subtracts its projections,
         * normalizes, and records coefficients: b_k = (x/|x| − Σ c_i·b_i)/w, where w is the length
         * after subtraction. Example with basis {(1,0)} and x = (1,1): c_0 ≈ 0.7071, the remainder
         * (0,0.7071) gives b_1 = (0,1), and the coefficients {−1, 1} reproduce (1,1) − (1,0).
         */
        public boolean addVector(double[] vector)
        {
            if (((this.numberOfVectors > 0) && (vector.length != this.basis[0].length)) || (this.numberOfVectors == this.maxNumberOfVectors))
            {
                return false;
            }

            this.basis[this.numberOfVectors] = new double[vector.length];
            // Normalizes into the new slot first; with Double.MIN_VALUE as the limit only an
            // exactly zero vector fails.
            if (!JLinAlg.VectNormalize(vector.length, vector, 0, this.basis[this.numberOfVectors], 0, null, Double.MIN_VALUE))
            {
                return false;
            }

            for (int i = 0; i < this.numberOfVectors; i++) {
                this.c[i] = JLinAlg.VDot(this.basis[i], this.basis[this.numberOfVectors]);
            }

            // The norm of the coefficient vector is the length of the unit vector's projection on
            // the basis; if it lies within small of 1, nearly all of the vector is already in the
            // span.
            if (1.0D - Math.sqrt(JLinAlg.VDot(this.numberOfVectors, this.c, 0, this.c, 0)) < this.small) {
                return false;
            }

            for (int i = 0; i < this.numberOfVectors; i++) {
                JLinAlg.VectScaleAndAdd(this.basis[this.numberOfVectors], -this.c[i], this.basis[i], this.basis[this.numberOfVectors]);
            }

            // The reciprocal original length converts x/|x| back to x in the coefficient row.
            double len = JLinAlg.VLength(vector);
            if (len > 0.0D) {
                this.c[this.numberOfVectors] = (1.0D / len);
            }
            // Length taken before the final normalization; the coefficient row is divided by it to
            // match the normalized b_k.
            double wLen = JLinAlg.VLength(this.basis[this.numberOfVectors]);
            if (JLinAlg.VectNormalize(vector.length, this.basis[this.numberOfVectors], 0, this.basis[this.numberOfVectors], 0, null, this.small))
            {
                this.basisCoefficients[this.numberOfVectors] = new double[this.numberOfVectors + 1];

                // Substitutes each earlier b_i by its own coefficient row, so the new row is
                // expressed entirely in original vectors; VectScaleAndAdd leaves the final slot
                // untouched because row i is shorter.
                for (int i = 0; i < this.numberOfVectors; i++) {
                    JLinAlg.VectScaleAndAdd(this.basisCoefficients[this.numberOfVectors], -this.c[i], this.basisCoefficients[i], this.basisCoefficients[this.numberOfVectors]);
                }

                this.basisCoefficients[this.numberOfVectors][this.numberOfVectors] = this.c[this.numberOfVectors];
                JLinAlg.VectScale(this.basisCoefficients[this.numberOfVectors], 1.0D / wLen, this.basisCoefficients[this.numberOfVectors]);
                this.numberOfVectors += 1;
                return true;
            }

            return false;
        }

        /**
         * New outer array, but the inner arrays are the stored basis vectors themselves, so
         * writing into them changes the basis.
         */
        public double[][] getBasis() {
            double[][] base = new double[this.numberOfVectors][];
            for (int i = 0; i < base.length; i++) {
                base[i] = this.basis[i];
            }
            return base;
        }

        /**
         * Components are plain dot products with each basis vector; a longer dest is zero-padded.
         * The result is null when no vector has been added yet or the length differs; a dest
         * shorter than the basis throws.
         */
        public double[] getComponents(double[] vector, double[] dest)
        {
            if ((this.basis[0] != null) && (vector.length == this.basis[0].length))
            {
                if (dest == null) dest = new double[this.numberOfVectors];

                for (int i = 0; i < this.numberOfVectors; i++) {
                    dest[i] = JLinAlg.VDot(vector, this.basis[i]);
                }

                for (int i = this.numberOfVectors; i < dest.length; i++) {
                    dest[i] = 0.0D;
                }

                return dest;
            }

            return null;
        }

        /**
         * Sum of components[i]·basis[i] over min(components.length, capacity) slots, so components
         * must not be longer than the number of filled slots.
         */
        public double[] getVectorProjection(double[] components, double[] dest)
        {
            dest = JLinAlg.VLinComb(components, this.basis, dest);
            return dest;
        }

        /**
         * Converts basis components into weights of the originally added vectors using the stored
         * coefficient rows; the same length rule as getVectorProjection applies.
         */
        public double[] getComponentsOnOriginalVectors(double[] components, double[] dest)
        {
            dest = JLinAlg.VLinComb(components, this.basisCoefficients, dest);
            return dest;
        }

        /**
         * Restarts the basis and adds vectors in order, stopping at the first rejection; true only
         * when every vector was accepted.
         */
        public boolean setBasis(double[][] vectors)
        {
            this.numberOfVectors = 0;
            int i;
            for (i = 0; (i < vectors.length) && (addVector(vectors[i])); i++);
            return i == vectors.length;
        }

        /**
         * Only lowers the count; the stored arrays stay and are overwritten by the next addVector.
         */
        public boolean removeLastBasisVector()
        {
            if (this.numberOfVectors > 0) {
                this.numberOfVectors -= 1;
                return true;
            }
            return false;
        }
    }

    /**
     * Subspace spanned by differences between members of a VectorSubSet. Its vectors live in
     * coefficient space, one entry per vector of the underlying set, and LinComb and Components
     * translate between subspace coefficients and full vectors through that set.
     */
    public static class SubSpace
    {
        JLinAlg.VectorSubSet vSSet = null;
        JLinAlg.VectorSet vSet = null;

        /**
         * Bits: UNIT_V normalizes the subspace vectors, ORTH_V orthogonalizes them, SEQV_S takes
         * consecutive differences instead of differences from the first member, and DIAG_O is not
         * read by the shown code.
         */
        public BitSet sSType = null;
        public static final int lSSType = 4;
        public static final int UNIT_V = 0;
        public static final int ORTH_V = 1;
        public static final int SEQV_S = 2;
        public static final int DIAG_O = 3;

        /**
         * Defaults to unit-length, orthogonalized difference vectors.
         */
        public SubSpace(JLinAlg.VectorSubSet vS) { this.sSType = new BitSet(4);
            this.sSType.set(UNIT_V);
            this.sSType.set(ORTH_V);
            SetupSubSpace(vS, null, this.sSType); }

        /**
         * Uses the given set as is; with no type bits it is neither normalized nor orthogonalized
         * here.
         */
        public SubSpace(JLinAlg.VectorSubSet vS, JLinAlg.VectorSet vSet) {
            SetupSubSpace(vS, vSet, null);
        }

        public void SetupSubSpace(JLinAlg.VectorSubSet vS, JLinAlg.VectorSet vSet, BitSet sType)
        {
            this.sSType = sType;
            if (this.sSType == null) this.sSType = new BitSet(4);

            this.vSSet = vS;
            if (vSet == null) {
                // One vector fewer than the members of the subset, each with one entry per
                // underlying vector. The three-argument constructor installs the underlying set's
                // overlap matrix as this set's metric, so dot products of coefficient vectors
                // equal those of the vectors they combine; that overlap matrix must exist,
                // otherwise AddMetric throws.
                this.vSet = new JLinAlg.VectorSet(this.vSSet.nVec - 1, this.vSSet.vSet.nVec, this.vSSet.vSet.vOvr);
                if (this.vSet.sType.get(VectorSet.METR_M));
                int new1 = 0;

                for (int i = 0; i < this.vSet.nVec; ++i) {
                    // Each vector gets +1 at the position of a reference member and −1 at member
                    // i+1. The reference member is member 0, or member i under SEQV_S. Example:
                    // subset indices {0,2,3} give (1,0,−1,0) and (1,0,0,−1) by default.
                    int old2 = i + 1; if (this.sSType.get(SEQV_S)) new1 = i;
                    this.vSet.vSet[i][(this.vSet.vShft[i] + this.vSSet.vInd[old2])] = -1.0D;
                    this.vSet.vSet[i][(this.vSet.vShft[i] + this.vSSet.vInd[new1])] = 1.0D;
                }
            }
            else {
                this.vSet = vSet;
            }

            // Normalization runs before orthogonalization so the Gram-Schmidt coefficients are
            // projections of unit vectors.
            if (this.sSType.get(UNIT_V)) {
                this.vSet.NormalizeSet();
                this.vSet.sType.set(VectorSet.UNIT_V);
            }

            if (this.sSType.get(ORTH_V)) {
                this.vSet.sType.set(VectorSet.ORTH_V);
                // Orthogonalizes in place with limit 1e-4; dependent differences are dropped, so
                // vSet.nVec can shrink.
                SchmidtO();
            }
            else if (this.vSet.sType.get(VectorSet.UNIT_V)) {
                for (int i = 0; i < this.vSet.nVec; ++i)
                    this.vSet.Normalize(i);
            }
        }

        /**
         * Maps subspace coefficients to a full vector in two steps: first the coefficient-space
         * vector Σ aCoeff_i·s_i, then the combination of all underlying vectors weighted by it. A
         * supplied vec is cleared over the underlying vector length first.
         */
        public double[] LinComb(double[] aCoeff, int coeffShift, double[] vec, int vecShift)
        {
            int nv = this.vSSet.vSet.vLen;
            int dim = this.vSet.nVec;
            if (vec == null) {
                vec = new double[nv];
            }
            else {
                JLinAlg.VectClear(nv, vec, vecShift);
            }
            double[] mainCoeffs = new double[this.vSet.vLen];
            for (int i = 0; i < dim; ++i) {
                JLinAlg.VectScaleAndAdd(this.vSet.vLen, mainCoeffs, 0, aCoeff[(coeffShift + i)], this.vSet.vSet[i], this.vSet.vShft[i], mainCoeffs, 0);
            }

            for (int i = 0; i < this.vSet.vLen; ++i) {
                JLinAlg.VectScaleAndAdd(nv, vec, vecShift, mainCoeffs[i], this.vSSet.vSet.vSet[i], this.vSSet.vSet.vShft[i], vec, vecShift);
            }

            return vec;
        }

        /**
         * Orthogonalizes the subspace vectors in place; see VSchmidtO for how short vectors are
         * dropped.
         */
        public void SchmidtO() {
            JLinAlg.VSchmidtO(this.vSet, this.vSet, 1.0E-004D);
        }

        public double[] Components(double[] vec) {
            return Components(vec, 0, null, 0);
        }

        public double[] Components(double[] vec, int iStb) {
            return Components(vec, iStb, null, 0);
        }

        /**
         * Reverse of LinComb: vec is dotted with every underlying vector to get coefficient-space
         * values, which are then dotted with each subspace vector. Both steps use plain dot
         * products, without the metric.
         */
        public double[] Components(double[] vec, int iStb, double[] aCoeff, int coeffShift)
        {
            if (aCoeff == null) {
                aCoeff = new double[this.vSet.nVec];
            }

            double[] mainCoeffs = new double[this.vSSet.vSet.nVec];
            int mainShift = 0;

            for (int i = 0; i < this.vSSet.vSet.nVec; ++i) {
                mainCoeffs[i] = JLinAlg.VDot(this.vSSet.vSet.vLen, this.vSSet.vSet.vSet[i], this.vSSet.vSet.vShft[i], vec, iStb);
            }

            for (int i = 0; i < this.vSet.nVec; ++i) {
                aCoeff[i] = JLinAlg.VDot(this.vSet.vLen, this.vSet.vSet[i], this.vSet.vShft[i], mainCoeffs, mainShift);
            }

            return aCoeff;
        }
    }

    /**
     * Ordered selection of vectors from a VectorSet: position i refers to underlying vector
     * vInd[i], for the first nVec positions. The capacity of vInd is fixed, and adding to a full
     * selection recycles an existing underlying slot.
     */
    public static class VectorSubSet
    {
        JLinAlg.VectorSet vSet = null;
        int nVec = 0;
        int[] vInd = null;

        public VectorSubSet(JLinAlg.VectorSet vS, int dim, int[] vind) {
            SetupVectorSubSet(vS, dim, vind);
        }

        public VectorSubSet(JLinAlg.VectorSet vS, int dim) {
            // vInd is still null at this point, so the identity mapping is built.
            SetupVectorSubSet(vS, dim, this.vInd);
        }

        public void SetupVectorSubSet(JLinAlg.VectorSet vS, int dim, int[] vind) {
            this.vSet = vS;
            this.nVec = dim;
            // Without indices, positions map to underlying vectors 0..dim−1; the array is sized to
            // the set's count, leaving room to grow.
            if (vind == null) {
                vind = new int[this.vSet.nVec];
                for (int i = 0; i < this.nVec; ++i) vind[i] = i;
            }

            this.vInd = vind;
        }

        /**
         * Appends at the end; a full selection drops position 0 and reuses its underlying slot for
         * the new vector. Example: vInd {4,7,9} full becomes {7,9,4}, and the new data is written
         * into underlying vector 4.
         */
        public void AddVector(double[] vec, int iStb) {
            int addedInd = 0;
            if (this.nVec == this.vInd.length) {
                addedInd = this.vInd[0];
                this.nVec -= 1;
                for (int i = 0; i < this.nVec; ++i) this.vInd[i] = this.vInd[(i + 1)];
            }
            else {
                addedInd = this.vInd[this.nVec];
            }
            this.vInd[this.nVec] = addedInd;
            ChangeVector(this.nVec, vec, iStb);
            this.nVec += 1;
        }

        /**
         * Inserts at position 0; a full selection recycles the underlying slot of its last
         * position. Example: {4,7,9} full becomes {9,4,7}, with the new data in underlying vector
         * 9.
         */
        public void InsertVector(double[] vec, int iStb) {
            if (this.nVec == this.vInd.length)
                this.nVec -= 1;
            int addedInd = this.vInd[this.nVec];
            ++this.nVec;
            for (int i = this.nVec - 1; i > 0; --i) {
                this.vInd[i] = this.vInd[(i - 1)];
            }
            this.vInd[0] = addedInd;
            ChangeVector(0, vec, iStb);
        }

        /**
         * Position ind is translated through vInd, so the underlying set's normalization and
         * overlap updates apply.
         */
        public void ChangeVector(int ind, double[] vec, int iStb) {
            this.vSet.ChangeVector(this.vInd[ind], vec, iStb);
        }

        /**
         * Dot product of two selected vectors by position, served from the underlying set's
         * overlap cache when that exists.
         */
        public double vSetDot(int iV1, int iV2) {
            return this.vSet.vSetDot(this.vInd[iV1], this.vInd[iV2]);
        }

        public void vSetVectAdd(int iV, int len, double[] vec, int iStb) {
            this.vSet.vSetVectAdd(this.vInd[iV], len, vec, iStb);
        }

        public void vSetVectAdd(int iV, double[] vec) {
            int len = vec.length;
            this.vSet.vSetVectAdd(this.vInd[iV], len, vec, 0);
        }

        public void Normalize(int iV1, int iV2) {
            Normalize(this.vInd[iV1], this.vInd[iV2], 1.0E-008D);
        }

        public void Normalize(int iV, double limit)
        {
            Normalize(this.vInd[iV], this.vInd[iV], limit);
        }

        public void Normalize(int iV) {
            Normalize(this.vInd[iV], this.vInd[iV], 1.0E-008D);
        }

        /**
         * Takes underlying indices rather than positions; the other overloads translate positions
         * through vInd before calling it. Vector iV1 is normalized in place.
         */
        public void Normalize(int iV1, int iV2, double limit)
        {
            this.vSet.Normalize(iV1, iV1, limit);
        }

        /**
         * Returns a new unit-length copy of the selected vector without changing the stored one.
         */
        public double[] Unit(int iV) {
            return this.vSet.Unit(this.vInd[iV], 1.0E-008D);
        }

        public double[] Unit(int iV, double limit)
        {
            return this.vSet.Unit(this.vInd[iV], limit);
        }

        public void Print(String name) {
            System.err.println(name);
            for (int i = 0; i < this.nVec; ++i) {
                for (int j = 0; j < this.vSet.vLen; ++j) {
                    System.err.print(" " + this.vSet.vSet[this.vInd[i]][(this.vSet.vShft[this.vInd[i]] + j)]);
                }
                System.err.println();
            }
        }
    }

    /**
     * Fixed number of equal-length vectors, each addressed as (vSet[i], vShft[i]); by default all
     * share one contiguous block, vLen entries apart. Type bits: UNIT_V keeps vectors normalized
     * when they change, ORTH_V marks an orthogonalized set, METR_M computes dot products through
     * vMtr, and VOVR_M keeps a cached Gram matrix in vOvr.
     */
    public static class VectorSet
    {
        double[][] vSet = (double[][])null;
        int[] vShft = null;
        int nVec = 0;
        int vLen = 0;
        /**
         * vOvr is a packed symmetric matrix of pairwise dot products; vMtr is the metric applied
         * in every dot product when METR_M is set.
         */
        Matrix vOvr = null; Matrix vMtr = null;
        public BitSet sType = null;
        public static final int lType = 4;
        public static final int UNIT_V = 0;
        public static final int ORTH_V = 1;
        public static final int METR_M = 2;
        public static final int VOVR_M = 3;

        public VectorSet(int dim, int len, double[] vec, int iStb, BitSet sType, Matrix vOvr, Matrix vMtr) { CreateVectorSet(dim, len, vec, iStb, sType, vOvr, vMtr); }

        public VectorSet(int dim, int len, double[] vec, int iStb, BitSet sType) {
            CreateVectorSet(dim, len, vec, iStb, sType, null, null);
        }

        /**
         * Requests an overlap cache; a null vOvr makes one be built from the vectors.
         */
        public VectorSet(int dim, int len, double[] vec, int iStb, Matrix vOvr) {
            this.sType = new BitSet(4);
            this.sType.set(VOVR_M);
            CreateVectorSet(dim, len, vec, iStb, this.sType, vOvr, null);
        }

        public VectorSet(int dim, int len, double[] vec, int iStb) {
            CreateVectorSet(dim, len, vec, iStb, null, null, null);
        }

        public VectorSet(int dim, int len, Matrix vMtr) {
            CreateVectorSet(dim, len, null, 0, null, null, vMtr);
        }

        public VectorSet(int dim, int len) {
            CreateVectorSet(dim, len, null, 0, null, null, null);
        }

        public VectorSet(int dim, int len, BitSet sType) {
            CreateVectorSet(dim, len, null, 0, sType, null, null);
        }

        /**
         * A null vec takes storage from workingSpace, replacing iStb with the slice's offset. The
         * given sType BitSet is stored by reference, not copied, so it stays shared with the
         * caller, as VSchmidtO shares the source's bits with a new target.
         */
        public void CreateVectorSet(int dim, int len, double[] vec, int iStb, BitSet sType, Matrix vOvr, Matrix vMtr)
        {
            this.nVec = dim;
            this.vLen = len;
            this.vSet = new double[dim][];
            this.vShft = new int[dim];
            if (vec == null) {
                JLinAlg.workingSpace wPtr = new JLinAlg.workingSpace(this.nVec * this.vLen);
                vec = wPtr.wVec;
                iStb = wPtr.wPtr;
            }
            if (vec == null) throw new UnsupportedOperationException("No working area - impossible.");
            for (int i = 0; i < this.nVec; ++i) {
                this.vSet[i] = vec;
                this.vShft[i] = (iStb + i * this.vLen);
            }

            if (sType != null) this.sType = sType; else {
                this.sType = new BitSet(4);
            }
            // The metric is installed before the overlap so the initial Gram matrix is computed
            // with it.
            if (vMtr != null) AddMetric(vMtr);

            if ((this.sType.get(VOVR_M)) || (vOvr != null))
                AddOverlap(vOvr);
        }

        /**
         * METR_M is set before the null check; a missing metric prints to stderr and throws
         * UnsupportedOperationException.
         */
        public void AddMetric(Matrix vMtr)
        {
            this.sType.set(METR_M);
            this.vMtr = vMtr;
            if (this.vMtr == null) {
                System.err.println("Required metric tensor is missing in VectorSet.");
                throw new UnsupportedOperationException("Required metric tensor is missing in VectorSet.");
            }
        }

        public void AddOverlap() {
            AddOverlap(null);
        }

        /**
         * A supplied overlap matrix is used without recomputation; with none, a packed symmetric
         * matrix sized to the slot count is built and filled.
         */
        public void AddOverlap(Matrix vOvr)
        {
            this.sType.set(VOVR_M);
            this.vOvr = vOvr;
            if (this.vOvr == null) {
                BitSet mType = new BitSet(8);
                mType.set(Matrix.L_TRIA);
                mType.set(Matrix.SYMM_M);
                this.vOvr = new Matrix(this.vSet.length, this.vSet.length, mType);
                UpdateOverlap();
            }
        }

        public void UpdateOverlap() {
            UpdateOverlap(0, this.nVec);
        }

        /**
         * A negative target refreshes the whole lower triangle; otherwise only the entries of
         * vector target against every vector are updated, and symmetric storage makes (target,i)
         * also answer (i,target).
         */
        public void UpdateOverlap(int target)
        {
            if (this.vOvr == null)
                AddOverlap();
            else if (target < 0) {
                for (int i = 0; i < this.nVec; ++i)
                    for (int j = 0; j <= i; ++j)
                        this.vOvr.setElement(i, j, vSetDot0(i, j));
            }
            else {
                for (int i = 0; i < this.nVec; ++i)
                    this.vOvr.setElement(target, i, vSetDot0(target, i));
            }
        }

        /**
         * Recomputes rows minT..maxT−1 of the lower triangle; when no cache exists, it builds the
         * complete one instead.
         */
        public void UpdateOverlap(int minT, int maxT)
        {
            if (this.vOvr == null) {
                AddOverlap();
                return;
            }
            for (int i = minT; i < maxT; ++i)
                for (int j = 0; j <= i; ++j)
                    this.vOvr.setElement(i, j, vSetDot0(i, j));
        }

        public void ChangeVector(int ind, double[] vec)
        {
            ChangeVector(ind, vec, 0);
        }

        /**
         * An empty slot adopts the caller's array and offset by reference instead of copying;
         * otherwise the data is copied into existing storage. Normalization runs before the
         * overlap refresh so the cache reflects the stored, normalized vector.
         */
        public void ChangeVector(int tInd, double[] vec, int iStb) {
            if (this.vSet[tInd] == null) {
                this.vSet[tInd] = vec; this.vShft[tInd] = iStb;
            }
            else
            {
                JLinAlg.VectCopy(this.vLen, vec, iStb, this.vSet[tInd], this.vShft[tInd]);
            }

            if (this.sType.get(UNIT_V)) Normalize(tInd);

            if (this.sType.get(VOVR_M))
                UpdateOverlap(tInd);
        }

        /**
         * Uses the cached Gram entry when present. The cache stays correct only if vectors change
         * through ChangeVector, vSetVectAdd or Normalize; direct writes into the arrays bypass the
         * refresh.
         */
        public double vSetDot(int iV1, int iV2)
        {
            if ((!this.sType.get(VOVR_M)) || (this.vOvr == null))
            {
                if (this.sType.get(METR_M)) {
                    return JLinAlg.VDot(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2], this.vMtr);
                }
                return JLinAlg.VDot(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2]);
            }return this.vOvr.getElement(iV1, iV2);
        }

        /**
         * Computes the dot product directly, without the cache; this is what fills the cache.
         */
        public double vSetDot0(int iV1, int iV2)
        {
            if (this.sType.get(METR_M)) {
                return JLinAlg.VDot(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2], this.vMtr);
            }
            return JLinAlg.VDot(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2]);
        }

        /**
         * Adds vec into vector iV over at most vLen entries; UNIT_V does not trigger
         * renormalization here.
         */
        public void vSetVectAdd(int iV, int len, double[] vec, int iStb)
        {
            len = Math.min(this.vLen, len);
            JLinAlg.VectAdd(len, this.vSet[iV], this.vShft[iV], vec, iStb, this.vSet[iV], this.vShft[iV]);

            if (this.sType.get(VOVR_M))
                UpdateOverlap(iV);
        }

        public void Normalize(int iV1, int iV2)
        {
            Normalize(iV1, iV2, 1.0E-008D);
        }

        public void Normalize(int iV, double limit)
        {
            Normalize(iV, iV, limit);
        }

        public void Normalize(int iV)
        {
            Normalize(iV, iV, 1.0E-008D);
        }

        /**
         * Writes the unit version of vector iV1 into vector iV2's storage; a vector at or below
         * limit becomes all zeros. The overlap entries of iV2 are then refreshed.
         */
        public void Normalize(int iV1, int iV2, double limit)
        {
            if (this.sType.get(METR_M))
                JLinAlg.VectNormalize(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2], this.vMtr, limit);
            else {
                JLinAlg.VectNormalize(this.vLen, this.vSet[iV1], this.vShft[iV1], this.vSet[iV2], this.vShft[iV2], null, limit);
            }

            if (this.sType.get(VOVR_M))
                UpdateOverlap(iV2);
        }

        /**
         * Does nothing once UNIT_V is set, which assumes every later change kept the vectors
         * normalized.
         */
        public void NormalizeSet(double limit)
        {
            if (!this.sType.get(UNIT_V))
                for (int i = 0; i < this.nVec; ++i)
                    Normalize(i, i, limit);
            this.sType.set(UNIT_V);
        }

        public void NormalizeSet()
        {
            NormalizeSet(1.0E-008D);
        }

        public double[] Unit(int iV) {
            return Unit(iV, 1.0E-008D);
        }

        public double[] Unit(int iV, double limit)
        {
            double[] vec = new double[this.vLen];
            Unit(iV, vec, 0, limit);
            return vec;
        }

        /**
         * Writes the unit version into the caller's array without changing the set.
         */
        public void Unit(int iV, double[] vec, int iTrg, double limit) {
            if (this.sType.get(METR_M))
                JLinAlg.VectNormalize(this.vLen, this.vSet[iV], this.vShft[iV], vec, iTrg, this.vMtr, limit);
            else
                JLinAlg.VectNormalize(this.vLen, this.vSet[iV], this.vShft[iV], vec, iTrg, null, limit);
        }

        /**
         * Prints each vector on its own stderr line.
         */
        public void Print(String name)
        {
            System.err.println(name);
            for (int i = 0; i < this.nVec; ++i) {
                for (int j = 0; j < this.vLen; ++j) {
                    System.err.print(" " + this.vSet[i][(this.vShft[i] + j)]);
                }
                System.err.println();
            }
        }
    }

    /**
     * Dense matrix in one flat array from pShft, laid out according to mType. Full storage is
     * row-major (r·nCols + c), L_TRIA packs the lower triangle by rows, U_TRIA packs the upper
     * triangle by rows, and DIAG_M stores only the diagonal; SYMM_M on a triangular layout makes
     * the missing half mirror the stored one. After diagonalization aEVa is a diagonal matrix of
     * eigenvalues with nRank retained, and aLEV and aREV hold the left and right vectors as rows.
     */
    public static class Matrix
        implements Serializable
    {
        private static final long serialVersionUID = 6081259919527615070L;
        /**
         * Default limit for rank trimming, row normalization and inversion when no limit is given.
         */
        double zeroLimit = 0.0000000001D;
        public double[] aVec = null;
        public int[] aInd = null;
        /**
         * Metric attached by the constructors that take a Matrix; setupFullMatrix sets METR_M
         * along with it.
         */
        public Matrix aMtr = null;
        public Matrix aLEV = null;
        public Matrix aREV = null;
        public Matrix aEVa = null;
        public Matrix oMat = null;
        public int nCols = 0;
        public int nRows = 0;
        /**
         * Number of stored values; for packed layouts smaller than nRows·nCols, e.g. 10 for a 4×4
         * triangle.
         */
        public int aLen = 0;
        public int pShft = 0;
        public int nRank = 0;

        /**
         * HAVE_D marks the eigen fields as valid; setElement and setRow clear it.
         */
        public BitSet mType = null;
        public static final int lType = 8;
        public static final int FULL_M = 0;
        public static final int SYMM_M = 1;
        public static final int L_TRIA = 2;
        public static final int U_TRIA = 3;
        public static final int DIAG_M = 4;
        public static final int UNIT_M = 5; public static final int METR_M = 6; public static final int HAVE_D = 7;

        /**
         * Row count is vec.length / nCols with integer division, so leftover values are ignored: 7
         * values with 3 columns give 2 rows.
         */
        public Matrix(double[] vec, int nCols)
        {
            BitSet aType = new BitSet(8);
            setupFullMatrix(vec, vec.length / nCols, nCols, 0, null, aType);
        }

        /**
         * Note the argument order: columns before rows.
         */
        public Matrix(double[] vec, int nCols, int nRows, int iStb)
        {
            BitSet aType = new BitSet(8);
            setupFullMatrix(vec, nRows, nCols, iStb, null, aType);
        }

        public Matrix(double[] vec, int nCols, Matrix m) {
            BitSet aType = new BitSet(8);
            setupFullMatrix(vec, vec.length / nCols, nCols, 0, m, aType);
        }

        public Matrix(double[] vec, int nCols, int nRows, int iStb, Matrix m) {
            BitSet aType = new BitSet(8);
            setupFullMatrix(vec, nRows, nCols, iStb, m, aType);
        }

        /**
         * Diagonal matrix with the given values as its diagonal; the array is used, not copied.
         */
        public Matrix(double[] vec) {
            BitSet aType = new BitSet(8);
            aType.set(DIAG_M);
            setupFullMatrix(vec, vec.length, vec.length, 0, null, aType);
        }

        public Matrix(int nRows, int nCols) {
            setupFullMatrix(null, nRows, nCols, 0, null, null);
        }

        public Matrix(int nRows, int nCols, BitSet mType) {
            setupFullMatrix(null, nRows, nCols, 0, null, mType);
        }

        /**
         * Ragged rows are padded with zeros to the longest row.
         */
        public Matrix(double[][] ddMatrix)
        {
            storeDDMatrix(ddMatrix, 0, new BitSet(8));
        }

        /**
         * Populates this matrix from text through StringConversionUtility, handing it the object
         * wrapped in a GuardedObject.
         */
        public Matrix(String str) {
            StringConversionUtility.fromString(new GuardedObject(this, new AllPermission()), str);
        }

        public String toString() {
            return StringConversionUtility.toString(new GuardedObject(this, new AllPermission()));
        }

        /**
         * pShft is still 0 during construction, so the row-major offsets written here match the
         * offset 0 passed to setupFullMatrix.
         */
        void storeDDMatrix(double[][] ddMatrix, int vIndex, BitSet mType)
        {
            int nRows = ddMatrix.length;
            int nCols = 0;
            for (int i = 0; i < ddMatrix.length; ++i) {
                nCols = Math.max(ddMatrix[i].length, nCols);
            }
            double[] vec = new double[nRows * nCols];
            for (int i = 0; i < ddMatrix.length; ++i)
                for (int j = 0; j < ddMatrix[i].length; ++j)
                    vec[(this.pShft + i * nCols + j)] = ddMatrix[i][j];
            setupFullMatrix(vec, nRows, nCols, 0, null, mType);
        }

        /**
         * A zero dimension copies the other one, so (n,0) gives n×n. Triangular and diagonal types
         * are forced square to the smaller dimension and sized accordingly: 4×4 gives aLen 10 for
         * a triangle and 4 for a diagonal. A supplied vec is used by reference at iStb; otherwise
         * a zeroed array at offset 0 is allocated. The type bits are cloned, so the caller's
         * BitSet is not shared.
         */
        void setupFullMatrix(double[] vec, int nRows, int nCols, int iStb, Matrix m, BitSet aType)
        {
            if (nCols == 0) nCols = nRows;
            if (nRows == 0) nRows = nCols;
            if (aType != null) this.mType = ((BitSet)aType.clone());
            else {
                this.mType = new BitSet(8);
            }
            this.mType.set(FULL_M);
            this.nRows = nRows;
            this.nCols = nCols;

            int effV = 0;

            this.aVec = vec;
            this.pShft = (vec == null) ? 0 : iStb;
            if ((this.mType.get(L_TRIA)) || (this.mType.get(U_TRIA)))
            {
                this.nRows = Math.min(this.nRows, this.nCols);
                this.nCols = this.nRows;
                effV = this.nCols * (this.nCols + 1) / 2;
            }
            else if (this.mType.get(DIAG_M))
            {
                this.nRows = Math.min(this.nRows, this.nCols);
                this.nCols = this.nRows;
                effV = this.nCols;
            }
            else {
                effV = this.nRows * this.nCols;
            }
            this.aLen = effV;
            if (this.aVec == null)
                this.aVec = new double[effV];
            if (m != null) { this.mType.set(METR_M);
                this.aMtr = m; }
        }

        /**
         * Positions the layout does not store return NaN: off-diagonal entries of a diagonal
         * matrix, or the missing half of a non-symmetric triangle. Symmetric triangles answer both
         * halves from one stored slot.
         */
        public double getElement(int i, int j) {
            double m_val = Double.NaN;
            if (this.mType.get(FULL_M))
                if (this.mType.get(DIAG_M)) {
                    if (i == j)
                        m_val = this.aVec[(this.pShft + i)];
                }
                else if (this.mType.get(L_TRIA)) {
                    if ((this.mType.get(SYMM_M)) || (i >= j))
                        m_val = this.aVec[(this.pShft + lIndex(i, j))];
                }
                else if (this.mType.get(U_TRIA)) {
                    if ((this.mType.get(SYMM_M)) || (i <= j))
                        if ((this.mType.get(SYMM_M)) || (j >= i))
                            m_val = this.aVec[(this.pShft + uIndex(i, j))];
                }
                else {
                    m_val = this.aVec[(this.pShft + i * this.nCols + j)];
                }
            return m_val;
        }

        public double[] getRow(int i) {
            double[] row = new double[this.nCols];

            getRow(i, row, 0);
            return row;
        }

        /**
         * Triangular rows are assembled through getElement, with the part outside a non-symmetric
         * triangle cleared first. Diagonal rows hold one non-zero entry, and full rows are copied
         * as a contiguous slice.
         */
        public void getRow(int i, double[] vec, int iStb) {
            if (this.mType.get(FULL_M)) {
                if ((this.mType.get(U_TRIA)) || (this.mType.get(L_TRIA))) {
                    int jmin = 0; int jmax = this.nCols;
                    if (!this.mType.get(SYMM_M)) {
                        if (this.mType.get(U_TRIA)) { jmin = i; JLinAlg.VectClear(i + 1, vec, iStb); }
                        else { jmax = i + 1; JLinAlg.VectClear(this.nCols - jmax, vec, iStb + jmax); }

                    }

                    for (int j = jmin; j < jmax; ++j)
                        vec[j] = getElement(i, j);
                }
                else
                {
                    if (this.mType.get(DIAG_M)) {
                        JLinAlg.VectClear(this.nCols, vec, iStb); vec[i] = this.aVec[(this.pShft + i)]; } else {
                        JLinAlg.VectCopy(this.nCols, this.aVec, this.pShft + rowIndex(i), vec, iStb);
                    }
                }
            }
        }

        public double[] getCol(int j)
        {
            double[] col = new double[this.nRows];

            getCol(j, col, 0);
            return col;
        }

        /**
         * Column counterpart of getRow: a lower triangle's column j is non-zero only for rows i ≥
         * j, an upper triangle's only for i ≤ j; full columns are read element by element.
         */
        public void getCol(int j, double[] vec, int iStb) {
            if (this.mType.get(FULL_M)) {
                if ((this.mType.get(U_TRIA)) || (this.mType.get(L_TRIA))) {
                    int imin = 0; int imax = this.nCols;
                    if (!this.mType.get(SYMM_M)) {
                        if (this.mType.get(L_TRIA)) { imin = j; JLinAlg.VectClear(j + 1, vec, iStb); }
                        else { imax = j + 1; JLinAlg.VectClear(this.nCols - imax, vec, iStb + imax); }

                    }

                    for (int i = imin; i < imax; ++i)
                        vec[i] = getElement(i, j);
                }
                else
                {
                    if (this.mType.get(DIAG_M)) {
                        JLinAlg.VectClear(this.nCols, vec, iStb); vec[j] = this.aVec[(this.pShft + j)]; } else
                        for (int i = 0; i < this.nRows; ++i)
                            vec[i] = getElement(i, j);
                }
            }
        }

        /**
         * Writes to positions the layout does not store are silently dropped, e.g. (0,1) of a
         * diagonal matrix. HAVE_D is cleared even then, so any setElement call invalidates the
         * decomposition.
         */
        public void setElement(int i, int j, double value)
        {
            if (this.mType.get(FULL_M)) {
                if (this.mType.get(DIAG_M)) {
                    if (i == j)
                        this.aVec[(this.pShft + i)] = value;
                }
                else if (this.mType.get(L_TRIA)) {
                    if ((this.mType.get(SYMM_M)) || (i >= j))
                        this.aVec[(this.pShft + lIndex(i, j))] = value;
                }
                else if (this.mType.get(U_TRIA)) {
                    if ((this.mType.get(SYMM_M)) || (j >= i))
                        this.aVec[(this.pShft + uIndex(i, j))] = value;
                }
                else
                {
                    this.aVec[(this.pShft + i * this.nCols + j)] = value;
                }
            }
            this.mType.clear(HAVE_D);
        }

        /**
         * Copies only the stored part of row i: columns 0..i for lower, i..nCols−1 for upper, and
         * just entry i for a diagonal.
         */
        public void setRow(int i, double[] vec, int iStb) {
            if (this.mType.get(FULL_M))
            {
                if (this.mType.get(DIAG_M)) {
                    this.aVec[(this.pShft + i)] = vec[(iStb + i)];
                } else if (this.mType.get(L_TRIA)) {
                    for (int j = 0; j <= i; ++j)
                        this.aVec[(this.pShft + lIndex(i, j))] = vec[(iStb + j)];
                }
                else if (this.mType.get(U_TRIA)) {
                    for (int j = i; j < this.nCols; ++j)
                        this.aVec[(this.pShft + uIndex(i, j))] = vec[(iStb + j)];
                }
                else
                {
                    JLinAlg.VectCopy(this.nCols, vec, iStb, this.aVec, this.pShft + rowIndex(i));
                }
            }
            this.mType.clear(HAVE_D);
        }

        /**
         * Start of row r relative to pShft: r·nCols for full storage, r for a diagonal, and
         * r(r+1)/2 for a packed lower triangle.
         */
        public int rowIndex(int r) {
            if (this.mType.get(L_TRIA)) return lIndex(r, 0);
            if (this.mType.get(U_TRIA)) return uIndex(r, 0);
            if (this.mType.get(DIAG_M)) return r;
            return r * this.nCols;
        }

        /**
         * One past the last stored value, used by removeRows and insertRows as the end of the
         * occupied range: nRows·nCols for full storage and nRows for a diagonal.
         */
        public int endIndex()
        {
            int r;
            if (this.mType.get(L_TRIA)) {
                r = lIndex(this.nRows, this.nRows);
            } else if (this.mType.get(U_TRIA)) {
                r = uIndex(this.nRows, this.nRows);
            }
            else if (this.mType.get(DIAG_M)) {
                r = this.nRows - 1;
            }
            else {
                int r0 = this.nRows; int c0 = this.nCols;
                r = r0 * c0 - 1;
            }
            return r + 1;
        }

        /**
         * Maps (r,c) and (c,r) to the same packed lower slot r0(r0+1)/2 + c0: both (1,2) and (2,1)
         * give 4.
         */
        private static int lIndex(int r, int c)
        {
            int r0 = Math.max(r, c); int c0 = Math.min(r, c);
            return r0 * (r0 + 1) / 2 + c0;
        }

        /**
         * Upper triangle packed by rows: row r0 starts at nCols·r0 − r0(r0−1)/2. For 3×3 this
         * gives (0,0)=0, (1,1)=3, (1,2)=4 and (2,2)=5.
         */
        private int uIndex(int r, int c) {
            int r0 = Math.min(r, c); int c0 = Math.max(r, c);
            return this.nCols * r0 - r0 * (r0 - 1) / 2 + (c0 - r0);
        }

        /**
         * Dot product of rows k and l: full storage dots two contiguous slices, and a diagonal
         * gives d_k² when k == l and 0 otherwise.
         */
        public double rowDot(int k, int l)
        {
            double m_val = 0.0D;
            if (this.mType.get(METR_M)) {
                double[] vec = getRow(l);
                double[] cVec = JLinAlg.mVMultiply(this, vec, 0);
                getRow(k, vec, 0);
                m_val = JLinAlg.VDot(this.nCols, vec, 0, cVec, 0);
            }
            else if (this.mType.get(FULL_M)) {
                if ((this.mType.get(U_TRIA)) || (this.mType.get(U_TRIA))) {
                    int imin = 0; int imax = this.nCols;
                    if (!this.mType.get(SYMM_M)) {
                        if (this.mType.get(U_TRIA)) imin = Math.max(k, l);
                        else imax = Math.min(k, l) + 1;

                    }

                    for (int i = imin; i < imax; ++i)
                        m_val += getElement(k, i) * getElement(l, i);
                }
                else
                {
                    if (this.mType.get(DIAG_M)) {
                        if (k == l)
                            m_val = this.aVec[(this.pShft + k)] * this.aVec[(this.pShft + k)];
                    }
                    else m_val = JLinAlg.VDot(this.nCols, this.aVec, this.pShft + k * this.nCols, this.aVec, this.pShft + l * this.nCols);
                }
            }
            return m_val;
        }

        /**
         * Dot product of two columns, read as full row-major storage.
         */
        public double colDot(int c1, int c2) {
            double m_val = 0.0D;
            for (int i = 0; i < this.nRows; ++i)
                m_val += this.aVec[(this.pShft + i * this.nCols + c1)] * this.aVec[(this.pShft + i * this.nCols + c2)];
            return m_val;
        }

        /**
         * The range is clamped to existing rows. Removing through the last row only lowers nRows;
         * otherwise later rows move down in place. aLen and the array keep their size, so storage
         * is not released. Example: a full 4×3 matrix losing rows 1..2 moves row 3 to row 1 and
         * keeps 2 rows. Diagonal matrices stay square.
         */
        public void removeRows(int fRow, int nRows) throws RuntimeException
        {
            int effFirst = Math.max(0, fRow);
            int effRows = Math.min(this.nRows - effFirst, nRows);
            if ((this.mType.get(L_TRIA)) || (this.mType.get(L_TRIA)))
            {
                throw new RuntimeException("Triangular matrix is not allowed in removeRows.");
            }

            int m0 = effFirst + effRows;
            if (m0 >= this.nRows) this.nRows = effFirst;
            else {
                JLinAlg.VectCopy(endIndex() - rowIndex(m0), this.aVec, this.pShft + rowIndex(m0), this.pShft + rowIndex(effFirst));

                this.nRows -= effRows;
            }
            if (this.mType.get(DIAG_M))
                this.nCols = this.nRows;
        }

        public void insertRows(int fRow, int nRows)
        {
            insertRows(fRow, nRows, null, 0);
        }

        /**
         * Shifts rows up to open a gap. It does not grow storage: it returns without change when
         * the enlarged rows would exceed aLen.
         */
        public void insertRows(int fRow, int nRows, double[] vec, int iStb) {
            // Rows from fRow move up by nRows through an overlap-aware in-place copy, and the gap
            // receives vec's nRows·nCols values when vec is given; otherwise it keeps the old
            // contents. Example: full 2×2 storage with aLen 6, inserting one row at 0, moves row 0
            // to row 1 and row 1 to row 2.
            if ((this.mType.get(L_TRIA)) || (this.mType.get(L_TRIA)))
            {
                return;
            }

            int aLen = 0;
            if ((this.nRows + nRows) * this.nCols > this.aLen) {
                return;
            }
            int m0 = fRow + nRows;
            if (fRow != this.nRows)
                JLinAlg.VectCopy(endIndex() - rowIndex(fRow), this.aVec, this.pShft + rowIndex(fRow), this.pShft + rowIndex(m0));

            aLen = nRows * this.nCols;
            if (vec != null)
                JLinAlg.VectCopy(aLen, vec, iStb, this.aVec, this.pShft + rowIndex(fRow));
            this.nRows += nRows;
            if (this.mType.get(DIAG_M))
                this.nCols = this.nRows;
        }

        public void Unitary() {
            Unitary(this.zeroLimit);
        }

        /**
         * Scales each row of full storage to unit length; rows at or below zeroLimit become zero.
         * Packed and diagonal layouts are left unchanged.
         */
        public void Unitary(double zeroLimit) {
            if ((!this.mType.get(FULL_M)) || (this.mType.get(L_TRIA)) || (this.mType.get(U_TRIA)) || (this.mType.get(DIAG_M)))
                return;
            for (int i = 0; i < this.nRows; ++i)
                JLinAlg.VectNormalize(this.nCols, this.aVec, this.pShft + i * this.nCols, this.aVec, this.pShft + i * this.nCols, null, zeroLimit);
        }

        /**
         * Only bits 0..4 (FULL_M, SYMM_M, L_TRIA, U_TRIA, DIAG_M) are carried over, so the metric,
         * unit and HAVE_D flags and the eigen data are not. A non-symmetric triangle becomes the
         * opposite triangle.
         */
        public JLinAlg.Matrix Transpose()
        {
            BitSet cmType = new BitSet(8);
            for (int i = 0; i < 5; ++i)
                if (this.mType.get(i))
                    cmType.set(i);
            if ((!this.mType.get(SYMM_M)) && ((this.mType.get(L_TRIA)) || (this.mType.get(U_TRIA)))) { cmType.flip(L_TRIA); cmType.flip(U_TRIA); }
            JLinAlg.Matrix m1 = new JLinAlg.Matrix(this.nCols, this.nRows, cmType);

            if (this.mType.get(DIAG_M)) {
                JLinAlg.VectCopy(this.nRows, this.aVec, this.pShft, m1.aVec, m1.pShft);
            }
            else
                for (int i = 0; i < this.nCols; ++i)
                    for (int j = 0; j < this.nRows; ++j)
                        m1.setElement(i, j, getElement(j, i));
            return m1;
        }

        /**
         * Method 0 averages each pair (i,j) and (j,i), method 1 copies the lower value upward,
         * method 2 copies the upper value downward. Triangular layouts and other method numbers
         * throw; a matrix already marked symmetric is returned untouched.
         */
        public void Symmetrize(int method) {
            if (this.mType.get(SYMM_M)) return;
            if ((this.mType.get(L_TRIA)) || (this.mType.get(U_TRIA)) || ((method < 0) | (method > 2))) {
                System.err.println("Error in matrix symmetrization.");
                throw new UnsupportedOperationException("Error in matrix symmetrization.");
            }
            for (int i = 0; i < this.nRows; ++i) {
                for (int j = 0; j < i; ++j)
                {
                    double m0 = getElement(i, j);
                    double m1 = getElement(j, i);
                    if (method == 0) {
                        setElement(i, j, (m0 + m1) / 2.0D);
                        setElement(j, i, (m0 + m1) / 2.0D);
                    } else if (method == 1) {
                        setElement(i, j, m0);
                        setElement(j, i, m0);
                    } else if (method == 2) {
                        setElement(i, j, m1);
                        setElement(j, i, m1);
                    }
                }

            }

            this.mType.set(SYMM_M);
            // For full storage every row is then rescaled to unit length through VectNormalize
            // with the default limit.
            if ((this.mType.get(FULL_M)) && (!this.mType.get(L_TRIA)) && (!this.mType.get(U_TRIA)) && (!this.mType.get(DIAG_M)))
                for (int i = 0; i < this.nRows; ++i)
                    JLinAlg.VectNormalize(this.nCols, this.aVec, this.pShft + i * this.nCols, this.aVec, this.pShft + i * this.nCols);
        }

        /**
         * regLimit is the regressionTolerance of matrixDiagonalize: a positive value lets a square
         * non-symmetric matrix be symmetrized and decomposed again.
         */
        public void diagonalize(double zeroLimit, double regLimit)
        {
            JLinAlg.matrixDiagonalize(this, zeroLimit, regLimit);
        }

        public void diagonalize(double zeroLimit) {
            JLinAlg.matrixDiagonalize(this, zeroLimit, 0.0D);
        }

        /**
         * regLimit 0 means the symmetrizing repeat is never triggered.
         */
        public void diagonalize() {
            if (!this.mType.get(HAVE_D))
                JLinAlg.matrixDiagonalize(this, this.zeroLimit, 0.0D);
        }

        /**
         * Drops cached results and recomputes, discarding any earlier rank trimming.
         */
        public void reDiagonalize(double zeroLimit)
        {
            this.mType.clear(HAVE_D);
            this.aLEV = null;
            this.aREV = null;
            this.aEVa = null;
            JLinAlg.matrixDiagonalize(this, zeroLimit, 0.0D);
        }

        public void reDiagonalize(double zeroLimit, double regLimit)
        {
            this.mType.clear(HAVE_D);
            this.aLEV = null;
            this.aREV = null;
            this.aEVa = null;
            JLinAlg.matrixDiagonalize(this, zeroLimit, regLimit);
        }

        /**
         * Reapplies rank trimming to the existing eigenvalues with the stored zeroLimit.
         */
        public void checkRank()
        {
            JLinAlg.SetRank(this, this.zeroLimit);
        }

        public void checkRank(double zeroLimit) {
            JLinAlg.SetRank(this, zeroLimit);
        }

        public JLinAlg.Matrix getInverse()
        {
            return getInverse(this.zeroLimit);
        }

        public JLinAlg.Matrix getInverse(double zeroLimit) {
            if (!this.mType.get(HAVE_D)) reDiagonalize(zeroLimit);
            double[] invEVa = new double[this.nRank];

            for (int i = 0; i < this.nRank; ++i)
                invEVa[i] = (1.0D / this.aEVa.getElement(i, i));
            JLinAlg.Matrix iEVa = new JLinAlg.Matrix(invEVa);
            return JLinAlg.mMMultiply(JLinAlg.mtMMultiply(this.aREV, iEVa), this.aLEV);
        }

        public void Print() {
            Print("Matrix printout");
        }

        /**
         * Prints every position through getElement, so positions the layout does not store print
         * as " NaN ".
         */
        public void Print(String title)
        {
            System.err.println(title);
            for (int i = 0; i < this.nRows; ++i) {
                for (int j = 0; j < this.nCols; ++j)
                    System.err.print(JLinAlg.formatNumber(8, 4, getElement(i, j)));
                System.err.println();
            }
        }

        /**
         * Reports true whether or not insertRows had room to insert.
         */
        public boolean insertRow(int row, double[] vec)
        {
            insertRows(row, 1, vec, 0);
            return true;
        }

        public double[] removeRow(int row) throws IndexOutOfBoundsException {
            removeRows(row, 1);
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public double getValueAt(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
        {
            return getElement(rowIndex, columnIndex);
        }

        public void setValueAt(int rowIndex, int columnIndex, double valueTmp) throws IndexOutOfBoundsException
        {
            setElement(rowIndex, columnIndex, valueTmp);
        }

        public int getColumnCount()
        {
            return this.nCols;
        }

        public int getRowCount()
        {
            return this.nRows;
        }

        /**
         * Replaces the storage, dimensions and type with those of the transposed copy; HAVE_D is
         * not among the bits Transpose copies, so the next diagonalize recomputes.
         */
        public void transpose()
        {
            JLinAlg.Matrix t = Transpose();
            this.aVec = t.aVec;
            this.nCols = t.nCols;
            this.mType = t.mType;
            this.nRows = t.nRows;
            this.pShft = t.pShft;
        }
    }

    /**
     * Sortable adapter that orders eigenpairs by the diagonal of aEVa; swap exchanges the
     * eigenvalues and the matching rows of aLEV and aREV, each read as a full row-major slice.
     */
    public static class sortEigValVect
        implements JLinAlg.Sortable
    {
        JLinAlg.Matrix m = null;

        public sortEigValVect(JLinAlg.Matrix m) {
            this.m = m;
        }

        public boolean isGreater(int i1, int i2) {
            return this.m.aEVa.getElement(i1, i1) > this.m.aEVa.getElement(i2, i2);
        }

        public void swap(int i1, int i2)
        {
            double eei = this.m.aEVa.getElement(i1, i1);
            this.m.aEVa.setElement(i1, i1, this.m.aEVa.getElement(i2, i2));
            this.m.aEVa.setElement(i2, i2, eei);
            if (this.m.aLEV != null)
            {
                int aLEV_nCol = this.m.aLEV.nCols;
                double[] tvec = new double[aLEV_nCol];
                JLinAlg.VectCopy(aLEV_nCol, this.m.aLEV.aVec, this.m.aLEV.pShft + i1 * this.m.aLEV.nCols, tvec, 0);
                JLinAlg.VectCopy(aLEV_nCol, this.m.aLEV.aVec, this.m.aLEV.pShft + i2 * this.m.aLEV.nCols, this.m.aLEV.aVec, this.m.aLEV.pShft + i1 * this.m.aLEV.nCols);

                JLinAlg.VectCopy(aLEV_nCol, tvec, 0, this.m.aLEV.aVec, this.m.aLEV.pShft + i2 * this.m.aLEV.nCols);
            }

            if (this.m.aREV != null)
            {
                int aREV_nCol = this.m.aREV.nCols;
                double[] tvec = new double[aREV_nCol];
                JLinAlg.VectCopy(aREV_nCol, this.m.aREV.aVec, this.m.aREV.pShft + i1 * this.m.aREV.nCols, tvec, 0);
                JLinAlg.VectCopy(aREV_nCol, this.m.aREV.aVec, this.m.aREV.pShft + i2 * this.m.aREV.nCols, this.m.aREV.aVec, this.m.aREV.pShft + i1 * this.m.aREV.nCols);

                JLinAlg.VectCopy(aREV_nCol, tvec, 0, this.m.aREV.aVec, this.m.aREV.pShft + i2 * this.m.aREV.nCols);
            }
        }
    }

    /**
     * Index-based contract used by quickSort and isSorted: compare two positions and exchange
     * them, so the data stays wherever the implementer keeps it.
     */
    public interface Sortable
    {
        boolean isGreater(int i1, int i2);

        void swap(int i1, int i2);
    }

    /**
     * Object form of the same cyclic Jacobi sweep as matrixJacobiDiagonalize, keeping the copy a,
     * eigenvalues d, vectors v and the rotation count for inspection. It stops when the
     * off-diagonal absolute sum falls below 1e-5 and accumulates eigenvectors as columns of v, not
     * rows. A non-square input leaves every field at its default.
     */
    public static class JacobiTransformation
    {
        public double[][] a;
        public JLinAlg.Matrix d;
        public JLinAlg.Matrix v;
        public int n;
        public int nrot;
        /**
         * Equals the literal 1e-5 used in the convergence test of the constructor.
         */
        static final double JACOBI_EPS = 0.00001D;

        public JacobiTransformation(JLinAlg.Matrix cov)
        {
            if (cov.nCols != cov.nRows) {
                return;
            }
            this.n = cov.nCols;
            this.a = JLinAlg.cpMatrixDB(cov);
            double[] b = new double[this.n];
            double[] z = new double[this.n];

            // A missing aLEV is created and attached to cov, so results land in the matrix passed
            // in.
            if (cov.aLEV == null) {
                this.v = new JLinAlg.Matrix(this.n, this.n);
                this.v.mType.set(Matrix.UNIT_M);
                cov.aLEV = this.v;
            }
            else {
                this.v = cov.aLEV;
            }

            for (int ip = 0; ip < this.n; ++ip)
                this.v.setElement(ip, ip, 1.0D);
            if (cov.aEVa == null) {
                BitSet mType = new BitSet(8);
                mType.set(Matrix.DIAG_M);
                this.d = new JLinAlg.Matrix(this.n, this.n, mType);
                cov.aEVa = this.d;
            }
            else {
                this.d = cov.aEVa;
            }

            for (int ip = 0; ip < this.n; ++ip) {
                b[ip] = this.a[ip][ip];
                this.d.setElement(ip, ip, b[ip]);
            }

            for (int i = 1; i <= 50; ++i) {
                double sm = 0.0D;
                for (int ip = 0; ip < this.n - 1; ++ip)
                    for (int iq = ip + 1; iq < this.n; ++iq) {
                        sm += Math.abs(this.a[ip][iq]);
                    }
                // Converges on an absolute threshold, so matrices with very small entries may stop
                // after the first check.
                if (Math.abs(sm) < 1.0E-005D) {
                    return;
                }
                double tresh;
                if (i < 4)
                    tresh = 0.2D * sm / (this.n * this.n);
                else {
                    tresh = 0.0D;
                }
                for (int ip = 0; ip < this.n - 1; ++ip) {
                    for (int iq = ip + 1; iq < this.n; ++iq) {
                        double g = 100.0D * Math.abs(this.a[ip][iq]);

                        double dptp = this.d.getElement(ip, ip);
                        double dptq = this.d.getElement(iq, iq);
                        if ((i > 4) && (Math.abs(dptp) + g == Math.abs(dptp)) && (Math.abs(dptq) + g == Math.abs(dptq))) {
                            this.a[ip][iq] = 0.0D;
                        }
                        else if (Math.abs(this.a[ip][iq]) > tresh) {
                            double h = dptq - dptp;
                            double t;
                            if (Math.abs(h) + g == Math.abs(h)) {
                                t = this.a[ip][iq] / h;
                            }
                            else
                            {
                                double w = 0.5D * h / this.a[ip][iq];
                                t = 1.0D / (Math.abs(w) + Math.sqrt(1.0D + w * w));
                                if (w < 0.0D) t = -t;
                            }
                            double c = 1.0D / Math.sqrt(1.0D + t * t);
                            double s = t * c;
                            double tau = s / (1.0D + c);
                            double abdupdate = t * this.a[ip][iq];
                            z[ip] -= abdupdate;
                            z[iq] += abdupdate;
                            this.d.setElement(ip, ip, dptp - abdupdate);
                            this.d.setElement(iq, iq, dptq + abdupdate);
                            this.a[ip][iq] = 0.0D;

                            for (int j = 0; j < ip; ++j) {
                                rotate(this.a, j, ip, j, iq, tau, s);
                            }
                            for (int j = ip + 1; j < iq; ++j) {
                                rotate(this.a, ip, j, j, iq, tau, s);
                            }
                            for (int j = iq + 1; j < this.n; ++j) {
                                rotate(this.a, ip, j, iq, j, tau, s);
                            }
                            for (int j = 0; j < this.n; ++j) {
                                // Rotating columns ip and iq stores eigenvectors as columns of v.
                                rotate(this.v, j, ip, j, iq, tau, s);
                            }
                            ++this.nrot;
                        }
                    }
                }
                for (int ip = 0; ip < this.n; ++ip) {
                    b[ip] += z[ip];
                    this.d.setElement(ip, ip, b[ip]);
                    z[ip] = 0.0D;
                }
            }
        }

        /**
         * Same (g,h) rotation as the static JLinAlg.rotate, with tau = s/(1+c).
         */
        void rotate(double[][] a, int i, int j, int k, int l, double tau, double s) {
            double g = a[i][j];
            double h = a[k][l];
            a[i][j] = (g - s * (h + g * tau));
            a[k][l] = (h + s * (g - h * tau));
        }

        /**
         * Rotation on full row-major matrix storage.
         */
        void rotate(JLinAlg.Matrix a, int i, int j, int k, int l, double tau, double s)
        {
            double g = a.aVec[(a.pShft + i * a.nCols + j)];
            double h = a.aVec[(a.pShft + k * a.nCols + l)];
            a.aVec[(a.pShft + i * a.nCols + j)] = (g - s * (h + g * tau));
            a.aVec[(a.pShft + k * a.nCols + l)] = (h + s * (g - h * tau));
        }
    }

    /**
     * Static pool shared by every VectorSet in the JVM. A negative size (re)allocates the pool
     * with −size entries and resets its end; a non-negative size takes the next slice when it
     * fits, or a private array otherwise. Slices are never returned. After a reset, earlier slices
     * still refer to the old array. Example: pool 100, request 30 gives offset 0 and end 30; a
     * following request of 80 does not fit and gets its own array.
     */
    public static class workingSpace {
        public static double[] w = null;
        public static int wLen = 0;
        public static int wEnd = 0;
        public double[] wVec = null;
        /**
         * Offset of this allocation inside wVec; it stays −1 when the constructor only sized the
         * pool.
         */
        public int wPtr = -1;

        public workingSpace(int size) {
            if (size < 0) {
                if (workingSpace.w == null) {
                    workingSpace.w = new double[-size];
                    workingSpace.wLen = -size;
                    workingSpace.wEnd = 0;
                }
                else
                {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    workingSpace.w = new double[-size];
                    workingSpace.wLen = -size;
                    workingSpace.wEnd = 0;
                }
            }
            else if ((workingSpace.w != null) && (workingSpace.wEnd + size <= workingSpace.wLen)) {
                this.wPtr = workingSpace.wEnd;
                this.wVec = workingSpace.w;
                workingSpace.wEnd += size;
                // The slice is cleared before use, so a set built on it starts with zero vectors,
                // which SubSpace depends on when it writes only the ±1 entries.
                JLinAlg.VectClear(size, this.wVec, this.wPtr);
            }
            else
            {
                this.wVec = new double[size];
                this.wPtr = 0;
            }
        }
    }
}
