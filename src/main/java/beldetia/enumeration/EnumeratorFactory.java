package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.RandomGenerator;

import java.util.List;

/**
 * Creates the enumerators of Markush structures: a {@link CombinationEnumerator} over a
 * structure, and for each partial product the enumerator of the next feature to expand. The
 * Markush features are bits: 8 R-groups, 2048 position variation bonds, 16 link nodes,
 * 4096 repeating units with a number range, 1 atom lists, 32 query bonds; 6201 (all) is the
 * default.
 */
public class EnumeratorFactory {

    /** All Markush features. */
    public static final int ALL_FEATURES = 6201;

    /** Accepts the molecules without valence errors. */
    public static final MolFilter FILTER_VALENCE = new MolFilter() {
        public boolean accept(Molecule mol) {
            // Run first so that hasValenceError reflects this molecule as it is now.
            mol.valenceCheck();
            return !mol.hasValenceError();
        }
    };

    /** The features in the order their enumerators are tried. */
    private static final int[] FEATURES = {8, 2048, 16, 4096, 1, 32};

    private int features;
    private MolFilter filter = null;
    private boolean random = false;
    private boolean alignScaffold = false;
    private int coloring = 0;
    private boolean enumCodeNeeded = false;
    private String structureID = null;
    private boolean enumHomology = false;
    private boolean keepSelectionMarkers = false;
    private String licenseEnvironment = "";
    private final RandomGenerator randomGenerator = new RandomGenerator();

    /**
     * Creates a factory of all Markush features.
     */
    public EnumeratorFactory() {
        // 6201 = 8 + 2048 + 16 + 4096 + 1 + 32, every feature in FEATURES.
        this(ALL_FEATURES);
    }

    /**
     * @param features the Markush features to expand
     */
    public EnumeratorFactory(int features) {
        this.features = features;
    }

    /** @param filter keeps only the structures it accepts, null for all */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /** @param random give random structures instead of all in order */
    public void setRandom(boolean random) {
        this.random = random;
    }

    /** @param align align the structures to the scaffold */
    public void setAlignScaffold(boolean align) {
        alignScaffold = align;
    }

    /** @param coloring 1 colors the scaffold, 2 the R-groups */
    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    /** @param needed add the "Markush code" property to each structure */
    public void setEnumCodeNeeded(boolean needed) {
        enumCodeNeeded = needed;
    }

    /** @param id the structure ID (or the name of the property holding it) of the codes */
    public void setStructureID(String id) {
        structureID = id;
    }

    /** @param flag expand homology groups too */
    public void setEnumerateHomology(boolean flag) {
        enumHomology = flag;
    }

    /**
     * @param keep keep the selection marks of the molecule given, instead of expanding all of
     *        its atoms
     */
    public void setKeepSelectionMarkers(boolean keep) {
        keepSelectionMarkers = keep;
    }

    /** @param env the license environment of the enumerators */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * @param code feature bits
     * @param f feature mask
     * @return true if any bit of the code is in the mask
     */
    public static boolean isEnumeratedFeature(int code, int f) {
        // E.g. code 8 and mask 6201 share bit 8, so true; code 8 and mask 4096 share none, so
        // false.
        return (code & f) != 0;
    }

    /**
     * Creates the enumerator of all structures of a Markush structure.
     * @param mol the structure, left unchanged
     * @return the enumerator
     */
    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    /**
     * Creates the enumerator of the structures of a Markush structure, expanding some of its
     * atoms only.
     * @param mol the structure, left unchanged
     * @param indexes graph union indexes of the atoms to expand, null for all (or, with
     *        {@link #setKeepSelectionMarkers(boolean)}, for the marked ones)
     * @return the enumerator
     * @throws IllegalArgumentException if an index is out of range, or the R-groups to expand
     *         cannot be (as {@link ExpansionCounter#checkMarkushStructure} finds)
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] indexes) {
        // Marks are set on a copy, so the caller's molecule keeps its own.
        Molecule m = mol.cloneMolecule();
        if (indexes != null) {
            // Given indexes are marked; with null, the existing marks are kept only if
            // keepSelectionMarkers is set, and cleared otherwise.
            ExpansionUtil.markUnionAtoms(m, indexes);
        } else if (!keepSelectionMarkers) {
            ExpansionUtil.unmarkUnionAtoms(m);
        }
        // Must follow the marking, since the check counts the marked atoms of m. Only the R-group
        // feature triggers it, and its message becomes the IllegalArgumentException.
        String error = isEnumeratedFeature(8, features) ? ExpansionCounter.getMarkushErrorMessage(m) : null;
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        CombinationEnumerator ce = new CombinationEnumerator();
        // The combination uses this factory to find the enumerator of each partial product.
        ce.setFactory(this);
        ce.setFeatures(features);
        ce.setFilter(filter);
        ce.setLicenseEnvironment(licenseEnvironment);
        ce.setEnumerateHomology(enumHomology);
        // One random generator is shared by the combination and by every feature enumerator the
        // factory makes.
        ce.setRandomGenerator(randomGenerator);
        // Only non-default settings are passed on; defaults are left to CombinationEnumerator.
        if (random) {
            ce.setRandom(true);
        }
        ce.setStructureID(structureID);
        ce.setMol(m);
        if (enumCodeNeeded) {
            ce.setEnumCodeNeeded(true);
        }
        if (alignScaffold) {
            ce.setAlignScaffold(true);
        }
        if (coloring != 0) {
            ce.setColoring(coloring);
        }
        return ce;
    }

    /**
     * Finds the first feature of a partial product that an enumerator of the features can
     * expand.
     * @param m the partial product
     * @param used the enumerators already working on the product's ancestors
     * @param f the features
     * @param markushSearch Markush search mode
     * @param env license environment
     * @return the enumerator, or null if nothing is left to expand
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule m, List<MolEnumerator> used, int f,
                                                 boolean markushSearch, String env) {
        // The order of FEATURES decides what is expanded first: R-groups, then position variation
        // bonds, link nodes, repeating units, atom lists and query bonds.
        for (int code : FEATURES) {
            if (!isEnumeratedFeature(code, f)) {
                continue;
            }
            MolEnumerator e = newInstance(code);
            e.setRandomGenerator(randomGenerator);
            e.setRandom(random);
            e.setEnumerateHomology(enumHomology);
            e.setMarkushSearch(markushSearch);
            e.setLicenseEnvironment(env);
            e.setEnumCodeNeeded(enumCodeNeeded);
            e.setColoring(coloring);
            // Set after all settings; an enumerator with nothing to give for m is dropped, and the
            // next feature is tried.
            e.setMol(m);
            if (e.hasMoreElements()) {
                return e;
            }
        }
        // Null when no feature in f has anything left in m.
        return null;
    }

    /**
     * Finds the first feature of a structure that an enumerator of the features can expand.
     * @param m the structure
     * @param f the features
     * @param env license environment
     * @return the enumerator, or null if nothing can be expanded
     */
    public MolEnumerator getFirstEnumeratorClone(Molecule m, int f, String env) {
        // No ancestor enumerators and no Markush search mode.
        return getFirstEnumeratorClone(m, null, f, false, env);
    }

    private static MolEnumerator newInstance(int code) {
        switch (code) {
        case 8:
            return new RgroupEnumerator();
        case 2048:
            return new MultiBondEnumerator();
        case 16:
            return new LinkAtomEnumerator();
        case 4096:
            return new RepeatingUnitEnumerator();
        case 1:
            return new AtomListEnumerator();
        case 32:
            return new BondListEnumerator();
        default:
            // Reached only by a code that is not in FEATURES.
            throw new UnsupportedOperationException("Unsupported enumerator code: " + code);
        }
    }
}
