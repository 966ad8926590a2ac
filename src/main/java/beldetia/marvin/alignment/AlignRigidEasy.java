package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Rigid least-squares superposition. A 4x4 symmetric matrix is built from the cross sums of the
 * paired, centred coordinates. Its eigenvector for the largest eigenvalue is the quaternion of the
 * best rotation. The coordinate arrays passed in are stored as given and changed in place by
 * align.
 */
public class AlignRigidEasy implements Licensable {
    // max. number of Jacobi sweeps
    private int max_sweeps = 300;

	// quaternion
    private double[] q = new double[4];

	// vector from origin to centroid of the reference structure
    private double[] centerOfTheRefIndexed = new double[3];

	// vector from origin to centroid of the mobile structure
    private double[] centerOfTheRotIndexed = new double[3];

	// rotation matrix
    private double[][] u = new double[3][3];

	// correlation matrix
    private double[][] cQ = new double[4][4];

	// column eigenvectors matrix
    private double[][] vQ = new double[4][4];

	// eigenvalues
    private double[] dQ = new double[4];

	// coordinates of the reference structure
    private double[][] crdRefAll;

	// coordinates of the mobile structure
    private double[][] crdRotAll;

    // coordiantes of the reference structure to do the fit with

    private double[][] crdRefIndexed;

    private double[][] crdRotIndexed;

	// reference structure
    	private Molecule reference;

	// rotated structure
    	private Molecule toRotate;

	// license
    	private String licenseEnvironment = "";
    	private void checkLicense() throws LicenseException {
        	LicenseHandler.getInstance().checkLicense("3D Alignment",
                                                  licenseEnvironment);
    	}

    	@Override
    	public boolean isLicensed() {
        	return LicenseHandler.getInstance().isLicensed(
                "3D Alignment", licenseEnvironment);
    	}

    	@Override
    	public void setLicenseEnvironment(String licenseEnvironment) {
        	this.licenseEnvironment = licenseEnvironment;
   	}

    /** set the reference structure
 * @param reference Molecule object to hold the reference structure
 */
    public void setReference(Molecule reference){
	// The array overload clears reference, so the field must be set after that call.
	this.setReference(MolGeom.getCoordniates(reference));
	this.reference = reference;
    }

    /** sets which molecule's geometry is rotatable 
 * @param toRotate Molecule object to hold the rotatable structure
 */
    public void setRotatable(Molecule toRotate){
	// The array overload clears toRotate, so the field must be set after that call.
	this.setRotatable(MolGeom.getCoordniates(toRotate));
	this.toRotate = toRotate;
    }

    /**
     * Converts a two dimensional double array into 
     * a one dimensional one.
     * 
     * @param c array to convert
     * 
     * @return new converted array
     */
    public static double[] convert(double[][] c) {
        // Stores x, y, z per atom in order; 2 atoms give length 6. Columns past index 2 are
        // ignored.
        double[] result = new double[c.length * 3];
        int k = 0;

        for(int i = 0; i < c.length; i++){
            result[k++] = c[i][0];
            result[k++] = c[i][1];
            result[k++] = c[i][2];
        }

        return result;
    }

	/**
     * Sets the two dimensional coordinate array of the reference.
     *
     * @param crdRef coordinates of the reference structure; the
     *     first index references the atom, the second one its
     *     x, y and z coordinate
     */
	public void setReference(double[][] crdRef){
		this.crdRefAll = crdRef;
		reference = null;
	}

 	/**
     * Sets the two dimensional coordinate array of the of the
     * the structure to be fitted on the reference in 3D.

     *
     * @param crdRot coordinates of the structure that has to be
     *     aligned with the reference structure in 3D; the first
     *     index references the atom, the second one its x, y
     *     and z coordinate
     */
	public void setRotatable(double[][] crdRot){
		this.crdRotAll = crdRot;
		toRotate = null;
	}

    /**
     * Retrieves the two dimensional coordinate array of the
     * structure to be fitted on the (reference) structure in 3D.
     *
     * @return First index references the atom, second
     *         its x, y and z coordinate
     */
	public double[][] getRotatedCoordinates(){
		return crdRotAll;
	}

	/**
     * Retrieves the mobile Molecule rotated and dislaced 
     * just like the fitted alignment algorithm would.
     *
     * @return rotated Molecule
     */
	public Molecule getRotatedMolecule(){
		// Needs setRotatable(Molecule) to be the last setter used, since the array overload leaves
		// toRotate null.
		MolGeom.putCoordinates( toRotate, getRotatedCoordinates());
		return toRotate;
	}

	/** gets a new molecule with the reference and the fitted structure come as fragments
 * @return new molecule with reference and rotatable structures as fragments
 */
	public Molecule getReferenceAndRotatedFused(){
		// The reference is cloned so fusing does not change it; the rotatable molecule itself gets
		// the new coordinates.
		Molecule mol = reference.cloneMolecule();
		mol.fuse( getRotatedMolecule());
		return mol;
	}

    /**
     * Calculates the RMSD between the two structures based on
     * the atom pairs used in the last align() call.
     *
     * @return rmsd value between the two structures
     *     based on the atom pairs defined
     */
    public double rmsd() {
        // Square root of the mean squared distance over the pairs. For distances 1 and 3 this is
        // sqrt((1 + 9) / 2) ≈ 2.236. The indexed rows are shared with the full arrays, so after
        // align this reflects the final positions.
        double RMSD = 0.0;

        for (int i = 0; i < crdRefIndexed.length; i++) {
            double x = crdRefIndexed[i][0] - crdRotIndexed[i][0];
            double y = crdRefIndexed[i][1] - crdRotIndexed[i][1];
            double z = crdRefIndexed[i][2] - crdRotIndexed[i][2];
            RMSD += (x * x) + (y * y) + (z * z);
        }

        RMSD /= (double) crdRotIndexed.length;
        RMSD = Math.sqrt(RMSD);

        return RMSD;
    }

	/**
     * Calculates the best way to optimize the overlap
     * of the structures, pairing all atoms by their index.
     */
	public void align(){
		this.align((int[][]) null);
	}	

    /** aligns the rotatable structure to the reference (set previously in setReference(double[][] crdRef) and setRotatable(double[][] crdRot)) methods
 * @param atomPairs Each ith entry is a two element long integer array. First element is the index of the atom in the reference coordinates, second element is the index of the paired atom in the rotatable coordinates. If null, all atoms are paired by their index.
 
     */
	public void align (int[][] atomPairs){
		// The license is checked before any coordinates are touched.
		this.checkLicense();
		if (crdRefAll == null){
			throw new IllegalStateException("Set reference molecule or its coordinates");
		}
		if (crdRotAll == null){
			throw new IllegalStateException("Set molecule to rotate or its coordinates");
		}

		if( atomPairs != null ){
			crdRefIndexed = new double[ atomPairs.length][];
			crdRotIndexed = new double[ atomPairs.length][];
            
			for( int i=0; i< atomPairs.length; i++ ){
				// Rows are shared, not copied, so translating the full arrays below also moves
				// these rows. Each index must be within its array. A repeated atom counts once per
				// pair in the centre and in the fit.
				crdRefIndexed[ i] = crdRefAll[ atomPairs[ i][ 0] ];
				crdRotIndexed[ i] = crdRotAll[ atomPairs[ i][ 1] ];
			}
		} else {
			crdRefIndexed = crdRefAll;
			crdRotIndexed = crdRotAll;
			// The size check is needed only when pairing by index; explicit pairs choose their
			// rows themselves. It throws before anything is modified.
			if( crdRefAll.length != crdRotAll.length )
				throw new IllegalStateException( "Coordinate array size (atom count) mismach.");
		}
			
        //translation of each structure so their geometric centers are on top of each other
		centerOfTheRefIndexed = calcCenter(centerOfTheRefIndexed, crdRefIndexed );
		crdRefAll = translate(centerOfTheRefIndexed, crdRefAll, -1);
		centerOfTheRotIndexed = calcCenter(centerOfTheRotIndexed, crdRotIndexed );		
        	crdRotAll = translate(centerOfTheRotIndexed, crdRotAll, -1);
	
        //get rotation
		qtrfit(); //stores quaternion in q
        
        //update rotatable molecule
		rotmol(crdRotAll, u);
	
        //translate the reference back to the original area
		crdRefAll = translate(centerOfTheRefIndexed, crdRefAll, 1);
        
        //translate the rotated molecule to the same area
		crdRotAll = translate(centerOfTheRefIndexed, crdRotAll, 1);
     }

    

    /**
     * Translates the coordinates of the specified structure
     * by the specified coordinates.
     *
     * @param center translate coordinates
     *
     * @param c coordinates of the structure
     *
     * @param sign multiplier of the translation vector: -1
     *     subtracts it, 1 adds it
     *
     * @return c translated coordinates
     */
    private double[][] translate(double[] center, double[][] c, int sign) {
        // Changes c in place and returns the same array.
        for (int i = 0; i < c.length; i++) {
            c[i][0] += sign * center[0];
            c[i][1] += sign * center[1];
            c[i][2] += sign * center[2];
        }

        return c;
    }


    /**
     * Calculates the geometric center of the specified coordinates.
     *
     * @param center retval
     * @param c coordinates of the structure
     *
     * @return center filled with the geometric center
     */
    private static double[] calcCenter(double[] center, double[][] c) {
        // Reuses the caller's array. With no rows, the division is 0/0 and gives NaN.
        center[0] = 0.0;
        center[1] = 0.0;
        center[2] = 0.0;

        for (int i = 0; i < c.length; i++) {
            center[0] += c[i][0];
            center[1] += c[i][1];
            center[2] += c[i][2];
        }

        center[0] = center[0] / (double) c.length;
        center[1] = center[1] / (double) c.length;
        center[2] = center[2] / (double) c.length;

        return center;
    }

    /**
     * Updates the coordinates in the specified structure by the
     * specified rotation matrix.
     *
     * @param c coordinates of the structure
	*
     * @param m 3 x 3 rotation matrix
     */
    private void rotmol(double[][] c, double[][] m) {
        // Multiplies by the transpose of m, because it reads m[col][row].
        for (int i = 0; i < c.length; i++) {
            double x = (m[0][0] * c[i][0]) + (m[1][0] * c[i][1]) +
                (m[2][0] * c[i][2]);
            double y = (m[0][1] * c[i][0]) + (m[1][1] * c[i][1]) +
                (m[2][1] * c[i][2]);
            double z = (m[0][2] * c[i][0]) + (m[1][2] * c[i][1]) +
                (m[2][2] * c[i][2]);
            c[i][0] = x;
            c[i][1] = y;
            c[i][2] = z;
        }
    }


    /**
     * Jacobi diagonalization algorithm
     *
     * @param a real symmetric matrix to be
     *     diagonalized (its upper off-diagonal elements are
     *     destroyed)
     * @param d eigenvalues (array[]), returned sorted in
     *     ascending order
     * @param v column eigenvectors matrix (array[][]), eigenvectors
     *     are normalized unit vectors;
     * @param maxSweeps iteration limit
     */
    private static void jacobi(double[][] a, double[] d, double[][] v,
                               int maxSweeps) {
        int ip = 0;
        int iq = 0;
        // Works only on 4x4 matrices. Only the diagonal and the upper triangle (a[iq][ip] with iq
        // < ip) are read.
        int n = 4;

        for (ip = 0; ip < 4; ip++) {
            for (iq = 0; iq < 4; iq++) {
                v[ip][iq] = 0.0;
            }

            v[ip][ip] = 1.0;
            d[ip] = a[ip][ip];
        }

        for (int sweepCounter = 1; sweepCounter <= maxSweeps; sweepCounter++) {
            double sd = 0.0;
            double sm = 0.0;
            double epsilon = 1.e-12;

            for (ip = 0; ip < n; ip++) {
                sd += Math.abs(d[ip]);

                // Sums the absolute values of the upper off-diagonal elements.
                for (iq = 0; iq <= ip - 1; iq++) {
                    sm += Math.abs(a[iq][ip]);
                }
            }

            // converged: off-diagonal elements are negligible compared to the diagonal
            if ((sm / sd) <= epsilon) {
                int sweepsDone = sweepCounter;

                // Selection sort into ascending eigenvalue order, swapping eigenvector columns
                // with them so that each column keeps its eigenvalue.
                for (int i = 0; i < 3; i++) {
                    int k = i;
                    double p = d[i];

                    for (int j = i + 1; j <= 3; j++) {
                        if (d[j] < p) {
                            k = j;
                            p = d[k];
                        }
                    }

                    if (k > i) {
                        d[k] = d[i];
                        d[i] = p;

                        for (int j = 0; j < 4; j++) {
                            p = v[j][k];
                            v[j][k] = v[j][i];
                            v[j][i] = p;
                        }
                    }
                }

                return;
            }

            for (ip = 1; ip < n; ip++) {
                for (iq = 0; iq < ip; iq++) {
                    double apq = a[iq][ip];

                    if (Math.abs(apq) > 0.0) {
                        double h = d[ip] - d[iq];

                        double t;

                        // When apq is tiny next to h, t ≈ apq / h is used, which avoids squaring a
                        // huge theta.
                        if ((Math.abs(h) + Math.abs(apq)) <= Math.abs(h)) {
                            t = apq / h;
                        } else {
                            double theta = 0.5 * h / apq;
                            // t is the tangent of the rotation angle; the root with the smaller
                            // magnitude is taken.
                            t = 1.0 / (Math.abs(theta) +
                                        Math.sqrt(1.0 + (theta * theta)));

                            if (theta < 0.0) {
                                t = -t;
                            }
                        }

                        double c = 1.0 / Math.sqrt((t * t) + 1.0);

                        double s = t * c;

                        // This element is zeroed exactly by the rotation. The three loops below
                        // update the rest of rows and columns iq and ip, using only upper-triangle
                        // indices.
                        a[iq][ip] = 0.0;

                        for (int j = 0; j < iq; j++) {
                            double tmp = (c * a[j][iq]) - (s * a[j][ip]);
                            a[j][ip] = (s * a[j][iq]) + (c * a[j][ip]);
                            a[j][iq] = tmp;
                        }

                        for (int j = iq + 1; j < ip; j++) {
                            double tmp = (c * a[iq][j]) - (s * a[j][ip]);
                            a[j][ip] = (s * a[iq][j]) + (c * a[j][ip]);
                            a[iq][j] = tmp;
                        }

                        for (int j = ip + 1; j < 4; j++) {
                            double tmp = (c * a[iq][j]) - (s * a[ip][j]);
                            a[ip][j] = (s * a[iq][j]) + (c * a[ip][j]);
                            a[iq][j] = tmp;
                        }

                        // Accumulates the rotation into the eigenvector columns.
                        for (int j = 0; j < 4; j++) {
                            double tmp = (c * v[j][iq]) - (s * v[j][ip]);
                            v[j][ip] = (s * v[j][iq]) + (c * v[j][ip]);
                            v[j][iq] = tmp;
                        }

                        // New diagonal entries after the rotation; dq is held back so that d[iq]
                        // is still the old value when d[ip] is computed.
                        double dq = (c * c * d[iq]) + (s * s * d[ip]) - (2.0 * c * s * apq);
                        d[ip] = (s * s * d[iq]) + (c * c * d[ip]) + (2.0 * c * s * apq);
                        d[iq] = dq;
                    }
                }
            }
        }
    }

    /**
     * Converts an array of Quaternion to 3 x 3 rotation matrix.
     *
     * @param q quaternion
     * @param m 3 x 3 rotation matrix
     */
    private static void q2mat(double[] q, double[][] m) {

        // rotation matrix
        // diagonal elements
        m[0][0] = ((q[0] * q[0]) + (q[1] * q[1])) - (q[2] * q[2]) - (q[3] * q[3]);
        // For a unit quaternion with q[0] as the scalar part: q = (1, 0, 0, 0) gives the identity
        // matrix.
        m[1][1] = ((q[0] * q[0]) - (q[1] * q[1])) + (q[2] * q[2]) - (q[3] * q[3]);
        m[2][2] = ((q[0] * q[0]) - (q[1] * q[1])) - (q[2] * q[2]) + (q[3] * q[3]);

        // off-diagonal elements
        m[0][1] = 2.0 * ((q[1] * q[2]) - (q[0] * q[3]));
        m[1][2] = 2.0 * ((q[2] * q[3]) - (q[0] * q[1]));
        m[2][0] = 2.0 * ((q[3] * q[1]) - (q[0] * q[2]));
        m[1][0] = 2.0 * ((q[2] * q[1]) + (q[0] * q[3]));
        m[2][1] = 2.0 * ((q[3] * q[2]) + (q[0] * q[1]));
        m[0][2] = 2.0 * ((q[1] * q[3]) + (q[0] * q[2]));
    }

    /**
     * Updates the quaternion and rotation matrix.
     */
    private void qtrfit() {
        int k = 0;
        double sxx = 0.0;
        double sxy = 0.0;
        double sxz = 0.0;
        double syx = 0.0;
        double syy = 0.0;
        double syz = 0.0;
        double szx = 0.0;

        double szy = 0.0;
        double szz = 0.0;

        for (k = 0; k < crdRefIndexed.length; k++) {
            double[] rot = crdRotIndexed[k];
            double[] ref = crdRefIndexed[k];
            // sab is the sum of rot.a * ref.b over the pairs.
            sxx = sxx + (rot[0] * ref[0]);
            sxy = sxy + (rot[0] * ref[1]);

            sxz = sxz + (rot[0] * ref[2]);
            syx = syx + (rot[1] * ref[0]);
            syy = syy + (rot[1] * ref[1]);

            syz = syz + (rot[1] * ref[2]);
            szx = szx + (rot[2] * ref[0]);
            szy = szy + (rot[2] * ref[1]);
            szz = szz + (rot[2] * ref[2]);
        }

        // Only the diagonal and the upper triangle are filled; the lower triangle stays zero
        // because jacobi never reads it.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                cQ[i][j] = 0.0;
            }
        }

        cQ[0][0] = sxx + syy + szz;
        cQ[0][1] = szy - syz;
        cQ[1][1] = sxx - syy - szz;
        cQ[0][2] = sxz - szx;
        cQ[1][2] = sxy + syx;
        cQ[2][2] = syy - szz - sxx;
        cQ[0][3] = syx - sxy;
        cQ[1][3] = szx + sxz;
        cQ[2][3] = syz + szy;
        cQ[3][3] = szz - sxx - syy;
        this.jacobi(cQ, dQ, vQ, max_sweeps);

        // eigenvector corresponding to the most positive eigenvalue
        k = 3;
        q[0] = vQ[0][k];
        q[1] = vQ[1][k];
        q[2] = vQ[2][k];
        q[3] = vQ[3][k];
        this.q2mat(q, u);
    }

    /**
     * Returns the internal array, which the next align call overwrites.
     */
    double[] getQuaternion() {
        return q;
    }
}
