package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg.JacobiTransformation;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;

/*
 *  multiDim: coordinate and vector arrays
 *  used by subSpace class
 */
public class multiDim {
	int		maxDim, maxV,mOffs;

	double	s[] = null;			// allocated vector blocks followed by the metrics block

	public int n, d;			// n: number of stored vectors, d: number of dimensions
							// maxDim: number of max. coordinate dims or vector indices
							// maxV: number of max. vectors
	boolean expRealloc;

	public void setExpRealloc(boolean flag){
		expRealloc = flag;
	}
	/**
	 * Grows storage to at least 'ad' dims and 'av' vectors, never shrinking below the used d and
	 * n; does nothing if both already fit.
	 */
	void realloc(int ad, int av) {
		if (ad < d)
			ad = d;
		if (av < n)
			av = n;

		if ((ad > maxDim) || (av > maxV)) {
			// r = new storage: 'av' vectors of length 'ad' plus the metrics block
			double r[] = new double[(av + 1) * ad];
			int i, j;
			int k;

			// copy metrics and vector components; the metrics block
			// starts right after the vectors, so its offset changes too
			k = ad * av; // new offset of the metrics block
			// Only the used d x n block is copied; the stride changes from maxDim to ad, so
			// components cannot be copied as one flat block.
			for (i = 0; i < d; i++) {
				r[k + i] = s[mOffs + i]; // metrics of length 'd'
				for (j = 0; j < n; j++)
					r[i + (j * ad)] = s[i + (j * maxDim)]; // vector
															// components
			}

			maxDim = ad;
			maxV = av;

			s = r;
			mOffs = k;
		}
	}

	// make sure dimension index 'nd' and vector index 'nv' are inside
	// the allocated memory block, realloc if necessary
	// (with factor 2 if expRealloc is set)
	// nv=-1: check 'nd' only
	// new dimensions get the metrics value 1.0
	void checkSize(int nd, int nv) {
		// With expRealloc, index 4 grows capacity to 10 instead of 5, which keeps repeated appends
		// from reallocating each time.
		if ((nd >= maxDim) || (nv >= maxV))
			realloc(nd >= maxDim ? (nd + 1) * (expRealloc ? 2 : 1) : maxDim,
					nv >= maxV ? (nv + 1) * (expRealloc ? 2 : 1) : maxV);

		// Only the metrics of new dimensions get 1.0; vector components in new dimensions stay 0.0
		// from the fresh array or from earlier zeroing.
		if (nd >= d) {
			for (int i = d; i <= nd; i++)
				s[mOffs + i] = 1.0;
			d = nd + 1;
		}

		// nv=-1 never raises n, so metrics-only calls leave the vector count unchanged.
		if (nv >= n)
			n = nv + 1;
    }

	// vector (not coord) access
	/**
	 * @return number of stored vectors
	 */
	public int getVcount() {
		return n;
	}
	public int size(){
		return n;
	}
	/**
	 * @return number of coordinate/metrics dimensions
	 */
	public int getD() {
		return d;
	}

	// coord,metric access
	/**
     *  @return the coordinate/metrics element 'i'
     */
	public double getM(int i) {
		// Reading past d grows the set and sets d, so a getter can change the dimension count.
		checkSize(i, -1);
		return s[mOffs + i];
  }

	/**
	 * @return a copy of the coordinate/metrics vector 
	 */
	public double[] getM(){
		double[] r = new double[d];
		for(int i=0;i<d;i++)
			r[i] = s[mOffs+i];
		return r;	
	}
	public void putM(double[] v) {
		// An empty array gives checkSize(-1,-1), which changes nothing; values past v.length are
		// reset to 1.0 rather than kept.
		checkSize(v.length - 1, -1);
		// copy values into metrics data block
		for (int i = 0; i < v.length; i++)
			s[mOffs + i] = v[i];
		// init metrics
		for (int i = v.length; i < d; i++)
			s[mOffs + i] = 1.0;
	}

	/**
	 * sets coordinate/metrics element 'i' to value 'v' 
	 */
	public void putM(int i, double v) {
		checkSize(i, -1);

		s[mOffs + i] = v;
    }

	/**
	 * sets component i of vector vi to value v
	 * u.putV(1,2,8.0); // u[1][2]=8.0;
	 */
	public void putV(int vi, int i, double v) {
		checkSize(i, vi);

		// Vector vi starts at vi*maxDim, so the stride is the capacity, not d.
		s[vi * maxDim + i] = v;
	}

	// sets the entire vector vi, remaining components are set to 0.0
	public void putV(int vi, double[] v) {
		// Writing vector vi raises n to vi+1; any skipped vectors in between keep whatever their
		// slots hold.
		checkSize(v.length - 1, vi);

		// copy values into vector data block
		for (int i = 0; i < v.length; i++)
			s[vi * maxDim + i] = v[i];

		// init with 0.0
		for (int i = v.length; i < d; i++)
			s[vi * maxDim + i] = 0.0;
	}

	/**
	 * sets all the components of vector vi to value ZERO
	 */
	public void setZero(int vi) {
		// checkSize(0, vi) also makes d at least 1 before zeroing.
		checkSize(0, vi);

		// init with 0.0
		for (int i = 0; i < d; i++)
			s[vi * maxDim + i] = 0.0;
	}

	/**
	 * @return an ( n x d ) matrix of coordinates ('n' = number of stored
	 * vectors)
	 */
	public double[][] getV() {
		double[][] r = new double[n][d];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < d; j++)
				r[i][j] = s[i * maxDim + j];
		return r;
	}

	/**
	 * @return the coordinates of vector 'i'
	 */
	public double[] getV(int i) {
		double[] r = new double[d];
		// An index out of range returns an all-zero vector of length d instead of throwing.
		if ((i < n) && (i >= 0))
			for (int j = 0; j < d; j++)
				r[j] = s[i * maxDim + j];
		return r;
	}

	/**
	 * get the j. coordinate of vector i
	 */
	public double getV(int i, int j) {
		if ((i < n) && (i >= 0) && (j < d) && (j >= 0))
			return s[i * maxDim + j];
		else
			return 0.0;
	}

	// debug
	public int getMaxV() {
		return maxV;
	}

	public int getMaxDim() {
		return maxDim;
	}
	
	// debug print-out
	public void printDebug(debugPrintout dp){
		dp.printCoord(getV(),getM());
	}

	public multiDim(int nv, int nd) {
		n = 0;
		d = 0;
		realloc(nd, nv);
	}

	public multiDim() {
		n = 0;
		d = 0;
	}

	public multiDim(double[][] v, double[] M) {
		// These locals shadow the fields; the fields are still 0 here, so realloc below always
		// runs unless maxDim is 0.
		int maxV = v.length;

		// coord dim = max. of the metrics length and the vector lengths
		int maxDim = M.length;
		for (int i = 0; i < maxV; i++)
			if (v[i].length > maxDim)
				maxDim = v[i].length;
		// With no dimensions the object stays unallocated with s null, n 0 and d 0.
		if (maxDim == 0)
			return;

		// init allocation:
		if ((maxV > this.maxV) || (maxDim > this.maxDim)) {
			this.n = 0;
			this.d = 0;
			realloc(maxDim, maxV);
		}

		// n=vecnum,d=dimension
		n = maxV;
		// Must be set after realloc, which copies only the old d x n block and would otherwise
		// read from the null array.
		d = maxDim;

		// copy metric
        for (int i = 0; i < maxDim; i++) {
			// Metrics past M.length get 1.0; components past each v[i].length keep the 0.0 of the
			// new array.
			s[mOffs + i] = i < M.length ? M[i] : 1.0;
        }
		int j;
        for (int i = 0; i < v.length; i++) {
            for (j = 0; j < v[i].length; j++) {
				s[i * maxDim + j] = v[i][j];
			}
        }
	}

	// adds a new coordinate dimension,
	// its metrics value is set to 1.0; returns the index of the new dimension
	public int addDim() {
        // checkSize(d,-1) adds exactly one dimension, so d-1 is its index.
        checkSize(d, -1);
		return d - 1;
	}

	public void schmidtOrthogonalize() {
	}

	// principle:
	// v1
	// v2-a21*v1,a21=v2*v1
	// v3-a31*v1-a32*v2,a31=v3*v1,a32=v3*v2
	public double[] doSchmidtOrthogonalisation(double u[]) {
		// Subtracts from u, in place, its projection on each stored vector in turn; assumes the
		// stored vectors are already mutually orthogonal and of metric length ±1, since
		// coefficients are not divided by their length.
		double aint[] = new double[n];
		for (int i = 0; i < n; i++) {
			double coef = V.dotUsingMetric(u, getV(i), getM());
            // A vector of negative metric norm flips the sign of its coefficient so the projection
            // still removes that component under an indefinite metric.
            if (V.dotUsingMetric(getV(i), getV(i), getM()) < 0) {
				coef *= -1.0;
			}
			aint[i] = coef;

			V.minusWriteBackToa(u, V.dot(coef, getV(i)));
		}
		return aint;
	}

	/**
	 * @return the value of the metrid tensor product
	 */
	public double metrid(double v[]) {
		if ((v != null) && (v.length > 0))
			return V.dotUsingMetric(v, getM());
		else
			return 0.0;
	}

	// normalization of (Schmidt-diagonalized) vector u
	public void norm(double u[]) {
		// comparison to zero:
		double EPS_ZERO = 0.0001;

		if ((u != null) && (u.length > 0)) {
			// abs allows indefinite metrics; lengths at or below 0.0001 scale u to all zeros
			// instead of dividing by nearly zero.
			double len = Math.sqrt(Math.abs(metrid(u)));
			double lj;

            if (Math.abs(len) > EPS_ZERO) {
				lj = 1.0 / len;
			} else {
				lj = 0.0;
			}

            for (int i = 0; i < u.length; i++) {
				u[i] *= lj;
			}
		}
	}

	// not implemented
	public multiDim doJacobi() {
		return new multiDim();
	}
	
	/**
	 * Empties the multiDim data set.
	 */
	public void empty() {
        // Components are zeroed before d and n drop to 0, so later growth sees 0.0 in reused
        // slots; metrics are not reset here.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < d; j++) {
				s[i * maxDim + j] = 0.0;
			}
        }
		d = 0;
		n = 0;
	}

	// returns a linear combination of the stored vectors where coeffs[i] multiplies vector i
	// sum( coeffs[i]*v(i) )
	public double[] linearCombine(double[] coeffs) {
		double[] x = new double[d];

        for (int i = 0; i < coeffs.length; i++) {
            for (int j = 0; j < x.length; j++) {
				x[j] += coeffs[i] * getV(i, j);
			}
        }

		return x;
	}

	// builds into codVt a base of the space spanned by the difference vectors
	// v(ind[k]) - v(ind[0]), k=1..nd-1, using the metrics of this set
	public void findBaseJacobi(multiDim codVt, int ind[], int nd) {
        double EPS_JACOBI = 0.0001;

        // codVt is cleared and given this set's metrics even when fewer than two indices leave it
        // with no vectors.
        codVt.empty();
		int d = this.d;

        double[] origin = getV(ind[0]);

        double[] M = getM(); // build base in weighted metrics!
        codVt.putM(M);

		if (nd < 2)
			return;

        // *** calculate n-1 number of difference vectors
		double[][] u = new double[nd - 1][d];
        for (int i = 1; i < nd; i++) {
			// Difference vectors from ind[0], so the base describes directions within the group,
			// not positions.
			u[i - 1] = V.minus(getV(ind[i]), origin);
        }

        // *** build up the correlation matrix of the difference vectors
		double[][] c = new double[nd - 1][nd - 1];
		double[] ui;
		double[] uj;
        for (int i = 0; i < nd - 1; i++) {
			ui = u[i];
            for (int j = 0; j < nd - 1; j++) {
				uj = u[j];
                c[i][j] = V.dotUsingMetric(ui, uj, M);
            }
        }

        Matrix m = new Matrix(c);
        JacobiTransformation jt = new JacobiTransformation(m); // Jacobi
                                                               // diagonalize
        double[][] E = JLinAlg.cpMatrixDB(jt.v);
        double[] s = new double[E.length];
        for (int i = 0; i < s.length; i++) s[i] = jt.d.getElement(i, i);

        // number of significant eigenvalues
		int expectedVec = 0;
		// expectedVec is counted but not used below.
		for (int i = 0; i < nd - 1; i++)
            if (Math.abs(s[i]) > EPS_JACOBI)
				expectedVec++;

		// one base vector for each significant eigenvalue,
		// scaled by 1/sqrt(|eigenvalue|)
		int newl = 0;
		for (int i = 0; i < nd - 1; i++) {
            if (Math.abs(s[i]) > EPS_JACOBI) {
				double[] qk = new double[d];
				for (int k = 0; k < nd - 1; k++) {
                    qk = V.plus(qk, V.dot(E[k][i], u[k]));
				}
				// Scaling by 1/sqrt(|eigenvalue|) gives each base vector metric length 1, e.g.
				// eigenvalue 4 gives factor 0.5.
				codVt.putV(newl, V.dot(1 / Math.sqrt(Math.abs((s[i]))), qk));
				newl++;
            }
        }
    }

    /** builds a base for the difference vectors of the vectors given by index */
    public double[][] findBaseJacobi(int ind[]) {
        // The extra capacity of 2 keeps the target from reallocating on small growth.
        multiDim r = new multiDim(ind.length + 2, maxDim + 2);
        findBaseJacobi(r, ind, ind.length);
        return r.getV();
    }
	
	/**
	 * @return true if every component of v is within 0.0001 of zero (also for null)
	 */
	public static boolean isZero(double[] v) {
        // A null array counts as zero.
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
				if (Math.abs(v[i]) > 0.0001)
					return false;
            }
        }
		return true;
	}

}
