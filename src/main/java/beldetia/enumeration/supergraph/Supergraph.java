/*
 * Builds one graph, the supergraph, that holds every alternative of a Markush structure at once.
 * Repeating units, link nodes, R-groups, atom lists, query bonds and multicenter bonds are each
 * replaced by all their variants, and each variant atom gets an ID whose parent ID and group
 * record which expansion and which choice produced it. setMolecule prepares the homology-converted
 * Markush, assigns union IDs and expands everything into this molecule; setAdditionalData then
 * derives child, sibling and aromaticity tables from the parent and group arrays. Queries such as
 * compatibility, graph-union walks, stereo and valence read these arrays and map back to the
 * converted Markush union. expand(...) replays a chosen compatible set of atoms on a fresh copy of
 * the Markush to build one concrete molecule, and saveStructure and loadStructure keep the arrays
 * and the graph as bytes in a molecule property.
 */
package beldetia.enumeration.supergraph;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.BackTrack;
import beldetia.util.ConfigUtils;
import beldetia.util.IntArray;
import beldetia.util.IntRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Supergraph of a fully expanded Markush structure: the enumeration differences
 * are represented in the molecule graph. Data can be retrieved for atoms along
 * all possible expansion paths.
 * @see ExpansionHelper
 */
public class Supergraph extends Molecule implements Licensable {
    private static final long serialVersionUID = -3412792285180718571L;

    /**
     * Environment string passed to every license check in isLicensed and checkLicense; it stays
     * empty until setLicenseEnvironment is called.
     */
    private String licenseEnvironment = "";

    // helpful static elements
    private static final String NL = System.getProperty("line.separator");

    /**
     * Usage text that main prints when started without arguments; the option letters it lists are
     * the ones main tests with indexOf on the first argument.
     */
    private static final String HELP =
            "Usage:" + NL +
                    "  java beldetia.enumeration.supergraph.Supergraph" + NL +
                    "       [opts] <mol file/string>" + NL +
                    NL +
                    "opts: data to be written into atom labels, a combination of IPGROWSA" + NL +
                    "      I: atom ID" + NL +
                    "      P: parent ID" + NL +
                    "      G: group number" + NL +
                    "      R: root atom index (1-based)" + NL +
                    "      O: original atom index (1-based)" + NL +
                    "      W: walk (1-based atom index series in graph union)" + NL +
                    "      S: save structure in molecule + property" + NL +
                    "      A: pre-Markush-aromatize" + NL +
                    NL +
                    "Writes graph union also if options U and/or W are specified." + NL;

    /**
     * Property key under which a marker atom made by createSgroupMarker holds its Sgroup;
     * isRepeatingUnitMarker and both expandRepeatingUnit methods read it back.
     */
    public static final String SGROUP = "SGROUP";
    /**
     * Property key for the byte array that saveStructure attaches to the returned molecule and
     * that loadStructure reads and then clears.
     */
    public static final String SG_STRUCTURE = "SG_STRUCTURE";

    /**
     * Atom property holding the supergraph ID; setID writes it and getID(MolAtom) returns -1 for
     * an atom that lacks it. The ID, not the atom index, indexes parentIDs, groups and unionIDs.
     */
    private static final String SG_ATOMID = "SG_ATOMID";
    /**
     * Atom property holding the union ID: the atom's index in the union graph of the
     * homology-converted Markush, or origUnionAtomCount plus the sgroup index for a marker atom;
     * getUnionID returns -1 when it is missing.
     */
    private static final String SG_UNION_ATOMID = "SG_UNION_ATOMID";
    private static final String SG_BOND_ATOMID = "SG_BOND_ATOMID";
    /**
     * Atom property set by setOriginalStructures to each atom's index in the union of the molecule
     * handed in; getMarkushUnionIndex reads it to report positions in the caller's own numbering.
     */
    private static final String ORIG_ATOM_INDEX = "ORIG_ATOM_INDEX";

    private static final int AROM_ORIG = 0;
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;


    /**
     * Bond codes pack a partner ID and a bond type as id * 16 + type, so this base must stay above
     * every bond type that can appear, or decoded IDs and types would overlap.
     */
    private static final int BONDCODE_BASE = 16;
    private static final int MULTIBONDCODE_SHIFT = 16;

    /**
     * Row t lists the concrete bond types that a bond of type t expands into; expandQueryBond
     * makes one atom copy per entry of the row.
     */
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    // returned by getValence(int) if the valence cannot be determined unambiguously
    public static final int AMBIGUOUS_VALENCE = -2;

    /**
     * Converter whose getMap() translates an index in the homology-converted Markush back to the
     * index in the molecule it was given; getOrigAtomIndex and the homology checks depend on it.
     */
    private HomologyConversionUtil homologyConverter = null;
    /**
     * Clone of the input taken before any property is set on it; ExpansionRecord indices for bonds
     * and sgroups are computed against this molecule.
     */
    private Molecule origMarkush = null;
    private Molecule homologyConvMarkush = null;
    /**
     * Union graph of homologyConvMarkush; every query that maps a supergraph atom to its source
     * (stereo, valence, ring bonds, aromatic markers) reads atoms from it by union ID.
     */
    private MoleculeGraph homologyConvMarkushUnion = null;

    /**
     * Working copy of the converted Markush after sgroup expansion; construction clones its root
     * into this graph and takes R-group members from sgBaseRgMol, which is this same object when
     * it is an RgMolecule.
     */
    private Molecule sgBaseMol = null;
    private MoleculeGraph sgBaseOrigUnion = null;
    /**
     * Number of atoms in the union of sgBaseMol; union IDs at or above it belong to sgroup marker
     * atoms, and findExpansionOrder sizes the order table as this count plus the sgroup count.
     */
    private int origUnionAtomCount = 0;
    private RgMolecule sgBaseRgMol = null;
    /**
     * Sgroups that marker union IDs index into; set from sgBaseMol here and replaced from the
     * expansion copy at the start of each expand(...) call.
     */
    private Sgroup[] origSgroups = null;
    /**
     * One stack per position in the expansion sequence, filled by store(MolAtom,int,int) and
     * emptied in order by expandAtoms(); null outside that pass.
     */
    private Stack<MolAtom>[] atomStacks = null;
    private Stack<MolBond> bondStack = null;
    /**
     * Next ID handed out by setID(MolAtom); IDs therefore grow in the order atoms are stored, and
     * expandAtom rewinds it so a replayed expansion reproduces the same IDs.
     */
    private int nextID = 0;
    /**
     * order[unionID] is the position of that union atom or marker in the expansion sequence, or -1
     * if it has none; it selects the stack an expandable atom is pushed onto.
     */
    private int[] order = null;
    /**
     * Growable forms of parentIDs, groups and unionIDs used only while the graph is built;
     * expand() converts them into the plain arrays and drops them.
     */
    private IntArray parentIDArray = null;
    private IntArray groupArray = null;
    private IntArray unionIDArray = null;
    /**
     * parentIDs[id] is the ID of the atom whose expansion produced id, or -1 for root atoms;
     * groups[id] is the choice within that expansion (repetition count, member index, element or
     * bond code), -1 for root atoms; unionIDs[id] is the source union ID.
     */
    private int[] parentIDs = null;
    private int[] groups = null;
    private int[] unionIDs = null;
    /**
     * Built by setAdditionalData: firstChildIDs[id] is the first child ID, -1 for none, or -(index
     * + 1) when an atom bears id; nextSiblingIDs chains the children; atomIds maps atom index to
     * ID.
     */
    private int[] firstChildIDs = null;
    private int[] nextSiblingIDs = null;
    private int[] atomIds = null;

    /**
     * Caches filled by setAdditionalData when at least one atom is ambiguously aromatic; they stay
     * null otherwise.
     */
    private boolean[] isAAAtom = null; // is ambiguous aromatic atom
    private boolean[] isAABond = null; // is ambiguous aromatic bond

    // flag
    private static final int HAS_AA_UNKNOWN = -1;
    private static final int HAS_AA_TRUE = 0;
    private static final int HAS_AA_FALSE = 1;

    /**
     * While HAS_AA_UNKNOWN, the aromaticity queries derive answers from graph-union walks;
     * HAS_AA_TRUE makes them read the caches and HAS_AA_FALSE makes them answer false at once.
     */
    private int hasAAInfo = HAS_AA_UNKNOWN;


    // records performed expansions
    private ExpansionHelper expansionHelper = null;
    /**
     * During expand(...), expansionIDs[id] is the first ID of the child block chosen below id, or
     * -1 when id is not expanded, and expansionAtoms[id] is the atom of the molecule being built
     * that currently bears id.
     */
    private int[] expansionIDs = null;
    private MolAtom[] expansionAtoms = null;
    /**
     * Collection passed to expand(...) that the expansion methods append to; null whenever no
     * expansion is running or the caller passed none.
     */
    private Collection<ExpansionRecord> expansionRecords = null;

    /**
     * Create a new Supergraph instance without any molecule.
     */
    public Supergraph() {
        // Off from the start because after expansion a shared neighbour carries one bond per
        // alternative copy of its partner, so valences counted on this graph are not those of any
        // single molecule.
        setValenceCheckState(ValenceCheckState.OFF);
    }

    /**
     * Create a new Supergraph instance and use the given molecule as the markush molecule.
     * @param mol the markush molecule
     * @throws SupergraphException if an error occurred during the supergraph creation
     * @see #setMolecule(Molecule)
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        this();
        setMolecule(mol);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
    }

    /**
     * Throws when the license is missing; setMolecule and loadStructure call it only after finding
     * an expanded Markush feature.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }

    /**
     * Save graph representation state into an ObjectOutputStream.
     */
    private void writeSupergraph(ObjectOutputStream oos) throws IOException {
        // Stream layout, read back field by field by readSupergraph: a version byte, the parent,
        // group and union ID arrays, then for each atom its ID and its atomic number in one byte,
        // then for each bond the indices of its two atoms and its type in one byte.
        oos.writeByte(1);
        // parent, group, atomID - array
        oos.writeObject(parentIDs);
        oos.writeObject(groups);
        oos.writeObject(unionIDs);
        // exported structure
        int count = getAtomCount();
        oos.writeInt(count);
        // Only ID and atomic number are kept per atom; everything else is restored from the union
        // atom that unionIDs points to.
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            oos.writeInt(getID(atom));
            oos.writeByte(atom.getAtno());
        }
        count = getBondCount();
        oos.writeInt(count);
        for (int i = 0; i < count; i++) {
            MolBond bond = getBond(i);
            // Bond ends are written as atom indices, so the reader must create the atoms in the
            // same order for them to resolve.
            oos.writeInt(indexOf(bond.getAtom1()));
            oos.writeInt(indexOf(bond.getAtom2()));
            oos.writeByte(bond.getType());
        }
    }

    /**
     * Re-create graph representation state from an ObjectInputStream.
     * Note that many data are re-created from the original Markush structure.
     */
    private void readSupergraph(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // Version bytes above 1 are refused; the writer here always writes 1.
        int version = ois.readByte();
        if (version > 1) {
            throw new IOException(
                    "Cannot deserialize Supergraph with future version (" +
                            version + ")");
        }
        // parent, group, atomID - array
        parentIDs = (int[]) ois.readObject();
        groups = (int[]) ois.readObject();
        unionIDs = (int[]) ois.readObject();
        // exported structure
        int count = ois.readInt();
        theAtoms = new MolAtom[count];
        for (int i = 0; i < count; i++) {
            int id = ois.readInt();
            int atno = ois.readUnsignedByte();
            // The atom is rebuilt by cloning its source union atom, so sgBaseOrigUnion must
            // already be set by setOriginalStructures and unionIDs must be read before this loop.
            MolAtom origAtom = sgBaseOrigUnion.getAtom(unionIDs[id]);
            MolAtom atom = (MolAtom) origAtom.clone();
            setID(atom, id);
            // The number differs for atoms that came from atom lists, where the source atom holds
            // the list and the copy one chosen element.
            if (atom.getAtno() != atno) {
                atom.setAtno(atno);
            }
            // Clears the attachment, repetition and link node settings carried over from the
            // source atom, matching the single-valued atoms that expansion produces.
            atom.setAttach(0);
            atom.setMaxRepetitions(1);
            atom.setMinRepetitions(1);
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            add(atom);
        }
        count = ois.readInt();
        theBonds = new MolBond[count];
        for (int i = 0; i < count; i++) {
            int index1 = ois.readInt();
            int index2 = ois.readInt();
            // Read as a signed byte, the counterpart of writeByte in writeSupergraph.
            int type = ois.readByte();
            MolBond bond = new MolBond(getAtom(index1), getAtom(index2));
            bond.setType(type);
            add(bond);
        }
    }

    /**
     * Save the level structure and some graph information in a molecule property.
     *
     */
    public Molecule saveStructure() throws SupergraphException {
        // The bytes and the returned copy of the converted Markush together let loadStructure
        // rebuild this graph without running the expansion again.
        byte[] ser = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos =
                    new ObjectOutputStream(new BufferedOutputStream(baos));
            writeSupergraph(oos);
            oos.close();
            ser = baos.toByteArray();
        } catch (IOException e) {
            throw new SupergraphException("Could not save Supergraph data.", e);
        }
        // Returns a copy of the converted Markush rather than this graph; the supergraph itself
        // survives only in the attached bytes.
        Molecule mol = homologyConvMarkush.cloneMoleculeWithDocument();
        mol.setPropertyObject(SG_STRUCTURE, ser);
        return mol;
    }

    /**
     * Set Molecule with aromatization using MarkushAromata.
     *
     * @param mol Markush molecule
     * @throws SupergraphException
     */
    public void setMoleculeWithAromatization(Molecule mol) throws SupergraphException {
        // Aromatizes the caller's molecule in place before building.
        MarkushAromata ma = new MarkushAromata();
        ma.aromatize(mol);
        setMolecule(mol);
    }

    /**
     * Reload an previously saved structure.
     *
     * @param mol the molecule to be loaded
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        // Without saved bytes the molecule is aromatized and built from scratch, just as
        // setMoleculeWithAromatization does.
        if (mol.getPropertyObject(SG_STRUCTURE) == null) {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(mol);
            setMolecule(mol);
            return;
        }
        byte[] ser = (byte[]) mol.getPropertyObject(SG_STRUCTURE);
        if (ser == null) {
            throw new SupergraphException("SG_STRUCTURE molecule property is not set.\n" +
                    "molecule name: " + homologyConvMarkush.getName());
        }

        // The property is removed before setOriginalStructures clones the molecule, so the
        // caller's molecule and its clones no longer hold the bytes.
        mol.setPropertyObject(SG_STRUCTURE, null);
        // Must come before reading: readSupergraph clones its atoms from sgBaseOrigUnion, which
        // this call sets up.
        setOriginalStructures(mol, true);

        ObjectInputStream ois = null;
        try {
            ois = createStructureInputStream(ser);
            readSupergraph(ois);
        } catch (IOException e) {
            throw new SupergraphException("Could not load Supergraph data.", e);
        } catch (ClassNotFoundException e) {
            throw new SupergraphException("Could not load Supergraph data.", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    throw new SupergraphException("Could not load Supergraph data.", e);
                }
            }
        }
        // The child, sibling and aromaticity tables are not stored and are derived again from the
        // restored arrays and atoms.
        setAdditionalData();
        if (hasExpandedMarkushFeature(true)) {
            checkLicense();
        }
    }

    /**
     * Create an ObjectInputStream for saved structure data that only resolves int arrays.
     */
    private static ObjectInputStream createStructureInputStream(byte[] ser) throws IOException {
        // Only the int[] class resolves and any proxy class is refused with InvalidClassException,
        // so the stream can yield nothing but the three ID arrays that writeSupergraph stores.
        return new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(ser))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!int[].class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in Supergraph data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in Supergraph data");
            }
        };
    }

    /*
     * Return the non-expanded underlying molecule.
     */
    public Molecule getMolecule() {
        // Returns the homology-converted Markush, not the molecule passed in; getOrigMarkush gives
        // a clone of that one.
        return homologyConvMarkush;
    }

    /**
     * Set the given molecule as markush molecule.
     * @param mol the markush molecule
     * @throws SupergraphException if the molecule is not markush query or an error occurred during the supergraph creation
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        setMolecule(mol, true);
    }

    /**
     * Set the given molecule as markush molecule.
     * @param mol the molecule
     * @param create should create the supergraph
     * @throws SupergraphException if the molecule is not markush (query) or an error occurred during the supergraph creation
     */
    public void setMolecule(Molecule mol, boolean create) throws SupergraphException {
        try {
            // Fails early, with the molecule name in the message, for structures that
            // ExpansionCounter rejects.
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            throw new SupergraphException("" + e.getMessage() + "\n" +
                    "molecule name: " + mol.getName(), e);
        }
        // With create false only the root structure is kept and each atom gets a flat entry, so
        // hasExpandedMarkushFeature later reports nothing expanded.
        setOriginalStructures(mol, create);
        if (create) {
            expand();
        } else {
            setDummyData();
        }
        // Runs on both branches because the child, sibling and aromaticity tables depend on the
        // arrays that expand or setDummyData just built.
        setAdditionalData();
        if (hasExpandedMarkushFeature(true)) {
            checkLicense();
        }
    }

    /**
     * Fallback when no expansion is wanted: merges a clone of the root and gives atom i ID i,
     * parent -1, group -1 and union ID i, so every ID is a root atom.
     */
    private void setDummyData() {
        Molecule mol = sgBaseMol.cloneMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        fuse(mol, false);

        int count = getAtomCount();
        parentIDs = new int[count];
        groups = new int[count];
        unionIDs = new int[count];
        nextID = 0;
        for (int i = 0; i < count; i++) {
            setID(getAtom(i));
            parentIDs[i] = -1;
            groups[i] = -1;
            unionIDs[i] = i;
        }
    }

    /**
     * Derives the navigation tables from parentIDs and the current atoms and caches ambiguous
     * aromatic flags, in one pass over atom indices; it must run after parentIDs has reached its
     * final length.
     */
    private void setAdditionalData() {
        firstChildIDs = new int[parentIDs.length];
        int[] lastChildIDs = new int[parentIDs.length];
        nextSiblingIDs = new int[parentIDs.length];
        atomIds = new int[parentIDs.length];

        // UNKNOWN during the pass makes isAmbiguousAromaticAtom work from graph-union walks
        // instead of the arrays still being filled.
        hasAAInfo = HAS_AA_UNKNOWN;
        boolean hasAA = false;
        boolean[] tIsAAAtom = null;
        boolean[] tIsAABond = null;
        isAAAtom = null;
        isAABond = null;

        Arrays.fill(firstChildIDs, -1);
        Arrays.fill(lastChildIDs, -1);
        Arrays.fill(nextSiblingIDs, -1);
        Arrays.fill(atomIds, -1);

        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            int id = getID(atom);
            atomIds[i] = id;
            // An ID borne by an atom has no children, so its slot stores -(i + 1) instead; for
            // atom 0 this is -1, the same value as "no child", which getAtomIndex separates by
            // checking atomIds[0].
            firstChildIDs[id] = -i - 1;
            int r = id;
            // Links id under its parent; if the parent had no child yet, the parent is linked
            // under its own parent in turn. For example, with parentIDs[20] = 7, parentIDs[7] = 2
            // and nothing linked, 20 becomes the first child of 7 and 7 the first child of 2; a
            // later sibling 21 finds 7 linked and is appended after 20.
            while ((r = parentIDs[r]) != -1) {
                if (firstChildIDs[r] != -1) {
                    nextSiblingIDs[lastChildIDs[r]] = id;
                    lastChildIDs[r] = id;
                    // An ancestor that is already linked means the chain above it is linked too,
                    // so the climb stops here.
                    break;
                } else {
                    firstChildIDs[r] = id;
                    lastChildIDs[r] = id;
                    id = r;
                }
            }

            boolean aa = isAmbiguousAromaticAtom(i);
            if (aa) {
                if (!hasAA) {
                    // Arrays are allocated only when the first ambiguous atom is met; molecules
                    // without one keep null caches.
                    tIsAAAtom = new boolean[count];
                    tIsAABond = new boolean[getBondCount()];
                }
                hasAA = true;
                tIsAAAtom[i] = true;

                int bc = atom.getBondCount();
                for (int j = 0; j < bc; j++) {
                    MolBond b = atom.getBond(j);
                    MolAtom na = b.getOtherAtom(atom);
                    int naIndex = indexOf(na);

                    // treat only if neighbour is already "processed" (its index is less than this one)
                    if (naIndex < i && tIsAAAtom[naIndex]) {
                        int bIdx = indexOf(b);
                        // Each bond is evaluated once, from its higher-indexed end, and only when
                        // both ends are ambiguous; every other bond keeps false.
                        tIsAABond[bIdx] = isAmbiguousAromaticBond0(i, naIndex);
                    }
                }
            }
        }
        if (hasAA) {
            hasAAInfo = HAS_AA_TRUE;
            isAAAtom = tIsAAAtom;
            isAABond = tIsAABond;
        } else {
            hasAAInfo = HAS_AA_FALSE;
        }
    }

    /**
     * Return index of represented atom that corresponds the id given.
     * If no represented atom corresponds to the id, then -1 returned.
     *
     * @param id     id
     * @return represented atom index or -1 if none
     */
    public int getAtomIndex(int id) {
        // Inverts the -(index + 1) encoding from setAdditionalData. For example, -4 gives index 3.
        // A non-negative child ID, or -1 for any ID other than that of atom 0, means no atom
        // represents this ID.
        return (firstChildIDs[id] < -1 || (firstChildIDs[id] == -1 && atomIds[0] == id))
                ? -firstChildIDs[id] - 1 : -1;
    }

    /**
     * Return list of the IDs of children for the given id.
     *
     * @param id     parent id
     * @return array of child IDs
     */
    public int[] getChildrenIDs(int id) {
        // Counts the children, then fills an array of that size; an ID borne by an atom has a
        // negative firstChildIDs entry and so yields an empty array.
        int childCount = 0;
        for (int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c]) {
            childCount++;
        }
        int[] res = new int[childCount];
        int childIndex = 0;
        for (int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c]) {
            res[childIndex++] = c;
        }
        return res;
    }

    /**
     * Return the indices of the atoms that descend from the ancestors of the given atom
     * through a different group than the given atom.
     *
     * @param idx    atom index
     * @return the corresponding atom indices
     */
    public int[] getOtherGroupSiblings(int idx) {
        // Climbs from the atom's ID through each ancestor; at every level it takes the parent's
        // children whose group differs from the current ID's group and collects the atom indices
        // of those children, or, for children without an atom, of their descendants found breadth
        // first.
        int id = getID(idx);
        IntVector v = new IntVector();
        for (int parentID = getParentIDByID(id); parentID >= 0; parentID = getParentIDByID(parentID)) {
            // Re-read every round because id moves up to the parent at the end of the loop.
            int groupID = getGroupByID(id);
            for (int c = firstChildIDs[parentID]; c >= 0; c = nextSiblingIDs[c]) {
                if (getGroupByID(c) != groupID) {
                    int i = getAtomIndex(c);
                    // Only positive atom indices are added; a child without an atom is searched
                    // below instead.
                    if (i > 0) {
                        v.addElement(i);
                    } else {
                        IntVector descV = new IntVector();
                        descV.add(c);
                        while (descV.size() > 0) {
                            int desc = descV.remove(0);
                            for (int d = firstChildIDs[desc]; d >= 0; d = nextSiblingIDs[d]) {
                                i = getAtomIndex(d);
                                if (i > 0) {
                                    v.addElement(i);
                                } else {
                                    descV.add(d);
                                }
                            }
                        }
                    }
                }
            }
            // Moves up so the next round compares groups at the parent's level.
            id = parentID;
        }
        return v.toArray();
    }

    /**
     * Get the number of IDs
     */
    public int getIDCount() {
        // Counts every ID ever assigned, including parent IDs whose atoms were replaced during
        // expansion.
        return parentIDs.length;
    }


    /**
     * Create a new molecule from the hit and return with it.
     * Homology atoms are not expanded.
     *
     * @param hit    the atom index array of a hit - this array will be
     * filled with the indices of the corresponding atoms of the new molecule
     * @return the newly created molecule
     * @see #expand(Collection, int[], Molecule, boolean, boolean)
     */
    public Molecule expand(int[] hit)
            throws SupergraphException {
        return expand(null, hit);
    }


    /**
     * Expands the hit and returns the resulting molecule. The hit should already be a compatible atomset.
     * @param expansionRecords the collection which will be filled with performed expansion records
     * @param hit the atom indices belonging to the hit
     * @return the new molecule
     * @throws SupergraphException if supergraph data is corrupted
     */
    public Molecule expand(Collection<ExpansionRecord> expansionRecords, int[] hit) throws SupergraphException {
        // No query; homology atoms stay collapsed because expandHomology is false, and converted
        // homologies are turned back afterwards.
        return expand(expansionRecords, hit, null, false, true);
    }


    /**
     * Create a new molecule from the hit and return with it. If a query is given, the generated
     * target will be conformed to the query.
     *
     * @param hit    the atom index array of a hit - this array will be
     * filled with the indices of the corresponding atoms of the new molecule
     * @param query  the query structure
     * @return the newly created molecule
     * @deprecated use expand(Collection, int[], Molecule, boolean, boolean) instead
     */
    @Deprecated
    public Molecule expand(int[] hit, Molecule query, boolean expandHomology)
            throws SupergraphException {
        return expand(null, hit, query, expandHomology, true);
    }

    /**
     * Expands the hit and returns the resulting molecule. If a query is given, the generated
     * target will be conformed to the query. The hit should be a compatible atomset.
     * @param expansionRecords the collection which will be filled with performed expansion records
     * @param hit the atoms belonging to the hit
     * @param query the query molecule which will be conformed to the target
     * @param expandHomology {@code true} means that the homology query atoms will be expanded, {@code false} means
     * until the homology expansion the {@code hit} will be collapsed
     * @param deconvertHomologies should convert homology atoms to original
     * @return the new molecule
     * @throws SupergraphException if supergraph data is corrupted
     */
    public Molecule expand(Collection<ExpansionRecord> expansionRecords, int[] hit, Molecule query, boolean expandHomology,
                           boolean deconvertHomologies) throws SupergraphException {
        // Arrays sized to the ID count are allocated on first use and reused; expansionIDs is
        // reset on every call and expansionAtoms is cleared at the end.
        if (expansionIDs == null) {
            expansionIDs = new int[parentIDs.length];
            expansionAtoms = new MolAtom[parentIDs.length];
        }
        Arrays.fill(expansionIDs, -1);

        // IDs are replayed from 0 so that storeOrigMol numbers the root atoms and markers of the
        // copy as construction numbered the supergraph root; both number atoms in index order.
        nextID = 0;
        Molecule expansionBaseMol = homologyConvMarkush.cloneMolecule();
        if (expansionBaseMol instanceof RgMolecule) {
            // Helper atoms are inserted into R-group members of the copy as during construction,
            // so member structures match the ones the supergraph IDs were assigned on.
            addHelperAtomsToRgMol((RgMolecule) expansionBaseMol);
            AromUtil.initAromatize((RgMolecule) expansionBaseMol);
        }
        origSgroups = expansionBaseMol.getSgroupArray();
        Molecule mol = expansionBaseMol.cloneMolecule();
        ValenceCheckState valenceCheckState = homologyConvMarkush.getValenceCheckState();
        mol.setValenceCheckState(ValenceCheckState.OFF);
        // Coordinates are created only when the copy has dimension 0.
        if (mol.getDim() == 0) { // calculate 2D coordinates if missing
            Cleaner.clean(mol, 2, null);
        }
        storeOrigMol(mol);
        // Each hit atom marks the chosen child block at every ancestor; a second hit that needs
        // another block under an already marked parent makes setExpansionIDs throw.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                setExpansionIDs(mol, id);

                if (groups[id] < -1) { // bond expansion case
                    // A group below -1 holds a multibond code, and its partner ID is marked too so
                    // the partner's ancestors are expanded; for example group -98 becomes 98 - 16
                    // = 82, giving partner ID 82 / 16 = 5.
                    int mid = getBondAtomID(groups[id]);
                    setExpansionIDs(mol, mid);
                }
            }
        }
        // After this call hit holds IDs instead of supergraph indices.
        regulateHomologyExpansion(mol, hit, expandHomology);

        this.expansionRecords = expansionRecords;
        // Starts from ID 0, the first root block, and descends only into blocks marked above.
        expandAtoms(mol, expansionBaseMol, 0);
        // Helper atoms are removed before bond expansion so the final bonds join real atoms.
        removeHelperAtoms(mol);
        // Bond types are set only after all atoms exist, since a bond code points at a partner
        // atom that another expansion may create.
        expandBonds(mol);

        if (deconvertHomologies)
            HomologyConversionUtil.deconvertHomologies(mol, false);

        // Finishes the aromatization begun by initAromatize and continues with the molecule
        // fixRgroupDefs returns.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            AromUtil.finishAromatize(rgmol);
            mol = ExpansionUtil.fixRgroupDefs(rgmol);
        }

        clearMarkers(mol);

        // Translates IDs to indices in the new molecule through expansionAtoms, which is indexed
        // by ID.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                hit[i] = mol.indexOf(expansionAtoms[hit[i]]);
            }
        }

        Arrays.fill(expansionAtoms, null);
        this.expansionRecords = null;

        // Query atoms and bond types are copied only once hit holds indices of the new molecule.
        if (query != null) {
            copyQuery(mol, hit, query);
        }
        // The converted Markush's own valence check state is restored before the final check.
        mol.setValenceCheckState(valenceCheckState);
        mol.valenceCheck();

        return mol;
    }

    /**
     * Convert or not the homology atoms to original.
     * When expand homology is false, the hit atom indices are converted to their original homology atom
     * when they converted from a homology atom, thus the expansion will not further expand the homology query atoms.
     */
    private void regulateHomologyExpansion(Molecule mol, int[] hit, boolean expandHomology) {
        // Both branches end with hit holding IDs; they differ in whether homology atoms may still
        // be expanded.
        if (expandHomology) {
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    int correctedID = getID(hit[i]);
                    hit[i] = correctedID;
                }
            }
            return;
        }

        // Collects the indices of homology R atoms among the first union-count atoms of the
        // converted Markush.
        IntVector homologyAtoms = new IntVector();
        int n = homologyConvMarkush.getGraphUnion().getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = homologyConvMarkush.getAtom(i);
            if (HomologyConstants.isHomologyRAtom(atom))
                homologyAtoms.add(i);
        }

        int n1 = mol.getGraphUnion().getAtomCount();
        // Homology R atoms with atomic number 134 in the copy are converted back before expansion
        // starts.
        for (int i = 0; i < n1; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134 && HomologyConstants.isHomologyRAtom(atom)) {
                HomologyConversionUtil.deconvertAtom(atom);
            }
        }

        // IDs whose converted source is one of those homology atoms lose their expansion choice,
        // so the atom stays one collapsed atom.
        if (homologyAtoms.size() > 0) {
            for (int i = 0; i < groups.length; i++) {
                int origInd = getHomologyConvertedIndexByID0(i);
                if (homologyAtoms.contains(origInd))
                    expansionIDs[i] = -1;
            }
        }

        // A hit that descends from a homology conversion is redirected to the nearest ancestor ID
        // not produced by that conversion.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                int userDefParent = getUserDefParentID(hit[i]);
                hit[i] = userDefParent == -1 ? id : userDefParent;
            }
        }
    }


    /**
     * Get user-defined Parent id of the converted from homologyRSubstituent.
     *
     * @param sgIndex index of atom in supergraph
     * @return id of userDefParent
     */
    public int getUserDefParentID(int sgIndex) {
        // An ID counts as user-defined when the converter's map sends its converted index to the
        // same number; otherwise the parent chain is climbed to the first such ancestor, and -1
        // comes back if the chain ends first.
        int id = getID(sgIndex);
        if (getOrigAtomIndexByID(id) == getHomologyConvertedIndexByID0(id)) {
            return -1;
        }
        while (id != -1 && getOrigAtomIndexByID(id) != getHomologyConvertedIndexByID0(id)) {
            id = getParentIDByID(id);
        }
        return id;
    }


    /**
     * hit is indexed by query atom and holds target indices; each query bond whose two ends map to
     * two different target atoms passes its type on, and the target bond between them must exist.
     */
    private static void copyQuery(Molecule mol, int[] hit, Molecule query) {
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                mol.getAtom(hit[i]).set(query.getAtom(i));
            }
        }
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond qbond = query.getBond(i);
            int qa1 = query.indexOf(qbond.getAtom1());
            int qa2 = query.indexOf(qbond.getAtom2());
            int ta1 = hit[qa1];
            int ta2 = hit[qa2];
            if (ta1 >= 0 && ta2 >= 0 && ta1 != ta2) {
                MolBond tbond = mol.getAtom(ta1).getBondTo(mol.getAtom(ta2));
                tbond.setType(qbond.getType());
            }
        }
    }

    /**
     * Walks the contiguous block of siblings starting at id that share its group and parent, the
     * same block setExpansionIDs recorded; each marked atom is expanded and then its own chosen
     * block is expanded recursively.
     */
    private void expandAtoms(Molecule mol, Molecule expansionBaseMol, int id)
            throws SupergraphException {

        int group = groups[id];
        int pid = parentIDs[id];
        for (int i = id;
             i < groups.length && groups[i] == group && parentIDs[i] == pid;
             i++) {

            if (expansionIDs[i] != -1) {
                if (expandAtom(mol, expansionBaseMol, expansionAtoms[i], expansionIDs[i])) {
                    // Slot cleared because the source atom has been replaced by its expansion.
                    expansionAtoms[i] = null;
                    expandAtoms(mol, expansionBaseMol, expansionIDs[i]);
                }
            }
        }
    }

    private boolean expandAtom(Molecule mol, Molecule expansionBaseMol, MolAtom atom, int id)
            throws SupergraphException {

        // nextID starts at the first ID of the chosen child block, so store(part) gives the new
        // atoms the IDs construction gave them; the return value tells whether any ID was handed
        // out.
        nextID = id;
        int group = groups[id];
        if (isRepeatingUnitMarker(atom)) {
            // group is the chosen value under this ID: repetition count for repeating units and
            // link nodes, member index for R atoms, element for atom lists.
            expandRepeatingUnit(mol, atom, group);
        } else if (atom.isLinkNode()) {
            expandLinkNode(mol, atom, group);
        } else if (atom.getAtno() == 134) {
            expandRgroup(mol, expansionBaseMol, atom, group);
        } else if (atom.getAtno() == 128) {
            // An atom list atom is changed in place into its chosen element and takes the child's
            // ID, keeping its union ID.
            int uid = getUnionID(atom);
            atom.setList(null);
            atom.setAtno(group);

            setID(atom);
            setUnionID(atom, uid);

            expansionAtoms[id] = atom;
            if (expansionRecords != null) {
                expansionRecords.add(createAtomListExpansionRecord(atom, group));
            }
        }
        return (nextID > id);
    }

    /**
     * Compares the expansion data of two atoms.
     */
    public final Comparator<MolAtom> ATOM_EXPANSION_COMPARATOR = new Comparator<MolAtom>() {
        // Orders atoms by their chosen child ID; two atoms with the same value count as equal, so
        // a TreeSet keeps only one of them.
        public int compare(MolAtom a1, MolAtom a2) {
            int id1 = getID(a1);
            int id2 = getID(a2);
            return expansionIDs[id1] - expansionIDs[id2];
        }

        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    };

    /**
     * Temporary property that stores a ligand's position in the ligand order of an R-atom link
     * node while its copies are rebuilt; removed once the position has been restored.
     */
    private static final String LIGAND_INDEX = "LIGAND_INDEX";

    /**
     * Atoms still marked after atom expansion are bond or multibond copies. The atom with the
     * smallest marked child ID goes first: the child's group is decoded into partner ID and bond
     * type, the bond is set, and the atom takes the child's ID, staying in the set while that
     * child is marked too.
     */
    private void expandBonds(Molecule mol) throws SupergraphException {
        TreeSet<MolAtom> set = new TreeSet<MolAtom>(ATOM_EXPANSION_COMPARATOR);
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (expansionIDs[getID(atom)] != -1) {
                set.add(atom);
            }
        }

        while (!set.isEmpty()) {
            MolAtom atom1 = set.first();
            int id = getID(atom1);
            int eid = expansionIDs[id];
            // For example, group 82 gives partner ID 82 / 16 = 5 and bond type 82 % 16 = 2.
            int group = groups[eid];

            int oid = getBondAtomID(group);
            MolAtom atom2 = expansionAtoms[oid];
            // When the partner is absent from the result no bond is touched, but the atom still
            // steps down a level.
            if (atom2 != null) {
                MolBond bond = atom1.getBondTo(atom2);
                int bondType = getBondType(group);

                MulticenterSgroup msg = null;
                // No direct bond means the partner is reached through a multicenter group, which
                // is dissolved and replaced by a real bond of the coded type.
                if (bond == null) {
                    msg = getRepresentedMultiBond(mol, atom2, atom1);
                    if (expansionRecords != null) {
                        expansionRecords.add(createMultiBondExpansionRecord(msg, atom2, atom1));
                    }

                    mol.ungroupSgroup(msg);
                    bond = new MolBond(atom1, atom2);
                    bond.setType(bondType);
                    mol.add(bond);
                } else {
                    bond.setType(bondType);
                    if (expansionRecords != null) {
                        expansionRecords.add(createBondListExpansionRecord(atom1, atom2, bondType));
                    }
                }
            }

            // The atom moves one level down: it now bears the chosen child's ID and becomes that
            // child's entry in expansionAtoms.
            expansionIDs[id] = -1;
            expansionAtoms[id] = null;
            setID(atom1, eid);
            expansionAtoms[eid] = atom1;
            if (expansionIDs[eid] == -1) {
                set.remove(atom1);
            }
        }
    }

    private static MulticenterSgroup getRepresentedMultiBond(Molecule mol,
                                                             MolAtom sgroupAtom,
                                                             MolAtom outerAtom) throws SupergraphException {
        // Picks, among the multicenter groups that hold sgroupAtom, the one whose central atom is
        // bonded to outerAtom; throws when none is.
        MulticenterSgroup[] sgroups =
                ExpansionUtil.getMulticenterSgroups(mol, sgroupAtom);
        for (int i = 0; i < sgroups.length; i++) {
            MolAtom ca = sgroups[i].getCentralAtom();
            if (ca.isBoundTo(outerAtom)) {
                return sgroups[i];
            }
        }
        throw new SupergraphException("Represented multibond is not found.\n" +
                "molecule name: " + mol.getName());
    }

    private void setExpansionIDs(Molecule mol, int id) throws SupergraphException {
        // Marks, for id and each unmarked ancestor, the first ID of the sibling block leading to
        // id. For example, if IDs 10 to 13 share parent 4 and group 2 and id is 12, the scan
        // passes 11 and 10 and stops at 9, so expansionIDs[4] becomes 10; the climb then repeats
        // from 4.
        int group = groups[id];
        int pid = parentIDs[id];

        int i = id;
        while (pid != -1 && expansionIDs[pid] == -1) {
            // Relies on siblings of one group having consecutive IDs, which holds because store
            // assigns IDs to a whole part in one run.
            do {
                i--;
            } while (parentIDs[i] == pid && groups[i] == group);
            expansionIDs[pid] = i + 1;

            i = pid;
            group = groups[i];
            pid = parentIDs[i];
        }

        // An ancestor already marked by an earlier hit must lead to a block of the same group, or
        // the hits cannot occur in one molecule.
        if (pid != -1 && groups[expansionIDs[pid]] != group) {
            throw new SupergraphException("Incompatible atom set: pid=" + pid + " " +
                    "expansionIDs[pid]=" + expansionIDs[pid] +
                    " groups[expansionIDs[pid]]=" + groups[expansionIDs[pid]] +
                    " group=" + group + "\n" +
                    "molecule name: " + mol.getName());
        }
    }

    private void setOriginalStructures(Molecule mol, boolean create) {
        // Cloned before ORIG_ATOM_INDEX is set, so the clone does not carry that property.
        origMarkush = mol.cloneMolecule();
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).putProperty(ORIG_ATOM_INDEX, i);
        }
        mol.setGUIContracted(true);
        mol.ungroupSgroups(0);

        homologyConverter = new HomologyConversionUtil();
        // Homology atoms are converted only when building and when the molecule has no homology R
        // atom yet; otherwise the molecule is used as the converted one as it is.
        if (create && !HomologyConstants.hasHomologyRAtom(mol)) {
            homologyConverter.setMol(mol);
            homologyConvMarkush = homologyConverter.getConvertedMol();
        } else {
            homologyConverter.setConvertedMol(mol);
            // A plain molecule becomes the root of a new RgMolecule, so the else branch always
            // yields an RgMolecule.
            if (!(mol instanceof RgMolecule)) {
                homologyConvMarkush = new RgMolecule();
                ((RgMolecule) homologyConvMarkush).setRoot(mol.cloneMolecule());
            } else {
                homologyConvMarkush = mol;
            }
        }
        homologyConvMarkush.expandSgroups();
        homologyConvMarkushUnion = homologyConvMarkush.getGraphUnion();
        // Union IDs are the union indices; every later clone of this structure is traced back
        // through them.
        for (int i = homologyConvMarkushUnion.getAtomCount() - 1; i >= 0; i--) {
            setUnionID(homologyConvMarkushUnion.getAtom(i), i);
        }

        // A separate clone that construction reads from, with its union size and sgroups kept for
        // marker union IDs.
        sgBaseMol = homologyConvMarkush.cloneMolecule();
        sgBaseOrigUnion = sgBaseMol.getGraphUnion();
        origUnionAtomCount = sgBaseOrigUnion.getAtomCount();

        sgBaseRgMol = (sgBaseMol instanceof RgMolecule) ? (RgMolecule) sgBaseMol : null;
        origSgroups = sgBaseMol.getSgroupArray();
        // The helper decides which atoms and bonds are expandable and in which sequence expand()
        // processes them.
        expansionHelper = new ExpansionHelper(sgBaseMol);
    }

    public static void clearMarkers(Molecule mol) {
        // Removes the supergraph and ligand properties from every union atom, then the ambiguous
        // aromatic ring markers; expand(...) calls it on its result.
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            atom.removeProperty(ORIG_ATOM_INDEX);
            atom.removeProperty(LIGAND_INDEX);
            atom.removeProperty(SG_ATOMID);
            atom.removeProperty(SG_BOND_ATOMID);
            atom.removeProperty(SG_UNION_ATOMID);
        }
        AromUtil.clearAmbigAromRingMarkers(mol);
    }

    private void expand() throws SupergraphException {
        try {
            // Failures in finding the sequence are reported with the molecule name.
            findExpansionOrder();
        } catch (ExpansionException e) {
            throw new SupergraphException("" + e.getMessage() + "\n" +
                    "molecule name: " + homologyConvMarkush.getName(), e);
        }

        parentIDArray = new IntArray();
        groupArray = new IntArray();
        unionIDArray = new IntArray();

        parentIDs = null;
        groups = null;
        unionIDs = null;

        // valence check is OFF to get all atoms during the expansion
        setValenceCheckState(ValenceCheckState.OFF);

        // Only the root goes into this graph; R-group members are inserted later, when their R
        // atoms are expanded.
        Molecule mol = sgBaseMol.cloneMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        fuse(mol, false);

        // Order matters: atoms first, then multicenter bonds on the copies, then query bonds, so
        // bond alternatives are also made for bonds that atom and multibond expansion cloned.
        expandAtoms();
        expandMultiBonds();
        expandBonds();

        removeIsolatedAtoms();
        removeIsolatedBonds();

        // From here on all queries read the plain arrays.
        parentIDs = parentIDArray.toArray();
        groups = groupArray.toArray();
        unionIDs = unionIDArray.toArray();

        parentIDArray = null;
        groupArray = null;
        unionIDArray = null;
    }

    private void findExpansionOrder() throws ExpansionException {
        // Positions are indexed by union ID, including marker IDs above the union atom count. For
        // example, sequence {7, 2} gives order[7] = 0 and order[2] = 1, and all other entries stay
        // -1.
        int[] sequence = expansionHelper.findExpansionSequence();
        order = new int[origUnionAtomCount + sgBaseMol.getSgroupCount()];
        Arrays.fill(order, -1);
        for (int i = 0; i < sequence.length; i++) {
            order[sequence[i]] = i;
        }
    }

    private void expandAtoms() throws SupergraphException {
        // Creates the stacks and stores the root atoms and markers.
        initAtoms();

        ArrayList<MolAtom> helperAtomList = new ArrayList<MolAtom>();
        // Helper atoms split bonds touching expandable atoms before anything is expanded; they are
        // removed at the end, when copies on both of their sides are reconnected.
        addHelperAtoms(helperAtomList);
        // Mark aromaticity of molecule before expansions.
        if (sgBaseRgMol != null) {
            AromUtil.initAromatize(sgBaseRgMol);
        }

        // Stacks are emptied in sequence order; atoms stored during an expansion are pushed onto
        // the stack of their own position.
        for (int i = 0; i < atomStacks.length; i++) {
            while (!atomStacks[i].empty()) {
                MolAtom atom = atomStacks[i].pop();
                if (indexOf(atom) == -1) {
                    continue; // atom has been removed
                }

                if (isRepeatingUnitMarker(atom)) {
                    expandRepeatingUnit(atom, helperAtomList);
                } else if (atom.isLinkNode()) {
                    expandLinkNode(atom, helperAtomList);
                } else if (atom.getAtno() == 134) {
                    expandRgroup(atom, helperAtomList);
                } else if (atom.getAtno() == 128) {
                    expandAtomList(atom);
                }
            }
        }
        // Stacks released; store(MolAtom,int,int) stops pushing once this is null.
        atomStacks = null;

        // Joins the copies on the two sides of each helper atom in every combination.
        removeHelperAtoms(helperAtomList);
    }

    private void initAtoms() {
        // Needs as many stacks as the highest position plus one; with positions up to 3 there are
        // four.
        int m = 0;
        for (int i = 0; i < order.length; i++) {
            m = Math.max(order[i], m);
        }
        m++;
        atomStacks = new Stack[m];
        for (int i = 0; i < m; i++) {
            atomStacks[i] = new Stack<MolAtom>();
        }
        nextID = 0;
        // Root atoms get the first IDs, starting at 0.
        store(); // atoms of the root structure
    }

    private void storeOrigMol(MoleculeGraph mol) {
        store(mol, true);
    }

    private void store(MoleculeGraph mol) {
        store(mol, false);
    }

    private void store(MoleculeGraph mol, boolean includeRgroupAttachments) {
        // IDs go to every non-helper atom; atoms with atomic number 138 are skipped unless
        // includeRgroupAttachments is set, as storeOrigMol does.
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (!isHelperAtom(atom) && (includeRgroupAttachments || atom.getAtno() != 138)) {
                int id = setID(atom);
                expansionAtoms[id] = atom;
            }
        }
        if (mol instanceof Molecule) {
            storeSgroups((Molecule) mol);
        }
    }

    private void storeSgroups(Molecule mol) {
        // get expandable sgroups or handle as normal fragment
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();

        // Repeating units that are not polymers and have two or four crossing bonds get a marker
        // atom with an ID; units with zero, one or three crossing bonds are ungrouped and treated
        // as plain atoms, and every other sgroup is left alone.
        int count = mol.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = mol.getSgroup(i);

            int x = sgroup.findCrossingBonds().length;
            if (!(sgroup instanceof RepeatingUnitSgroup)
                    || PolymerUtil.isPolymerSgroup(sgroup)
                    || x > 4) {
                continue;
            }
            if (x == 2 || x == 4) {
                MolAtom sgroupMarker = createSgroupMarker(sgroup);
                int id = setID(sgroupMarker);
                expansionAtoms[id] = sgroupMarker;
            } else {
                ungroupList.add(sgroup);
            }
        }
        for (Sgroup sgroup : ungroupList) {
            mol.ungroupSgroup(sgroup);
        }
    }

    private void store() {
        // Root atoms are stored with parent and group -1.
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            store(getAtom(i), -1, -1);
        }
        storeSgroups(this, -1, -1);
    }

    private void store(MoleculeGraph fragment, int pid, int rep, ArrayList<MolAtom> helperAtomList) {
        // Helper atoms are collected for later removal instead of being stored, and atoms with
        // atomic number 138 are skipped.
        int count = fragment.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = fragment.getAtom(i);
            if (isHelperAtom(atom)) {
                helperAtomList.add(atom);
            } else if (atom.getAtno() != 138) {
                store(atom, pid, rep);
            }
        }
        if (fragment instanceof Molecule) {
            storeSgroups((Molecule) fragment, pid, rep);
        }
    }

    private void store(MolAtom atom, int pid, int group) {
        // Records parent, group and union ID at the new ID, growing the arrays as needed, and
        // queues the atom for expansion at its sequence position while the stacks exist.
        int id = setID(atom);
        parentIDArray.setWithExpansion(id, pid);
        groupArray.setWithExpansion(id, group);
        int uid = getUnionID(atom);
        unionIDArray.setWithExpansion(id, uid);

        if (atomStacks != null && isExpandable(atom)) {
            atomStacks[order[uid]].push(atom);
        }
    }

    private void storeSgroups(Molecule fragment, int pid, int rep) {
        // get expandable sgroups or handle as normal fragment
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();

        // Same rules as storeSgroups(Molecule), but markers are recorded under the given parent
        // and group and added to this graph.
        int count = fragment.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = fragment.getSgroup(i);

            int x = sgroup.findCrossingBonds().length;
            if (!(sgroup instanceof RepeatingUnitSgroup)
                    || PolymerUtil.isPolymerSgroup(sgroup)
                    || x > 4) {
                continue;
            }
            if (x == 2 || x == 4) {
                MolAtom sgroupMarker = createSgroupMarker(sgroup);
                store(sgroupMarker, pid, rep);
                add(sgroupMarker);
            } else {
                ungroupList.add(sgroup);
            }
        }
        for (Sgroup sgroup : ungroupList) {
            fragment.ungroupSgroup(sgroup);
        }
    }

    private MolAtom createSgroupMarker(Sgroup sgroup) {
        // Marker atom that stands for a repeating unit in the ID tables; its union ID follows the
        // union atoms, so with 40 union atoms and sgroup index 2 it is 42.
        MolAtom marker = new MolAtom(131);
        marker.putProperty(SGROUP, sgroup);
        int sgindex = getOrigSgroupIndex(sgroup);
        assert sgindex != -1;
        int uid = origUnionAtomCount + sgindex;
        setUnionID(marker, uid);
        return marker;
    }

    private int getOrigSgroupIndex(Sgroup sgroup) {
        // Finds the matching sgroup by class, atom count and sorted union IDs of its atoms; -1
        // when none matches.
        int atomCount = sgroup.getAtomCount();
        int[] uids = getUnionIDs(sgroup);
        for (int i = 0; i < origSgroups.length; i++) {
            Sgroup origSgroup = origSgroups[i];
            if (origSgroup.getAtomCount() == atomCount
                    && origSgroup.getClass().equals(sgroup.getClass())
                    && Arrays.equals(getUnionIDs(origSgroup), uids)) {
                return i;
            }
        }
        return -1;
    }

    private static int[] getUnionIDs(Sgroup sgroup) {
        int[] uids = new int[sgroup.getAtomCount()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = getUnionID(sgroup.getAtom(i));
        }
        Arrays.sort(uids);
        return uids;
    }

    private static boolean isRepeatingUnitMarker(MolAtom atom) {
        return atom.getProperty(SGROUP) instanceof RepeatingUnitSgroup;
    }

    private void extractFrag(MolAtom atom, Molecule fragment) {
        // Moves the connected piece containing atom, including multicenter partners, out of this
        // graph into fragment, keeping the atoms in their index order.
        HashSet<MolAtom> nodeSet = new HashSet<MolAtom>();
        extractFragNodes(atom, nodeSet);
        MolAtom[] fragNodes = new MolAtom[nodeSet.size()];
        nodeSet.toArray(fragNodes);
        Arrays.sort(fragNodes,
                new Comparator<MolAtom>() {
                    public int compare(MolAtom a1, MolAtom a2) {
                        return indexOf(a1) - indexOf(a2);
                    }
                });
        for (int i = 0; i < fragNodes.length; i++) {
            // Slots are set to null rather than removed, so the indices of the remaining atoms do
            // not shift.
            theAtoms[indexOf(fragNodes[i])] = null;
            fragment.add(fragNodes[i]);
        }
        for (int i = fragment.getAtomCount() - 1; i >= 0; i--) {
            MolAtom node = fragment.getAtom(i);
            for (int j = node.getBondCount() - 1; j >= 0; j--) {
                MolBond edge = node.getBond(j);
                // Each bond is added once, from its lower-indexed end within the fragment.
                if (fragment.indexOf(node) <
                        fragment.indexOf(edge.getOtherAtom(node))) {
                    theBonds[indexOf(edge)] = null;
                    fragment.add(edge);
                }
            }
        }
    }

    private void extractFragNodes(MolAtom atom, Collection<MolAtom> nodes) {
        // Depth-first collection over bonds and multicenter membership; an atom with atomic number
        // 137 pulls in all atoms of its containing group, and any other atom pulls in the central
        // atoms of the groups that hold it.
        nodes.add(atom);
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (!nodes.contains(ligand)) {
                extractFragNodes(ligand, nodes);
            }
        }
        if (atom.getAtno() == 137) {
            MulticenterSgroup msg = findContainingMulticenterSgroup(atom);
            for (int i = msg.getAtomCount() - 1; i >= 0; i--) {
                MolAtom ligand = msg.getAtom(i);
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        } else {
            MulticenterSgroup[] msgs = ExpansionUtil.getMulticenterSgroups(this, atom);
            for (int i = 0; i < msgs.length; i++) {
                MolAtom ligand = msgs[i].getCentralAtom();
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        }
    }

    private static void getCorrespondingAtoms(MolAtom[] newAtoms, MoleculeGraph newGraph, MolAtom[] oldAtoms) {
        // Matches by supergraph ID, which the copies keep from their sources.
        for (int i = 0; i < oldAtoms.length; i++) {
            newAtoms[i] = getCorrespondingAtom(newGraph, oldAtoms[i]);
            assert newAtoms[i] != null;
        }
    }

    private static MolAtom getCorrespondingAtom(MoleculeGraph newGraph, MolAtom atom) {
        // Linear search by ID; null when no atom of newGraph bears it.
        int id = getID(atom);
        for (int i = newGraph.getAtomCount() - 1; i >= 0; i--) {
            if (getID(newGraph.getAtom(i)) == id) {
                return newGraph.getAtom(i);
            }
        }
        return null;
    }

    private static void createCorrespondingBonds(MolBond[] newBonds1, MolAtom[] newAtoms1, MolBond[] oldBonds1, MolAtom[] oldAtoms1,
                                                MolBond[] newBonds2, MolAtom[] newAtoms2, MolBond[] oldBonds2, MolAtom[] oldAtoms2) {
        // One table for both lists, so a crossing bond present in both is cloned only once.
        Hashtable<MolBond, MolBond> correspondence = new Hashtable<MolBond, MolBond>();
        createCorrespondingBonds(newBonds1, newAtoms1, oldBonds1, oldAtoms1, correspondence);
        createCorrespondingBonds(newBonds2, newAtoms2, oldBonds2, oldAtoms2, correspondence);
    }

    private static void createCorrespondingBonds(MolBond[] newBonds, MolAtom[] newAtoms, MolBond[] oldBonds, MolAtom[] oldAtoms, Hashtable<MolBond, MolBond> correspondence) {
        for (int i = 0; i < oldBonds.length; i++) {
            newBonds[i] = correspondence.get(oldBonds[i]);
            if (newBonds[i] == null) {
                // The clone joins the new crossing atom to the same outside atom as the old bond.
                newBonds[i] = oldBonds[i].cloneBond(newAtoms[i], oldBonds[i].getOtherAtom(oldAtoms[i]));
                correspondence.put(oldBonds[i], newBonds[i]);
            }
        }
    }

    private void expandRepeatingUnit(MolAtom atom, ArrayList<MolAtom> helperAtomList)
            throws SupergraphException {
        // Builds one variant per allowed repetition count and stores it under the marker's ID with
        // the count as group.
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup) atom.getProperty(SGROUP);
        IntRange range = new IntRange(repeatingUnit.getSubscript());
        // At most 10 counts are generated, whatever the subscript allows.
        range.setMaxCount(10); // limit the number of repetitions
        int pid = getID(atom);
        // The marker leaves the graph; its ID stays the parent of every variant.
        isolate(atom);

        MolBond[][] xbonds = ExpansionUtil.getXBonds(repeatingUnit);
        MolBond[] xbonds1 = xbonds[0];
        MolBond[] xbonds2 = xbonds[1];

        // no crossing bonds: the repeating unit is a separate moiety
        boolean moiety = (xbonds1 == null);

        MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();
        MolAtom[] xatoms1 = !moiety ? repeatingUnit.getCrossingAtoms(xbonds1) : null;
        MolAtom[] xatoms2 = !moiety ? repeatingUnit.getCrossingAtoms(xbonds2) : null;

        ungroupSgroup(repeatingUnit, 0);

        MolAtom[] atoms1 = !moiety ? new MolAtom[xatoms1.length] : null;
        MolAtom[] atoms2 = !moiety ? new MolAtom[xatoms2.length] : null;
        MolBond[] bonds1 = !moiety ? new MolBond[xbonds1.length] : null;
        MolBond[] bonds2 = !moiety ? new MolBond[xbonds2.length] : null;
        int[] indexes = new int[repeatingGraph.getAtomCount()];

        while (range.hasNext()) {
            int repetitions = range.next();
            SelectionMolecule part = new SelectionMolecule();
            // Every count but the last works on a fresh copy of the unit; the last count uses the
            // unit's own atoms.
            if (range.hasNext()) {
                // indexes receives the positions of the unit's atoms in this graph so clonecopy
                // copies exactly those.
                ExpansionUtil.getAtomIndexes(indexes, repeatingGraph, this);
                Molecule newGraph = new Molecule();
                clonecopy(indexes, newGraph);
                if (!moiety) {
                    // The copy's crossing atoms are found by ID and the crossing bonds are cloned
                    // to point at them.
                    getCorrespondingAtoms(atoms1, newGraph, xatoms1);
                    getCorrespondingAtoms(atoms2, newGraph, xatoms2);
                    createCorrespondingBonds(bonds1, atoms1, xbonds1, xatoms1,
                            bonds2, atoms2, xbonds2, xatoms2);
                }
                fuse(newGraph, false);
                if (!moiety) {
                    // Crossing bond clones are added unless they already belong to this graph.
                    for (int i = 0; i < bonds1.length; i++) {
                        if (bonds1[i].getParent() != this) {
                            add(bonds1[i]);
                        }
                    }
                    for (int i = 0; i < bonds2.length; i++) {
                        if (bonds2[i].getParent() != this) {
                            add(bonds2[i]);
                        }
                    }
                }
                ExpansionUtil.insertRepeatingPart(this, newGraph, repetitions, part, bonds1, atoms1, bonds2, atoms2);
            } else {
                ExpansionUtil.insertRepeatingPart(this, repeatingGraph, repetitions, part, xbonds1, xatoms1, xbonds2, xatoms2);
            }

            // Makes each helper atom's two bonds fall in different sets before the part is stored.
            fixHelperAtomBondSeqs(part);
            store(part, pid, repetitions, helperAtomList);
        }
    }

    private static void fixHelperAtomBondSeqs(MoleculeGraph part) {
        // A helper atom must have one bond in set 1 and one in set 2; when both are in the same
        // set, the bond not leading to another helper is flipped, so seq1 = seq2 = 1 with a
        // non-helper at bond1's far end turns bond1 into set 2.
        int count = part.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = part.getAtom(i);
            if (isHelperAtom(atom)) {
                // the two bonds of a helper atom should belong to set 1 and set 2
                assert atom.getBondCount() == 2;
                MolBond bond1 = atom.getBond(0);
                MolBond bond2 = atom.getBond(1);
                int seq1 = bond1.getSetSeq();
                int seq2 = bond2.getSetSeq();
                assert (seq1 == 1 || seq1 == 2);
                assert (seq2 == 1 || seq2 == 2);

                if (seq1 + seq2 != 3) {
                    MolAtom atom1 = bond1.getOtherAtom(atom);
                    MolAtom atom2 = bond2.getOtherAtom(atom);
                    assert (!isHelperAtom(atom1) || !isHelperAtom(atom2));
                    if (isHelperAtom(atom1)) {
                        // seq1 = seq2 = 1 or 2
                        bond2.setSetSeq(3 - seq1);
                    } else {
                        // seq1 = seq2 = 1 or 2
                        bond1.setSetSeq(3 - seq2);
                    }
                }
            }
        }
    }

    private void expandRepeatingUnit(Molecule mol, MolAtom atom, int repetitions)
            throws SupergraphException {

        // Replays one repeating unit choice on the molecule being built and stores the inserted
        // part with replayed IDs.
        RepeatingUnitSgroup repeatingUnit =
                (RepeatingUnitSgroup) atom.getProperty(SGROUP);
        SelectionMolecule part = new SelectionMolecule();
        try {
            // Argument errors from the insertion are reported with the molecule name.
            ExpansionUtil.insertRepeatingPart(mol, repeatingUnit, repetitions, part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + "\n" +
                    "molecule name: " + homologyConvMarkush.getName(), e);
        }
        store(part);
        if (expansionRecords != null) {
            expansionRecords.add(createRepeatingUnitExpansionRecord(repeatingUnit, repetitions));
        }
    }

    private void expandLinkNode(MolAtom atom, ArrayList<MolAtom> helperAtomList)
            throws SupergraphException {

        // Builds one variant per repetition count from minrep to maxrep; each is a chain of copies
        // of the fragment behind the link node, joined by copies of the linker bond and bonded to
        // both outer atoms, stored under the node's ID with the count as group.
        int minrep = atom.getMinRepetitions();
        int maxrep = atom.getMaxRepetitions();
        int pid = getID(atom);
        // Ligand order only matters for R atoms in an R-group structure; otherwise this stays null
        // and the reordering below is skipped.
        MolAtom[] innerLigands =
                (atom.getAtno() == 134 && sgBaseRgMol != null)
                        ?
                        MolImportUtil.getLigandsInOrder(atom) : null;

        MolBond[] linkBonds = ExpansionUtil.getLinkBonds(this, atom);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
        int outer0Index = -1;
        int outer1Index = -1;
        // The positions of the two outer atoms are remembered and every other ligand records its
        // own position in LIGAND_INDEX.
        if (innerLigands != null) {
            for (int j = 0; j < innerLigands.length; j++) {
                if (innerLigands[j] == outer0Atom) {
                    outer0Index = j;
                } else if (innerLigands[j] == outer1Atom) {
                    outer1Index = j;
                } else {
                    innerLigands[j].putProperty(LIGAND_INDEX, j);
                }
            }
        }
        // The fragment copies carry a maximum of one repetition.
        atom.setMaxRepetitions(1);

        isolate(outer0Bond);
        isolate(outer1Bond);

        // The node leaves its multicenter groups before the fragment is extracted; inner groups
        // get it back below.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }

        Molecule fragment = new Supergraph();
        extractFrag(atom, fragment);
        // Multicenter groups of type 14 whose central atom moved into the fragment are attached to
        // the fragment together with their members.
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 14) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                MolAtom ca = msg.getCentralAtom();
                if (fragment.indexOf(ca) != -1) {
                    fragment.setSgroupParent(ca, msg, true);

                    for (int j = msg.getAtomCount() - 1; j >= 0; j--) {
                        fragment.setSgroupParent(msg.getAtom(j), msg, true);
                    }
                }
            }
        }

        int innerAtomIndex = fragment.indexOf(atom);
        MolAtom[] linkAtoms = null;
        boolean[] isOuterGroup = new boolean[sgroups.length];
        // A group is outer when its central atom stayed outside the fragment; outer groups later
        // receive every link copy, while inner ones get the node back.
        for (int i = 0; i < sgroups.length; i++) {
            isOuterGroup[i] = fragment.indexOf(sgroups[i].getCentralAtom()) == -1;
            if (isOuterGroup[i]) {
                if (linkAtoms == null) {
                    linkAtoms = new MolAtom[maxrep];
                }
            } else {
                sgroups[i].add(atom);
            }
        }

        // For example, minrep 1 and maxrep 3 give three variants holding one, two and three
        // copies.
        for (int rep = minrep; rep <= maxrep; rep++) {
            Molecule part = fragment.cloneMolecule();
            MolAtom link0Atom = part.getAtom(innerAtomIndex);
            MolBond partOuter0Bond = outer0Bond != null ?
                    outer0Bond.cloneBond(outer0Atom, link0Atom) : null;
            if (linkAtoms != null) {
                linkAtoms[0] = link0Atom;
            }

            // Each further copy is bonded to the previous one by a linker bond clone and becomes
            // the new chain end.
            for (int i = 1; i < rep; i++) {
                Molecule currfrag = fragment.cloneMolecule();
                MolAtom link1Atom = currfrag.getAtom(innerAtomIndex);

                MolBond linkBond = linkerBond.cloneBond(link0Atom, link1Atom);
                linkBond.setSetSeq(0); // 0 means unhandled (see removeHelperAtom())

                part.fuse(currfrag, false);
                part.add(linkBond);
                if (linkAtoms != null) {
                    linkAtoms[i] = link1Atom;
                }
                link0Atom = link1Atom;
            }
            // Stored before fusing, so the chain copies get consecutive IDs under pid.
            store(part, pid, rep, helperAtomList);

            // The last copy of the chain bonds to outer1.
            MolBond partOuter1Bond = outer1Bond.cloneBond(outer1Atom, link0Atom);
            fuse(part, false);
            add(partOuter0Bond);
            add(partOuter1Bond);

            // add the repeated link atoms to the outer multicenter groups
            if (linkAtoms != null) {
                for (int j = 0; j < sgroups.length; j++) {
                    if (isOuterGroup[j]) {
                        for (int k = 0; k < rep; k++) {
                            setSgroupParent(linkAtoms[k], sgroups[j], true);
                        }
                    }
                }
            }

            // only for RG
            if (innerLigands != null) {
                // Walks the chain from outer0 to outer1 and resets each copy's ligand order: the
                // outer0 and outer1 positions take the chain neighbours and other ligands return
                // to their recorded positions.
                MolAtom patom = outer0Atom;
                MolAtom natom = null;
                MolBond nbond = null;
                MolAtom helper = null;

                MolAtom ratom = partOuter0Bond.getOtherAtom(outer0Atom);
                while (ratom != outer1Atom) {

                    natom = getOtherLink(ratom, patom);
                    nbond = ratom.getBondTo(natom);

                    innerLigands[outer0Index] = patom;

                    // Between two copies a helper atom splits the connecting bond and takes the
                    // outer1 position; the last copy keeps outer1 itself.
                    if (natom != outer1Atom) {
                        helper = createHelperAtom();
                        add(helper);
                        helperAtomList.add(helper); // do not remove right now
                        // Helper IDs are the negated index of the helper atom.
                        setID(helper, -1 * indexOf(helper));
                        splitBond(this, nbond, helper);
                        innerLigands[outer1Index] = helper;
                    } else {
                        innerLigands[outer1Index] = outer1Atom;
                    }

                    // Ligands other than the two chain neighbours go back to the position recorded
                    // in LIGAND_INDEX, which is then removed.
                    for (int j = ratom.getBondCount() - 1; j >= 0; j--) {
                        MolAtom ligand = ratom.getLigand(j);
                        if (ligand != innerLigands[outer0Index] && ligand != innerLigands[outer1Index]) {
                            int ligandIndex = (Integer) ligand.getProperty(LIGAND_INDEX);
                            innerLigands[ligandIndex] = ligand;
                            ligand.removeProperty(LIGAND_INDEX);
                        }
                    }
                    MolImportUtil.setLigandOrders(ratom, innerLigands);
                    // The helper becomes the previous atom for the next copy.
                    patom = helper;
                    ratom = natom;
                }
            }
        }
    }

    private static MolAtom getOtherLink(MolAtom atom, MolAtom link) {
        // Returns the ligand that is neither the given link nor marked with LIGAND_INDEX, that is
        // the next atom along the chain; null when there is none.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand != link && ligand.getProperty(LIGAND_INDEX) == null) {
                return ligand;
            }
        }
        return null;
    }

    private void expandLinkNode(Molecule mol, MolAtom atom, int repetitions) throws SupergraphException {

        // Replays one link node choice on the molecule being built.
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertLinkPart(mol, atom, repetitions, part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + "\n" +
                    "molecule name: " + homologyConvMarkush.getName(), e);
        }
        store(part);
        if (expansionRecords != null) {
            expansionRecords.add(createLinkNodeExpansionRecord(atom, repetitions));
        }
    }

    private void expandRgroup(MolAtom atom, ArrayList<MolAtom> helperAtomList)
            throws SupergraphException {

        // Inserts every member of the R atom's group, each stored under the R atom's ID with its
        // member index as group.
        int rgindex = getRgroupIndex(atom);
        // An R atom without a definition stays unexpanded.
        if (rgindex == -1) {
            return;
        }
        int pid = getID(atom);
        // R atoms inside multicenter groups are refused; the message gives the 1-based union
        // index.
        if (ExpansionUtil.getMulticenterSgroups(this, atom).length > 0) {
            throw new SupergraphException("R-atom in multicenter group: " +
                    (unionIDArray.get(pid) + 1) + "\n" +
                    "molecule name: " + homologyConvMarkush.getName());
        }

        // Members are aromatized with respect to the R atom of the base union.
        MolAtom ratom = sgBaseOrigUnion.getAtom(getUnionID(atom));
        int memberCount = sgBaseRgMol.getRgroupMemberCount(rgindex);
        Molecule[] rgroups = new Molecule[memberCount];
        for (int i = 0; i < memberCount; i++) {
            Molecule rgroup = sgBaseRgMol.getRgroupMember(rgindex, i).cloneMolecule();
            rgroup.setValenceCheckState(ValenceCheckState.OFF);
            AromUtil.aromatize(ratom, rgroup);
            rgroups[i] = rgroup;
        }

        MolAtom[] outerAtoms = MolImportUtil.getLigandsInOrder(atom);
        // The attachment points of the first member stand for all members.
        MolAtom[] attachments = MolImportUtil.getAttachments(rgroups[0]);
        MolBond[] linkBonds = new MolBond[outerAtoms.length];
        for (int i = 0; i < outerAtoms.length; i++) {
            linkBonds[i] = atom.getBondTo(outerAtoms[i]);
            if (attachments.length > i) {
                MolBond innerLinkBond = attachments[i].getBond(0);
                MolAtom innerLinkAtom = innerLinkBond.getOtherAtom(attachments[i]);
                // When a member's attachment leads to a helper atom, its set number is copied onto
                // the matching link bond so helper removal later joins the right sides.
                if (isHelperAtom(innerLinkAtom)) {
                    int seq = innerLinkBond.getSetSeq();
                    assert (seq == 1 || seq == 2);
                    linkBonds[i].setSetSeq(seq);
                }
            }
        }
        // The R atom is isolated before insertion; its ID stays the parent of every member.
        isolate(atom);

        for (int i = 0; i < memberCount; i++) {
            Molecule rgroup = rgroups[i];
            store(rgroup, pid, i, helperAtomList);

            try {
                ExpansionUtil.insertRgroupMember(this, atom, rgroup, linkBonds, (MolAtom[][]) null, false, null);
            } catch (IllegalArgumentException e) {
                throw new SupergraphException("" + e.getMessage() + "\n" +
                        "molecule name: " + homologyConvMarkush.getName(), e);
            }
        }
    }

    private void expandRgroup(Molecule mol, Molecule expansionBaseMol,
                              MolAtom atom, int memberIndex)
            throws SupergraphException {

        // Replays one member choice on the molecule being built; the base molecule must be an
        // RgMolecule.
        assert expansionBaseMol instanceof RgMolecule;
        int rgindex = ((RgMolecule) sgBaseMol).findRgroupIndex(atom.getRgroup());
        // Unknown R-group: nothing is inserted and nothing recorded.
        if (rgindex == -1) {
            return;
        }
        Molecule rgroup =
                ((RgMolecule) expansionBaseMol).getRgroupMember(rgindex, memberIndex).cloneMolecule();
        AromUtil.aromatize(atom, rgroup);
        store(rgroup);

        try {
            ExpansionUtil.insertRgroupMember(mol, atom, rgroup, true);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() +
                    "molecule name: " + homologyConvMarkush.getName(), e);
        }
        if (expansionRecords != null) {
            expansionRecords.add(createRgroupExpansionRecord(atom, rgindex, memberIndex));
        }

    }

    private int getRgroupIndex(MolAtom atom) {
        return sgBaseRgMol.findRgroupIndex(atom.getRgroup());
    }

    private void expandAtomList(MolAtom atom) {
        // Removed from its multicenter groups first, so each copy is added to them as a separate
        // member.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }

        int pid = getID(atom);
        int uid = getUnionID(atom);
        int[] atnos = atom.getList();
        MolAtom[] a = new MolAtom[atnos.length];

        // One copy per element of the list, each stored under the list atom's ID with the element
        // as group; a list of 7 and 8 gives groups 7 and 8.
        for (int i = 0; i < atnos.length; i++) {
            a[i] = (MolAtom) atom.clone();
            a[i].setList(null);
            a[i].setAtno(atnos[i]);
            setUnionID(a[i], uid);
            store(a[i], pid, atnos[i]);
            add(a[i]);
            for (int j = 0; j < sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }

        // Copies inherit every bond of the list atom before it is isolated.
        copyBonds(atom, a);
        isolate(atom);
    }

    private void expandBonds() {
        // Copies made while expanding may bring new expandable bonds, which copyBonds pushes onto
        // the stack as long as it exists.
        initBonds();

        while (!bondStack.empty()) {
            MolBond bond = bondStack.pop();
            // Bonds removed since being pushed are skipped.
            if (indexOf(bond) != -1) {
                expandQueryBond(bond);
            }
        }
        bondStack = null;
    }

    private void initBonds() {
        bondStack = new Stack<MolBond>();
        // Collects the expandable bonds present now, skipping null slots left by extractFrag.
        for (int i = getBondCount() - 1; i >= 0; i--) {
            MolBond bond = getBond(i);
            if (bond != null && isExpandable(bond)) {
                bondStack.push(bond);
            }
        }
    }

    private void expandQueryBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        // Replaces a query bond by one copy of an end atom per concrete bond type, each bonded to
        // the other end with that type.
        int[] types = BOND_TYPES[bond.getType()];
        MolAtom[] a = new MolAtom[types.length];

        isolate(bond);
        // After this step atom1 is the end to be copied: the original atom2 is chosen when it has
        // no query bonds and the original atom1 has query bonds or more bonds.
        if (!atom2.hasQueryBonds() &&
                (atom1.hasQueryBonds() || atom1.getBondCount() > atom2.getBondCount())) {
            MolAtom atom = atom1;
            atom1 = atom2;
            atom2 = atom;
        }
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom1);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom1);
        }

        // Copies hang under the copied atom's ID; the group codes the other end's ID and the bond
        // type.
        int pid = getID(atom1);
        int bid = getID(atom2);
        for (int i = 0; i < a.length; i++) {
            a[i] = (MolAtom) atom1.clone();
            store(a[i], pid, getBondCode(bid, types[i]));
            add(a[i]);
            for (int j = 0; j < sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }

        copyBonds(atom1, a);
        isolate(atom1);

        for (int i = 0; i < a.length; i++) {
            MolBond bondi = new MolBond(a[i], atom2);
            // setFlags with mask 15 writes the concrete type into the new bond.
            bondi.setFlags(types[i], 15);
            add(bondi);
        }
    }

    private void expandMultiBonds() {
        MulticenterSgroup msg = null;
        // Repeats until no multicenter group with a non-coordinate bond is left.
        while ((msg = findMulticenterSgroup()) != null) {
            boolean hasCoordinateBond = false;
            MolAtom ca = msg.getCentralAtom();

            for (int j = ca.getBondCount() - 1; j >= 0; j--) {
                MolBond mb = ca.getBond(j);
                // Bonds of type 9 stay, and a group that has one is kept.
                if (mb.getType() != 9) {
                    MolAtom oa = mb.getOtherAtom(ca);
                    // A neighbour with atomic number 137 is expanded together with the whole
                    // multicenter group it belongs to.
                    if (oa.getAtno() != 137) {
                        expandMultiBond(msg, oa, mb);
                    } else {
                        expandMultiBond(msg, findContainingMulticenterSgroup(oa), mb);
                    }
                } else {
                    hasCoordinateBond = true;
                }
            }
            if (!hasCoordinateBond) {
                ungroupSgroup(msg);
            }
        }
    }

    private void expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb) {
        expandMultiBond(msg, oa, mb, null);
    }

    private MolAtom[] expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb, MulticenterSgroup excl) {
        // Makes one copy of the outer atom per member of msg, each bonded to one member with the
        // original bond type and stored under the outer atom's ID with the multibond code of that
        // member's ID and the type.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, oa);
        int pid = getID(oa);
        int type = mb.getType();
        MolAtom[] a = new MolAtom[msg.getAtomCount()];

        for (int i = 0; i < a.length; i++) {
            a[i] = (MolAtom) oa.clone();
            MolAtom ma = msg.getAtom(i);
            int mid = getID(ma);
            // The code is at or below -16, as getMultiBondCode shows, which sets these copies
            // apart from atom expansions in the group array.
            store(a[i], pid, getMultiBondCode(mid, type));
            add(a[i]);
            add(mb.cloneBond(ma, a[i]));
            for (int j = 0; j < sgroups.length; j++) {
                if (sgroups[j] != excl) { // exception for repeated block
                    setSgroupParent(a[i], sgroups[j], true);
                }
            }
        }

        isolate(mb);
        copyBonds(oa, a); // establish bonds to atom of next block
        isolate(oa); // finally remove outer atom
        return a;
    }

    private void expandMultiBond(MulticenterSgroup msg, MulticenterSgroup m, MolBond mb) {
        // Copies a whole multicenter group for each copy of its central atom; the members are
        // stored with the same parent and group as that central copy and take the source members'
        // bonds.
        MolAtom ca = m.getCentralAtom();
        MolAtom[] a = expandMultiBond(msg, ca, mb, m);
        int mcount = m.getAtomCount();

        for (int i = 0; i < a.length; i++) {
            MulticenterSgroup mclone =
                    (MulticenterSgroup) m.cloneSgroup(this, null);
            SelectionMolecule mgraph = m.cloneStructure();
            mclone.setSgroupGraph(mgraph);
            mclone.setCentralAtom(a[i]);
            fuse(mgraph, false);
            int id = getID(a[i]);
            int pid = parentIDArray.get(id);
            int group = groupArray.get(id);
            for (int j = 0; j < mcount; j++) {
                MolAtom ma = mclone.getAtom(j);
                store(ma, pid, group);
                setSgroupParent(ma, mclone, true);
                copyBonds(m.getAtom(j), ma);
            }
        }

        isolate(m);
    }

    private MulticenterSgroup findMulticenterSgroup() {
        // Scans from the last sgroup; null when every multicenter group has only coordinate bonds.
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 14) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                if (msg.hasNonCoordinateBond()) {
                    return msg;
                }
            }
        }
        return null;
    }

    private static int getBondCode(int id, int type) {
        // For example, ID 5 and type 2 give 82.
        return id * BONDCODE_BASE + type;
    }

    private static int getMultiBondCode(int id, int type) {
        // Adding 16 before negating keeps every code at or below -16, so code 82 becomes -98 and
        // never equals the root group -1.
        return -(getBondCode(id, type) + BONDCODE_BASE);
    }

    private static int getBondAtomID(int code) {
        // Undoes the multibond shift first, so -98 becomes 82.
        if (code < 0) {
            code = -code - BONDCODE_BASE;
        }
        return code / BONDCODE_BASE;
    }

    private static int getBondType(int code) {
        if (code < 0) {
            code = -code - BONDCODE_BASE;
        }
        return code % BONDCODE_BASE;
    }

    private void addHelperAtoms(ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        // Helper atoms go into this graph and into every R-group member of the base.
        addHelperAtoms(this, helperAtomList);
        addHelperAtomsToRgMol(sgBaseRgMol);
    }

    private void addHelperAtomsToRgMol(RgMolecule baseRgMol) throws SupergraphException {
        // Members receive helpers without listing them; expand(...) removes them with
        // removeHelperAtoms(Molecule).
        if (baseRgMol != null) {
            for (int i = baseRgMol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = baseRgMol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    addHelperAtoms(baseRgMol.getRgroupMember(i, j), null);
                }
            }
        }
    }

    private void addHelperAtoms(Molecule mol, ArrayList<MolAtom> helperAtomList)
            throws SupergraphException {
        // Crossing bonds of each repeating unit with two or four crossing bonds, and inner bonds
        // joining two expandable atoms, are mapped to their unit.
        Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit =
                new Hashtable<MolBond, RepeatingUnitSgroup>();
        Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit =
                new Hashtable<MolBond, RepeatingUnitSgroup>();

        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sgroup)) {
                RepeatingUnitSgroup repunit = (RepeatingUnitSgroup) sgroup;
                MolBond[] xbonds = repunit.findCrossingBonds();
                if (xbonds.length == 2 || xbonds.length == 4) {
                    // remember the crossing bonds and the inner bonds between expandable atoms
                    for (MolBond xbond : xbonds) {
                        xbond2repunit.put(xbond, repunit);
                    }

                    MoleculeGraph graph = sgroup.getSgroupGraph();
                    for (int j = graph.getBondCount() - 1; j >= 0; j--) {
                        MolBond bond = graph.getBond(j);
                        if (isExpandable(bond.getAtom1()) &&
                                isExpandable(bond.getAtom2())) {
                            mbond2repunit.put(bond, repunit);
                        }
                    }
                }
            }
        }

        // Works on an array of the bonds because the loop adds helper atoms and splits bonds.
        MolBond[] bonds = mol.getBondArray();
        for (int i = bonds.length - 1; i >= 0; i--) {
            addHelperAtoms(mol, bonds[i], xbond2repunit, mbond2repunit, helperAtomList);
        }
    }

    private void addHelperAtoms(Molecule mol, MolBond bond,
                                Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit,
                                Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit, ArrayList<MolAtom> helperAtomList) {
        // Splits the bond with a helper atom when both ends need their own attachment point, and
        // goes on along the remaining half where a crossing bond has two expandable ends.
        RepeatingUnitSgroup repunit = xbond2repunit.get(bond);
        for (MolBond nextBond = null;
             bond != null;
             bond = nextBond) {

            nextBond = null;
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            boolean expandable1 = isExpandable(atom1);
            boolean expandable2 = isExpandable(atom2);

            // A bond qualifies when both ends are expandable, or when it crosses a repeating unit
            // and one end is.
            if ((expandable1 && expandable2) ||
                    (repunit != null && (expandable1 || expandable2))) {

                int atno1 = atom1.getAtno();
                int atno2 = atom2.getAtno();
                MolAtom[] link1Atoms = getLinksIncludingLigand(atom1, atom2);
                int minrep1 = atom1.getMinRepetitions();
                int maxrep1 = atom1.getMaxRepetitions();
                MolAtom[] link2Atoms = getLinksIncludingLigand(atom2, atom1);
                int minrep2 = atom2.getMinRepetitions();
                int maxrep2 = atom2.getMaxRepetitions();

                // An end needs an attachment point when it has atomic number 134 or is a link node
                // whose outer atoms include the other end; an atom with atomic number 128 next to
                // such an end needs one too.
                boolean attach1 = (atno1 == 134) || (link1Atoms != null);
                boolean attach2 = (atno2 == 134) || (link2Atoms != null);
                if (attach1 && atno2 == 128) {
                    attach2 = true;
                } else if (attach2 && atno1 == 128) {
                    attach1 = true;
                }
                // Crossing bonds of a repeating unit are always split.
                if ((attach1 && attach2) || repunit != null) {
                    MolAtom helper = createHelperAtom();
                    mol.add(helper);
                    setID(helper, -1 * mol.indexOf(helper));

                    MolBond[] head = null;
                    MolBond[] tail = null;
                    if (repunit != null) {
                        head = repunit.getHeadCrossingBonds();
                        tail = repunit.getTailCrossingBonds();
                        // The helper joins the repeating unit when the expandable end is inside
                        // it.
                        if ((expandable1 && repunit.hasAtom(atom1)) ||
                                (expandable2 && repunit.hasAtom(atom2))) {
                            repunit.add(helper);
                        }
                    }
                    RepeatingUnitSgroup mrepunit = mbond2repunit.get(bond);
                    if (mrepunit != null) {
                        mrepunit.add(helper);
                    }

                    splitBond(mol, bond, helper);

                    // Splitting changed the link node's ligands, so its outer-atom positions and
                    // repetition range are set again.
                    if (link1Atoms != null) {
                        updateLinkNode(atom1, helper, link1Atoms, minrep1, maxrep1);
                    }
                    if (link2Atoms != null) {
                        updateLinkNode(atom2, helper, link2Atoms, minrep2, maxrep2);
                    }
                    if (repunit != null) {
                        updateRepeatingUnit(repunit, helper, bond, head, tail);
                        // When both ends are expandable, the half on the end outside the unit is
                        // split next, treated as a crossing bond of the same unit.
                        if (expandable1 && expandable2) {
                            nextBond = repunit.hasAtom(atom1) ?
                                    atom2.getBondTo(helper) :
                                    atom1.getBondTo(helper);
                        }
                    }
                    // Only construction passes a list.
                    if (helperAtomList != null) {
                        helperAtomList.add(helper);  // for being removed later
                    }
                }
            }
        }
    }

    private void removeHelperAtoms(ArrayList<MolAtom> helperAtomList) {
        int[] tmpParents = parentIDArray.toArray();
        int[] tmpGroups = groupArray.toArray();
        ArrayList<MolAtom> list1 = new ArrayList<MolAtom>();
        ArrayList<MolAtom> list2 = new ArrayList<MolAtom>();
        for (int i = helperAtomList.size() - 1; i >= 0; i--) {
            MolAtom atom = helperAtomList.get(i);
            removeHelperAtom(atom, list1, list2, tmpParents, tmpGroups);
        }
    }

    private void removeHelperAtom(MolAtom atom,
                                  ArrayList<MolAtom> list1, ArrayList<MolAtom> list2,
                                  int[] tmpParents, int[] tmpGroups) {
        // Removes one helper and joins its set-1 neighbours to its set-2 neighbours with clones of
        // its first bond, each pair once; a helper whose side 1 now has two copies and side 2
        // three gets six bonds.
        if (indexOf(atom) == -1) {
            return; // atom has been removed
        }
        MolBond bond = atom.getBond(0);

        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            MolBond bondj = atom.getBond(j);
            MolAtom ligandj = atom.getLigand(j);
            int set = bondj.getSetSeq();
            if (set == 0) { // see expandLinkNode()
                if (j == 0) {
                    // Linker bonds have set 0; their set is the complement of the other bond's, so
                    // a partner in set 1 gives 2.
                    set = 3 - atom.getBond(1).getSetSeq();
                } else {
                    set = 3 - atom.getBond(0).getSetSeq();
                }
            }
            assert (set == 1 || set == 2);
            if (set == 1) {
                list1.add(ligandj);
            } else if (set == 2) {
                list2.add(ligandj);
            } else {
                System.err.println("removeHelperAtoms() - panic: illegal bond set: " + set);
            }
        }
        // The first bond is kept as the template for the clones below.
        isolate(atom);
        bond.setSetSeq(0); // see expandLinkNode()

        int size1 = list1.size();
        int size2 = list2.size();
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        for (int j1 = 0; j1 < size1; j1++) {
            atom1 = list1.get(j1);
            for (int j2 = 0; j2 < size2; j2++) {
                atom2 = list2.get(j2);
                add(bond.cloneBond(atom1, atom2));
            }
        }
        // The lists are reused across calls and emptied for the next helper.
        list1.clear();
        list2.clear();
    }

    private void removeHelperAtoms(Molecule mol) {
        // Only RgMolecule copies had helpers added, in the root and in every member.
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;
            removeHelperAtoms0(rgm.getRoot());
            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    removeHelperAtoms0(rgm.getRgroupMember(i, j));
                }
            }
        }
    }

    private void removeHelperAtoms0(Molecule mol) {
        // Scans from the end because each removal may change the indices after it.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (isHelperAtom(atom)) {
                removeHelperAtom(mol, atom);
            }
        }
    }

    private void removeHelperAtom(Molecule mol, MolAtom atom) {
        if (mol.indexOf(atom) == -1) {
            return; // atom has been removed
        }
        // Restores the single bond that the helper split.
        unsplitBond(mol, atom);
    }

    private static MolAtom[] getLinksIncludingLigand(MolAtom atom, MolAtom ligand) {
        // Returns both outer atoms of a link node when ligand is one of them, otherwise null.
        if (atom.isLinkNode()) {
            MolAtom link1 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
            MolAtom link2 = atom.getLigand(atom.getLinkNodeOuterAtom(1));
            if (link1 == ligand || link2 == ligand) {
                return new MolAtom[]{link1, link2};
            }
        }
        return null;
    }

    private static void updateLinkNode(MolAtom atom, MolAtom link,
                                       MolAtom[] oldLinks, int minrep, int maxrep) {
        // After a helper replaced a neighbour, finds the positions of the two old outer atoms
        // again; the one no longer found takes the helper's position, and the repetition range is
        // set back.
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        int linkIndex = -1;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand == oldLinks[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if (ligand == oldLinks[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            } else if (ligand == link) {
                linkIndex = i;
            }
        }

        if (atom.getLinkNodeOuterAtom(0) == -1) {
            atom.setLinkNodeOuterAtom(0, linkIndex);
        } else if (atom.getLinkNodeOuterAtom(1) == -1) {
            atom.setLinkNodeOuterAtom(1, linkIndex);
        }
        atom.setMinRepetitions(minrep);
        atom.setMaxRepetitions(maxrep);
    }

    private static void updateRepeatingUnit(
            RepeatingUnitSgroup repunit, MolAtom helper, MolBond xbond,
            MolBond[] head, MolBond[] tail) {
        // Replaces xbond in the head list, or else in the tail list, with the half bond from the
        // helper to the end inside the unit.
        MolAtom atom1 = xbond.getAtom1();
        MolAtom atom2 = xbond.getAtom2();
        if (head != null) {
            for (int i = 0; i < head.length; i++) {
                if (head[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        head[i] = atom1.getBondTo(helper);
                    } else {
                        head[i] = atom2.getBondTo(helper);
                    }
                    repunit.setHeadCrossingBonds(head);
                    return;
                }
            }
        }
        if (tail != null) {
            for (int i = 0; i < tail.length; i++) {
                if (tail[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        tail[i] = atom1.getBondTo(helper);
                    } else {
                        tail[i] = atom2.getBondTo(helper);
                    }
                    repunit.setTailCrossingBonds(tail);
                    return;
                }
            }
        }
    }

    // special MoleculeGraph API

    /*
     * The internal ID of the atom at the given index. The ID is kept while the
     * atom is moved during the expansion.
     */
    public final int getID(int i) {

        // fall back to the atom property if the ID array is not available
        if (atomIds == null) {
            return getID(getAtom(i));
        }
        return atomIds[i];
    }

    /*
     * Test compatibility of atoms.
     */
    public boolean isCompatible(int i1, int i2) {
        // Two atoms are compatible when their ID chains leave their lowest common ancestor through
        // the same group, so both belong to one choice.
        return isCompatibleByID(getID(i1), getID(i2));
    }

    /*
     * Test compatibility of atoms based on their IDs.
     */
    public boolean isCompatibleByID(int id1, int id2) {
        return isCompatibleByID0(id1, id2, groups, parentIDs);
    }

    static boolean isCompatibleByID0(int id1, int id2, int[] groups, int[] parentIDs) {
        // Climbs the higher ID each step, relying on a parent having a smaller ID than its
        // children; c1 and c2 end as the last IDs below the meeting point. For example, 12 and 15
        // with parent 4 and groups 2 and 3 meet at 4 with different groups and give false; two
        // root atoms meet at -1 with group -1 and are compatible.
        int r1 = id1;
        int r2 = id2;
        int c1 = r1;
        int c2 = r2;

        // Multibond copies remember the partner ID from the first group below -1 met while
        // climbing.
        int bid1 = (groups[c1] < -1) ? getBondAtomID(groups[c1]) : -1;
        int bid2 = (groups[c2] < -1) ? getBondAtomID(groups[c2]) : -1;
        while (r1 != r2) {
            if (r1 < r2) {
                c2 = r2;
                r2 = parentIDs[r2];
                if (bid2 == -1 && groups[c2] < -1) {
                    bid2 = getBondAtomID(groups[c2]);
                }
            } else {
                c1 = r1;
                r1 = parentIDs[r1];
                if (bid1 == -1 && groups[c1] < -1) {
                    bid1 = getBondAtomID(groups[c1]);
                }
            }
        }
        if (groups[c1] == groups[c2]) {
            r1 = (bid1 == -1) ? id1 : bid1;
            r2 = (bid2 == -1) ? id2 : bid2;
            // With matching groups and a partner recorded, the partners themselves must be
            // compatible, tested recursively.
            if (r1 != id1 || r2 != id2) {
                return isCompatibleByID0(r1, r2, groups, parentIDs);
            }
        }
        return groups[c1] == groups[c2];
    }

    public int getParentID(int i) {
        return getParentIDByID(getID(i));
    }

    public int getParentIDByID(int id) {
        return parentIDs[id];
    }

    public int getGroup(int i) {
        return getGroupByID(getID(i));
    }

    public int getGroupByID(int id) {
        return groups[id];
    }

    public int getOrigAtomIndex(int i) {
        // The converted index is sent through the converter's map to the index in the molecule
        // given to setMolecule.
        return homologyConverter.getMap()[getHomologyConvertedIndex(i)];
    }

    public int getOrigAtomIndexByID(int id) {
        int convIndex = getHomologyConvertedIndexByID0(id);
        // A negative converted index gives -1.
        return convIndex < 0 ? -1 : homologyConverter.getMap()[convIndex];
    }

    public int getHomologyConvertedIndex(int i) {
        return getHomologyConvertedIndexByID0(getID(i));
    }

    public int getHomologyConvertedIndexByID0(int id) {
        int uid = unionIDs[id];
        if (uid >= origUnionAtomCount) { // sgroup-atom
            // A marker maps to the first atom of its sgroup in the converted union.
            int sgindex = uid - origUnionAtomCount;
            MolAtom sgatom = origSgroups[sgindex].getAtom(0);
            uid = homologyConvMarkushUnion.indexOf(sgatom);
        }
        return uid;
    }

    /*
     * Get the ID of the root ancestor of the atom at the given Supergraph index.
     */
    public int getRootAtomIndex(int i) {
        return getRootAtomIndexByID(getID(i));
    }

    /*
     * Get the ID of the root ancestor of the given Supergraph atom ID.
     */
    public int getRootAtomIndexByID(int id) {
        // Climbs to the last ID before -1 and returns that root ID.
        int r = id;
        int c = r;
        while ((r = parentIDs[r]) != -1) {
            c = r;
        }
        return c;
    }

    private MolAtom getOrigAtom(MolAtom atom) {
        // Source union atom of a supergraph atom, reached through its ID and union ID.
        return homologyConvMarkushUnion.getAtom(unionIDs[getID(atom)]);
    }

    private MolBond getOrigBond(MolBond bond) {
        return getOrigAtom(bond.getAtom1()).getBondTo(
                getOrigAtom(bond.getAtom2()));
    }

    /*
     * Build graph walk.
     */
    public int[] getGraphUnionWalk(int i) {
        return getGraphUnionWalkByID(getID(i));
    }

    /*
     * Build graph walk.
     */
    public int[] getGraphUnionWalkByID(int id) {
        // Lists union IDs from the root down to the atom, skipping markers. For example, IDs 20,
        // 7, 2 with union IDs 15, 41 and 3 and 40 union atoms give [3, 15], since 41 is a marker.
        int r = id;

        // sgroup markers are skipped
        IntVector walk = new IntVector();
        walk.add(unionIDs[r]);
        while ((r = parentIDs[r]) != -1) {
            if (isSgroupMarkerID(r)) {
                continue;
            }
            walk.add(unionIDs[r]);
        }
        // Collected from the atom upward, so reversed to start at the root.
        walk.reverse();
        return walk.toArray();
    }


    private boolean isSgroupMarkerID(int id) {
        return unionIDs[id] >= origUnionAtomCount;
    }

    private boolean isExpandable(MolAtom atom) {
        // Repeating unit markers count as expandable besides what the helper reports.
        return expansionHelper.isExpandable(atom) || isRepeatingUnitMarker(atom);
    }

    private boolean isExpandable(MolBond bond) {
        return expansionHelper.isExpandable(bond);
    }


    private static void setUnionID(MolAtom atom, int id) {
        atom.putProperty(SG_UNION_ATOMID, id);
    }

    private static int getUnionID(MolAtom atom) {
        return atom.containsPropertyKey(SG_UNION_ATOMID) ?
                (Integer) atom.getProperty(SG_UNION_ATOMID) : -1;
    }

    private int setID(MolAtom atom) {
        // Returns the ID given and advances the counter.
        atom.putProperty(SG_ATOMID, nextID);
        return nextID++;
    }

    private static void setID(MolAtom atom, int id) {
        atom.putProperty(SG_ATOMID, id);
    }

    protected static int getID(MolAtom atom) {
        return atom.containsPropertyKey(SG_ATOMID) ?
                (Integer) atom.getProperty(SG_ATOMID) : -1;
    }

    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    private static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    private void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
        ExpansionUtil.splitBond(mol, bond, middle, sgBaseRgMol);
    }

    private void unsplitBond(Molecule mol, MolAtom middle) {
        ExpansionUtil.unsplitBond(mol, middle, sgBaseRgMol);
    }

    private void copyBonds(MolAtom atom, MolAtom a) {
        copyBonds(atom, new MolAtom[]{a});
    }

    private void copyBonds(MolAtom atom, MolAtom[] a) {
        // Every bond of atom is cloned onto each copy not already bonded to that ligand; clones of
        // expandable bonds are queued while bond expansion runs, so their alternatives are made
        // too.
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = atom.getLigand(j);

            boolean expandable = isExpandable(bond);
            for (int i = 0; i < a.length; i++) {
                if (!a[i].isBoundTo(ligand)) {
                    MolBond bondi = bond.cloneBond(a[i], ligand);
                    add(bondi);
                    if (expandable && bondStack != null) {
                        bondStack.push(bondi);
                    }
                }
            }
        }
    }

    // overridden or new MoleculeGraph API
    public int getValence(int i) {
        // Valence comes from the source atom: its explicit valence property when set,
        // AMBIGUOUS_VALENCE when it has alternatives, otherwise its computed valence.
        MolAtom atom =
                homologyConvMarkushUnion.getAtom(getHomologyConvertedIndex(i));
        int v = atom.getValenceProp();
        if (v != -1) {
            return v;
        }
        return hasAmbiguousValence(atom, homologyConvMarkush) ? AMBIGUOUS_VALENCE :
                atom.getValence();
    }

    private static boolean hasAmbiguousValence(MolAtom atom, Molecule mol) {
        if (atom.getAtno() == 128) { // AtomList atom
            return true;
        }

        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            int bondType = atom.getBond(i).getType();
            // Bond types outside 1 to 4 count as ambiguous, as does membership in any multicenter
            // group.
            if (bondType < 1 || bondType > 4) {
                return true;
            }
        }
        if (ExpansionUtil.getMulticenterSgroups(mol, atom).length > 0) {
            return true;
        }
        return false;
    }

    public int getParity(int i) {
        // Stereo queries are answered on the source atom in the converted union.
        return homologyConvMarkushUnion.getParity(
                getHomologyConvertedIndex(i));
    }

    public int getLocalParity(int i) {
        return homologyConvMarkushUnion.getLocalParity(
                getHomologyConvertedIndex(i));
    }

    public int getChirality(int i) {
        return homologyConvMarkushUnion.getChirality(
                getHomologyConvertedIndex(i));
    }

    @Override
    public boolean isAbsStereo() {
        // The absolute stereo flag lives on the converted Markush.
        return homologyConvMarkush.isAbsStereo();
    }

    @Override
    public void setAbsStereo(boolean c) {
        homologyConvMarkush.setAbsStereo(c);
    }

    @Override
    public void valenceCheck() {
        // Valence checks run on the converted Markush, with atoms mapped to their sources.
        homologyConvMarkush.valenceCheck();
    }

    public void valenceCheck(Vector<MolAtom> v) {
        homologyConvMarkush.valenceCheck(getOrigAtoms(v));
    }

    public void qpropCheck(Vector<MolAtom> v) {
        homologyConvMarkush.qpropCheck(getOrigAtoms(v));
    }

    private Vector<MolAtom> getOrigAtoms(Vector<MolAtom> v) {
        // null passes through as null.
        if (v == null) {
            return null;
        }
        int size = v.size();
        Vector<MolAtom> w = new Vector<MolAtom>(size);
        for (int i = 0; i < size; i++) {
            MolAtom atom = v.get(i);
            w.add(getOrigAtom(atom));
        }
        return w;
    }

    public int getStereo2(int i1, int i2, int i3, int i4) {
        return getStereo2ByID(getID(i1), getID(i2), getID(i3), getID(i4));
    }

    public int getStereo2ByID(int id1, int id2, int id3, int id4) {
        // Tries position combinations from the four atoms' union walks and answers with the first
        // whose four source atoms form a bonded chain; -1 when none does.
        int[][] origatoms = new int[4][];
        origatoms[0] = getGraphUnionWalkByID(id1);
        origatoms[1] = getGraphUnionWalkByID(id2);
        origatoms[2] = getGraphUnionWalkByID(id3);
        origatoms[3] = getGraphUnionWalkByID(id4);
        BackTrack bt = new BackTrack(origatoms);
        while (bt.hasMoreElements()) {
            int[] oi = bt.nextElement();
            if (inDihedral(oi, origatoms)) {
                return homologyConvMarkushUnion.getStereo2(
                        origatoms[0][oi[0]], origatoms[1][oi[1]],
                        origatoms[2][oi[2]], origatoms[3][oi[3]]);
            }
        }
        return -1;
    }

    private boolean inDihedral(int[] oi, int[][] origatoms) {
        // Three bond-table lookups test the chain a1-a2, a2-a3, a3-a4.
        BondTable btab = homologyConvMarkushUnion.getBondTable();
        int a1 = origatoms[0][oi[0]];
        int a2 = origatoms[1][oi[1]];
        int a3 = origatoms[2][oi[2]];
        int a4 = origatoms[3][oi[3]];
        return btab.getBondIndex(a1, a2) != -1 &&
                btab.getBondIndex(a2, a3) != -1 &&
                btab.getBondIndex(a3, a4) != -1;
    }

    public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
        return homologyConvMarkushUnion.getStereo2(
                getOrigAtom(a1), getHomologyConvertedIndex(i2),
                getHomologyConvertedIndex(i3), getOrigAtom(a4));
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return homologyConvMarkushUnion.getStereo2(
                getOrigBond(b), getOrigAtom(a1), getOrigAtom(a4));
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        return homologyConvMarkushUnion.getStereo2(
                getOrigBond(b), getOrigAtom(a1), getOrigAtom(a4), grcheck);
    }

    public int getStereo2(MolBond b) {
        return homologyConvMarkushUnion.getStereo2(getOrigBond(b));
    }

    public boolean canBeCT(int i2, int i3) {
        return homologyConvMarkushUnion.canBeCT(getHomologyConvertedIndex(i2),
                getHomologyConvertedIndex(i3));
    }

    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        return homologyConvMarkushUnion.canBeCT(getHomologyConvertedIndex(i2),
                getHomologyConvertedIndex(i3), grcheck);
    }

    public boolean isRingBond(int idx) {
        // The source bond of this graph's bond is located in the converted union and tested there.
        return homologyConvMarkushUnion.isRingBond(
                homologyConvMarkushUnion.indexOf(getOrigBond(getBond(idx))));
    }

    public void clonecopy(MoleculeGraph g) {
        // Shares the source structures and converter with the target and gives it its own copies
        // of the ID and navigation arrays; the aromaticity caches are shared.
        super.clonecopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph) g;
            s.sgBaseMol = sgBaseMol;
            s.sgBaseRgMol = sgBaseRgMol;

            s.origMarkush = origMarkush;
            s.sgBaseOrigUnion = sgBaseOrigUnion;
            s.origUnionAtomCount = origUnionAtomCount;
            s.origSgroups = origSgroups;

            s.homologyConverter = homologyConverter;
            s.homologyConvMarkush = homologyConvMarkush;
            s.homologyConvMarkushUnion = homologyConvMarkushUnion;

            if (parentIDs != null) {
                s.parentIDs = new int[parentIDs.length];
                s.groups = new int[groups.length];
                s.unionIDs = new int[unionIDs.length];

                s.firstChildIDs = new int[firstChildIDs.length];
                s.nextSiblingIDs = new int[nextSiblingIDs.length];
                s.atomIds = new int[atomIds.length];

                System.arraycopy(parentIDs, 0, s.parentIDs, 0, parentIDs.length);
                System.arraycopy(groups, 0, s.groups, 0, groups.length);
                System.arraycopy(unionIDs, 0, s.unionIDs, 0, unionIDs.length);

                System.arraycopy(firstChildIDs, 0, s.firstChildIDs, 0, firstChildIDs.length);
                System.arraycopy(nextSiblingIDs, 0, s.nextSiblingIDs, 0, nextSiblingIDs.length);
                System.arraycopy(atomIds, 0, s.atomIds, 0, atomIds.length);

                s.hasAAInfo = hasAAInfo;
                s.isAAAtom = isAAAtom;
                s.isAABond = isAABond;
            } else {
                s.parentIDs = null;
                s.groups = null;
                s.unionIDs = null;

                s.firstChildIDs = null;
                s.nextSiblingIDs = null;
                s.atomIds = null;

                s.hasAAInfo = HAS_AA_UNKNOWN;
                s.isAAAtom = null;
                s.isAABond = null;
            }
        }
    }

    public void clonelesscopy(MoleculeGraph g) {
        // Shares the three ID arrays without copying and leaves the navigation tables as they are.
        super.clonelesscopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph) g;
            s.parentIDs = parentIDs;
            s.groups = groups;
            s.unionIDs = unionIDs;
        }
    }

    public Molecule cloneMolecule() {
        // The new Supergraph is filled by clonecopy, so it shares source structures and has its
        // own ID arrays.
        Supergraph m = new Supergraph();
        clonecopy(m);
        return m;
    }

    public MoleculeGraph newInstance() {
        Supergraph m = new Supergraph();
        makeItSimilar(m);
        return m;
    }

    /**
     * Tests whether the atom descends from an atom having an ambiguous aromatic ring marker.
     *
     * @param a atom index in supergraph
     * @return true if the atom is ambiguously aromatic
     */
    public final boolean isAmbiguousAromaticAtom(int a) {

        // With caches, reads the array; while unknown, an atom is ambiguous if any non-marker
        // union atom on its walk has an ambiguous aromatic ring marker.
        if (hasAAInfo == HAS_AA_TRUE) {
            return isAAAtom[a];
        } else if (hasAAInfo == HAS_AA_UNKNOWN) {
            int[] graphUnionWalk = getGraphUnionWalk(a);
            for (int i = 0; i < graphUnionWalk.length; i++) {
                if (graphUnionWalk[i] < origUnionAtomCount) {
                    MolAtom ma = homologyConvMarkushUnion.getAtom(graphUnionWalk[i]);
                    if (AromUtil.hasAmbigAromRingMarker(ma))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Tests whether the bond between the given atoms is ambiguously aromatic.
     *
     * @param a1 atom index in supergraph
     * @param a2 atom index in supergraph
     * @return true if the bond between a1 and a2 is ambiguously aromatic
     */

    public final boolean isAmbiguousAromaticBond(int a1, int a2) {

        boolean r = false;
        switch (hasAAInfo) {

            case HAS_AA_UNKNOWN:
                // Unknown state: both atoms must be ambiguous before source atoms are searched.
                if (!(isAmbiguousAromaticAtom(a1) && isAmbiguousAromaticAtom(a2))) r = false;
                else r = isAmbiguousAromaticBond0(a1, a2);
                break;

            case HAS_AA_TRUE:
                // Cached state: the two atoms are expected to be bonded.
                MolAtom ma1 = getAtom(a1);
                MolAtom ma2 = getAtom(a2);
                int bIndex = indexOf(ma1.getBondTo(ma2));
                r = isAABond[bIndex];
                break;

            case HAS_AA_FALSE:
                r = false;
        }
        return r;
    }

    /**
     * Utility for isAmbiguousAromaticBond(int,int)
     *
     * @param a1 atom index in supergraph
     * @param a2 atom index in supergraph
     * @return true if the connected original atoms of a1 and a2 have a common ambiguous aromatic ring marker
     */
    private final boolean isAmbiguousAromaticBond0(int a1, int a2) {
        // Finds a bonded pair of source atoms on the two walks and checks whether they share a
        // ring marker; false when no pair is bonded.
        int[] origConnAtoms = getOrigConnectedAtoms(a1, a2);
        if (origConnAtoms == null) return false;

        MolAtom ma1 = homologyConvMarkushUnion.getAtom(origConnAtoms[0]);
        MolAtom ma2 = homologyConvMarkushUnion.getAtom(origConnAtoms[1]);
        return AromUtil.haveCommonAmbigAromRingMarker(ma1, ma2);
    }

    /**
     * Tests whether the given bond is ambiguously aromatic.
     *
     * @param b bond of this supergraph
     * @return true if the bond is ambiguously aromatic
     */
    public final boolean isAmbiguousAromaticBond(MolBond b) {

        boolean r = false;
        switch (hasAAInfo) {

            case HAS_AA_UNKNOWN:
                int a1 = indexOf(b.getAtom1());
                int a2 = indexOf(b.getAtom2());
                r = isAmbiguousAromaticBond(a1, a2);
                break;

            case HAS_AA_TRUE:
                int bIndex = indexOf(b);
                r = isAABond[bIndex];
                break;

            case HAS_AA_FALSE:
                r = false;
        }
        return r;
    }

    /**
     * Tests whether the bond at the given index is ambiguously aromatic.
     *
     * @param bIndex bond index in supergraph
     * @return true if the bond is ambiguously aromatic
     */
    public final boolean isAmbiguousAromaticBond(int bIndex) {

        boolean r = false;
        switch (hasAAInfo) {

            case HAS_AA_UNKNOWN:
                MolBond b = getBond(bIndex);
                int a1 = indexOf(b.getAtom1());
                int a2 = indexOf(b.getAtom2());
                r = isAmbiguousAromaticBond(a1, a2);
                break;

            case HAS_AA_TRUE:
                r = isAABond[bIndex];
                break;

            case HAS_AA_FALSE:
                r = false;
        }
        return r;
    }

    /**
     * Aromaticity aware, logical Markush relation of the a1-a2-a3 atom path.
     *
     * @param ma_a1 MolAtom ma_a1 (must be connected to a2)
     * @param ma_a2 MolAtom ma_a2 (must be connected to a1 and a3)
     * @param ma_a3 MolAtom ma_a3 (must be connected to a2)
     * @param b12   real bond connecting a1 and a2 atoms
     * @param b23   real bond connecting a2 and a3 atoms
     * @return 0 : b23 is not ambiguously aromatic, it is aromatic, or no common ring context is found <br>
     *         1 : b12 is not ambiguously aromatic, b12 is aromatic with restricted set, or the ring marker sets of
     *             a1 and a2 are not in containment <br>
     *         2 : the ring marker sets of a1 and a2 are equal <br>
     *         3 : the ring marker set of a1 is contained in that of a2 <br>
     *         4 : the ring marker set of a2 is contained in that of a1
     */

    public int getLogicalAromaticity(MolAtom ma_a1, MolAtom ma_a2, MolAtom ma_a3, MolBond b12, MolBond b23) {
        // 0 unless b23 is ambiguous and not of type 4.
        if (!isAmbiguousAromaticBond(b23)) return 0;
        if (b23.getType() == 4) return 0;

        if (!isAmbiguousAromaticBond(b12)) return 1;

        // An ambiguous b12 of type 4 only continues with set sequence 63.
        if (b12.getType() == 4) {
            if (b12.getSetSeq() != 63) {
                return 1;
            }
        }

        int a1 = indexOf(ma_a1);
        int a2 = indexOf(ma_a2);
        int a3 = indexOf(ma_a3);

        int[] origConnAtoms12 = getOrigConnectedAtoms(a1, a2);
        int[] origConnAtoms23 = getOrigConnectedAtoms(a2, a3);

        // No bonded source pair for either bond gives 0.
        if (origConnAtoms12 == null || origConnAtoms23 == null) return 0;

        MolAtom ma1 = homologyConvMarkushUnion.getAtom(origConnAtoms12[0]);
        MolAtom ma2 = homologyConvMarkushUnion.getAtom(origConnAtoms12[1]);

        // the middle atom of both pairs must be the same original atom
        if (ma2 != homologyConvMarkushUnion.getAtom(origConnAtoms23[0])) return 0;
        MolAtom ma3 = homologyConvMarkushUnion.getAtom(origConnAtoms23[1]);

        // For example, markers {A} on a1 and {A, B} on a2 mean a1's set lies in a2's, returning 3.
        Set<String> m1 = AromUtil.getAmbigAromRingMarkers(ma1);
        Set<String> m2 = AromUtil.getAmbigAromRingMarkers(ma2);
        if ((m1.isEmpty()) || (m2.isEmpty()) || !AromUtil.hasAmbigAromRingMarker(ma3)) {
            return 0;
        }

        boolean s1Cs2 = m2.containsAll(m1);
        boolean s2Cs1 = m1.containsAll(m2);
        if (s1Cs2 && s2Cs1) return 2;
        if (s1Cs2) return 3;
        if (s2Cs1) return 4;

        // no containment between sets
        return 1;
    }

    /**
     * Finds a connected pair of original atoms along the graph union walks of the given atoms.
     *
     * @param a1 atom index in supergraph
     * @param a2 atom index in supergraph
     * @return the connected original atom indices or null if none
     */

    public int[] getOrigConnectedAtoms(int a1, int a2) {

        // Tries the walk position pairs BackTrack produces and returns the first bonded pair of
        // union atoms, or null.
        int[] guw1 = getGraphUnionWalk(a1);
        int[] guw2 = getGraphUnionWalk(a2);
        int[][] walks = new int[][]{guw1, guw2};
        BackTrack bt = new BackTrack(walks);

        while (bt.hasMoreElements()) {
            int[] idx = bt.nextElement();
            int aa1 = walks[0][idx[0]];
            int aa2 = walks[1][idx[1]];
            if (isConnectedInUnion(aa1, aa2)) return new int[]{aa1, aa2};
        }
        return null;
    }

    /**
     * Tests whether two original atoms are bound in the union graph;
     * an atom is considered connected to itself if it is a link node.
     *
     * @param i first original atom index
     * @param i1 second original atom index
     * @return true if the atoms are connected
     */
    private boolean isConnectedInUnion(int i, int i1) {
        // Marker IDs are never connected; an atom is connected to itself only when it is a link
        // node.
        if (i >= origUnionAtomCount || i1 >= origUnionAtomCount) return false;
        if (i == i1) return homologyConvMarkushUnion.getAtom(i).isLinkNode();

        MolAtom ma1 = homologyConvMarkushUnion.getAtom(i);
        MolAtom ma2 = homologyConvMarkushUnion.getAtom(i1);
        return ma1.isBoundTo(ma2);
    }


    protected void isolate(MolAtom node) {
        MolAtom atom = node;
        // Removes the atom from its multicenter groups before the base isolate.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }
        super.isolate(node);
    }

    private void isolate(MulticenterSgroup m) {
        // Members are read before the group is ungrouped, then each is isolated.
        MolAtom[] atoms = m.getAtomArray();
        m.setCentralAtom(null);
        ungroupSgroup(m);
        for (int i = 0; i < atoms.length; i++) {
            isolate(atoms[i]);
        }
    }

    /**
     * Determine whether the Molecule given contains any Markush feature (Supergraph instances always do).
     *
     * @param m the molecule to be checked
     * @return true if the given molecule is Markush (Supergraph), false otherwise
     */
    public static boolean isMarkushMolecule(Molecule m) {
        return containsMarkushFeatures(m);
    }

    /**
     * Test whether the molecule has any Markush query feature
     *
     * @param m the molecule to be checked
     * @return true if at least one markush query feature is found, false otherwise
     */
    public static boolean containsMarkushFeatures(Molecule m) {
        // A Supergraph always counts as Markush.
        if (m instanceof Supergraph) {
            return true;
        }

        return ExpansionUtil.isMarkushMolecule(m) || SearchUtil.hasMarkushQueryAtom(m);
    }

    /**
     *
     * Test whether a Supergraph can be created from the query molecule
     *
     * @param m the molecule to be checked
     * @return true if Supergraph can be created from the molecule, false otherwise.
     *
     */
    public static boolean canSupergraphCreated(Molecule m) {
        return errorInSupergraphRepresentation(m) == null;
    }

    /**
     * Returns an error message describing why the supergraph representation of the query molecule is not possible.
     *
     * @param m the query to be analysed
     * @return an error message describing why the supergraph representation is not possible or {@code null} if supergraph
     *         creation is valid
     */
    public static String errorInSupergraphRepresentation(Molecule m) {
        String ret = null;

        // Checks the R-group root and every member first, returning the first message found.
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            ret = errorInSupergraphRepresentation(rg.getRoot());
            if (ret != null)
                return ret;

            int rgroupCount = rg.getRgroupCount();
            for (int i = 0; i < rgroupCount; i++) {
                int rgroupMemberCount = rg.getRgroupMemberCount(i);
                for (int j = 0; j < rgroupMemberCount; j++) {
                    ret = errorInSupergraphRepresentation(rg.getRgroupMember(i, j));
                    if (ret != null)
                        return ret;
                }
            }
        }


        // Atoms with atomic number 129, 131 or 132 are reported with the messages given here.
        for (int i = 0, atomCount = m.getAtomCount(); i < atomCount; i++) {
            MolAtom ma = m.getAtom(i);
            int at = ma.getAtno();
            switch (at) {
                case 129:
                    ret = "NOT list";
                    break;
                case 131:
                    ret = "Any atom";
                    break;
                case 132:
                    ret = "Hetero atom";
                    break;
            }

            if (ret != null)
                return ret;
        }

        // Otherwise ExpansionCounter's message decides, null meaning the structure is
        // representable.
        return ExpansionCounter.getMarkushErrorMessage(m);
    }


    /**
     * Returns the bond table matrix; allowed only if no Markush feature is expanded.
     */
    @Deprecated
    public int[][] getBtab() {
        // Allowed only when no ID has a parent, apart from IDs introduced by homology conversion.
        if (allAtomsAreInRoot(false)) {
            return getBondTable().getMatrixArray();
        } else {
            throw new IllegalArgumentException("btab creation not allowed for supergraph targets");
        }
    }

    public int[][] getCtab() {
        if (allAtomsAreInRoot(false)) {
            return super.getCtab();
        } else {
            throw new IllegalArgumentException("ctab creation not allowed for supergraph targets");
        }
    }

    public int[][] createBHtab() {
        if (allAtomsAreInRoot(false)) {
            return super.createBHtab();
        } else {
            throw new IllegalArgumentException("bhtab creation not allowed for supergraph targets");
        }
    }

    public int[][] createCHtab() {
        if (allAtomsAreInRoot(false)) {
            return super.createCHtab();
        } else {
            throw new IllegalArgumentException("chtab creation not allowed for supergraph targets");
        }
    }

    private boolean allAtomsAreInRoot(boolean checkConvertedHomologies) {
        // An ID blocks the result when it has a parent and either converted homologies count or
        // the converter maps its index to itself.
        for (int id = 0; id < parentIDs.length; id++) {
            int parentID = parentIDs[id];
            if (parentID != -1 && (checkConvertedHomologies || getOrigAtomIndexByID(id) == getHomologyConvertedIndexByID0(id))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flag indicates whether the supergraph represents an expanded feature-rich molecule.
     *
     * @param checkConvertedHomologies whether expanded homology atoms count as Markush features
     * @return true if the supergraph represents a molecule into which some Markush feature is expanded, false otherwise
     */
    public boolean hasExpandedMarkushFeature(boolean checkConvertedHomologies) {
        // With true, children produced by homology conversion count as expanded features too.
        return !allAtomsAreInRoot(checkConvertedHomologies);
    }

    /**
     * Get the original Markush molecule
     *
     * @return the original Markush molecule
     */
    public Molecule getOrigMarkush() {
        return origMarkush;
    }

    /**
     * Gets the Markush union index of the given atom index. The Markush union index is the atom index in the Markush molecule
     * before it was expanded to a supergraph.
     *
     * @param index the atom index
     * @return the Markush union index
     *
     */
    public int getMarkushUnionIndex(int index) {
        return getMarkushUnionIndex(getAtom(index));
    }

    /**
     * Gets the Markush union index of the given atom.
     *
     * @param atom the atom of this supergraph
     * @return the Markush union index
     * @see #getMarkushUnionIndex(int)
     */
    public int getMarkushUnionIndex(MolAtom atom) {
        // Goes from ID to the index in the caller's molecule through the converter map and the
        // ORIG_ATOM_INDEX property; -1 when the property is missing.
        int markushIndex = getOrigAtomIndexByID(getID(atom));
        Object indexProp = homologyConvMarkush.getAtom(markushIndex).getProperty(ORIG_ATOM_INDEX);
        return indexProp instanceof Integer ? (Integer) indexProp : -1;
    }

    private ExpansionRecord createRgroupExpansionRecord(MolAtom atom, int rgindex, int memberIndex) {
        // Record kind numbers used by these builders: R-group member 6, link node 3, repeating
        // unit 5, atom list 1, bond list 2, multibond 4.
        return new ExpansionRecord(6, getMarkushUnionIndex(atom), rgindex, memberIndex);
    }

    private ExpansionRecord createLinkNodeExpansionRecord(MolAtom atom, int repetitions) {
        return new ExpansionRecord(3, getMarkushUnionIndex(atom), repetitions);
    }

    private ExpansionRecord createRepeatingUnitExpansionRecord(RepeatingUnitSgroup repunit, int repetitions) {
        return new ExpansionRecord(5, findSgroupIndex(repunit), repetitions);
    }

    private ExpansionRecord createAtomListExpansionRecord(MolAtom atom, int atno) {
        return new ExpansionRecord(1, getMarkushUnionIndex(atom), atno);
    }

    private ExpansionRecord createBondListExpansionRecord(MolAtom atom1, MolAtom atom2, int bondType) throws SupergraphException {
        // The bond is looked up in origMarkush between the two atoms' Markush indices; when
        // absent, it is taken from the first earlier type-4 record whose value equals either
        // index, using the first data entry of that record's feature.
        int index1 = getMarkushUnionIndex(atom1);
        int index2 = getMarkushUnionIndex(atom2);
        MolBond bond = getUnionBond(origMarkush.getAtom(index1), origMarkush.getAtom(index2));
        int bondIndex = -1;
        if (bond == null) {
            for (ExpansionRecord record : expansionRecords) {
                if (record.getFeature().getType() != 4) {
                    continue;
                }
                int index = record.getValue();
                if (index1 == index || index2 == index) {
                    bondIndex = record.getFeature().getData()[0];
                    break;
                }
            }
            // No matching record: an exception carries the molecule name.
            if (bondIndex == -1) {
                throw new SupergraphException("panic: bond index not found\n" +
                        "molecule name: " + homologyConvMarkush.getName());
            }
        } else {
            bondIndex = origMarkush.indexOf(bond);
        }
        return new ExpansionRecord(2, bondIndex, bondType);
    }

    private ExpansionRecord createMultiBondExpansionRecord(MulticenterSgroup msg, MolAtom inner, MolAtom outer) {
        // Finds the bond from the group's central atom to the outer atom in origMarkush and
        // records it with the sgroup's index and the inner atom's Markush index.
        MolAtom ca = msg.getCentralAtom();
        int index1 = getMarkushUnionIndex(ca);
        int index2 = getMarkushUnionIndex(outer);
        assert index1 != -1;
        assert index2 != -1;
        MolBond bond = getUnionBond(origMarkush.getAtom(index1), origMarkush.getAtom(index2));
        int bondIndex = origMarkush.indexOf(bond);
        assert bondIndex != -1;
        return new ExpansionRecord(4, bondIndex, findSgroupIndex(msg), getMarkushUnionIndex(inner));
    }

    private MolBond getUnionBond(MolAtom atom1, MolAtom atom2) {
        // When the atoms are not bonded directly and one lies in an R-group member, the bond is
        // the one from the other atom to an R atom with that group's ID; with both in members,
        // both directions are tried.
        MolBond bond = atom1.getBondTo(atom2);
        if (bond == null && origMarkush instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) origMarkush;
            int id1 = rgmol.rgroupIdOf(atom1);
            int id2 = rgmol.rgroupIdOf(atom2);

            if (id1 == -1 && id2 == -1) {
                return null;
            } else if (id1 != -1 && id2 == -1) {
                return getBondToR(atom2, id1);
            } else if (id1 == -1 && id2 != -1) {
                return getBondToR(atom1, id2);
            } else {
                bond = getBondToR(atom2, id1);
                if (bond == null) {
                    bond = getBondToR(atom1, id2);
                }
                return bond;
            }
        }
        return bond;
    }

    private static MolBond getBondToR(MolAtom atom, int rid) {
        // First bond from atom to an atom with atomic number 134 and the given R-group ID; null
        // when none.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 134 && ligand.getRgroup() == rid) {
                return atom.getBond(i);
            }
        }
        return null;
    }

    private int findSgroupIndex(Sgroup sgroup) {
        // Matches by type, atom count and sorted Markush indices of the non-helper atoms; -1 when
        // no sgroup of origMarkush matches.
        int type = sgroup.getType();
        int count = sgroup.getAtomCount();
        IntVector v = new IntVector(count);
        for (int i = 0; i < count; i++) {
            MolAtom atom = sgroup.getAtom(i);
            if(!isHelperAtom(atom)){
                v.add(getMarkushUnionIndex(sgroup.getAtom(i)));

            }
        }
        int[] uids = v.toArray();
        Arrays.sort(uids);
        count = uids.length;
        int[] muids = new int[count];
        // count now excludes helper atoms, so only sgroups with that many atoms are compared.
        for (int i = origMarkush.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = origMarkush.getSgroup(i);
            if (sg.getType() == type && sg.getAtomCount() == count) {
                for (int j = 0; j < count; j++) {
                    muids[j] = origMarkush.indexOf(sg.getAtom(j));
                }
                Arrays.sort(muids);
                if (Arrays.equals(uids, muids)) {
                    return i;
                }
            }
        }
        assert false;
        return -1;
    }

    public static void main(String[] args) throws Exception {
        // Prints usage when called without arguments.
        if (args.length == 0) {
            System.out.println(HELP);
            return;
        }
        // The first argument is taken as options only if it has no dot; otherwise every argument
        // is an input.
        String opts = args[0].indexOf(".") == -1 ? args[0].toUpperCase() : "";
        boolean outputID = opts.indexOf("I") != -1;
        boolean outputParentID = opts.indexOf("P") != -1;
        boolean outputGroup = opts.indexOf("G") != -1;
        boolean outputRootIndex = opts.indexOf("R") != -1;
        boolean outputOrigIndex = opts.indexOf("O") != -1;
        boolean outputWalk = opts.indexOf("W") != -1;
        boolean outputSaveStructure = opts.indexOf("S") != -1;
        boolean markushArom = opts.indexOf("A") != -1;

        MolExporter exporter = new MolExporter(System.out, "mrv");
        // Inputs start at index 1 when options were given.
        for (int k = opts.length() == 0 ? 0 : 1; k < args.length; k++) {
            int n = 0;
            Molecule[] mols = ConfigUtils.getTargetMolecules(args[k]);
            for (Molecule mol : mols) {
                n++;
                if (markushArom) {
                    MarkushAromata aromata = new MarkushAromata();
                    aromata.aromatize(mol);
                }
                try {
                    // Each molecule is expanded and its atoms get an SG property with the
                    // requested values; root and original indices and walks are shown 1-based.
                    Supergraph graph = new Supergraph(mol);
                    int count = graph.getAtomCount();
                    for (int i = 0; i < count; i++) {
                        MolAtom atom = graph.getAtom(i);
                        StringBuffer label = new StringBuffer();
                        if (outputID) {
                            label.append("I:" + graph.getID(i) + " ");
                        }
                        if (outputParentID) {
                            label.append("P:" + graph.getParentID(i) + " ");
                        }
                        if (outputGroup) {
                            label.append("G:" + graph.getGroup(i) + " ");
                        }
                        if (outputRootIndex) {
                            label.append("R:" + (graph.getRootAtomIndex(i) + 1) + " ");
                        }
                        if (outputOrigIndex) {
                            label.append("O:" + (graph.getOrigAtomIndex(i) + 1) + " ");
                        }
                        if (outputWalk) {
                            int[] w = graph.getGraphUnionWalk(i);
                            label.append("W:");
                            for (int j = 0; j < w.length; j++) {
                                if (j > 0) label.append(",");
                                label.append(w[j] + 1);
                            }
                        }
                        atom.putProperty("SG", new String(label));
                    }
                    // With option S the exported molecule is the saveStructure result instead of
                    // the graph itself.
                    exporter.write(outputSaveStructure ? graph.saveStructure() : graph);
                } catch (Throwable e) {
                    System.err.println("Error for input: " + args[k] + ": molceule: " + n + "\n" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        exporter.close();
    }
}
