package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * The product of the Gaussians of some atoms of a molecule, one term of the inclusion-exclusion
 * sum of its volume: subtracted for two atoms, added for three, and so on. Its center, width and
 * height follow its members ({@link #update()}).
 */
class MolecularGaussianProduct extends MolecularGaussian {

    /** Products whose volume is below this are left out of the sum. */
    private static final double NEGLIGIBLE = 1e-3;

    /** The atoms, as atom indexes. */
    BitSet members;
    private final AtomicGaussian[] atoms;
    private int[] possibleTypes = new int[0];
    private double[] typeScales = new double[0];
    private double mmsign = 1.0;
    /**
     * Position of the getNextAtomSeq() walk in members; -1 until getFirstAtomSeq() is called.
     * Being one field, it allows one walk at a time.
     */
    private transient int cursor = -1;

    private MolecularGaussianProduct(int molID, AtomicGaussian[] atoms) {
        // Height, exponent and center are set by update() at the end of the constructor.
        super(molID, 0, 0, new double[3]);
        this.atoms = atoms;
        members = new BitSet();
        for (AtomicGaussian g : atoms) {
            // Members are keyed by atom index; create() rejects an atom already present, so no
            // index is set twice.
            members.set(g.getFirstAtomSeq());
        }
        update();
    }

    /**
     * The product of an atom with a node (an atom or a product) of its molecule.
     * @return the product, or null if the atom is a member already or the product's volume is
     *         negligible
     */
    static MolecularGaussianProduct create(AtomicGaussian atom, MolecularGaussian node) {
        AtomicGaussian[] others;
        // Only atoms and products can be multiplied; any other node gives null.
        if (node instanceof AtomicGaussian) {
            others = new AtomicGaussian[] {(AtomicGaussian) node};
        } else if (node instanceof MolecularGaussianProduct) {
            others = ((MolecularGaussianProduct) node).atoms;
        } else {
            return null;
        }
        AtomicGaussian[] all = new AtomicGaussian[others.length + 1];
        for (int i = 0; i < others.length; i++) {
            // An atom already in the product gives null, so no member appears twice.
            if (others[i].getFirstAtomSeq() == atom.getFirstAtomSeq()) {
                return null;
            }
            all[i] = others[i];
        }
        all[others.length] = atom;
        MolecularGaussianProduct prod = new MolecularGaussianProduct(atom.getMolID(), all);
        // The integral uses the values update() set; small terms are dropped to keep the
        // inclusion-exclusion sum short.
        return prod.integral() < NEGLIGIBLE ? null : prod;
    }

    /** Recomputes the product from the members' current centers. */
    public void update() {
        // Gaussian product rule: exponent is the sum of exponents, center the exponent-weighted
        // mean, height the product of heights times exp(-sum of a_i a_j d_ij^2 / sum a). E.g. two
        // atoms with a = 1, p = 1, 2 apart: exponent 2, center midway, height exp(-2), about
        // 0.135.
        double sa = 0;
        double[] c = new double[3];
        double pp = 1;
        for (AtomicGaussian g : atoms) {
            sa += g.getA();
            pp *= g.getP();
            for (int x = 0; x < 3; x++) {
                c[x] += g.getA() * g.getCrd()[x];
            }
        }
        double e = 0;
        for (int i = 0; i < atoms.length; i++) {
            for (int j = i + 1; j < atoms.length; j++) {
                e += atoms[i].getA() * atoms[j].getA() * atoms[i].getDistSQ((Gaussian) atoms[j]);
            }
        }
        set(c[0] / sa, c[1] / sa, c[2] / sa, sa, pp * Math.exp(-e / sa));
    }

    /**
     * @return the product's signed share of the molecule's volume: minus its integral for an even
     *         number of members, plus for an odd one, times the sign set by
     *         {@link #setMmsign(double)}
     */
    public double getEnergy() {
        // A pair overlap is subtracted, a triple added, as inclusion-exclusion requires.
        double sign = atoms.length % 2 == 0 ? -1 : 1;
        return mmsign * sign * integral();
    }

    /** Sets the factor of {@link #getEnergy()}. */
    public void setMmsign(double sign) {
        mmsign = sign;
    }

    /** Sets the types the members can have. */
    public void setPossibleTypes(int[] types) {
        possibleTypes = types;
    }

    /** Sets, per possible type, the share of the members of that type. */
    public void setTypeScales(double[] scales) {
        typeScales = scales;
    }

    @Override
    public double getTypeScale(int type, NodeColor color) {
        // Arrays of unequal length are read only as far as the shorter; a type not found counts as
        // 0.
        for (int i = 0; i < possibleTypes.length && i < typeScales.length; i++) {
            if (color.isSameType(type, possibleTypes[i])) {
                return typeScales[i];
            }
        }
        return 0;
    }

    @Override
    public int getMemberCount() {
        return atoms.length;
    }

    public int getType() {
        return -1;
    }

    public int getFirstAtomSeq() {
        // Restarts the walk that getNextAtomSeq() continues.
        cursor = members.nextSetBit(0);
        return cursor;
    }

    public int getNextAtomSeq() {
        // Gives -1 before the first call and after the last member.
        if (cursor < 0) {
            return -1;
        }
        cursor = members.nextSetBit(cursor + 1);
        return cursor;
    }

    public BitSet markAtoms(BitSet bs) {
        // The given set is cleared, so its earlier content is lost.
        bs.clear();
        bs.or(members);
        return bs;
    }

    public boolean equals(Node node) {
        return node instanceof MolecularGaussianProduct && node.getMolID() == molID
               && ((MolecularGaussianProduct) node).members.equals(members);
    }

    @Override
    public boolean equalsForDisabling(Node n) {
        // A constraint on any member atom switches off this product's overlap.
        return hasCommonMember(n);
    }

    @Override
    public String toString() {
        return "MolecularGaussianProduct MolID: " + molID + " members: " + members + super.toString();
    }
}
