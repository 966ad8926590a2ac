package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A rotatable bond of a flexible molecule as a degree of freedom: its variable is the dihedral
 * angle nA-nB-nC-nD (radians). Turning it moves the atoms on one side of the bond nB-nC (one
 * side rotation, the B side unless the B side must stay) or both sides by half the angle each,
 * the products and centers of the molecule following their members.
 */
class Dihedral implements DegreeOfFeedom, Serializable {

    /** Half a degree: a smaller change of the angle is a small step. */
    private static final double SMALL_STEP = 0.008726646259971648;

    Node nA;
    Node nB;
    Node nC;
    Node nD;
    /** The atoms beyond nB (not nB itself), on its side of the bond. */
    BitSet atomsOnBside;
    /** The atoms beyond nC (not nC itself), on its side of the bond. */
    BitSet atomsOnCside;

    private final NodeList<? extends Node> nodes;
    private final int molID;
    private final boolean ringBond;
    private int pos = -1;
    private double angle = 0;
    private boolean enabled = true;
    private boolean oneSide = false;
    private boolean rotateCside = false;
    private transient ForceFieldInterface ffi;
    private transient Node[][] proximitiesFor;
    private transient int[] proximities;

    /**
     * @param molID the molecule ID
     * @param nodes the nodes of the molecule, atoms first in atom order
     * @param a ligand of b
     * @param b first atom of the bond
     * @param c second atom of the bond
     * @param d ligand of c
     * @param bSide the atoms beyond b
     * @param cSide the atoms beyond c
     * @param ringBond whether the bond is in a (flexible) ring, kept closed by constraints
     */
    Dihedral(int molID, NodeList<? extends Node> nodes, int a, int b, int c, int d, BitSet bSide,
             BitSet cSide, boolean ringBond) throws MolGeom.LinearBondAngleException {
        this.molID = molID;
        this.nodes = nodes;
        nA = nodes.get(a);
        nB = nodes.get(b);
        nC = nodes.get(c);
        nD = nodes.get(d);
        atomsOnBside = bSide;
        atomsOnCside = cSide;
        this.ringBond = ringBond;
        // Throws if either bond angle is linear, because then the dihedral is undefined.
        recalcAngle();
    }

    public void setPosition(int pos) {
        this.pos = pos;
    }

    public int getPosition() {
        return pos;
    }

    public int getLength() {
        return 1;
    }

    public int getMolID() {
        return molID;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Frees (true) or freezes (false) the bond. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return whether the atom is one of the two atoms of the bond */
    public boolean isCentralAtom(int atomSeq) {
        return nB.getFirstAtomSeq() == atomSeq || nC.getFirstAtomSeq() == atomSeq;
    }

    /** @return whether random turns leave the bond alone: a ring bond, or only hydrogens turn */
    public boolean isDisableForRandomize() {
        return ringBond || atomsOnBside.isEmpty() || atomsOnCside.isEmpty();
    }

    /** Sets whether only one side turns (the other stays where it is). */
    public void setOneSideRotation(boolean b) {
        oneSide = b;
    }

    /** @return whether turning the bond moves none of the atoms */
    public boolean canTweakTheseAtoms(BitSet atoms) {
        if (!oneSide) {
            return !atoms.intersects(atomsOnBside) && !atoms.intersects(atomsOnCside);
        }
        // With one side rotation, only the side that turns can move the atoms.
        return !atoms.intersects(rotateCside ? atomsOnCside : atomsOnBside);
    }

    /** Keeps the side of the atom in place; the other side turns. */
    public void setAtomsToKeepFixed(int atomSeq) {
        oneSide = true;
        // The fixed atom's side stays where it is. An atom on the B side, or nB itself, makes the
        // C side turn; any other atom makes the B side turn.
        rotateCside = atomsOnBside.get(atomSeq) || nB.getFirstAtomSeq() == atomSeq;
    }

    /** @return the angle, as last measured or set */
    public double getAngle() {
        return angle;
    }

    /** Measures the angle from the nodes' coordinates. */
    public void recalcAngle() throws MolGeom.LinearBondAngleException {
        double[] b1 = V.minus(nB.getCrd(), nA.getCrd());
        double[] b2 = V.minus(nC.getCrd(), nB.getCrd());
        double[] b3 = V.minus(nD.getCrd(), nC.getCrd());
        double[] n1 = Internals.crossProduct(b1, b2, new double[3]);
        double[] n2 = Internals.crossProduct(b2, b3, new double[3]);
        double l = Math.sqrt(V.dot(b2, b2));
        // |n1|² = |b1|²|b2|² sin²θ, so this rejects bond angles with sin θ below about 1e-6, where
        // the normals have no direction.
        if (V.dot(n1, n1) < 1e-12 * V.dot(b1, b1) * l * l
                || V.dot(n2, n2) < 1e-12 * V.dot(b3, b3) * l * l) {
            throw new MolGeom.LinearBondAngleException("Linear bond angle at the bond "
                    + nB.getFirstAtomSeq() + "-" + nC.getFirstAtomSeq());
        }
        double[] n12 = Internals.crossProduct(n1, n2, new double[3]);
        // y is (n1 × n2)·b2/|b2| and x is n1·n2, so atan2 gives a signed angle in (-π, π].
        angle = Math.atan2(V.dot(n12, b2) / l, V.dot(n1, n2));
    }

    /** Turns the bond by the angle (radians). */
    public void rotateBy(double delta) {
        // Copied so that the origin stays put while coordinates are rotated in place.
        double[] o = nB.getCrd().clone();
        double[] k = JLinAlg.VectUnit(3, V.minus(nC.getCrd(), o), 0, null);
        double fb = fraction(true);
        double fc = fraction(false);
        for (int i = 0; i < nodes.getRealAtomCount(); i++) {
            double f = atomsOnBside.get(i) ? fb : atomsOnCside.get(i) ? fc : 0;
            if (f != 0) {
                rotate(nodes.get(i).getCrd(), o, k, f * delta);
            }
        }
        // Runs after every atom has moved, because products and multi-center nodes are rebuilt
        // from their members.
        for (int i = nodes.getRealAtomCount(); i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n instanceof MolecularGaussianProduct) {
                ((MolecularGaussianProduct) n).update();
            } else if (n instanceof MultiCenterGaussian) {
                ((MultiCenterGaussian) n).update();
            }
        }
        angle += delta;
    }

    /** The turn of a side per unit change of the angle. */
    private double fraction(boolean bSide) {
        if (oneSide) {
            // C minus B always turns by exactly delta. For delta 0.2, both sides turn B by -0.1
            // and C by +0.1; one side turns only one of them, by the full 0.2.
            return rotateCside ? (bSide ? 0 : 1) : (bSide ? -1 : 0);
        }
        return bSide ? -0.5 : 0.5;
    }

    public double[] getVariable(double[] value) {
        value[pos] = angle;
        return value;
    }

    public void setVariable(double[] x) {
        if (enabled) {
            // A frozen bond moves no atoms but still takes the vector's value.
            rotateBy(MolGeom.dihedralDifference(x[pos], angle));
        }
        angle = x[pos];
    }

    public void setVariableValueOnly(double[] value) {
        angle = value[pos];
    }

    public boolean isSmallStep(double[] x) {
        return Math.abs(MolGeom.dihedralDifference(x[pos], angle)) < SMALL_STEP;
    }

    /** @return how the node moves per unit change of the angle; zero for another molecule's */
    private double[] velocity(Node node) {
        double[] v = new double[3];
        if (node.getMolID() != molID) {
            return v;
        }
        // A composite node moves as the weighted mean of its members: weight getA for products, 1
        // for multi-center nodes. It needs at least one member, or sw stays 0.
        if (node instanceof MolecularGaussianProduct || node instanceof MultiCenterGaussian) {
            BitSet members = node.markAtoms(new BitSet());
            double sw = 0;
            for (int a = members.nextSetBit(0); a >= 0; a = members.nextSetBit(a + 1)) {
                double w = node instanceof MolecularGaussianProduct
                        ? ((Gaussian) nodes.get(a)).getA() : 1;
                double[] va = atomVelocity(a);
                for (int x = 0; x < 3; x++) {
                    v[x] += w * va[x];
                }
                sw += w;
            }
            for (int x = 0; x < 3; x++) {
                v[x] /= sw;
            }
            return v;
        }
        return atomVelocity(node.getFirstAtomSeq());
    }

    private double[] atomVelocity(int atom) {
        double f = atomsOnBside.get(atom) ? fraction(true) : atomsOnCside.get(atom) ? fraction(false) : 0;
        if (f == 0) {
            return new double[3];
        }
        double[] o = nB.getCrd();
        double[] k = JLinAlg.VectUnit(3, V.minus(nC.getCrd(), o), 0, null);
        // This is the rate of a rigid rotation about the axis through nB: f · k × (p − o).
        double[] w = Internals.crossProduct(k, V.minus(nodes.get(atom).getCrd(), o), new double[3]);
        return new double[] {f * w[0], f * w[1], f * w[2]};
    }

    public double[] gradient(double[] value, Interaction interaction) {
        Node n1 = interaction.getNode1();
        Node n2 = interaction.getNode2();
        if (n1.getMolID() != molID && n2.getMolID() != molID) {
            return value;
        }
        // This is zero when both nodes turn together or neither moves, since their distance then
        // does not change with the angle.
        double[] dv = V.minus(velocity(n1), velocity(n2));
        if (V.dot(dv, dv) == 0) {
            return value;
        }
        double der = interaction.derivateDividedByDist();
        if (der == 0) {
            return value;
        }
        // The chain rule gives dE/dθ = (dE/dr / r) · (r1 − r2)·(v1 − v2).
        value[pos] += der * V.dot(V.minus(n1.getCrd(), n2.getCrd()), dv);
        return value;
    }

    /**
     * Adds the derivative of a product node's share of the molecule's volume
     * ({@link MolecularGaussianProduct#getEnergy()}): it changes as its members' distances do.
     */
    public double[] gradient(double[] value, MolecularGaussianProduct product) {
        if (product.getMolID() != molID) {
            return value;
        }
        BitSet members = product.markAtoms(new BitSet());
        double sumA = 0;
        double dexp = 0;
        for (int i = members.nextSetBit(0); i >= 0; i = members.nextSetBit(i + 1)) {
            Gaussian gi = (Gaussian) nodes.get(i);
            sumA += gi.getA();
            for (int j = members.nextSetBit(i + 1); j >= 0; j = members.nextSetBit(j + 1)) {
                Gaussian gj = (Gaussian) nodes.get(j);
                double[] dv = V.minus(atomVelocity(i), atomVelocity(j));
                // This is the angle derivative of a_i a_j r_ij², summed over member pairs.
                dexp += gi.getA() * gj.getA() * 2 * V.dot(V.minus(gi.getCrd(), gj.getCrd()), dv);
            }
        }
        // This treats the product's energy as proportional to exp(−Σ a_i a_j r_ij² / Σ a), so its
        // derivative is the energy times −dexp/sumA.
        value[pos] += product.getEnergy() * (-dexp / sumA);
        return value;
    }

    /**
     * Adds the derivatives of the proximity constraints of the node pairs whose distance the bond
     * changes.
     */
    public double[] proximityGradients(double[] value, ProximityConstraint pc, Node[][] pairs) {
        // The cache is keyed by the identity of the array. Changes inside the same array are not
        // seen until resetMyProximities.
        if (proximitiesFor != pairs) {
            int[] idx = new int[pairs.length];
            int n = 0;
            for (int i = 0; i < pairs.length; i++) {
                int a = pairs[i][0].getFirstAtomSeq();
                int b = pairs[i][1].getFirstAtomSeq();
                // Pairs on the same side keep their distance. A pair with one atom on the bond and
                // the other on a side can still change its distance.
                if (side(a) != side(b)) {
                    idx[n++] = i;
                }
            }
            proximities = java.util.Arrays.copyOf(idx, n);
            proximitiesFor = pairs;
        }
        for (int i : proximities) {
            pc.setNode1(pairs[i][0]);
            pc.setNode2(pairs[i][1]);
            // pc is reused as a carrier; its nodes are left at the last pair.
            value = gradient(value, pc);
        }
        return value;
    }

    /** @return 1 for the B side, 2 for the C side, 0 for the bond's atoms */
    private int side(int atom) {
        return atomsOnBside.get(atom) ? 1 : atomsOnCside.get(atom) ? 2 : 0;
    }

    /** Forgets which proximity pairs the bond changes; they are found again at the next use. */
    public void resetMyProximities() {
        proximitiesFor = null;
        proximities = null;
    }

    /** Sets the force field that gives the torsion energy of the bond. */
    public void setFfi(ForceFieldInterface ffi) {
        this.ffi = ffi;
    }

    /** @return the force field's torsion energy about the bond, 0 without a force field */
    public double getForceFieldEnergy() {
        if (ffi == null) {
            return 0;
        }
        int b = nB.getFirstAtomSeq();
        int c = nC.getFirstAtomSeq();
        // The torsion terms are asked for in both bond directions and summed.
        return ffi.dihedralEnergy(b, c) + ffi.dihedralEnergy(c, b);
    }

    /** Adds the derivative of the force field's torsion energy about the bond by the angle. */
    public double[] ffGradient(double[] value) {
        // A frozen bond adds no gradient, though getForceFieldEnergy still counts its energy.
        if (ffi != null && enabled) {
            int b = nB.getFirstAtomSeq();
            int c = nC.getFirstAtomSeq();
            value[pos] += ffi.dihedralGradient(b, c) + ffi.dihedralGradient(c, b);
        }
        return value;
    }

    @Override
    public String toString() {
        return "Dihedral " + nA.getFirstAtomSeq() + "-" + nB.getFirstAtomSeq() + "-"
               + nC.getFirstAtomSeq() + "-" + nD.getFirstAtomSeq() + " angle "
               + MolGeom.forHumans(Math.toDegrees(angle)) + (enabled ? "" : " frozen");
    }

    /** Rotates p about the axis k (unit) through o by the angle, in place. */
    private static void rotate(double[] p, double[] o, double[] k, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double[] r = V.minus(p, o);
        double[] kxr = Internals.crossProduct(k, r, new double[3]);
        double kr = V.dot(k, r);
        for (int j = 0; j < 3; j++) {
            // Rodrigues' rotation formula: r cos + (k×r) sin + k(k·r)(1 − cos).
            p[j] = o[j] + r[j] * c + kxr[j] * s + k[j] * kr * (1 - c);
        }
    }
}
