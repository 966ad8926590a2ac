package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.struc.Molecule;

/**
 * Entry point of the naming module for other code: the IUPAC numbering of a structure (the
 * locants of the parent of its name), and the rewriting of systematic names into the retained
 * names IUPAC prefers ("benzene-1-carboxylic acid" to "benzoic acid").
 */
public final class NamingCentral {

    /**
     * True while the namer works for other code (numbering a structure) rather than naming one;
     * such calls are left out of the namer's counts.
     */
    static boolean foreignCall = false;

    /**
     * Rules are Java regular expressions; a "$" anchor rewrites only the end of a name, so
     * substituted names keep their prefixes: "4-chlorobenzene-1-carboxylic acid" becomes
     * "4-chlorobenzoic acid".
     */
    private static final StringRewriter REWRITER = createRewriter();

    private NamingCentral() {
    }

    private static StringRewriter createRewriter() {
        StringRewriter r = new StringRewriter();
        // retained names of substituted benzenes, the group at locant 1 (IUPAC P-65.1.1.1,
        // P-63.1.1, P-62.2.1.1.1, P-66.6.1.1.1, P-66.5.1.1.1, P-66.1.1.1.1)
        r.replaceAll("benzene(-1-)?carboxylic acid$", "benzoic acid");
        // "(-1-)?" matches the name with or without the locant 1, as in "benzenecarboxylate".
        r.replaceAll("benzene(-1-)?carboxylate$", "benzoate");
        r.replaceAll("benzen(-1-)?olate$", "phenolate");
        r.replaceAll("benzen(-1-)?ol$", "phenol");
        r.replaceAll("benzen(-1-)?amine$", "aniline");
        r.replaceAll("benzene(-1-)?carbaldehyde$", "benzaldehyde");
        r.replaceAll("benzene(-1-)?carbonitrile$", "benzonitrile");
        r.replaceAll("benzene(-1-)?carboxamide$", "benzamide");
        // acetic and formic acid and their esters and salts, unsubstituted (P-65.1.1.1)
        r.replaceAll("(^| )ethanoic acid$", "$1acetic acid");
        r.replaceAll("(^| )ethanoate$", "$1acetate");
        r.replaceAll("(^| )methanoic acid$", "$1formic acid");
        r.replaceAll("(^| )methanoate$", "$1formate");
        // hydrazine (P-68.3.1.2.1)
        r.replaceAll("diazane$", "hydrazine");
        // acetamide, formamide, acetonitrile, acetaldehyde, oxalic acid (P-66.1.1.1.1, P-66.5.1.1.1,
        // P-66.6.1.1.1, P-65.1.1.1)
        r.replaceAll("(^|[^m])ethanamide$", "$1acetamide");
        // A letter before "methanamide" blocks the rule unless it ends "yl", as in
        // "N,N-dimethylmethanamide".
        r.replaceAll("(^|[^a-z]|yl)methanamide$", "$1formamide");
        r.replaceAll("(^|[^m])ethanenitrile$", "$1acetonitrile");
        // Matches only the whole name, never a substituted one.
        r.replaceAll("^ethanal$", "acetaldehyde");
        r.replaceAll("^ethanedioic acid$", "oxalic acid");
        // the acyl groups of acetic and formic acid (P-65.1.7.2.1)
        r.replaceAll("(^|[^m])ethanoyl", "$1acetyl");
        r.replaceAll("methanoyl", "formyl");
        return r;
    }

    /**
     * @return the name with the retained names IUPAC prefers in place of systematic ones
     */
    static String rewrite(String name) {
        return REWRITER.rewrite(name);
    }

    /**
     * Numbers the atoms of a molecule by the IUPAC numbering of its name: each atom of the parent
     * (chain or ring) gets its locant as atom map number; the other atoms keep theirs.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering (the same parent here)
     * @throws IUPACNamer.Error if the structure can not be named
     */
    public static void numberMolecule(Molecule mol, boolean traditional) {
        int[] numbering = getNumbering(mol, traditional);
        for (int i = 0; i < numbering.length; i++) {
            // Zeros and values with the 0x40000000 bit set leave the atom map of that atom as it
            // was.
            if (numbering[i] > 0 && (numbering[i] & 0x40000000) == 0) {
                mol.getAtom(i).setAtomMap(numbering[i]);
            }
        }
    }

    /**
     * Numbers the atoms of a structure by the IUPAC numbering of the parent of its name.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering (the same parent here)
     * @return the locant of each atom in the parent, by atom index (letter locants such as "4a"
     *         packed, see {@link Util#locant(int)}); 0 for the other atoms
     * @throws IUPACNamer.Error if the structure can not be named
     */
    public static int[] getNumbering(Molecule mol, boolean traditional) {
        // The previous value is saved and restored, not reset to false, so a nested call leaves
        // the outer call still marked; finally restores it when naming throws.
        boolean foreign = foreignCall;
        foreignCall = true;
        try {
            return IUPACNamer.numbering(mol);
        } finally {
            foreignCall = foreign;
        }
    }
}
