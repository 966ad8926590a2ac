package beldetia.marvin.modelling.linalg;

/**
 * Represents sets of coordinates of data vectors
 */
public class subSpace {

	public multiDim nodes = null;
	
	public multiDim base = null;
	
	public multiDim ortho = null;

	// indices of the inserted nodes
	public int[] nindex = null;

	// n = number of elements in nindex
	public int n = 0;

	void init() {
		nodes = new multiDim();
		base = new multiDim();
		// Initial capacity of 100 indices; adminInsert grows it as needed.
		nindex = new int[100]; // alloc
	}

	public subSpace() {
		init();
	}

	public subSpace(multiDim v) {
		if (v != null) {
			// The caller's set is shared, so later changes to v are seen here.
			nodes = v; // reference
			base = new multiDim(v.maxV, v.maxDim);
			nindex = new int[v.maxV];
		}
	}

	public void setBase(multiDim b) {
		base = b;
	}
	
	public void empty() {
		if (base == null)
			init();
		n = 0;
		// Clears the index count and the base vectors; nodes are kept.
		base.empty();
	}

	/**
	 * Assigns the multiDim var. to nodes 
	 */
	public void sync(multiDim var) {
		empty();
		n =0;
		// empty() runs first, so the stale base is cleared before the new nodes are attached.
		nodes = var;
	}

	/**
	 * Inserts node index p into the index set.
	 */
	public void adminInsert(int p) {
		if (nindex == null)
			init();

		if (n == nindex.length) { // grow the index array
			// Growth to 2*length+10 also handles an empty array, e.g. length 0 becomes 10.
			int tmp[] = new int[10 + nindex.length * 2];
			for (int i = 0; i < n; i++)
				tmp[i] = nindex[i];
			nindex = tmp;
		}
		nindex[n++] = p;
	}

	/**
	 * Calculates the new base set
	 */
	public void doJacobi() {
		if (nodes == null)
			init();

		nodes.findBaseJacobi(base, nindex, n);
	}
	
	/**
	 * Adds a new vector and calculate the base  
	 */
	public void addJacobi(int p) {
		adminInsert(p);
		doJacobi();
	}

	// MISC
	/**
	 * Creates an orthonormal base of the complement of the base subspace
	 */
	public void generateOrthogonalSubspace() {
		if (base != null) {
			if (ortho == null) {

				int maxV = 0, maxD = 0;

				if (nodes != null) {
					maxV = nodes.maxV;
					maxD = nodes.maxDim;
				} else {
					maxV = base.maxV;
					maxD = base.maxDim;
				}

				ortho = new multiDim(maxV, maxD);
			} else {
				ortho.empty();
			}
			ortho.putM(base.getM());

			double[] rv;
			double[] hm;
			int lavl = 0;
			hm = new double[base.d];
			// Each unit axis is orthogonalized against the base; those with metric length above
			// 0.0001 are normalized and kept.
			for (int i = 0; i < base.d; i++) {
				V.setZero(hm);
				// rv aliases hm, so the orthogonalization writes into the reused buffer, which is
				// reset each pass.
				rv = hm;
				rv[i] = 1.0;
				base.doSchmidtOrthogonalisation(rv);
				if (Math.abs(base.metrid(rv)) > 0.0001) {
					base.norm(rv);

					// no duplicates ( X= -Y, X=Y )
					boolean add = true;
					// Skips vectors equal or opposite to one already kept, within 0.0001 per
					// component.
					for (int k = 0; k < lavl && add; k++)
						if (multiDim.isZero(V.minus(rv, ortho.getV(k))))
							add = false;
						else if (multiDim.isZero(V.plus(rv, ortho.getV(k))))
							add = false;
					if (add)
						ortho.putV(lavl++, rv);
				}
			}
		}
	}
}
