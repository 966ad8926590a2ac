/*
 * Matches acid groups against a molecule and builds their name fragment, turning the acid into an
 * anion, cation, ester, halide or pseudohalide as the matched atoms require. The constructor
 * prepares the query: for acids whose structure text has a double or triple bond, hydroxy oxygens
 * become atom lists that can also match halogens, C and N. During matching,
 * specificCheckMatchedAtom classifies each hydroxy position, records it in ohs and calls makeIon,
 * makeEster or makeHalide, which rewrite suffixName and prefixName. Flags make the renaming happen
 * only once. isAcceptable then checks the collected state and appends the halide words, so it must
 * run after matching.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class Acid extends GroupDictionary.Structure implements Cloneable {

    /**
     * Atom count of the whole molecule, set by setMolecule and reduced by makeHalide for cyanide
     * and isocyanate atoms; inChain compares it with the query size.
     */
    int wholeLength;
    /**
     * Elements a hydroxy oxygen may be replaced by in the list atom set up by
     * updateQueryForHalides: oxygen itself, the four halogens, and C and N for the cyanide and
     * nitrogen pseudohalides.
     */
    private static final int[] O_OR_REPLACEMENT = {
        Chem.ATNO_O,
        Chem.ATNO_Br,
        Chem.ATNO_Cl,
        Chem.ATNO_F,
        Chem.ATNO_I,
        Chem.ATNO_C,
        Chem.ATNO_N
    };
    private boolean notEster;
    private boolean halide = false;
    private boolean pseudoHalide = false;
    /**
     * One entry per matched hydroxy position, holding either an atomic number or one of the
     * negative pseudohalide codes below.
     */
    private IntVector ohs;
    /**
     * Net charge summed over makeIon calls, one unit per charged position.
     */
    private int charge;
    /**
     * Count of matched hydroxy positions that keep one hydrogen; getPrefix turns it into a
     * hydrogen prefix, and isAcceptable uses it to refuse esters when notEster is set.
     */
    private int hydrogen = 0;
    private boolean namesChanged = false;
    /**
     * Each chain lists pairs of bond type and atomic number that findChain follows outward from a
     * matched nitrogen.
     */
    private static final int[] CHAIN_azide = {
        Chem.BT_S, Chem.ATNO_N, Chem.BT_D, Chem.ATNO_N
    };
    private static final int[] CHAIN_isocyanide = {
        Chem.BT_S, Chem.ATNO_C
    };
    private static final int[] CHAIN_isotellurocyanate = {
        Chem.BT_S, Chem.ATNO_C, Chem.BT_D, Chem.ATNO_Te
    };
    private static final int[] CHAIN_isoselenocyanate = {
        Chem.BT_S, Chem.ATNO_C, Chem.BT_D, Chem.ATNO_Se
    };
    private static final int[] CHAIN_isothiocyanate = {
        Chem.BT_S, Chem.ATNO_C, Chem.BT_D, Chem.ATNO_S
    };
    private static final int[] CHAIN_isocyanate = {
        Chem.BT_S, Chem.ATNO_C, Chem.BT_D, Chem.ATNO_O
    };
    /**
     * These codes are negative so they never collide with atomic numbers in ohs or suffix;
     * makeHalide treats any negative code as a pseudohalide.
     */
    private static final int AZIDE = -7;
    private static final int CYANIDE = -6;
    private static final int ISOCYANIDE = -5;
    private static final int ISOTELLUROCYANATE = -4;
    private static final int ISOSELENOCYANATE = -3;
    private static final int ISOTHIOCYANATE = -2;
    private static final int ISOCYANATE = -1;

    /**
     * Charge and query properties are flagged as ignored so that specificCheckMatchedAtom can
     * judge them itself; the '=' or '#' test on the structure text decides whether hydroxy oxygens
     * may also match halides.
     */
    Acid(int type, int suffix, String name, String locant, String structure) {

        super(7, type, suffix, name, locant, structure);
        ignoreCharge = true;
        ignoreQueryProperties = true;
        if (structure.indexOf('=') != -1 || structure.indexOf('#') != -1) {
            updateQueryForHalides();
        }
    }

    @Override
    void setMolecule(Molecule mol) {
        wholeLength = mol.getAtomCount();
    }

    /**
     * True when the molecule has atoms beyond the query, e.g. a 10-atom molecule against a 4-atom
     * query; makeHalide then drops the carbono...oyl prefix.
     */
    boolean inChain() {
        return wholeLength > query.getAtomCount();
    }

    void updateQueryForHalides() {
        // The loop runs from the last query atom down to index 1, so atom 0 is never replaced.
        // Only oxygens with a one-hydrogen query property become list atom 128, which isOH also
        // recognises, and dropping the H property lets halogens match there.
        for (int i = query.getAtomCount(); --i > 0;) {
            MolAtom a = query.getAtom(i);
            if (a.getAtno() == Chem.ATNO_O && a.getQPropAsInt("H") == 1) {
                a.setAtno(128);
                a.setList(O_OR_REPLACEMENT);
                a.setQProp("H", null);
            }
        }
    }

    Acid notEster() {
        notEster = true;
        return this;
    }

    boolean canHaveSubstituents() {
        return !pseudoHalide;
    }

    /**
     * Each copy gets its own empty ohs, so positions recorded for one match are not seen by
     * another; all other fields are copied unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Acid a = (Acid) super.clone();
        a.ohs = new IntVector();
        return a;
    }

    /**
     * Always returns true; any kind other than oxygen also switches the acid to halide naming
     * through makeHalide.
     */
    private boolean addOH(int t) {
        ohs.addElement(t);
        if (t != Chem.ATNO_O) {
            makeHalide(t);
        }

        return true;
    }

    /**
     * A suffix ending in a space comes from makeHalide and still lacks the halide words. Each
     * recorded kind is mapped by suffix, sorted alphabetically, combined by Util.multipliedNames
     * and appended. A recorded plain oxygen maps to null and makes the whole result null, which
     * isAcceptable rejects.
     */
    private String computeSuffixName() {
        if (!suffixName.endsWith(" ")) {
            return suffixName;
        }

        ArrayList<String> names = new ArrayList<String>(ohs.size());
        for (int i = ohs.size(); --i >= 0;) {
            String name = suffix(ohs.elementAt(i));
            if (name == null) {
                return null;
            }
            Util.insertSortedAlphabetically(name, names);
        }

        String name = Util.multipliedNames(names);
        return suffixName + name;
    }

    /**
     * Gives the anion word for a pseudohalide code or a halogen atomic number, and null for
     * anything else, oxygen included.
     */
    private String suffix(int t) {
        switch (t) {
            case AZIDE:
                return "azide";
            case CYANIDE:
                return "cyanide";
            case ISOCYANIDE:
                return "isocyanide";
            case ISOTELLUROCYANATE:
                return "isotellurocyanate";
            case ISOSELENOCYANATE:
                return "isoselenocyanate";
            case ISOTHIOCYANATE:
                return "isothiocyanate";
            case ISOCYANATE:
                return "isocyanate";
            case Chem.ATNO_Br:
                return "bromide";
            case Chem.ATNO_Cl:
                return "chloride";
            case Chem.ATNO_F:
                return "fluoride";
            case Chem.ATNO_I:
                return "iodide";
        }
        return null;
    }

    /**
     * A negative atom gives an anion name with seniority class ANION, any other gives a cation with class
     * CATION. The net charge is kept in charge.
     */
    void makeIon(MolAtom a) {
        boolean anion = a.getCharge() < 0;
        setSuffix1(anion ? GroupDictionary.ANION : GroupDictionary.CATION);
        if (anion) {
            charge--;
        } else {
            charge++;
        }
        if (anion) {
            setAnionNames();
        } else {
            setCationNames(a);
        }
    }

    void makeEster() {
        // Only acids still at seniority class ACID become esters, so ions and halides stay as they are.
        if (getSuffix1() != GroupDictionary.ACID) {
            return;
        }
        setSuffix1(GroupDictionary.ESTER);
        setAnionNames();
        // setAnionNames has just set an '-ato' prefix; an ester keeps none.
        prefixName = null;
    }

    /**
     * Only the first call renames, though a later call can still set pseudoHalide. Halogens get
     * the seniority MAX_SENIORITY minus their own, pseudohalides get 0, and cyanide and isocyanate
     * get values above MAX_SENIORITY.
     */
    void makeHalide(int t) {

        if (t < 0) {
            pseudoHalide = true;
        }
        if (halide) {
            return;
        }

        halide = true;
        setSuffix1(10);
        String name = suffix(t);

        int senio = pseudoHalide ? 0 : Chem.MAX_SENIORITY
                - Chem.seniority(t);
        // Cyanide and isocyanate reduce wholeLength by the atoms their group adds beyond the
        // matched atom (the N of C≡N; the C and O of N=C=O) before inChain is consulted below.
        switch (t) {
            case CYANIDE:
                wholeLength--;
                senio = Chem.MAX_SENIORITY + 10;
                break;
            case ISOCYANATE:
                wholeLength -= 2;
                senio = Chem.MAX_SENIORITY + 9;
                break;
            case AZIDE:
                break;
        }
        setSuffix4(senio);

        // Outside a chain, carboxylic acid with t = Cl gives the prefix "carbono" + "chlorid" +
        // "oyl" = "carbonochloridoyl", and the suffix becomes "carbonyl ", whose trailing space
        // computeSuffixName later fills. The == tests only hold while suffixName is an interned
        // string.
        if (!inChain() && suffixName == "carboxylic acid") {
            prefixName = "carbono" + name.substring(0, name.length() - 1)
                    + "oyl";
            complex = true;
        } else if (!inChain() && suffixName == "carbothioic O-acid") {
            prefixName = "carbono" + name.substring(0, name.length() - 1)
                    + "othioyl";
            complex = true;
        } else {
            prefixName = null;
        }

        suffixName = acyl(suffixName) + ' ';
    }

    /**
     * Fixed names are handled first; otherwise the stem is cut before "oic " or before "ic acid".
     * E.g. "benzoic acid" gives "benz" and "benzoyl", while "sulfonic acid" gives "sulfon", which
     * is in the -yl list, so "sulfonyl". The stem is interned so the == comparisons hold.
     */
    static String acyl(String acid) {
        if (acid == "carboxylic acid" || acid == "carbonic acid") {
            return "carbonyl";
        }
        if (acid.endsWith("carbonic acid")) {
            return remove(acid, "carbonic acid") + "carbonic";
        }
        if (acid == "carboximidic acid") {
            return "carbonimidoyl";
        }
        if (acid == "oxalic acid") {
            return "oxalic";
        }
        if (acid == "cyanic acid") {
            return "carbononitridic";
        }

        String stem;
        if (acid.indexOf("oic ") != -1) {
            stem = acid.substring(0, acid.indexOf("oic "));
        } else {
            stem = remove(acid, "ic acid");
        }

        stem = stem.intern();
        return stem == "sulfon"
                || stem == "sulfin"
                || stem == "selenon"
                || stem == "selenin"
                || stem == "telluron"
                || stem == "tellurin"
                ? stem + "yl" : stem + "oyl";
    }

    @Override
    int getCharge() {
        return charge;
    }

    /**
     * Shares the namesChanged guard with setAnionNames, so only the first renaming of either kind
     * applies. It appends "ium" to the full acid name, e.g. "sulfuric acid" becomes "sulfuric
     * acidium", and throws for any other ending.
     */
    void setCationNames(MolAtom a) {
        if (namesChanged) {
            return;
        }
        namesChanged = true;
        String ium = "ium";

        if (!suffixName.endsWith("ic acid") && !suffixName.endsWith("ous acid")) {
            throw new IUPACNamer.Failure("Unhandled cation acid: " + suffixName);
        }

        suffixName = suffixName + ium;
        suffixName = suffixName.intern();
    }

    /**
     * E.g. "benzoic acid" becomes "benzoate" with prefix "benzoato", and "carbothioic O-acid"
     * becomes "carbothioate"; any other ending throws IUPACNamer.Failure. The result is interned
     * so later == tests against literals work.
     */
    void setAnionNames() {
        if (namesChanged) {
            return;
        }
        namesChanged = true;
        if (suffixName == "phosphoric acid") {
            suffixName = "phosphate";
        } else if (suffixName == "phosphorous acid") {
            suffixName = "phosphite";
        } else if (suffixName == "sulfuric acid") {
            suffixName = "sulfate";
        } else if (suffixName == "sulfurous acid") {
            suffixName = "sulfite";
        } else if (suffixName.endsWith("ic acid")) {
            suffixName = remove(suffixName, "ic acid") + "ate";
        } else if (suffixName.endsWith("ous acid")) {
            suffixName = remove(suffixName, "ous acid") + "ite";
        } else if (suffixName.endsWith("ic O-acid")) {
            suffixName = remove(suffixName, "ic O-acid") + "ate";
        } else {
            throw new IUPACNamer.Failure("Incorrect acid name: " + suffixName);
        }
        suffixName = suffixName.intern();
        if (suffixName.endsWith("ate")) {
            prefixName = (suffixName.substring(0, suffixName.length() - 1)
                    + 'o').intern();
        } else {
            prefixName = null;
        }
    }

    /**
     * Cuts off as many characters as remove has, without checking that s ends with it.
     */
    static String remove(String s, String remove) {
        return s.substring(0, s.length() - remove.length());
    }

    /**
     * Reported only after an anion or ester renaming, counting the positions that kept one
     * hydrogen.
     */
    String getPrefix() {
        if (hydrogen != 0 && namesChanged) {
            return Chem.diMultiplier(hydrogen) + "hydrogen ";
        }
        return null;
    }

    /**
     * Maps a query atom to its molecule atom through map, which is indexed by query atom position.
     */
    MolAtom getMatched(MolAtom qAtom, Molecule mol, int[] map) {
        return mol.getAtom(map[query.indexOf(qAtom)]);
    }

    /**
     * Reverse of getMatched: finds the molecule atom's index in map and returns the query atom at
     * that position, or null if the atom is not part of the match.
     */
    MolAtom getMatching(MolAtom a, Molecule mol, int[] map) {
        int i = Util.indexOf(mol.indexOf(a), map);
        if (i == -1) {
            return null;
        }
        return query.getAtom(i);
    }

    boolean isOH(MolAtom a) {
        return a.getAtno() == Chem.ATNO_O && a.getQPropAsInt("H") == 1
                || a.getAtno() == 128;
    }

    /**
     * Radical centres are accepted only on the first query atom; everywhere else the check fails.
     */
    boolean checkRadical(MolAtom q, MolAtom a) {
        if (a != query.getAtom(0)) {
            return false;
        }
        return super.checkRadical(q, a);
    }

    /**
     * Here q is the molecule atom and a the query atom. Non-hydroxy positions must be uncharged. A
     * hydroxy position counts as cyanide on C only with a triple bond to N, and on N only if one
     * of the chains below ends there, tried in order. The kind is then recorded, the charge
     * handled, and the hydrogen count decides between ester (none) and hydrogen prefix (one).
     */
    boolean specificCheckMatchedAtom(MolAtom q, MolAtom a) {
        int charge = q.getCharge();
        if (!isOH(a)) {
            return charge == 0;
        }

        int at = q.getAtno();

        if (at == Chem.ATNO_C) {
            // in carbononitridic acid
            at = CYANIDE;
            boolean hasN3 = false;
            for (int i = q.getBondCount(); --i >= 0;) {
                if (q.getLigand(i).getAtno() != Chem.ATNO_N) {
                    continue;
                }
                if (q.getBond(i).getType() != Chem.BT_T) {
                    continue;
                }
                hasN3 = true;
                break;
            }
            if (!hasN3) {
                return false;
            }
        }

        if (at == Chem.ATNO_N) {
            if (findChain(q, CHAIN_azide)) {
                at = AZIDE;
            } else if (findChain(q, CHAIN_isocyanide)) {
                at = ISOCYANIDE;
            } else if (findChain(q, CHAIN_isocyanate)) {
                at = ISOCYANATE;
            } else if (findChain(q, CHAIN_isothiocyanate)) {
                at = ISOTHIOCYANATE;
            } else if (findChain(q, CHAIN_isoselenocyanate)) {
                at = ISOSELENOCYANATE;
            } else if (findChain(q, CHAIN_isotellurocyanate)) {
                at = ISOTELLUROCYANATE;
            } else {
                return false;
            }
        }

        // Recording comes first so that a halide kind sets halide, which then rules out a charge
        // below.
        if (!addOH(at)) {
            return false;
        }

        switch (charge) {
            case 0:
                break;
            case -1:
            case +1:
                if (halide) {
                    return false;
                }
                if (charge == +1) {
                    // a cation is only accepted on a trivalent oxygen
                    if (at != Chem.ATNO_O || q.getValence() != 3) {
                        return false;
                    }
                }
                makeIon(q);
                break;
            default:
                return false;
        }

        // No hydrogen on the matched atom means it is substituted, so the acid becomes an ester;
        // an Error from the renaming rejects the match instead of propagating, and the query atom
        // gets a blank alias.
        if (Chem.getHCount(q) == 0) {
            try {
                makeEster();
            } catch (Error e) {
                return false;
            }
            a.setAliasstr(" ");
        } else if (Chem.getHCount(q) == 1) {
            hydrogen++;
        }

        return true;
    }

    /**
     * Steps from a along each (bond type, element) pair to the first matching ligand; intermediate
     * atoms may have at most two bonds and the last exactly one. E.g. for CHAIN_azide from N: a
     * single bond to an N with at most two bonds, then a double bond to a terminal N.
     */
    private boolean findChain(MolAtom a, int[] chain) {
        for (int i = 0; i < chain.length; i += 2) {
            int t = chain[i];
            int at = chain[i + 1];
            boolean found = false;
            for (int j = a.getBondCount(); --j >= 0;) {
                if (a.getBond(j).getType() != t) {
                    continue;
                }
                MolAtom ligand = a.getLigand(j);
                if (ligand.getAtno() == at) {
                    found = true;
                    a = ligand;
                    break;
                }
            }
            if (!found) {
                return false;
            }
            int count = a.getBondCount();
            if (i + 2 == chain.length) {
                if (count != 1) {
                    return false;
                }
            } else if (count > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * q is the molecule atom and a the query atom. For carbamic acid or carbamate, a substituted
     * nitrogen is refused only if it is bonded to another nitrogen. For a hydroxy position, each
     * query neighbour's matched atom is scanned for unmatched ligands, and a terminal O or any N
     * there rejects. Other positions go to the generic check.
     */
    boolean checkSubstitutedAtom(MolAtom q, MolAtom a, Molecule mol, int[] map) {
        if ((suffixName == "carbamic acid" || suffixName == "carbamate")
                && a.getAtno() == Chem.ATNO_N) {
            for (int i = q.getBondCount(); --i >= 0;) {
                if (q.getLigand(i).getAtno() == Chem.ATNO_N) {
                    return false;
                }
            }
            return true;
        }

        if (!isOH(a)) {
            return super.checkSubstitutedAtom(q, a, mol, map);
        }


        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom ma = getMatched(a.getLigand(i), mol, map);
            if (ma == null) {
                continue;
            }
            for (int j = ma.getBondCount(); --j >= 0;) {
                MolAtom maa = ma.getLigand(j);
                if (getMatching(maa, mol, map) != null) {
                    continue;
                }
                if (maa.getAtno() == Chem.ATNO_O && maa.getBondCount() == 1
                        || maa.getAtno() == Chem.ATNO_N) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Runs after matching: it refuses an ester that kept hydrogens when notEster is set, and an
     * ion or ester that was also made a halide; then it appends the halide words and rejects a
     * null name.
     */
    boolean isAcceptable() {
        if (notEster && getSuffix1() == GroupDictionary.ESTER
                && hydrogen > 0) {
            return false;
        }
        if (namesChanged && halide) {
            return false;
        }
        suffixName = computeSuffixName();
        return suffixName != null;
    }

    boolean needsLocants() {
        // Carbamic acid is named without locants; the anion form "carbamate" still gets them.
        if (suffixName == "carbamic acid") {
            return false;
        }
        return true;
    }
}
