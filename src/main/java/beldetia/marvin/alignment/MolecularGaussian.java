package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * A Gaussian node of a molecule's volume: an atom, a product of atom Gaussians (the
 * overlaps that the volume's inclusion-exclusion sum adds or takes away) or a center of several
 * atoms.
 */
abstract class MolecularGaussian extends Gaussian implements Node {

    /** Factor of the exponent of a softened ("big and soft") Gaussian. */
    private static final double SOFT = 0.5;

    int molID;
    private boolean selected = false;
    private boolean centeringMember = false;
    private boolean soft = false;

    /**
     * @param molID the molecule ID
     * @param p the height
     * @param a the exponent
     * @param crd the center, kept as given
     */
    MolecularGaussian(int molID, double p, double a, double[] crd) {
        super(p, a, crd);
        this.molID = molID;
    }

    /** @return the number of atoms the node stands for */
    public abstract int getMemberCount();

    /** @return the share of the node that counts as the type under the coloring */
    public abstract double getTypeScale(int type, NodeColor color);

    /**
     * @return whether an alignment constraint on the node given switches off the volume overlap
     *         of this node
     */
    public abstract boolean equalsForDisabling(Node n);

    /**
     * Widens the Gaussian (its exponent halved, its height lowered so that the volume stays) or
     * gives back its own shape; the softened volume is smoother for the first optimization
     * steps.
     */
    public void bigAndSoft(boolean on) {
        // A repeated call with the same flag does nothing, so the factors are applied once and
        // undone once.
        if (on == soft) {
            return;
        }
        // The integral of a 3D Gaussian is p (pi / a)^1.5, so scaling a by f and p by f^1.5 keeps
        // it; e.g. a = 2, p = 1 becomes a = 1, p about 0.354.
        double f = on ? SOFT : 1 / SOFT;
        a *= f;
        p *= Math.sqrt(f * f * f);
        soft = on;
    }

    public double getDistSQ(Node node) {
        return MolGeom.getDistSq(crd, node.getCrd());
    }

    public int getMolID() {
        return molID;
    }

    public void setMolID(int id) {
        molID = id;
    }

    public boolean isRealAtom() {
        return false;
    }

    public void setType(int type) {
        // The type of a composite node cannot be set directly.
        throw new UnsupportedOperationException("The type of a " + getClass().getSimpleName()
                                                + " comes from its members");
    }

    /**
     * 0 for nodes with no stored atom type; subclasses that keep one override this.
     */
    public int getOriginalAtomType() {
        return 0;
    }

    public boolean hasCommonMember(Node node) {
        // Compares the atom sets of both nodes; a node with no atoms never shares one.
        BitSet mine = markAtoms(new BitSet());
        return mine.intersects(node.markAtoms(new BitSet()));
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCenteringMember(boolean isCenteringMember) {
        centeringMember = isCenteringMember;
    }

    public boolean isCenteringMembers() {
        return centeringMember;
    }
}
