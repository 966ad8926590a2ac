/*
 * A Gaussian representing exactly one atom. It records the atom's sequence number, its current and
 * original type, a van der Waals radius and a selection flag, and acts as a Node with a single
 * member. Identity is the molecule ID plus the atom sequence number.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class AtomicGaussian extends MolecularGaussian implements Node, VanDerWaalsInterface {

	int atomSeq;
	int type = -1;
	private int originalAtomType;
	private double vanDerWaalsRadius;
    private boolean selected = false;

	public AtomicGaussian(double height, double width, double[] pos, int atomSeq, int molID, int type, int originalAtomType) {
		super(molID, height, width, pos);
		this.type = type;
		this.atomSeq = atomSeq;
		this.originalAtomType = originalAtomType;
	}

	@Override
	public int getMemberCount() {
		return 1;
	}

	@Override
	public String toString() {
		return "AtomicGaussian MolID: " + molID + " members: " + atomSeq + " type: " + type + super.toString();
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Node node) {
		if (!(node instanceof AtomicGaussian)) {
			return false;
		}
		if (node.getMolID() != molID) {
			return false;
		}
		AtomicGaussian other = (AtomicGaussian) node;
		return atomSeq == other.atomSeq;
	}

	@Override
	public boolean isRealAtom() {
		return true;
	}

	@Override
	public int getFirstAtomSeq() {
		return atomSeq;
	}

	@Override
	public int getNextAtomSeq() {
		return -1;
	}

	@Override
	public boolean hasCommonMember(Node gaf) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BitSet markAtoms(BitSet patAtoms) {
		patAtoms.clear();
		patAtoms.set(getFirstAtomSeq(), true);
		return patAtoms;
	}

	@Override
	public double getTypeScale(int type2, NodeColor color) {
		if (color.isSameType(type2, this.type)) {
			return 1.0;
		} else {
			return 0.0;
		}
	}

	@Override
	public void setType(int amin) {
		type = amin;
	}

	@Override
	public int getOriginalAtomType() {
		return originalAtomType;
	}

	@Override
	public double getVanDerWaalsRadius() {
		return vanDerWaalsRadius;
	}

	@Override
	public void setVanDerWaalsRadius(double vanDerWaalsRadius) {
		this.vanDerWaalsRadius = vanDerWaalsRadius;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	@Override
	public boolean equalsForDisabling(Node n) {
		return equals(n);
	}
}
