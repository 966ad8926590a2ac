package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The characteristic groups that the namer recognizes in acyclic parts, in the order of their
 * seniority as principal groups (IUPAC P-41): each a query structure with its suffix and prefix
 * names. Groups of one atom (hydroxy, oxo, amino, halogens) are {@link SimpleGroup}s instead.
 */
class GroupDictionary {

    /** Seniority class of radicals. */
    static final int RADICAL = 1;
    /** Seniority class of anions. */
    static final int ANION = 4;
    /** Seniority class of cations. */
    static final int CATION = 6;
    /** Seniority class of acids. */
    static final int ACID = 7;
    /** Seniority class of esters. */
    static final int ESTER = 9;
    /** Seniority class of amides. */
    static final int AMIDE = 11;
    /** Seniority class of nitriles. */
    static final int NITRILE = 14;
    /** Seniority class of aldehydes. */
    static final int ALDEHYDE = 15;
    /** Seniority class of ketones and their chalcogen analogs. */
    static final int KETONE = 16;
    /** Seniority class of alcohols and their chalcogen analogs. */
    static final int ALCOHOL = 17;
    /** Seniority class of amines. */
    static final int AMINE = 19;
    /** Seniority class of imines. */
    static final int IMINE = 20;

    /**
     * Built once and shared by all callers; per-match state goes on the copies from cloneIfNeeded.
     */
    private static List<Structure> structures;

    private GroupDictionary() {
    }

    /**
     * @return the groups in the order they are searched
     */
    static synchronized List<Structure> getStructures() {
        if (structures == null) {
            // The more specific queries come before those they contain: carbonic acid before
            // carboxylic acid, sulfuric before sulfonic acid, nitro before nitroso, and the bare
            // amine nitrogen last.
            List<Structure> s = new ArrayList<Structure>();
            // class, order in class, suffix form, "suffix/prefix/prefix within a chain", special
            // locants of the query atoms, query ("^" marks a first atom that belongs to the parent)
            // anhydrides are not named: their group is cited neither as suffix nor as prefix
            s.add(new Structure(-1, 0, 0, "", ",,,C", "C(=O)OC=O"));
            // derivatives of carbonic acid, named as parents of their own
            s.add(parent(new Structure(AMIDE, 9, 0, "urea/", ",,N,N'", "C(=O)(N)N")));
            s.add(parent(new Acid(8, 0, "carbamic acid/", ",,N", "C(=O)(N)[OH]")));
            s.add(parent(new Acid(9, 0, "carbonic acid/", "", "C(=O)([OH])[OH]")));
            s.add(new Structure(AMIDE, 0, 0, "carboxamide/carbamoyl", ",,N", "^C(=O)N"));
            s.add(new Structure(AMIDE, 5, 0, "sulfonamide/sulfamoyl", ",,,N", "S(=O)(=O)N"));
            s.add(new Acid(0, 0, "carboxylic acid/carboxy", "", "^C(=O)[OH]"));
            s.add(parent(new Acid(10, 0, "sulfuric acid/", "", "S(=O)(=O)([OH])[OH]")));
            s.add(parent(new Acid(11, 0, "phosphoric acid/", "", "P(=O)([OH])([OH])[OH]")));
            s.add(new Acid(5, 0, "sulfonic acid/sulfo", "", "S(=O)(=O)[OH]"));
            s.add(new Acid(6, 0, "sulfinic acid/sulfino", "", "S(=O)[OH]"));
            s.add(new Structure(NITRILE, 0, 0, "carbonitrile/cyano", "", "^C#N"));
            s.add(new Structure(ALDEHYDE, 0, 0, "carbaldehyde/formyl/oxo", "", "^[CH]=O"));
            // Charges are compared exactly, so the neutral and the charge-separated drawings each
            // need their own entry; nitro below is listed twice for the same reason.
            s.add(new Structure(-1, 0, 0, "/azido", "", "N=N=N"));
            s.add(new Structure(-1, 0, 0, "/azido", "", "N=[N+]=[N-]"));
            s.add(new Structure(-1, 0, 0, "/isocyanato", "", "N=C=O"));
            s.add(new Structure(-1, 0, 0, "/isothiocyanato", "", "N=C=S"));
            s.add(new Structure(-1, 0, 0, "/cyanato", "", "OC#N"));
            s.add(new Structure(-1, 0, 0, "/thiocyanato", "", "SC#N"));
            s.add(new Structure(-1, 0, 0, "/nitro", "", "N(=O)=O"));
            s.add(new Structure(-1, 0, 0, "/nitro", "", "[N+](=O)[O-]"));
            s.add(new Structure(-1, 1, 0, "/nitroso", "", "N=O"));
            // Only a nitrogen bonded to carbon atoms alone counts as an amine.
            s.add(onCarbon(new Structure(AMINE, 0, 0, "amine/amino", "N", "N")));
            structures = s;
        }
        return structures;
    }

    private static Structure onCarbon(Structure s) {
        s.onCarbon = true;
        return s;
    }

    private static Structure parent(Structure s) {
        s.alwaysParent = true;
        return s;
    }

    /**
     * A characteristic group: its query, names and seniority, and the checks that decide whether a
     * match of its query in a structure is the group.
     */
    static class Structure implements Cloneable {

        /** The query; its first atom is the one bonded to the parent (or in the parent). */
        Molecule query;
        /** Suffix name when the group's carbon is not part of the parent ("carboxylic acid"). */
        String suffixName;
        /** Prefix name ("carboxy"), null if the group is never a prefix. */
        String prefixName;
        /** Prefix of the group in a chain that holds its carbon ("oxo" for an aldehyde). */
        String chainPrefixName;
        /** The seniority of the suffix as principal group, lower for the more senior; -1 for none. */
        int suffixJuniority;
        /** True if the first query atom (a carbon) is an atom of the parent. */
        boolean eatCarbon;
        /** True if the group is named as a parent even where a chain or ring could be. */
        boolean alwaysParent = false;
        /** True if the first atom of the group is bonded to carbon atoms only (an amine). */
        boolean onCarbon = false;
        /** Type of the bond to the parent that the group requires, 0 for any. */
        int rootBond = 0;
        /** True if the prefix is cited in parentheses. */
        boolean complex = false;
        /** The charges of the matched atoms are checked by the group itself. */
        boolean ignoreCharge = false;
        /** The hydrogen counts of the query atoms are checked by the group itself. */
        boolean ignoreQueryProperties = false;
        /** Special locant of the substituents on each query atom ("N"), null where none. */
        String[] locants;
        /** The query as written in the dictionary. */
        private final String smiles;

        private int suffix1;
        private int suffix2;
        private int suffix3;
        private int suffix4;

        /**
         * @param suffix1 seniority class, -1 for a group cited only as prefix
         * @param type order in the class
         * @param suffix order among the forms of the class
         * @param name "suffix/prefix" or "suffix/prefix/prefix in a chain"
         * @param locant special locants of the query atoms, comma separated
         * @param structure the SMILES of the query; "^" first marks a first atom in the parent
         */
        Structure(int suffix1, int type, int suffix, String name, String locant, String structure) {
            this.suffix1 = suffix1;
            this.suffix2 = type;
            this.suffix3 = suffix;
            // "/azido" splits into "" and "azido": no suffix, prefix "azido".
            String[] names = name.split("/", -1);
            // A group of class -1 has no suffix name, even if one is written.
            suffixName = names[0].length() == 0 || suffix1 < 0 ? null : names[0].intern();
            prefixName = names.length < 2 || names[1].length() == 0 ? null : names[1].intern();
            // A third part is taken as written, even when it is empty.
            chainPrefixName = names.length < 3 ? null : names[2].intern();
            eatCarbon = structure.startsWith("^");
            smiles = structure;
            // Without its "^", the query starts with the carbon at atom 0.
            query = parseQuery(eatCarbon ? structure.substring(1) : structure);
            // ",,N,N'" on "C(=O)(N)N" gives null, null, "N", "N'"; extra entries are dropped and
            // missing ones stay null.
            String[] l = locant.split(",", -1);
            locants = new String[query.getAtomCount()];
            for (int i = 0; i < l.length && i < locants.length; i++) {
                locants[i] = l[i].length() == 0 ? null : l[i];
            }
            updateJuniority();
        }

        /**
         * Builds the query: atoms written in brackets with hydrogens get the hydrogen count as
         * query property "H".
         */
        private static Molecule parseQuery(String smiles) {
            Molecule q;
            try {
                q = MolImporter.importMol(smiles, "smiles");
            } catch (Exception e) {
                throw new IUPACNamer.Failure("bad group query " + smiles + ": " + e.getMessage());
            }
            int atom = 0;
            // Atoms are counted in the order the SMILES writes them: one per bracket or uppercase
            // letter.
            for (int i = 0; i < smiles.length(); i++) {
                char c = smiles.charAt(i);
                if (c == '[') {
                    // A "[" without a closing "]" would fail here.
                    int end = smiles.indexOf(']', i);
                    String inside = smiles.substring(i + 1, end);
                    int h = inside.indexOf('H');
                    // h > 0 skips a bracket that holds a hydrogen atom itself; "[OH]" gives 1.
                    if (h > 0) {
                        int n = 1;
                        if (h + 1 < inside.length() && Character.isDigit(inside.charAt(h + 1))) {
                            // Reads one digit only: "[NH2]" gives 2.
                            n = inside.charAt(h + 1) - '0';
                        }
                        q.getAtom(atom).setQProp("H", n);
                    }
                    atom++;
                    // Skips past the bracket so letters inside are not counted again.
                    i = end;
                } else if (Character.isUpperCase(c)) {
                    atom++;
                    // Cl and Br count as one atom, not two.
                    if (i + 1 < smiles.length() && (c == 'C' && smiles.charAt(i + 1) == 'l'
                            || c == 'B' && smiles.charAt(i + 1) == 'r')) {
                        i++;
                    }
                }
            }
            return q;
        }

        /**
         * Combines the seniority class and the orders within it into one value: lower is more
         * senior.
         */
        static int seniority(int suffix1, int suffix2, int suffix3) {
            return seniority(suffix1, suffix2, suffix3, 0);
        }

        private static int seniority(int suffix1, int suffix2, int suffix3, int suffix4) {
            // One byte per field, class highest: AMIDE 11, order 5, form 0 gives 0x0B050000.
            // Values above 255 spill into the next field, and a class above 127 turns the result
            // negative.
            return suffix1 << 24 | suffix2 << 16 | suffix3 << 8 | suffix4;
        }

        private void updateJuniority() {
            // -1 for a group without a suffix; it is never packed.
            suffixJuniority = suffix1 < 0 || suffixName == null ? -1
                    : seniority(suffix1, suffix2, suffix3, suffix4);
        }

        int getSuffix1() {
            return suffix1;
        }

        void setSuffix1(int s) {
            suffix1 = s;
            // The juniority is derived from suffix1, so it is recomputed on every change.
            updateJuniority();
        }

        void setSuffix4(int s) {
            suffix4 = s;
            updateJuniority();
        }

        /**
         * @return this group for a match in the molecule: a copy for the groups that keep what a
         *         match found
         */
        Structure cloneIfNeeded(Molecule m) {
            Structure s;
            try {
                // Always a new shallow copy; query and locants stay shared with the dictionary
                // entry.
                s = (Structure) clone();
            } catch (CloneNotSupportedException e) {
                throw new IUPACNamer.Failure(e.getMessage());
            }
            s.setMolecule(m);
            return s;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * @return the charge of the group as a whole
         */
        int getCharge() {
            return 0;
        }

        /**
         * Tells the group the molecule it is matched in.
         */
        void setMolecule(Molecule mol) {
        }

        /**
         * @param q the matched atom of the structure, which carries the free valence
         * @param a the query atom
         * @return true if the group may be matched with its atom at the free valence
         */
        boolean checkRadical(MolAtom q, MolAtom a) {
            // Only query atom 0 may carry the free valence.
            return a == query.getAtom(0);
        }

        /**
         * Checks a matched atom: its charge and hydrogen count against the query (where the group
         * does not check them itself), then the checks of the group.
         * @param q the atom of the structure
         * @param a the query atom
         */
        boolean checkMatchedAtom(MolAtom q, MolAtom a) {
            if (!ignoreCharge && q.getCharge() != a.getCharge()) {
                return false;
            }
            // Only for plain elements with both charges zero; charged atoms skip this check.
            if (a.getAtno() < MolAtom.LIST && q.getCharge() == 0 && a.getCharge() == 0
                    && a.getValence() <= Chem.standardValence(a.getAtno())
                    && q.getValence() > Chem.standardValence(q.getAtno())) {
                // a hypervalent atom (the nitrogen of an amine oxide) is not the group's atom
                return false;
            }
            if (!ignoreQueryProperties && a.getAtno() != MolAtom.LIST) {
                int h = a.getQPropAsInt("H");
                if (h >= 0) {
                    int qh = Chem.getHCount(q);
                    // The first atom of an "^" query belongs to the parent and may carry more
                    // hydrogens than asked: "^[CH]=O" matches a carbon with at least one H. Every
                    // other atom needs the exact count.
                    if (eatCarbon && a == query.getAtom(0) ? qh < h : qh != h) {
                        return false;
                    }
                }
            }
            return specificCheckMatchedAtom(q, a);
        }

        /**
         * The checks of a matched atom that a group adds.
         */
        boolean specificCheckMatchedAtom(MolAtom q, MolAtom a) {
            return true;
        }

        /**
         * Decides whether a matched atom may have bonds outside the match.
         * @param q the atom of the structure
         * @param a the query atom
         * @param mol the structure
         * @param map the matched atoms of the structure by query atom
         * @return true if the group allows substituents on the atom (those with a special locant)
         */
        boolean checkSubstitutedAtom(MolAtom q, MolAtom a, Molecule mol, int[] map) {
            int i = query.indexOf(a);
            // Only query atoms with a special locant (the N of a carboxamide) may carry
            // substituents.
            return i >= 0 && locants[i] != null;
        }

        /**
         * @return true if also the bonds of the first matched atom are checked
         */
        boolean checkAllSubstitutions() {
            return false;
        }

        /**
         * @return true if the substituents of the matched atoms are named as substituents of the
         *         group
         */
        boolean canHaveSubstituents() {
            return true;
        }

        /**
         * @return true if the match, with all its atoms checked, is the group
         */
        boolean isAcceptable() {
            return true;
        }

        /**
         * @return true if the locant of the group is cited
         */
        boolean needsLocants() {
            return true;
        }

        /**
         * @return the name of the group as suffix of a chain that holds its carbon: "oic acid",
         *         "al", "nitrile", "oyl chloride", ... (IUPAC P-65 to P-66)
         */
        String chainSuffixName() {
            return chainSuffix(suffixName);
        }

        /**
         * @return the prefix that stands before the name of a compound whose principal group this
         *         is ("hydrogen" of acid salts), or null
         */
        String getPrefix() {
            return null;
        }

        /**
         * @return the query bond between two query atoms, or null
         */
        MolBond queryBond(int i, int j) {
            return query.getAtom(i).getBondTo(query.getAtom(j));
        }

        @Override
        public String toString() {
            return suffixName != null ? suffixName : prefixName != null ? prefixName : "group " + smiles;
        }
    }

    /**
     * @return the chain form of a suffix that includes a carbon atom: "carboxylic acid" to
     *         "oic acid", "carbaldehyde" to "al", "carbonyl chloride" to "oyl chloride", ...
     */
    static String chainSuffix(String suffix) {
        if (suffix == null) {
            return null;
        }
        // The rest after the stem is kept: "carboxylic acid" gives "oic acid", "carbonyl chloride"
        // gives "oyl chloride".
        if (suffix.startsWith("carboxylic")) {
            return "oic" + suffix.substring("carboxylic".length());
        }
        if (suffix.startsWith("carboxylate")) {
            return "oate" + suffix.substring("carboxylate".length());
        }
        if (suffix.startsWith("carbonyl")) {
            return "oyl" + suffix.substring("carbonyl".length());
        }
        if (suffix.startsWith("carbaldehyde")) {
            return "al";
        }
        if (suffix.startsWith("carbonitrile")) {
            return "nitrile";
        }
        // Must come before the general "carbo" rule, which would give "xamide".
        if (suffix.startsWith("carboxamide")) {
            return "amide";
        }
        // Strips "carbo" from any other form; "carbonitrile" would give "nitrile" here as well.
        if (suffix.startsWith("carbo")) {
            return suffix.substring("carbo".length());
        }
        return suffix;
    }
}
