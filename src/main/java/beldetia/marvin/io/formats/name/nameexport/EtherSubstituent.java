package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * An ether substituent: a part bonded to its parent through an oxygen ("methoxy", "phenoxy",
 * "pentyloxy"), a chalcogen ("methylsulfanyl") or two oxygens ("methylperoxy").
 */
class EtherSubstituent extends Part {

    private final MolAtom o;
    private final MolAtom o2;
    private final Part linker;

    /**
     * @param root the atom of the parent
     * @param o the linking atom
     * @param linker the part on the other side of the linking atom
     */
    EtherSubstituent(MolAtom root, MolAtom o, Part linker) {
        this(root, o, null, linker);
    }

    /**
     * @param root the atom of the parent
     * @param o the linking atom bonded to the parent
     * @param o2 the second linking atom, or null
     * @param linker the part on the other side of the linking atoms
     */
    EtherSubstituent(MolAtom root, MolAtom o, MolAtom o2, Part linker) {
        super(root);
        this.o = SubmoleculeBuilder.originalAtom(o);
        this.o2 = o2 == null ? null : SubmoleculeBuilder.originalAtom(o2);
        this.linker = linker;
        // The linker becomes a child of this substituent when it is built.
        linker.setParent(this);
    }

    /**
     * @return the ether prefix of a substituent prefix: "methoxy", "ethoxy", "propoxy",
     *         "butoxy" and "phenoxy" (also substituted: "2-chloroethoxy") contracted, else the
     *         prefix followed by "oxy", in parentheses where it has locants ("(propan-2-yl)oxy")
     */
    static String oxyName(String prefix) {
        if (isContracted(prefix)) {
            // Drops the last two letters: "methyl" gives "methoxy", "2-chloroethyl" gives
            // "2-chloroethoxy"; this check comes first, so contracted prefixes are never
            // parenthesized.
            return prefix.substring(0, prefix.length() - 2) + "oxy";
        }
        // Locants or nested parentheses need parentheses: "propan-2-yl" gives "(propan-2-yl)oxy".
        if (prefix.indexOf('-') != -1 || prefix.indexOf('(') != -1) {
            return Util.parenthesize(prefix) + "oxy";
        }
        return prefix + "oxy";
    }

    private static boolean isContracted(String prefix) {
        // Matched by ending, so "cyclopropyl" also contracts, to "cyclopropoxy".
        String[] contracted = {"methyl", "ethyl", "propyl", "butyl", "phenyl"};
        for (String c : contracted) {
            if (prefix.endsWith(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    String getName() {
        String p = linker.getPrefixName();
        // A prefix that already opens with a parenthesis is not wrapped again.
        if (linker.complex() && p.charAt(0) != '(') {
            p = Util.parenthesize(p);
        }
        // With two linking atoms, the first one's element decides, and no contraction applies:
        // "methylperoxy".
        if (o2 != null) {
            switch (o.getAtno()) {
                case 8:
                    return p + "peroxy";
                case 16:
                    return p + "disulfanyl";
                case 34:
                    return p + "diselanyl";
                default:
                    throw new IUPACNamer.UnsupportedError("ether of " + o.getSymbol());
            }
        }
        switch (o.getAtno()) {
            case 8:
                // Uses the bare prefix, because oxyName adds its own parentheses.
                return oxyName(linker.getPrefixName());
            case 16:
                return p + "sulfanyl";
            case 34:
                return p + "selanyl";
            case 52:
                return p + "tellanyl";
            default:
                throw new IUPACNamer.UnsupportedError("ether of " + o.getSymbol());
        }
    }

    @Override
    boolean complex() {
        // a compound prefix ("(pentyloxy)", "(acetyloxy)") but the contracted "methoxy" and the like
        return linker.complex() || o.getAtno() != 8 || o2 != null
                || !oxyName(linker.getPrefixName()).endsWith("oxy") || !isContracted(linker.getPrefixName());
    }

    @Override
    int parentSeniority() {
        return Integer.MAX_VALUE;
    }

    @Override
    Part getRealParent(MolAtom originalAtom) {
        // An atom inside the linker resolves to the linker's part first.
        Part p = linker.getRealParent(originalAtom);
        return p != null ? p : super.getRealParent(originalAtom);
    }
}
