package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Finds the ring systems that have retained names (IUPAC P-22.2.1 and P-25.1.1): pyridine,
 * furan, piperidine, ..., naphthalene, quinoline, ..., each with its fixed numbering.
 */
class Search {

    /** Monocycles: name, SMILES with the atoms in locant order. */
    private static final String[][] MONOCYCLES = {
            {"pyridine", "n1ccccc1"}, {"pyrimidine", "n1cnccc1"}, {"pyrazine", "n1ccncc1"},
            {"pyridazine", "n1ncccc1"}, {"1H-pyrrole", "[nH]1cccc1"}, {"furan", "o1cccc1"},
            {"thiophene", "s1cccc1"}, {"1H-imidazole", "[nH]1cncc1"}, {"1H-pyrazole", "[nH]1nccc1"},
            {"1,3-oxazole", "o1cncc1"}, {"1,3-thiazole", "s1cncc1"}, {"1,2-oxazole", "o1nccc1"},
            {"1,2-thiazole", "s1nccc1"}, {"piperidine", "N1CCCCC1"}, {"piperazine", "N1CCNCC1"},
            {"morpholine", "O1CCNCC1"}, {"pyrrolidine", "N1CCCC1"}};

    /** Fused ring systems: name, SMILES, the locants of its atoms in SMILES order. */
    private static final String[][] FUSED = {
            {"naphthalene", "c1cccc2ccccc12", "1,2,3,4,4a,5,6,7,8,8a"},
            {"anthracene", "c1cccc2cc3ccccc3cc12", "1,2,3,4,4a,10,10a,5,6,7,8,8a,9,9a"},
            {"phenanthrene", "c1cccc2c3ccccc3ccc12", "1,2,3,4,4a,4b,5,6,7,8,8a,9,10,10a"},
            {"quinoline", "n1cccc2ccccc12", "1,2,3,4,4a,5,6,7,8,8a"},
            {"isoquinoline", "c1nccc2ccccc12", "1,2,3,4,4a,5,6,7,8,8a"},
            {"quinoxaline", "n1ccnc2ccccc12", "1,2,3,4,4a,5,6,7,8,8a"},
            {"quinazoline", "n1cncc2ccccc12", "1,2,3,4,4a,5,6,7,8,8a"},
            {"1H-indole", "[nH]1ccc2ccccc12", "1,2,3,3a,4,5,6,7,7a"},
            {"1H-benzimidazole", "[nH]1cnc2ccccc12", "1,2,3,3a,4,5,6,7,7a"},
            {"9H-carbazole", "c1cccc2c3ccccc3[nH]c12", "1,2,3,4,4a,4b,5,6,7,8,8a,9,9a"},
            {"acridine", "c1cccc2nc3ccccc3cc12", "1,2,3,4,4a,10,10a,5,6,7,8,8a,9,9a"}};

    private static Molecule[] monocycles;
    private static Molecule[] fused;

    private Search() {
    }

    /**
     * @return the part of a monocycle with a retained name, or null
     * @param molecule the ring
     * @param atomIndexMap its atoms in the structure
     */
    static SimplePart cyclic(Molecule molecule, int[] atomIndexMap) {
        // Only a structure with exactly one SSSR ring is compared with the monocycles; fused
        // systems go through fused().
        if (molecule.getSSSR().length != 1) {
            return null;
        }
        // The templates are parsed on first use, under the class lock, so two callers never parse
        // the table at once; a SMILES that cannot be imported throws a Failure here.
        synchronized (Search.class) {
            if (monocycles == null) {
                monocycles = parse(MONOCYCLES);
            }
        }
        // The order of the table decides the name: the first template with any match wins. Bond
        // types must agree, so an aromatic template never names a saturated ring of the same
        // atoms.
        for (int i = 0; i < MONOCYCLES.length; i++) {
            int[][] maps = matches(monocycles[i], molecule, true);
            if (maps.length > 0) {
                // Every matching is kept, each giving one numbering. With null locants, template
                // atom i takes locant i + 1.
                return new Retained(molecule, atomIndexMap, MONOCYCLES[i][0], maps, null);
            }
        }
        return null;
    }

    /**
     * @return the part of a fused ring system with a retained name, or null
     */
    static SimplePart fused(Molecule molecule, int[] atomIndexMap) {
        synchronized (Search.class) {
            if (fused == null) {
                fused = parse(FUSED);
            }
        }
        for (int i = 0; i < FUSED.length; i++) {
            // Bond types are ignored, so a hydrogenated ring system still matches its mancude
            // template.
            int[][] maps = matches(fused[i], molecule, false);
            if (maps.length > 0) {
                // The split gives one locant per template atom, in SMILES order: "1,2,3,4,4a,..."
                // gives ten for the ten atoms of naphthalene.
                return new Retained(molecule, atomIndexMap, FUSED[i][0], maps, FUSED[i][2].split(","));
            }
        }
        return null;
    }

    private static Molecule[] parse(String[][] table) {
        Molecule[] m = new Molecule[table.length];
        for (int i = 0; i < table.length; i++) {
            try {
                m[i] = MolImporter.importMol(table[i][1], "smiles");
            } catch (Exception e) {
                throw new IUPACNamer.Failure("bad retained ring " + table[i][1]);
            }
        }
        return m;
    }

    /**
     * A molecule without bonds counts as saturated.
     */
    private static boolean isSaturated(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds every way of laying a template onto a ring system of the same size: same elements and
     * connections, with bonds of the same type (or, for fused systems, of any type, so that
     * hydrogenated systems are found), and as many connections on each atom (its ring bonds,
     * hydrogens and substituents).
     * @return for each way, the template atom of each atom of the ring system
     */
    static int[][] matches(Molecule template, Molecule m, boolean bondTypes) {
        // Different atom or bond counts allow no one-to-one matching, so the search is skipped and
        // the result is empty.
        int n = template.getAtomCount();
        if (m.getAtomCount() != n || m.getBondCount() != template.getBondCount()) {
            return new int[0][];
        }
        ArrayList<int[]> found = new ArrayList<int[]>();
        int[] map = new int[n];
        java.util.Arrays.fill(map, -1);
        boolean[] used = new boolean[n];
        // Backtracking places template atoms in index order, trying each free atom of m for each
        // one.
        extend(template, m, 0, map, used, bondTypes, found);
        return found.toArray(new int[found.size()][]);
    }

    /** maps template atom k onto an atom of m */
    private static void extend(Molecule t, Molecule m, int k, int[] map, boolean[] used,
                               boolean bondTypes, ArrayList<int[]> found) {
        int n = t.getAtomCount();
        // All template atoms are placed. map goes from template atom to molecule atom, and the
        // result is its inverse, indexed by molecule atom: {2,0,1} gives {1,2,0}.
        if (k == n) {
            int[] inverse = new int[n];
            for (int i = 0; i < n; i++) {
                inverse[map[i]] = i;
            }
            found.add(inverse);
            return;
        }
        MolAtom ta = t.getAtom(k);
        for (int i = 0; i < n; i++) {
            if (used[i] || !atomFits(ta, m.getAtom(i))) {
                continue;
            }
            boolean ok = true;
            // Only bonds to template atoms placed already (j < k) are checked here; the others are
            // checked when their far atom is placed. Together with the equal bond counts, this
            // makes each full map a matching of all bonds.
            for (int b = 0; b < ta.getBondCount() && ok; b++) {
                int j = t.indexOf(ta.getLigand(b));
                if (j < k) {
                    MolBond mb = m.getAtom(i).getBondTo(m.getAtom(map[j]));
                    ok = mb != null && (!bondTypes || mb.getType() == ta.getBond(b).getType());
                }
            }
            if (ok) {
                map[k] = i;
                used[i] = true;
                extend(t, m, k + 1, map, used, bondTypes, found);
                // Undoing the placement lets the other candidates for atom k be tried, so every
                // matching is found. Pyridine, for example, matches its ring in two mirror-image
                // ways.
                used[i] = false;
                map[k] = -1;
            }
        }
    }

    private static boolean atomFits(MolAtom ta, MolAtom a) {
        // The atom of m must have as many bonds within the ring system as the template atom.
        if (ta.getAtno() != a.getAtno() || ta.getBondCount() != a.getBondCount()) {
            return false;
        }
        if (ta.getAtno() == 6) {
            return true;
        }
        // hetero atoms: ring bonds plus hydrogens or substituents as in the template
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        // Counted on the original atom, so that the hydrogens and substituents outside the ring
        // system count too. A charged atom may have more connections than the template.
        int connections = o.getBondCount() + o.getImplicitHcount();
        int templateConnections = ta.getBondCount() + Chem.getHCount(ta);
        return connections == templateConnections || o.getCharge() != 0 && connections > templateConnections;
    }

    /**
     * A ring system with a retained name and the numbering that goes with it.
     */
    static class Retained extends SimplePart {

        private final String name;
        private final int[][] maps;
        private final String[] locants;

        Retained(Molecule molecule, int[] atomIndexMap, String name, int[][] maps, String[] locants) {
            super(molecule, atomIndexMap);
            this.name = name;
            this.maps = maps;
            this.locants = locants;
        }

        @Override
        int[][][] recognize() {
            int[][][] r = new int[maps.length][][];
            for (int k = 0; k < maps.length; k++) {
                int[] l = new int[maps[k].length];
                for (int i = 0; i < l.length; i++) {
                    l[i] = locant(maps[k][i]);
                }
                // Each numbering pairs the atom map with the locant of each atom in it.
                r[k] = new int[][]{maps[k], l};
            }
            return r;
        }

        /** the locant of a template atom: "4a" packed as {@link Util#locant(int, int, int, int)} */
        private int locant(int templateAtom) {
            if (locants == null) {
                return templateAtom + 1;
            }
            String s = locants[templateAtom];
            char last = s.charAt(s.length() - 1);
            // "4a" packs as Util.locant(4, 0, 1, 0); a plain "10" stays the number 10.
            if (Character.isLetter(last)) {
                return Util.locant(Integer.parseInt(s.substring(0, s.length() - 1)), 0, last - 'a' + 1, 0);
            }
            return Integer.parseInt(s);
        }

        @Override
        String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
            return name;
        }

        @Override
        boolean hasRetainedName() {
            return true;
        }

        /**
         * Fused ring systems always give false here, however far they are hydrogenated.
         */
        @Override
        boolean hasSaturatedBase() {
            // the retained fused systems are mancude; a saturated one is "decahydronaphthalene"
            return originalMolecule.getSSSR().length == 1 && isSaturated(originalMolecule);
        }

        @Override
        boolean ignoreHeteroAtoms() {
            return true;
        }

        @Override
        boolean cyclic() {
            return true;
        }

        @Override
        int parentSeniority() {
            // Example: naphthalene gives 0x20000000 - 2 * 0x10000 - 10, and pyridine gives
            // 0x20000000 - 0x1000000 - 0x10000 - 6. The atom count is capped at 0xffff so that it
            // stays below the ring-count field.
            int hetero = HeteroAnalyser.hasHeteroAtoms(originalMolecule) ? 0x1000000 : 0;
            return 0x20000000 - hetero - 0x10000 * originalMolecule.getSSSR().length
                    - Math.min(originalMolecule.getAtomCount(), 0xffff);
        }
    }
}
