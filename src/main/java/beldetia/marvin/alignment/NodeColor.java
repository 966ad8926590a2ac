/*
 * Maps the integer node types used in alignment to match decisions, pair weights, bit marks and
 * printable labels, under one of four coloring schemes that create() picks. Types share one
 * integer space: shape-labelled copies sit in the band [SHAPE, 2*SHAPE), and ring centers have
 * their own fixed values. The base class holds the scheme, a list of user-added pair weights and
 * the policy for unlisted pairs. getWeight combines these with the subclass's isSameType. Each
 * nested subclass defines its own selection, equality, bit marking and labels.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Gives look-up area for {@link Node} information. {@link Node} instances know to
 * classify itself as being typed. This instance arranges such a type to a more human read-able
 * type description.
 */
public abstract class NodeColor implements Serializable {

    /**
     * Pair weights added by addWeight, kept in insertion order. It stays null until the first
     * weight is added, and getWeight treats null as no user weights.
     */
    private ArrayList<UserAdded> user;
    /**
     * Policy for pairs that have no user weight. By default only pairs of the same type score 1.
     */
    private AlignmentProperties.ColorNotSpecifiedCase notSpec = AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME;

    private AlignmentProperties.ColoringScheme scheme;
    /**
     * Public copy of the shape offset, so callers can build shape-labelled types without going
     * through Pharmacophore3D.
     */
    public static final int SHAPE = Pharmacophore3D.SHAPE;

        /**
         * Private, so instances come only from create() or the nested subclasses. The range check
         * runs on every construction and throws if a ring center or shape value would overlap the
         * extended atom type range.
         */
        private NodeColor(AlignmentProperties.ColoringScheme scheme) {
                this.scheme = scheme;
                // extended atom types must stay below the ring center and shape type values
                if(!(60 < Pharmacophore3D.AROMATIC_RINGCENTER && 60 < Pharmacophore3D.ALIPHATIC_RINGCENTER &&
                60 < Pharmacophore3D.SHAPE)) {
                        throw new UnsupportedOperationException("Extended atomtype conflicts with RingCenters or shape types");
                }
        }

    /**
     * Factory that picks the subclass from the scheme. Any scheme not listed here, including null,
     * gives IllegalArgumentException.
     */
    public static NodeColor create(AlignmentProperties.ColoringScheme scheme) {
        if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES) {
            return new AtomTypeColoring(scheme);
        } else if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES) {
            return new ExtendedAtomColoring(scheme);
        } else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE) {
            return new PharmacophoreColoring(scheme);
        } else if (scheme == AlignmentProperties.ColoringScheme.SAME) {
            return new SameColoring(scheme);
        } else {
            throw new IllegalArgumentException("Invalid ColoringScheme.");
        }
    }

    public AlignmentProperties.ColoringScheme getScheme() {
        return scheme;
    }

    /**
     * Returns the given type labelled as shape.
     * @param node
     * @see AlignmentProperties
     */
    int labelWithShape(int node) {
        // Shifts a type into the shape band. For example, type t with 0 <= t < SHAPE becomes
        // t+SHAPE, which isShapeLabelled accepts and withoutShapeLabel turns back into t.
        return node + Pharmacophore3D.SHAPE;
    }

    /**
     * Appends a directional rule: getWeight tests node1 against its first argument and node2
     * against its second, so the rule (a,b) does not cover (b,a). Adding a duplicate pair has no
     * effect, because the first matching entry wins.
     */
    public void addWeight(int node1, int node2, double weight) {
        if (user == null) {
            user = new ArrayList<UserAdded>();
        }
        user.add(new UserAdded(node1, node2, weight));
    }

    public void setNotSpec(AlignmentProperties.ColorNotSpecifiedCase notSpec) {
                this.notSpec = notSpec;
        }

    /**
     * Checked in a fixed order: the deny policy with no list throws; the every-weight-is-one
     * policy skips the list entirely; otherwise the first listed pair that matches under
     * isSameType returns its weight; last comes the fallback policy.
     */
    public double getWeight(int type1, int type2) throws AlignmentException {
            if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.DENY_IF_NOT_SPECIFIED && user == null) throw new AlignmentException();
            // Under this policy a ring center on either side scores 0, and every other pair scores
            // 1, whatever the user has added.
            if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.EVERY_WEIGHT_IS_ONE) {
                    if (isAliphaticRingCenter(type1) || isAromaticRingCenter(type1)) {
                            return 0;
                    }
                    if (isAliphaticRingCenter(type2) || isAromaticRingCenter(type2)) {
                            return 0;
                    }
                    return 1;
            }
        // Matching uses the subclass isSameType, so a shape-labelled type also matches a rule
        // written for its plain type in schemes that strip the shape label.
        if (user != null) {
            for (UserAdded node : user) {
                if (isSameType(node.type1, type1) && isSameType(node.type2, type2)) {
                    return node.weight;
                }
            }
        }
        // Reached when no rule matched. Only ACCEPT_ONLY_SAME can give 1, so a deny policy with a
        // non-empty list scores unlisted pairs 0 instead of throwing.
        if (notSpec == AlignmentProperties.ColorNotSpecifiedCase.ACCEPT_ONLY_SAME && isSameType(type1, type2)) {
                    return 1;
        } else {
            return 0;
        }
    }

    /**
     * Sets the bits that represent the given type in bs and returns the same BitSet. Subclasses
     * decide whether that is one bit or one bit per flag.
     */
    abstract BitSet markSingleTypes(BitSet bs, int type);
        /**
         * Filters if the node can be matched to other node.
         * AtomTypeColoring based colorings shall select all ringCenters and shape
         * nodes.
         *
         */
    public abstract boolean isSelected(int node);
    /**
     * Decides if two nodes having the same type.
     * For example use concludes, that colorings shall not care shape labels but
     * must care if the type differs from other type having the same identifier.
     */
    public abstract boolean isSameType(int type1, int type2);
    /**
     * Returns the name of the coloring scheme.
     */
    public abstract String getLabel();

    /**
     * Also treats two shape nodes as equal even when their underlying types differ, e.g. SHAPE+3
     * and SHAPE+5.
     */
    public boolean isSameTypeOrBothShapeLabelled(int t, int t2) {
            return (isSameType(t, t2) || (isShapeLabelled(t) && isShapeLabelled(t2)));
    }

    /**
     * Provides printable String as the identification of the type.
     */
    public abstract String typeLabel(int type);

    public boolean isShapeLabelled(int type) {
            // The offset of the type from the start of the shape band. Only offsets 0 to SHAPE-1
            // count, so 2*SHAPE and anything below SHAPE are not shape-labelled.
            int tmp = type - Pharmacophore3D.SHAPE;
            if (tmp < 0 || tmp >= Pharmacophore3D.SHAPE) return false;
            return true;
    }

    public static boolean isAromaticRingCenter(int type) {
            return (type == Pharmacophore3D.AROMATIC_RINGCENTER);
    }

    public static boolean isAliphaticRingCenter(int type) {
            return (type == Pharmacophore3D.ALIPHATIC_RINGCENTER);
    }

    /**
     * Leaves values outside the shape band unchanged, so calling it twice is harmless.
     */
    public int withoutShapeLabel(int type) {
            if (!isShapeLabelled(type)) return type;
            return type - Pharmacophore3D.SHAPE;
    }

    /**
     * Scheme in which nodes match only on the same numeric type, regardless of the shape label.
     */
    public static class SameColoring extends NodeColor {

        public SameColoring(AlignmentProperties.ColoringScheme scheme) {
            super(scheme);
        }

        @Override
        public boolean isSelected(int type) {
            // Only shape-labelled nodes and ring centers take part in matching here.
            return isShapeLabelled(type) || isAliphaticRingCenter(type) || isAromaticRingCenter(type);
        }

        @Override
        public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) type1 -= Pharmacophore3D.SHAPE;
            if (isShapeLabelled(type2)) type2 -= Pharmacophore3D.SHAPE;
            return type1 == type2;
        }

        @Override
        BitSet markSingleTypes(BitSet bs, int type) {
            if (isShapeLabelled(type)) type -= Pharmacophore3D.SHAPE;
            bs.set(type, true );
            return bs;
        }

        @Override
        public String typeLabel(int type) {
            // Ring centers are tested first because their values are not shape-labelled types and
            // should get their own names.
            if (isAliphaticRingCenter(type)) {
                return "ALIPHRINGC";
            } else if (isAromaticRingCenter(type)) {
                return "AROMRINGC";
            }
            String add = "T:" + withoutShapeLabel(type);
            if (isShapeLabelled(type)) {
                add += ";SHAPE";
            }
            return add;
        }

        @Override
        public String getLabel() {
            return "same";
        }

    }

    /**
     * Scheme in which a type is a set of bit flags (DONR, ACCP, POS, NEG, …) and the shape label
     * is handled by Pharmacophore3D rather than by the base-class band arithmetic.
     */
    public static class PharmacophoreColoring extends NodeColor {

    public PharmacophoreColoring(AlignmentProperties.ColoringScheme scheme) {
        super(scheme);
    }

        @Override
    int labelWithShape(int node) {
        // Delegated, so labelling, testing and stripping all use the one Pharmacophore3D encoding
        // instead of the base class offset.
        return Pharmacophore3D.labelWithShape(node);
    }

    @Override
            public boolean isShapeLabelled(int type) {
            return Pharmacophore3D.isShape(type);
            }

    @Override
            public int withoutShapeLabel(int type) {
            return Pharmacophore3D.withoutType(type, Pharmacophore3D.SHAPE);
                }

    @Override
    public boolean isSelected(int type) {
                // -1 is turned away before the bit tests, because every bit is set in -1 and it
                // would otherwise pass every flag test.
                if (type == -1) return false;
            if (isShapeLabelled(type) || isAliphaticRingCenter(type) || isAromaticRingCenter(type)) return true;
        // Passes when all bits of at least one of the four flags are present, so a type carrying
        // DONR together with other flags is selected.
        return (type & Pharmacophore3D.DONR) == Pharmacophore3D.DONR ||
                (type & Pharmacophore3D.ACCP) == Pharmacophore3D.ACCP ||
                (type & Pharmacophore3D.POS) == Pharmacophore3D.POS ||
                (type & Pharmacophore3D.NEG) == Pharmacophore3D.NEG;
    }

    @Override
        public boolean isSameType(int type1, int type2) {
        // Two types count as the same when, with the shape flag removed, they share at least one
        // bit. For example DONR|ACCP matches ACCP, but DONR does not match POS.
        return (Pharmacophore3D.withoutType(type1,Pharmacophore3D.SHAPE) & Pharmacophore3D.withoutType(type2,Pharmacophore3D.SHAPE)) > 0;
    }

    @Override
                BitSet markSingleTypes(BitSet bs, int type) {
            // The shape flag is removed first so that it never shows up as a marked feature.
            type = Pharmacophore3D.withoutType(type, Pharmacophore3D.SHAPE);
                mark(Pharmacophore3D.ACCP, type, bs);
                mark(Pharmacophore3D.AROMATIC_ATOM, type, bs);
                mark(Pharmacophore3D.DONR, type, bs);
                mark(Pharmacophore3D.H, type, bs);
                mark(Pharmacophore3D.HYDR, type, bs);
                mark(Pharmacophore3D.LP, type, bs);
                mark(Pharmacophore3D.NEG, type, bs);
                mark(Pharmacophore3D.POS, type, bs);
                return bs;
        }

        /**
         * Sets the bit whose index is the flag value itself, not the position of the flag's bit,
         * so each feature takes one fixed index in bs.
         */
        private void mark(int pharmaco, int type, BitSet bs) {
                if ((type & pharmaco) == pharmaco) {
                        bs.set(pharmaco, true);
                }
        }

        @Override
        public String typeLabel(int node) {
                // The shape suffix is added here because the Pharmacophore3D label is built from
                // the whole value.
                String ret = Pharmacophore3D.typeLabel(node);
                if (isShapeLabelled(node)) {
                    ret += ";SHAPE";
                }
                return ret;
        }

        @Override
        public String getLabel() {
            return "pharmacophore types";
        }

    }

    /**
     * Scheme in which the type value is compared directly, and the selected values are listed by
     * number.
     */
    public static class AtomTypeColoring extends NodeColor {

    public AtomTypeColoring(AlignmentProperties.ColoringScheme scheme) {
        super(scheme);
    }

    @Override
    public boolean isSelected(int node) {
            if (isShapeLabelled(node) || isAliphaticRingCenter(node) || isAromaticRingCenter(node)) return true;
        // N, O, P, S, Cl, F
        switch(node) {
            // These cases fall through to the shared return true at case 9.
            case 7 :
            case 8 :
            case 15 :
            case 16 :
            case 17 :

            case 9 :
                return true;
        }
        return false;
    }

    @Override
    public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) type1 -= Pharmacophore3D.SHAPE;
            if (isShapeLabelled(type2)) type2 -= Pharmacophore3D.SHAPE;
        // Same comparison as SameColoring: the shape label is stripped from both sides, then the
        // plain values are compared.
        return type1 == type2;
    }

            @Override
            BitSet markSingleTypes(BitSet bs, int type) {
            if (isShapeLabelled(type)) type -= Pharmacophore3D.SHAPE;
            bs.set(type, true);
            return bs;
        }

    @Override
    public String typeLabel(int node) {
        String ret = "";
        // The switch uses the raw value, so any value outside these six cases gives an empty base
        // label before the shape suffix is added.
        switch(node) {
            case 7: {ret = "N"; break;}
            case 8: {ret = "O"; break;}
            case 15: {ret = "P"; break;}
            case 16: {ret = "S"; break;}
            case 17: {ret = "Cl"; break;}
            case 9: {ret = "F"; break;}
        }
            if (isShapeLabelled(node)) ret += ";SHAPE";
        return ret;
    }

        @Override
            public String getLabel() {
                return "atom types";
            }

    }

    public static class ExtendedAtomColoring extends NodeColor {

        /**
         * Stored types are one higher than the Dreiding index. Labels subtract it before the
         * Dreiding lookup.
         */
        public static final int OFFSET = 1;

        public ExtendedAtomColoring(AlignmentProperties.ColoringScheme scheme) {
            super(scheme);
        }

        @Override
        public boolean isSelected(int node) {
            // Ring centers and shape nodes are checked on the stored value. Types are stored one
            // higher than the Dreiding index, so -1 after the shift means a stored 0.
            if (isShapeLabelled(node) || isAliphaticRingCenter(node) || isAromaticRingCenter(node)) return true;
            node -= OFFSET;
            if (node == -1) return false;
            // selected Dreiding atom types
            if ((node == 12) || (node == 11) || (node == 9) || (node == 10)) return true;
            if ((node == 16) || (node == 15) || (node == 13) || (node == 14) || (node == 59)) return true;
            if ((node == 20) || (node == 56)) return true;
            if ((node == 21) || (node == 43)) return true;
            if ((node == 17) || (node == 22)) return true;
            return false;
        }

        @Override
        public boolean isSameType(int type1, int type2) {
            if (isShapeLabelled(type1)) type1 -= Pharmacophore3D.SHAPE;
            if (isShapeLabelled(type2)) type2 -= Pharmacophore3D.SHAPE;
        return type1 == type2;
        }

        /**
         * Strips the shape band from a node's current type, leaving ring centers and unlabelled
         * types unchanged.
         */
        int getTypeWithoutShapeLabel(Node node) {
            int type = node.getType();
            if (isShapeLabelled(type)) type -= Pharmacophore3D.SHAPE;
            return type;
        }

        @Override
        BitSet markSingleTypes(BitSet bs, int type) {
            if (isShapeLabelled(type)) type -= Pharmacophore3D.SHAPE;
            bs.set(type, true);
            return bs;
        }

        @Override
        public String typeLabel(int type) {
            if (isAliphaticRingCenter(type)) {
                return "ALIPHRC";
            } else if (isAromaticRingCenter(type)) {
                return "AROMRC";
            }
            int tmp = withoutShapeLabel(type);
            // A shape-labelled stored 0 has no Dreiding index (0 - OFFSET would be -1), so it is
            // named just SHAPE.
            if((tmp == 0) && isShapeLabelled(type)) return "SHAPE";
            String ret = Dreiding.getDreidingAtomTypeLabel(tmp - OFFSET);
            // Underscores are removed from the Dreiding label, so every label here is
            // underscore-free.
            ret = ret.replace("_", "");
            if (isShapeLabelled(type)) ret += ";SHAPE";
            return ret;
        }

        @Override
        public String getLabel() {
                return "extended atom types";
            }

    }

    /**
     * One directional pair-weight rule added by addWeight. Fields are read directly by getWeight.
     */
    private static class UserAdded {

        int type1;
        int type2;
        double weight;

        UserAdded(int type1, int type2, double weight) {
            this.type1 = type1;
            this.type2 = type2;
            this.weight = weight;
        }
    }
}
