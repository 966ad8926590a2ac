package beldetia.enumeration.homology;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;

import java.util.ArrayList;
import java.util.Random;

/**
 * Converts homology group atoms (pseudo atoms whose alias names a homology group, see
 * {@link HomologyConstants}) to R atoms whose new R-group lists structures the group stands
 * for, and back. Groups of atoms (the metals, halogen) are listed whole; the carbon chain and
 * ring groups are listed by representative members that meet the group's properties
 * ({@link HomologyProperties}: carbon count, branching, ring properties). A group that cannot
 * be listed stays a pseudo atom, with the reason in its
 * {@code homology_property_enumeration_failure} property.
 * <p>
 * The converted molecule keeps the atoms of the original in their graph union order; the
 * atoms of the new R-group members follow, and {@link #getMap()} maps each converted index to
 * the original index (a member atom to its homology atom).
 */
public class HomologyConversionUtil {

    /** Property of a homology atom that could not be converted: the reason. */
    public static final String FAILURE_PROPERTY = "homology_property_enumeration_failure";

    private static final String[] ALKALI = {"Li", "Na", "K", "Rb", "Cs", "Fr"};
    private static final String[] ALKALINE_EARTH = {"Be", "Mg", "Ca", "Sr", "Ba", "Ra"};
    private static final String[] OTHER_METALS = {"Al", "Ga", "In", "Sn", "Tl", "Pb", "Bi"};
    private static final String[] HALOGENS = {"F", "Cl", "Br", "I"};
    private static final String[] ARYLS = {"c1ccccc1", "c1ccc2ccccc2c1"};
    private static final String[] HETEROARYLS = {"c1ccncc1", "c1ccoc1", "c1ccsc1",
        "c1cc[nH]c1"};
    private static final String[] HETEROCYCLYLS = {"C1CCNCC1", "C1CCOC1", "C1CCNC1",
        "C1COCCN1"};
    private static final String[] FUSED_HETEROS = {"c1ccc2[nH]ccc2c1", "c1ccc2ncccc2c1"};

    /** Default carbon counts of the chain groups. */
    private static final String DEFAULT_CHAIN = "1-6";
    /** Default ring sizes of cycloalkyl. */
    private static final String DEFAULT_RING = "3-6";
    /** The most members listed for one chain or ring size range. */
    private static final int MAX_SIZES = 8;

    private Molecule convertedMol = null;
    private int[] map = null;

    /**
     * Creates a converter; give it a molecule with {@link #setMol(Molecule)} or
     * {@link #setConvertedMol(Molecule)}.
     */
    public HomologyConversionUtil() {
    }

    /**
     * Converts the homology atoms of a molecule.
     * @param mol the molecule, left unchanged
     * @param convertHandled convert every group that can be listed
     * @param convertConvertible convert the groups of atoms
     *        ({@link HomologyConstants#isConvertibleHomology(String)})
     */
    public HomologyConversionUtil(Molecule mol, boolean convertHandled, boolean convertConvertible) {
        setMol(mol, convertHandled, convertConvertible);
    }

    /**
     * Converts the groups of atoms of a molecule
     * ({@link HomologyConstants#isConvertibleHomology(String)}).
     * @param mol the molecule, left unchanged
     */
    public void setMol(Molecule mol) {
        setMol(mol, false, true);
    }

    /**
     * Converts the homology atoms of a molecule.
     * @param mol the molecule, left unchanged
     * @param convertHandled convert every group that can be listed
     * @param convertConvertible convert the groups of atoms
     */
    public void setMol(Molecule mol, boolean convertHandled, boolean convertConvertible) {
        // The input is cloned so it stays unchanged. A plain molecule becomes the root of a new
        // R-group molecule so that R-groups can be added to it.
        RgMolecule rg;
        if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol.cloneMolecule();
        } else {
            rg = new RgMolecule();
            rg.setRoot(mol.cloneMolecule());
        }
        MoleculeGraph union = rg.getGraphUnion();
        int n = union.getAtomCount();
        // The atoms are captured before any member is added, so the loop below visits only the n
        // original atoms and never the member atoms appended later.
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < n; i++) {
            atoms.add(union.getAtom(i));
        }
        // origins.get(i) is the original index of converted atom i. It starts as the identity for
        // the original atoms, and member atoms are appended after them.
        ArrayList<Integer> origins = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            origins.add(i);
        }
        // New R-group ids start above every existing group id and R atom number, so they never
        // clash with an existing group.
        int nextId = nextRgroupId(rg);
        boolean converted = false;
        for (int i = 0; i < n; i++) {
            MolAtom atom = atoms.get(i);
            String alias = atom.getAliasstr();
            if (!atom.isPseudo() || !HomologyConstants.isHomology(alias)) {
                continue;
            }
            boolean convertible = HomologyConstants.isConvertibleHomology(alias);
            // With convertHandled every homology group is tried; otherwise only groups of atoms
            // are tried, and only when convertConvertible is set.
            if (!(convertHandled || (convertConvertible && convertible))) {
                continue;
            }
            ArrayList<Molecule> members = createMembers(atom);
            // No member meets the properties, so the atom stays a pseudo atom with the failure
            // reason, and no R-group id is used up.
            if (members.isEmpty()) {
                atom.putProperty(FAILURE_PROPERTY, "No structure of " + alias
                        + " meets its properties.");
                continue;
            }
            int id = nextId++;
            for (Molecule member : members) {
                for (int k = 0; k < member.getAtomCount(); k++) {
                    // Member atoms carry the alias too, so hasEqualTranslationProperty answers for
                    // them as for the R atom.
                    member.getAtom(k).putProperty(HomologyConstants.HOMOLOGY_ALIAS, alias);
                }
                // One attachment point per bond of the homology atom, and at least one for an
                // unbonded atom. All of them go on the member's first atom; with 2 bonds, orders 1
                // and 2 go on atom 0.
                int attachments = Math.max(1, atom.getBondCount());
                MolAtom first = member.getAtom(0);
                for (int k = 1; k <= attachments; k++) {
                    first.addRgroupAttachmentPoint(k, 1);
                }
                rg.addRgroup(id, member);
                // One entry per member atom, in the order the members are added, each pointing
                // back to homology atom i.
                for (int k = 0; k < member.getAtomCount(); k++) {
                    origins.add(i);
                }
            }
            // Attachment order k + 1 is tied to the k-th ligand, matching orders 1 to attachments
            // on each member.
            for (int k = 0; k < atom.getBondCount(); k++) {
                atom.setLigandOrder(k + 1, atom.getLigand(k));
            }
            atom.setAtno(MolAtom.RGROUP);
            atom.setRgroup(id);
            // The alias is kept as a property so that deconvertAtom can restore the pseudo atom.
            atom.putProperty(HomologyConstants.HOMOLOGY_ALIAS, alias);
            converted = true;
        }
        // When nothing was converted and the input was not an R-group molecule, the root clone is
        // returned, so the caller gets back the kind of molecule it gave.
        convertedMol = converted || mol instanceof RgMolecule ? rg : rg.getRoot();
        int m = convertedMol.getGraphUnion().getAtomCount();
        map = new int[m];
        for (int i = 0; i < m; i++) {
            // Indexes beyond the recorded origins map to themselves.
            map[i] = i < origins.size() ? origins.get(i) : i;
        }
    }

    /**
     * Takes a molecule whose homology atoms are converted already; the map is the identity.
     * @param mol the converted molecule
     */
    public void setConvertedMol(Molecule mol) {
        // The molecule itself is kept, not a clone.
        convertedMol = mol;
        int m = mol.getGraphUnion().getAtomCount();
        map = new int[m];
        for (int i = 0; i < m; i++) {
            map[i] = i;
        }
    }

    /**
     * @return the converted molecule
     */
    public Molecule getConvertedMol() {
        return convertedMol;
    }

    /**
     * @return for each graph union index of the converted molecule, the graph union index of
     *         its atom in the original molecule
     */
    public int[] getMap() {
        return map;
    }

    /**
     * Highest id among the defined R-groups and the R atoms' numbers, plus one. With groups 1 and
     * 2 and an R atom numbered 5 it gives 6, and with none it gives 1.
     */
    private static int nextRgroupId(RgMolecule rg) {
        int max = 0;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            max = Math.max(max, rg.getRgroupId(i));
        }
        MoleculeGraph union = rg.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = union.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                max = Math.max(max, a.getRgroup());
            }
        }
        return max + 1;
    }

    /**
     * Lists the structures that a homology atom stands for, without attachment points.
     */
    private static ArrayList<Molecule> createMembers(MolAtom atom) {
        // An unknown type falls to the default case and lists nothing, so the atom gets the
        // failure property.
        int type = HomologyConstants.getHomologyTypeIndex(atom.getAliasstr());
        HomologyProperties prop = new HomologyProperties(atom);
        ArrayList<String> smiles = new ArrayList<String>();
        switch (type) {
        case HomologyConstants.ALKYL:
            addChains(smiles, prop, "C", 1);
            break;
        case HomologyConstants.ALKENYL:
            addChains(smiles, prop, "C=C", 2);
            break;
        case HomologyConstants.ALKYNYL:
            addChains(smiles, prop, "C#C", 2);
            break;
        case HomologyConstants.CARBON_TREE:
            addChains(smiles, prop, "C", 1);
            addChains(smiles, prop, "C=C", 2);
            addChains(smiles, prop, "C#C", 2);
            break;
        case HomologyConstants.CYCLOALKYL:
            addRings(smiles, prop);
            break;
        case HomologyConstants.ARYL:
            add(smiles, ARYLS);
            break;
        case HomologyConstants.HETEROARYL:
            add(smiles, HETEROARYLS);
            break;
        case HomologyConstants.HETEROCYCLYL:
            add(smiles, HETEROCYCLYLS);
            break;
        case HomologyConstants.FUSED_HETERO:
            add(smiles, FUSED_HETEROS);
            break;
        case HomologyConstants.ANY_CYCLE:
            addRings(smiles, prop);
            add(smiles, ARYLS);
            add(smiles, HETEROARYLS);
            add(smiles, HETEROCYCLYLS);
            add(smiles, FUSED_HETEROS);
            break;
        case HomologyConstants.ALKALI_METAL:
            addAtoms(smiles, ALKALI);
            break;
        case HomologyConstants.OTHER_METAL:
            addAtoms(smiles, OTHER_METALS);
            break;
        case HomologyConstants.TRANSITION_METAL:
            addTransitionMetals(smiles);
            break;
        case HomologyConstants.LANTHANIDE:
            addElements(smiles, 57, 71);
            break;
        case HomologyConstants.ACTINIDE:
            addElements(smiles, 89, 103);
            break;
        case HomologyConstants.METAL:
            addAtoms(smiles, ALKALI);
            addAtoms(smiles, ALKALINE_EARTH);
            addTransitionMetals(smiles);
            addAtoms(smiles, OTHER_METALS);
            addElements(smiles, 57, 71);
            addElements(smiles, 89, 103);
            break;
        case HomologyConstants.HALOGEN:
            add(smiles, HALOGENS);
            break;
        default:
            break;
        }
        ArrayList<Molecule> members = new ArrayList<Molecule>();
        for (String s : smiles) {
            Molecule member;
            try {
                member = MolImporter.importMol(s, "smiles");
            } catch (MolFormatException e) {
                // Every SMILES here is built in this class, so a parse failure is a programming
                // error and is thrown unchecked.
                throw new IllegalStateException("Bad member " + s, e);
            }
            if (meetsProperties(prop, member)) {
                members.add(member);
            }
        }
        return members;
    }

    private static boolean meetsProperties(HomologyProperties prop, Molecule member) {
        // Only members with a ring are checked against the ring properties; chains are checked
        // only for size and branching.
        boolean ring = member.getSSSR().length > 0;
        HomologyPropertyEnumerationClassifier c =
                new HomologyPropertyEnumerationClassifier(member, ring);
        return HomologyPropertyChecker.isSizeOK(prop, c, 0)
                && HomologyPropertyChecker.isBranchingOK(prop, c, 0)
                && (!ring || HomologyPropertyChecker.isRingPropOK(prop, c, 0));
    }

    private static void add(ArrayList<String> list, String[] smiles) {
        for (String s : smiles) {
            list.add(s);
        }
    }

    private static void addAtoms(ArrayList<String> list, String[] symbols) {
        for (String s : symbols) {
            list.add("[" + s + "]");
        }
    }

    private static void addElements(ArrayList<String> list, int from, int to) {
        for (int z = from; z <= to; z++) {
            list.add("[" + beldetia.struc.PeriodicSystem.getSymbol(z) + "]");
        }
    }

    private static void addTransitionMetals(ArrayList<String> list) {
        addElements(list, 21, 30);
        addElements(list, 39, 48);
        addElements(list, 72, 80);
    }

    /** Straight chains starting with head, and the branched propyl and butyl. */
    private static void addChains(ArrayList<String> list, HomologyProperties prop, String head,
                                  int headCarbons) {
        // Carbon counts come from the properties, or 1-6 by default, with at most MAX_SIZES sizes
        // taken.
        IntRange sizes = prop.getNumberOfCarbonAtoms() != null
                ? new IntRange(prop.getNumberOfCarbonAtoms().toString())
                : new IntRange(DEFAULT_CHAIN);
        sizes.setMaxCount(MAX_SIZES);
        while (sizes.hasNext()) {
            int n = sizes.next();
            // Sizes below the head's own carbons are skipped, such as 1 for "C=C". With head "C=C"
            // and n = 4 the chain is "C=CCC".
            if (n < headCarbons) {
                continue;
            }
            StringBuilder sb = new StringBuilder(head);
            for (int i = headCarbons; i < n; i++) {
                sb.append('C');
            }
            list.add(sb.toString());
            // Branched isomers are added only for the head "C".
            if (headCarbons == 1 && n == 3) {
                list.add("C(C)C");
            } else if (headCarbons == 1 && n == 4) {
                list.add("C(C)(C)C");
            }
        }
    }

    private static void addRings(ArrayList<String> list, HomologyProperties prop) {
        IntRange sizes = prop.getNumberOfRingAtoms() != null
                ? new IntRange(prop.getNumberOfRingAtoms().toString())
                : new IntRange(DEFAULT_RING);
        sizes.setMaxCount(MAX_SIZES);
        while (sizes.hasNext()) {
            int n = sizes.next();
            // Rings below three atoms are skipped. With n = 5 the ring is "C1CCCC1".
            if (n < 3) {
                continue;
            }
            StringBuilder sb = new StringBuilder("C1");
            for (int i = 1; i < n; i++) {
                sb.append('C');
            }
            list.add(sb.append('1').toString());
        }
    }

    /**
     * Turns an R atom made from a homology atom back into the homology pseudo atom.
     * @param atom the atom; other atoms are left as they are
     */
    public static void deconvertAtom(MolAtom atom) {
        if (!HomologyConstants.isHomologyRAtom(atom)) {
            return;
        }
        // The alias is read before its property is removed.
        String alias = (String) atom.getProperty(HomologyConstants.HOMOLOGY_ALIAS);
        atom.setAtno(MolAtom.PSEUDO);
        atom.setAliasstr(alias);
        atom.removeProperty(HomologyConstants.HOMOLOGY_ALIAS);
    }

    /**
     * Turns every R atom made from a homology atom back into its pseudo atom.
     * @param mol the molecule
     * @param removeMembers also remove the members of the R-groups made for them
     */
    public static void deconvertHomologies(Molecule mol, boolean removeMembers) {
        MoleculeGraph union = mol.getGraphUnion();
        // The R atoms are collected first, because converting them back and removing members
        // change the graph union.
        ArrayList<MolAtom> rAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < union.getAtomCount(); i++) {
            if (HomologyConstants.isHomologyRAtom(union.getAtom(i))) {
                rAtoms.add(union.getAtom(i));
            }
        }
        for (MolAtom a : rAtoms) {
            // The R-group id is read before the atom is turned back into a pseudo atom.
            int id = a.getRgroup();
            deconvertAtom(a);
            if (removeMembers && mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                int index = rg.findRgroupIndex(id);
                if (index < 0) {
                    continue;
                }
                // Members and their atoms are removed from the end, so the remaining indexes stay
                // valid.
                for (int j = rg.getRgroupMemberCount(index) - 1; j >= 0; j--) {
                    Molecule member = rg.getRgroupMember(index, j);
                    for (int k = member.getAtomCount() - 1; k >= 0; k--) {
                        rg.removeAtom(member.getAtom(k), 0);
                    }
                }
            }
        }
    }

    /**
     * Tells whether an atom stands one for one for a homology group: it comes from a group of
     * atoms, each of which is listed whole, so a match of it is a match of the group.
     * @param atom an atom of a converted molecule
     * @return true if it comes from a convertible group
     */
    public static boolean hasEqualTranslationProperty(MolAtom atom) {
        Object alias = atom.getProperty(HomologyConstants.HOMOLOGY_ALIAS);
        return alias instanceof String && HomologyConstants.isConvertibleHomology((String) alias);
    }

    /**
     * The single and double bonds that the aromatic bonds of a part stand for in a Kekule
     * form: half of them (rounded down) are double, the rest single.
     * @param index index of the part
     * @param bondType 1 (single) or 2 (double); other types get 0
     * @param str the classifier of the part
     * @return the number of bonds of that type to add to the part's own count
     */
    public static int getAdditionalBondsFromAromatic(int index, int bondType,
                                                     HomologyPropertyStructureClassifier str) {
        // Triple, aromatic and other types add nothing.
        if (bondType != 1 && bondType != 2) {
            return 0;
        }
        int aromatic = str.getQuantityOfBonds(index, 4);
        // With 5 aromatic bonds, 2 are counted as double and 3 as single.
        return bondType == 2 ? aromatic / 2 : aromatic - aromatic / 2;
    }

    /**
     * Adds attachment points to a homology group's definition at random atoms that still have
     * implicit hydrogens, until it has the needed number.
     * @param def the definition
     * @param needed the number of attachment points needed
     * @param alias the alias of the homology atom (for the message)
     * @param fixed the number of attachment points the definition has already (orders 1 to
     *        fixed)
     * @throws IllegalArgumentException if no atom can take another attachment point
     */
    public static void addRandomAttachmentPoints(Molecule def, int needed, String alias,
                                                 int fixed) {
        // The Random is unseeded, so the chosen atoms can differ from run to run.
        Random random = new Random();
        // Orders continue after the fixed ones: with fixed 1 and needed 3, orders 2 and 3 are
        // added. When needed is at most fixed, nothing is added.
        for (int order = fixed + 1; order <= needed; order++) {
            ArrayList<MolAtom> free = new ArrayList<MolAtom>();
            for (int i = 0; i < def.getAtomCount(); i++) {
                MolAtom a = def.getAtom(i);
                if (a.getAtno() != MolAtom.ATTACH_POINT && a.getImplicitHcount() > 0) {
                    free.add(a);
                }
            }
            if (free.isEmpty()) {
                throw new IllegalArgumentException("No atom of " + alias
                        + " can take attachment point " + order);
            }
            free.get(random.nextInt(free.size())).addRgroupAttachmentPoint(order, 1);
        }
    }
}
