/*
 * Lazily computes and caches graph facts for one molecule: connected-fragment labelings in two
 * slots, and a smallest set of smallest rings obtained from a dynamically loaded "SSSR" module.
 * Each accessor checks its cache and fills it on first use, so callers need no setup order.
 * resetGrinv drops the ring caches but keeps the fragment labelings. A copy constructor duplicates
 * another instance's caches, and findFrags uses a fragment labeling to split the molecule into new
 * molecules made from a pattern.
 */
package beldetia.struc.gearch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

/**
 * <p>SmoleculeGearch is a default implementation of the Gearch interface.
 */

public class SmoleculeGearch implements Gearch {
	private Smolecule smolecule;
	/**
	 * Two labeling slots chosen by the index argument; slot 1 is built the same way as slot 0 and
	 * then also passes through mergeFrags.
	 */
	protected ConnectedComponents connComps[];
	/**
	 * Each row lists the atom indices of one ring; null means the rings have not been computed
	 * yet.
	 */
	protected transient int sssr[][] = null;
	protected transient int cssr[][] = null;
	protected transient int sssrl2idx[] = null;
	protected transient int sssr2idx[][] = null;

	protected transient CallbackIface sssrModule = null;
	protected transient long sssrBondSetInLong[] = null;

	public SmoleculeGearch(Smolecule mol) {
		super();
		connComps = new ConnectedComponents[2];
		this.smolecule = mol;
	}

	public SmoleculeGearch(SmoleculeGearch gearch, Smolecule mol, boolean noGrinv) {
		super();
		connComps = new ConnectedComponents[2];
		this.smolecule = mol;

		for (int i = 0; i < connComps.length; i++) {
			ConnectedComponents t = gearch.connComps[i];
			connComps[i] = (t != null) ? new ConnectedComponents(t) : null;
		}
		// With noGrinv set, the ring arrays stay null, so this copy recomputes them on demand;
		// each row is copied so the two instances never share arrays.
		if (gearch.sssr != null && !noGrinv) {
			int n = gearch.sssr.length;
			sssr = new int[n][];
			for (int i = 0; i < n; i++) {
				int m = gearch.sssr[i].length;
				sssr[i] = new int[m];
				System.arraycopy(gearch.sssr[i], 0, sssr[i], 0, m);
			}
		}
		if (gearch.cssr != null && !noGrinv) {
			int n = gearch.cssr.length;
			cssr = new int[n][];
			for (int i = 0; i < n; i++) {
				int m = gearch.cssr[i].length;
				cssr[i] = new int[m];
				System.arraycopy(gearch.cssr[i], 0, cssr[i], 0, m);
			}
		}
		if (gearch.sssrl2idx != null && !noGrinv) {
			int n = gearch.sssrl2idx.length;
			sssrl2idx = new int[n];
			System.arraycopy(gearch.sssrl2idx, 0, sssrl2idx, 0, n);
		}
		if (gearch.sssr2idx != null && !noGrinv) {
			int n = gearch.sssr2idx.length;
			sssr2idx = new int[n][];
			for (int i = 0; i < n; i++) {
				int m = gearch.sssr2idx[i].length;
				sssr2idx[i] = new int[m];
				System.arraycopy(gearch.sssr2idx[i], 0, sssr2idx[i], 0, m);
			}
		}
	}

	/**
	 * Any index other than 0 or 1 throws ArrayIndexOutOfBoundsException, since connComps has
	 * length 2.
	 */
	private void initConnComps(int index) {
		if (connComps[index] == null)
			regenFragIds(index);
	}

	public final int fragCount(int index) {
		initConnComps(index);
		return connComps[index].count();
	}

	public final int fragId(int index, int atom) {
		initConnComps(index);
		return connComps[index].getCC(atom);
	}

	public int fragSize(int index, int fragId) {
		initConnComps(index);
		return connComps[index].getSize(fragId);
	}

	protected void regenFragIds(int index) {
		connComps[index] = new ConnectedComponents(smolecule);
		if (index == 1)
			mergeFrags();
	}

	private void mergeFrags() {
		// intentionally empty
	}

	public int getGrinv(int atoms[], int index) {
		throw new RuntimeException("getGrinv is not implemented");
	}

	public final Smolecule[] findFrags(int index, WSmolecule pattern, int flags) {
		return findFrags(this, smolecule, index, pattern, flags);
	}

	static Smolecule[] findFrags(Gearch gearch, Smolecule smolecule,
			int flags, WSmolecule pattern, int options) {
		int natoms = smolecule.getAtomCount();
		// Each fragment gets an empty molecule sized by its atom count; for example, fragments of
		// sizes 3 and 2 give newInstance(3,3,options) and newInstance(2,2,options).
		WSmolecule frags[] = new WSmolecule[gearch.fragCount(flags)];
		for (int i = 0; i < frags.length; ++i) {
			int artypes = gearch.fragSize(flags, i);
			frags[i] = pattern.newInstance(artypes, artypes, options);
		}
		int idx[] = new int[natoms];
		for (int i = 0, k = 0; i < natoms; ++i) {
			int frag_index = gearch.fragId(flags, i);
			WSmolecule frag = frags[frag_index];
			// Records the atom's position inside its fragment before adding it; for example, the
			// third atom added to a fragment gets 2.
			idx[i] = frag.getAtomCount();
			frag.addAtom(smolecule, i);
			// bit 1 of the options: copy the bonds inside the fragment too
			if ((options & 1) != 0) {
				for (int j = 0, nnei = smolecule.getNeighborCount(i); j < nnei; ++j) {
					int nei = smolecule.getNeighbor(i, j);
					// Only lower-indexed neighbours are taken, so each bond is added once and
					// idx[nei] has already been set.
					if (nei < i && gearch.fragId(flags, nei) == frag_index) {
						frag.addBond(idx[i], idx[nei], smolecule.getBondType(i, nei));
					}
				}
			}
		}
		return frags;
	}

	/**
	 * Ring data is computed on first use; a cycle or atom index out of range throws.
	 */
	public final int getSSSRCount() {
		if (sssr == null)
			regenSSSR();
		return sssr.length;
	}

	public final int getSSSRAtomCount(int cycle) {
		if (sssr == null)
			regenSSSR();
		return sssr[cycle].length;
	}

	public final int getSSSRAtom(int cycle, int atom) {
		if (sssr == null)
			regenSSSR();
		return sssr[cycle][atom];
	}

	/**
	 * The module is loaded once and reused; the graph must be set and the search started before
	 * getSSSR is read.
	 */
	protected synchronized void regenSSSR() {
		if (sssrModule == null)
			sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
		sssrModule.callback("setGraph", smolecule);
		sssrModule.callback("startRingSearch", new Boolean(false));
		sssr = (int[][])sssrModule.callback("getSSSR", null);
	}

	/**
	 * Only ring caches are cleared; the fragment labelings in connComps are kept.
	 */
	public void resetGrinv() {
		sssr = null;
		cssr = null;
		sssrl2idx = null;
		sssr2idx = null;
		sssrBondSetInLong = null;
	}
}
