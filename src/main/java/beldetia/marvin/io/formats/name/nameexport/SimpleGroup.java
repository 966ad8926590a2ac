package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A characteristic group of one atom: halogens, hydroxy and its chalcogen analogs, amino, oxo,
 * imino, the oxido of anions and metals bonded to the structure.
 */
class SimpleGroup extends CharacteristicGroup {

    private final MolAtom atom;
    private final int bondType;
    private final String suffix;
    private final String prefix;
    private final int juniority;

    private SimpleGroup(MolAtom root, MolAtom atom, int bondType) {
        super(root);
        // Names and charges are read from the original atom, while start keeps the atom as given.
        this.atom = SubmoleculeBuilder.originalAtom(atom);
        this.bondType = bondType;
        this.start = atom;
        int atno = this.atom.getAtno();
        // The index 0 to 3 for O, S, Se and Te selects the column of the four name tables below;
        // other elements give -1.
        int chalcogen = atno == 8 ? 0 : atno == 16 ? 1 : atno == 34 ? 2 : atno == 52 ? 3 : -1;
        String[] chalcogenPrefix = {"hydroxy", "sulfanyl", "selanyl", "tellanyl"};
        String[] chalcogenSuffix = {"ol", "thiol", "selenol", "tellurol"};
        String[] oxoPrefix = {"oxo", "sulfanylidene", "selanylidene", "tellanylidene"};
        String[] oxoSuffix = {"one", "thione", "selone", "tellone"};
        int charge = this.atom.getCharge();
        // A double-bonded atom other than nitrogen must be a chalcogen, because index -1 is out of
        // range for the oxo tables.
        if (bondType == 2) {
            if (atno == 7) {
                suffix = "imine";
                prefix = "imino";
                juniority = GroupDictionary.Structure.seniority(GroupDictionary.IMINE, 0, 0);
            } else {
                suffix = oxoSuffix[chalcogen];
                prefix = oxoPrefix[chalcogen];
                juniority = GroupDictionary.Structure.seniority(GroupDictionary.KETONE, chalcogen, 0);
            }
        } else if (chalcogen >= 0 && charge == -1) {
            // For example, O- gives "olate" and "oxido", and S- gives "thiolate" and "sulfanido".
            suffix = chalcogen == 0 ? "olate" : chalcogenSuffix[chalcogen] + "ate";
            prefix = chalcogen == 0 ? "oxido" : chalcogenPrefix[chalcogen].replace("anyl", "anido");
            juniority = GroupDictionary.Structure.seniority(GroupDictionary.ANION, chalcogen, 0);
        } else if (chalcogen >= 0) {
            suffix = chalcogenSuffix[chalcogen];
            prefix = chalcogenPrefix[chalcogen];
            juniority = GroupDictionary.Structure.seniority(GroupDictionary.ALCOHOL, chalcogen, 0);
        } else if (atno == 7) {
            suffix = "amine";
            prefix = "amino";
            juniority = GroupDictionary.Structure.seniority(GroupDictionary.AMINE, 0, 0);
        } else {
            // Halogens and metals have no suffix; elementPrefix throws for any other element, so
            // such a group is never built.
            suffix = null;
            prefix = elementPrefix(atno);
            juniority = -1;
        }
    }

    /**
     * @return the prefix of a halogen or metal atom as substituent
     */
    private static String elementPrefix(int atno) {
        switch (atno) {
            case 9: return "fluoro";
            case 17: return "chloro";
            case 35: return "bromo";
            case 53: return "iodo";
            case 3: return "lithio";
            case 11: return "sodio";
            case 19: return "potassio";
            default: throw new IUPACNamer.UnsupportedError("unsupported atom as substituent: " + atno);
        }
    }

    /**
     * @return true for an atom that forms a group of its own, bonded to one atom by a single bond:
     *         a halogen, OH (or O-), SH, SeH, TeH, NH2 or an alkali metal
     */
    static boolean isGroup(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        // Hydrogens are ignored; the atom needs exactly one heavy neighbour.
        MolBond b = singleHeavyBond(o);
        if (b == null || b.getType() != 1) {
            return false;
        }
        int h = Chem.getHCount(o);
        switch (o.getAtno()) {
            case 9: case 17: case 35: case 53:
                return o.getCharge() == 0 && h == 0;
            case 8:
                // Oxygen qualifies as neutral OH or as O- without hydrogen.
                return h == 1 && o.getCharge() == 0 || h == 0 && o.getCharge() == -1;
            case 16: case 34: case 52:
                return h == 1 && o.getCharge() == 0;
            case 7:
                return h == 2 && o.getCharge() == 0;
            case 3: case 11: case 19:
                return o.getCharge() == 0 && h == 0;
            default:
                return false;
        }
    }

    /**
     * @return true for an atom that forms a group of its own, bonded to one atom by a double bond:
     *         =O, =S, =Se, =Te or =NH
     */
    static boolean isGroup2(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        MolBond b = singleHeavyBond(o);
        // Only neutral atoms form a double-bonded group.
        if (b == null || b.getType() != 2 || o.getCharge() != 0) {
            return false;
        }
        int h = Chem.getHCount(o);
        switch (o.getAtno()) {
            case 8: case 16: case 34: case 52:
                return h == 0;
            case 7:
                return h == 1;
            default:
                return false;
        }
    }

    /** the bond of an atom to its only heavy neighbour, or null */
    private static MolBond singleHeavyBond(MolAtom o) {
        MolBond found = null;
        // Returns null at the second heavy neighbour, and also when there is none.
        for (int i = o.getBondCount(); --i >= 0;) {
            if (o.getLigand(i).getAtno() == 1) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = o.getBond(i);
        }
        return found;
    }

    /**
     * @return the seniority of a charged atom as principal group: anions before cations
     */
    static int ionSeniority(MolAtom atom) {
        // Anion or cation comes first; the element's seniority ranks atoms of the same sign.
        return GroupDictionary.Structure.seniority(atom.getCharge() < 0 ? GroupDictionary.ANION
                : GroupDictionary.CATION, Chem.seniority(atom.getAtno()), 0);
    }

    /**
     * @return the group of one atom on a parent atom, or null if the atom forms none
     */
    static Part lookup(MolAtom parent, MolAtom sub) {
        // Special parts are checked first, so an atom of an amino acid residue is not taken as a
        // plain amino or hydroxy group.
        SpecialPart special = SpecialPart.get(sub);
        if (special != null) {
            return special;
        }
        if (isGroup(sub) || isGroup2(sub)) {
            return create(parent, sub);
        }
        return null;
    }

    /**
     * @return the group of one atom, bonded to its parent by the given bond (or none)
     */
    static SimpleGroup create(MolBond rootBond, MolAtom a) {
        MolAtom root = null;
        if (rootBond != null) {
            MolAtom o = SubmoleculeBuilder.originalAtom(a);
            // The root is the other end of the bond, compared against the original atom.
            root = rootBond.getAtom1() == o ? rootBond.getAtom2() : rootBond.getAtom1();
        }
        return create(root, a);
    }

    /**
     * @return the group of one atom on a parent atom
     */
    static SimpleGroup create(MolAtom root, MolAtom a) {
        MolBond b = singleHeavyBond(SubmoleculeBuilder.originalAtom(a));
        // An atom with no heavy neighbour is treated as single-bonded.
        return new SimpleGroup(root, a, b == null ? 1 : b.getType());
    }

    @Override
    int suffixJuniority() {
        return juniority;
    }

    @Override
    String suffixName(boolean inChain) {
        if (suffix == null) {
            throw new IUPACNamer.UnsupportedError("no suffix of " + prefix);
        }
        return suffix;
    }

    @Override
    boolean inParent(SimplePart part, int atom) {
        return false;
    }

    @Override
    String getName() {
        return prefix;
    }

    @Override
    String computePrefixName() {
        return prefix;
    }

    @Override
    boolean complex() {
        return false;
    }

    @Override
    boolean isHydroxy() {
        // O- is excluded; it is named as oxido or olate.
        return atom.getAtno() == 8 && bondType == 1 && atom.getCharge() == 0;
    }

    @Override
    boolean isAmine() {
        return atom.getAtno() == 7 && bondType == 1;
    }

    @Override
    int getCharge() {
        return atom.getCharge();
    }

    /**
     * @return the bond order to the parent
     */
    int getBondType() {
        return bondType;
    }
}
