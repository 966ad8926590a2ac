/*
 * Holds rings as arrays of atom indexes in ring order, plus per-ring fusion records, and chooses
 * the naming part for them. create tries, in order, a lookup, a monocycle and, for fused systems,
 * benzo-heterocycle, special and general fused builders, then falls back to a bridged-ring part.
 * The fused-ring helpers walk the fusion records to find linear chains, test whether a ring
 * continues straight and assign locants. computeMolecule builds a submolecule together with a
 * re-indexed clone, and linearFusedNumberings delegates to that clone.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

public class RingSystem implements Cloneable {
	/**
	 * Static tallies across all instances, raised only when NamingCentral.foreignCall is false.
	 */
	public static int fusedRingSystems = 0, fusedNamedAsBridged = 0;

	Molecule molecule;
	ArrayList rings = new ArrayList();
	IntVector connections = new IntVector();
	IntVector spiroAtoms = new IntVector();
	ArrayList fusions = new ArrayList(); // per ring: list of {other ring index, atom, atom}, or null
	/**
	 * When true, isFused reports false whatever the ring sizes.
	 */
	boolean notFused = false;
	/**
	 * Clone re-indexed to the submolecule by computeMolecule(Molecule); when set,
	 * linearFusedNumberings delegates to it.
	 */
	RingSystem localRS;

	SimplePart create(Molecule molecule, int[] R) {
		SimplePart x = Search.cyclic(molecule, R);
		if (x != null) {
			return x;
		}
		// A single ring in the SSSR means a plain monocycle.
		if (molecule.getSSSR().length == 1) {
			return new Monocycle(molecule, R);
		}

		if (isFused()) {
			if (!NamingCentral.foreignCall) {
				fusedRingSystems++;
			}
			x = BenzoHeterocycle.create(molecule, R);
			if (x != null) {
				return x;
			}
			x = SpecialFusedRingSystem.create(molecule, R, this);
			if (x != null) {
				return x;
			}

			x = GeneralFusedRingSystem.create(molecule, R, this);
			if (x != null) {
				return x;
			}
			if (!NamingCentral.foreignCall) {
				fusedNamedAsBridged++;
			}
		}

		return new CarbonBridgedRingSystem(molecule, R);
	}

	/**
	 * Ring arrays, fusion lists and their triples are copied, so updateIndexes on the clone leaves
	 * this instance's indexes intact; the molecule reference is shared.
	 */
	public Object clone() {
		RingSystem newRingSystem;
		try {
			newRingSystem = (RingSystem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		newRingSystem.rings = (ArrayList) rings.clone();
		for (int k = rings.size(); --k >= 0;) {
			newRingSystem.rings.set(k, ((int[]) rings.get(k)).clone());
		}
		newRingSystem.connections = (IntVector) connections.clone();
		newRingSystem.spiroAtoms = (IntVector) spiroAtoms.clone();
		newRingSystem.fusions = (ArrayList) fusions.clone();
		for (int k = fusions.size(); --k >= 0;) {
			ArrayList fusionInfo = (ArrayList) fusions.get(k);
			if (fusionInfo != null) {
				newRingSystem.fusions.set(k, fusionInfo = (ArrayList) fusionInfo.clone());
				for (int i = fusionInfo.size(); --i >= 0;) {
					fusionInfo.set(i, ((int[]) fusionInfo.get(i)).clone());
				}
			}
		}
		return newRingSystem;
	}

	/**
	 * Fused means at least two rings of five or more atoms, so a 3-ring with a 6-ring is not
	 * fused.
	 */
	boolean isFused() {
		if (notFused) {
			return false;
		}
		int n = 0;
		for (Iterator iterateR = rings.iterator(); iterateR.hasNext();) {
			int[] r = (int[]) iterateR.next();
			if (r.length >= 5 && ++n >= 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every ring gets a null fusion slot, which keeps fusions aligned with rings by index.
	 */
	void add(int[] R) {
		rings.add(R);
		fusions.add(null);
	}

	int[] getRing(int index) {
		return (int[]) rings.get(index);
	}

	int[][] getRings() {
		return Util.intArrayArray(rings);
	}

	/**
	 * The fusion is recorded only under R1's entry. ArrayList.indexOf compares int[] by identity,
	 * so R1 and R2 must be the very arrays that were added.
	 */
	void addFusion(int[] R1, int[] R2, int atom1, int atom2) {
		int index1 = rings.indexOf(R1), index2 = rings.indexOf(R2);
		ArrayList list = (ArrayList) fusions.get(index1);
		if (list == null) {
			fusions.set(index1, list = new ArrayList());
		}
		list.add(new int[]{index2, atom1, atom2});
	}

	int[][] getFusions(int ring) {
		return Util.intArrayArray((ArrayList) fusions.get(ring));
	}

	/**
	 * Returns the two shared atoms of r1's fusion with r2, or null.
	 */
	int[] getFusion(int r1, int r2) {
		int[][] fusions = getFusions(r1);
		for (int i = fusions.length; --i >= 0;) {
			if (fusions[i][0] == r2) {
				return new int[]{fusions[i][1], fusions[i][2]};
			}
		}
		return null;
	}

	/**
	 * Given one atom of a fusion on ring r1, returns {other ring, other fusion atom}, or null when
	 * the atom lies on none of r1's fusions.
	 */
	int[] fusionByAtom(int r1, int atom) {
		int[][] fusions = getFusions(r1);
		for (int i = fusions.length; --i >= 0;) {
			if (fusions[i][1] == atom) {
				return new int[]{fusions[i][0], fusions[i][2]};
			}
			if (fusions[i][2] == atom) {
				return new int[]{fusions[i][0], fusions[i][1]};
			}
		}
		return null;
	}

	/**
	 * Returns the ring indexes of a chain through ring 0 in which every ring has one or two
	 * fusions. Returns null for a single unfused ring, a branch or a loop.
	 */
	int[] getLinearFusedRings() {
		IntVector rings = addLinear(new boolean[this.rings.size()], 0, -1, new IntVector(), true, false);
		if (rings == null) return null;
		return rings.toArray();
	}

	private IntVector addLinear(boolean[] visited, int ring, int previous, IntVector rings, boolean root, boolean ins) {
		if (visited[ring]) {
			return null;
		}
		visited[ring] = true;
		// The else binds to the inner if. The first branch is appended in walk order. Once the
		// root is placed, ins makes the second branch prepend, so a chain 1-0-2 with ring 0's
		// fusions [1,2] yields [1,0,2].
		if (!root) if (ins) rings.add(0, ring);
		else rings.add(ring);

		int[][] fusions = getFusions(ring);
		// A ring with no fusion, or with more than two, breaks linearity.
		if (fusions == null || fusions.length == 0 || fusions.length > 2) {
			return null;
		}
		for (int k = fusions.length; --k >= 0;) {
			int next = fusions[k][0];
			if (next != previous) {
				rings = addLinear(visited, next, ring, rings, false, ins);
				if (rings == null) {
					return null;
				}
				if (root && rings.size() > 0) {
					rings.add(0, ring);
					ins = true;
					root = false;
				}
			}
		}
		return rings;
	}

	/**
	 * Walks round the ring from the atom shared with prev, away from that fusion's second atom,
	 * counting steps kp to the fusion with next. For ring a0..a5 with prev fusion a0-a1, the walk
	 * visits a5 and then a4 at kp 2, and 2+1 == 6/2 gives true. Odd rings accept kp or kp+1 equal
	 * to k/2.
	 */
	boolean straight(int prev, int ring, int next) {
		int[] atoms = getRing(ring);
		int[] prevFusion = getFusion(prev, ring), nextFusion = getFusion(ring, next);
		int k = atoms.length, rp = Util.indexOf(prevFusion[0], atoms),
				d = (atoms[(rp + 1) % k] == prevFusion[1]) ? k - 1 : 1, kp = 0, atom;

		do {
			kp++;
			atom = atoms[(rp + d * kp) % k];
		} while (atom != nextFusion[0] && atom != nextFusion[1]);
		if (k % 2 == 0) {
			return kp + 1 == k / 2;
		}
		return kp == k / 2 || kp + 1 == k / 2;
	}

	/**
	 * Uses the same walk as straight and returns -1 wherever straight is true. Otherwise it
	 * returns the next ring's atom adjacent to the reached atom L, or adjacent to the fusion's
	 * other atom when the walk passes the midpoint, excluding the fusion's remaining atom.
	 */
	int computeAngle(int prev, int ring, int next) {
		int[] atoms = getRing(ring);
		int[] prevFusion = getFusion(prev, ring), nextFusion = getFusion(ring, next);
		int k = atoms.length, rp = Util.indexOf(prevFusion[0], atoms),
				d = (atoms[(rp + 1) % k] == prevFusion[1]) ? k - 1 : 1, kp = 0, atom;

		do {
			kp++;
			atom = atoms[(rp + d * kp) % k];
		} while (atom != nextFusion[0] && atom != nextFusion[1]);
		if (k % 2 == 0) {
			if (kp + 1 == k / 2) {
				return -1;
			}
		} else if (kp == k / 2 || kp + 1 == k / 2) {
			return -1;
		}

		int L = atoms[(rp + d * kp) % k];
		int other = nextFusion[0] == L ? nextFusion[1] : nextFusion[0];
		int[] nextRing = getRing(next);
		if (kp + 1 < k / 2) {
			return getRingAtom(nextRing, L, other);
		}
		return getRingAtom(nextRing, other, L);
	}

	// ring atom next to neighbour, other than exclude
	private static int getRingAtom(int[] ring, int neighbour, int exclude) {
		for (int n = ring.length; --n >= 0;) {
			int atom = getRingAtom(ring, n);
			if (atom != exclude && (getRingAtom(ring, n + 1) == neighbour || getRingAtom(ring, n - 1) == neighbour)) {
				return atom;
			}
		}
		throw new IUPACNamer.Failure("Either the parameters are incorrect, or we have a bug in the method");
	}

	/**
	 * Wraps n by the ring length, so -1 and length both index validly.
	 */
	private static int getRingAtom(int[] ring, int n) {
		int l = ring.length;
		return ring[(n + l) % l];
	}

	/**
	 * Builds four atom-indexed numberings, each started from the first or last chain ring in both
	 * walking directions. Entries of connectingAtoms are used as ring indexes, and zero marks an
	 * atom not yet numbered.
	 */
	int[][] linearFusedNumberings(int[] connectingAtoms, int atomCount) {
		if (localRS != null) {
			return localRS.linearFusedNumberings(connectingAtoms, atomCount);
		}
		int[][] numbering = new int[4][atomCount];
		int k = connectingAtoms.length - 1;
		fusedNumberingFromNextFusionNeighbourAtom(connectingAtoms[0], 0, 1, numbering[0]);

		fusedNumberingFromNextFusionNeighbourAtom(connectingAtoms[0], -1, -1, numbering[1]);

		fusedNumberingFromNextFusionNeighbourAtom(connectingAtoms[k], 0, 1, numbering[2]);

		fusedNumberingFromNextFusionNeighbourAtom(connectingAtoms[k], 1, -1, numbering[3]);

		return numbering;
	}

	/**
	 * Moves in direction past fused atoms, then steps back while the preceding atom is unfused. It
	 * ends on the first unfused atom that directly follows a fusion atom.
	 */
	void fusedNumberingFromNextFusionNeighbourAtom(int root, int index, int direction, int[] numbering) {
		int[] R = getRing(root);
		int k = R.length, n = (index + k) % k;
		while (fusionByAtom(root, R[n]) != null) {
			n = (n + k + direction) % k;
		}
		while (fusionByAtom(root, R[(n + k - direction) % k]) == null) {
			n = (n + k - direction) % k;
		}
		fusedNumbering(root, n, direction, numbering);
	}

	/**
	 * row lies one step behind index, so linearFusedNumbering derives its step from index minus
	 * row.
	 */
	void fusedNumbering(int ring, int index, int direction, int[] numbering) {
		int k = getRing(ring).length, row = (index + k - direction) % k;
		linearFusedNumbering(ring, index, row, numbering, 0, 0);
	}

	/**
	 * Gives unfused atoms consecutive locants. At a fusion atom, a carbon keeps the current locant
	 * and raises sideBranch, while any other element takes the next locant; both are encoded
	 * through Util.locant. The walk then crosses into the fused ring, moving away from the other
	 * shared atom.
	 */
	private void linearFusedNumbering(int root, int row1, int row2, int[] numbering, int locant,
			int sideBranch) {
		int[] R = getRing(root);
		int k = R.length, direction = (row1 - row2 + k) % k, fusionWithR[];
		while ((fusionWithR = fusionByAtom(root, R[row1])) == null) {
			// Reaching an atom that is already numbered ends the walk once the traversal comes
			// round the system.
			if (numbering[R[row1]] != 0) {
				return;
			}
			sideBranch = 0;
			numbering[R[row1]] = ++locant;
			row1 = (row1 + direction) % k;
		}
		if (molecule.getAtom(R[row1]).getAtno() == 6) {
			sideBranch++;
		} else {
			locant++;
		}
		numbering[R[row1]] = Util.locant(locant, 0, sideBranch, 0);
		int root2 = fusionWithR[0];
		int[] R2 = getRing(root2);
		int index = Util.indexOf(R[row1], R2);
		row1 = (index + (index - Util.indexOf(fusionWithR[1], R2) + R2.length) % R2.length) % R2.length;
		linearFusedNumbering(root2, row1, index, numbering, locant, sideBranch);
	}

	/**
	 * Valid only for a one-ring system; any other ring count throws a Failure.
	 */
	public int[] getRing() {
		if (rings.size() != 1) {
			throw new IUPACNamer.Failure("Unexpected case");
		}
		return (int[]) rings.get(0);
	}

	public int getRingSize() {
		return getRing().length;
	}

	private static final boolean dbg = false;

	/**
	 * This instance keeps its original indexes; only the clone in localRS is re-indexed to the
	 * submolecule.
	 */
	SubmoleculeBuilder computeMolecule(Molecule molecule) {

		SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
		for (Iterator iterateR = rings.iterator(); iterateR.hasNext();) {
			builder.addRing((int[]) iterateR.next());
		}
		localRS = (RingSystem) clone();
		localRS.updateIndexes(builder);
		return builder;
	}

	/**
	 * Each ring also gets its closing bond from the last atom back to the first.
	 */
	void computeMolecule(SubmoleculeBuilder builder) {
		for (Iterator iterateR = rings.iterator(); iterateR.hasNext();) {
			int[] r = (int[]) iterateR.next();
			for (int k = 1; k < r.length; k++) {
				builder.addBond(r[k - 1], r[k]);
			}
			builder.addBond(r[r.length - 1], r[0]);
		}
	}

	/**
	 * Maps atom indexes in rings, spiro atoms and slots 1 and 2 of each fusion triple to
	 * submolecule indexes; slot 0 is a ring index and stays unchanged.
	 */
	void updateIndexes(SubmoleculeBuilder builder) {
		molecule = builder.getMolecule();
		for (Iterator iterateR = rings.iterator(); iterateR.hasNext();) {
			int[] r = (int[]) iterateR.next();
			for (int k = r.length; --k >= 0;) {
				r[k] = builder.getNewIndex(r[k]);
			}
		}
		for (int k = spiroAtoms.size(); --k >= 0;) {
			spiroAtoms.set(k, builder.getNewIndex(spiroAtoms.get(k)));
		}
		for (Iterator iterateFusion = fusions.iterator(); iterateFusion.hasNext();) {
			ArrayList fusion = (ArrayList) iterateFusion.next();
			if (fusion == null) {
				continue;
			}
			for (Iterator iterateR = fusion.iterator(); iterateR.hasNext();) {
				int[] r = (int[]) iterateR.next();
				r[1] = builder.getNewIndex(r[1]);
				r[2] = builder.getNewIndex(r[2]);
			}
		}
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("Rings: " + rings.size() + "\n");
		for (Iterator iterateR = rings.iterator(); iterateR.hasNext();) {
			s.append(Util.print((int[]) iterateR.next()) + "\n");
		}
		s.append(Util.print(connections.toArray())).append("\n");
		s.append(Util.print(spiroAtoms.toArray())).append("\n");
		return s.toString();
	}

	int printAtom(int number) {
		return SubmoleculeBuilder.indexOf(molecule.getAtom(number));
	}
}
