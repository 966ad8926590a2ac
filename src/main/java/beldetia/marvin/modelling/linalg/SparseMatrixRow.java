package beldetia.marvin.modelling.linalg;

/**
 * A row of a sparse matrix: the indices of its non-zero elements and their values.
 */
public interface SparseMatrixRow {

    /**
     * Parallel to getValues: index k belongs with value k.
     */
    int[] getIndeces();

    double[] getValues();

    /** @return the sum of this row and the other */
    SparseMatrixRow add(SparseMatrixRow other);

    /** @return the scalar product of this row and the other */
    double dot(SparseMatrixRow other);
}
