/*
 * Exposes a topology analyser as a calculator plugin for molecules. setParameters reads the
 * requested result type names, an optional 1-based atom pair, a size value and a precision, and
 * keeps them in fields. checkMolecule rejects reactions and R-grouped molecules, standardize
 * ungroups S-groups, and setInputMolecule hands the molecule to one shared TopologyAnalyser that
 * every getter delegates to, so it must precede any getter. getResult dispatches a type name to
 * those getters and getResultAsString turns integers, doubles and index arrays into text.
 * getResultMolecule and getResultMolecules attach molecule-level results as properties and
 * atom-level results as per-atom labels.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds one analyser plus the parsed options (single, atom pair, size) across calls. The option
 * fields persist between molecules until setParameters or getResult(type, String) changes them.
 */
public class TopologyAnalyserPlugin extends CalculatorPlugin {

    /**
     * Names that setParameters validates through checkType. Each requested token is lowercased and
     * stripped of whitespace first. getResult matches names with equalsIgnoreCase and
     * getTypeString lowercases before comparing, so lowercase and mixed-case spellings reach the
     * same branch.
     */
    private static String[] TYPE_RANGE = new String[] { "aliphaticAtom", "aliphaticAtomCount", "aliphaticBondCount",
            "aliphaticRingCount", "aliphaticRingCountOfSize", "aliphaticRings", "aliphaticRingsOfSize", "aromaticAtom", "aromaticAtomCount",
            "aromaticBondCount", "aromaticRingCount", "aromaticRingCountOfSize", "aromaticRings", "aromaticRingsOfSize", "asymmetricAtom", "asymmetricAtomCount",
            "asymmetricAtoms", "atomCount", "balabanIndex", "bondCount", "bondType",
            "carboAliphaticRingCount", "carboAromaticRingCount", "carboRingCount", "carboRingCountOfSize", "carboRings", "carboRingsOfSize",
            "chainAtom", "chainAtomCount", "chainBond", "chainBondCount", "chiralCenter",
            "chiralCenterCount", "chiralCenters",
            "connected", "connectedGraph", "cyclomaticNumber", "distanceCount",
            "distanceDegree", "eccentricity", "fragmentCount",
            "fusedAliphaticRingCount", "fusedAliphaticRingCountOfSize", "fusedAliphaticRings", "fusedAliphaticRingsOfSize",
            "fusedAromaticRingCount", "fusedAromaticRingCountOfSize", "fusedAromaticRings", "fusedAromaticRingsOfSize",
            "fusedRingCount", "hararyIndex",
            "heteroaliphaticRingCount", "heteroaliphaticRingCountOfSize", "heteroaliphaticRings", "heteroaliphaticRingsOfSize",
            "heteroaromaticRingCount", "heteroaromaticRingCountOfSize", "heteroaromaticRings", "heteroaromaticRingsOfSize",
            "heteroRingCount", "heteroRingCountOfSize", "heteroRings", "heteroRingsOfSize", "hyperWienerIndex", "largestAtomRingSize",
            "largestRing", "largestRingSize", "largestRingSystem", "largestRingSystemSize",
            "plattIndex", "randicIndex", "ringAtom", "ringAtomCount", "ringBond", "ringBondCount",
            "ringCount", "ringCountOfAtom", "ringCountOfSize", "rings", "ringsOfSize",
            "ringSystemCount", "ringSystemCountOfSize", "ringSystems", "ringSystemsOfSize",
            "rotatableBond", "rotatableBondCount",
            "shortestpath", "smallestAtomRingSize", "smallestRing", "smallestRingSize", "smallestRingSystem", "smallestRingSystemSize",
            "stereoDoubleBondCount", "stericEffectIndex",
            "szegedIndex", "wienerIndex", "wienerPolarity" };

    /**
     * Result types used while setParameters has seen no type option; otherwise the whole array is
     * replaced by the parsed list. Most defaults are molecule-level, but distanceDegree,
     * eccentricity and stericEffectIndex are atom-level under getResultDomain. With the defaults,
     * getResultMolecules therefore returns one property molecule plus three labelled molecules.
     */
    private Object[] types = new Object[] {
            "atomcount",
            "aliphaticatomcount",
            "aromaticatomcount",
            "bondcount",
            "aliphaticbondcount",
            "aromaticbondcount", "rotatablebondcount",
            "fragmentcount", "ringcount",
            "aliphaticringcount",
            "aromaticringcount",
            "heteroringcount",
            "heteroaromaticringcount",
            "carboringcount",
            "carboaliphaticringcount",
            "carboaromaticringcount",
            "ringatomcount", "ringbondcount",
            "chainatomcount", "chainbondcount",
            "smallestringsize",
            "largestringsize",
            "fusedringcount",
            "fusedaliphaticringcount",
            "fusedaromaticringcount",
            "ringsystemcount",
            "largestringsystemsize",
            "smallestringsystemsize",
            "asymmetricatomcount",
            "chiralcentercount",
            "cyclomaticNumber",
            "plattIndex",
            "randicIndex",
            "balabanIndex",
            "distanceDegree",
            "eccentricity",
            "hararyIndex",
            "hyperWienerIndex",
            "szegedIndex",
            "wienerIndex",
            "wienerPolarity",
            "stericEffectIndex"
    };

    /**
     * Returned by getRemark when the type list is null or empty.
     */
    private static final String NO_TYPE_SELECTED_REMARK =
        "No calculation type selected in the options dialog.";


    /**
     * Created once in the constructor and reused for every molecule; setInputMolecule rebinds it,
     * and all calculation getters read from whatever molecule it holds.
     */
    private TopologyAnalyser topanal;
    /**
     * True only when the "single" option is "true" in any case; handlesMultiFragmentMolecules
     * returns its negation.
     */
    private boolean single;

    /**
     * Zero-based atom pair used by the pair and bond types (bondType, chainBond, ringBond,
     * rotatableBond, connected, shortestpath). A value of -1 means not set, and getResult throws
     * for those types while either one is negative.
     */
    private int atom1 = -1;
    private int atom2 = -1;
    /**
     * Value of the size option, 0 unless given. It acts as ring size for the *OfSize types through
     * size(), and as the distance for distanceCount.
     */
    private int size;


    public TopologyAnalyserPlugin() {
        topanal = new TopologyAnalyser();
        single = false;
    }


    /**
     * The analyser receives the inherited licenseEnvironment field rather than the argument
     * itself, and reads it after the superclass call has run.
     */
    public void setLicenseEnvironment(String environment) {
        super.setLicenseEnvironment(environment);
        topanal.setLicenseEnvironment(licenseEnvironment);
    }


    public String getProductName() {
        return "Geometry Plugin Group";
    }


    public void setParameters(Properties params) throws PluginException {
        // Any value other than "true", including a missing option, turns single mode off, so every
        // call resets it.
        single = "true".equalsIgnoreCase(params.getProperty("single"));

        // The type list is the "type" option followed by the numbered options "type1", "type2" and
        // so on, joined by commas. The loop stops at the first missing number, so a gap ends it.
        // Example: type=atomCount, type1=ringCount, type2=wienerIndex and no type3 give
        // "atomCount,ringCount,wienerIndex"; a type2 without a type1 is never read.
        String typeList = params.getProperty("type");
        String typen = params.getProperty("type1");
        for (int i = 1; typen != null; typen = params.getProperty("type" + (++i))) {
            if (typeList == null) {
                typeList = typen;
            } else {
                typeList += "," + typen;
            }
        }
        // Without any type option the current list is kept, which is the defaults on first use.
        // With one, the list is rebuilt from its comma tokens; a value holding only commas, such
        // as ",", yields an empty array that getRemark then reports.
        if (typeList != null) {
            StringTokenizer st = new StringTokenizer(typeList, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                // Names are stored lowercased, so getResultTypes and the property names set later
                // show the lowercase form.
                String type = removeWhitespace(st.nextToken().toLowerCase());
                checkType(type, TYPE_RANGE);
                types[i++] = type;
            }
        }

        // The atom pair changes only when "atoms" is present, so a pair from an earlier call
        // survives a call without it.
        String atoms  = params.getProperty("atoms");
        if (atoms != null) {
            setAtoms(atoms);
        }

        // A missing size gives 0. A non-numeric size makes Integer.parseInt throw
        // NumberFormatException, which is not a PluginException.
        setSize(Integer.parseInt(params.getProperty("size", "0")));
        // The precision string goes to the superclass as is, even when it is null.
        setDoublePrecision(params.getProperty("precision"));
    }


    private void setAtoms(String param) throws PluginException {
        // The pair must parse to exactly two integers; any other count throws with a usage hint.
        int[] a = StringUtil.parseInts(param);
        if (a.length != 2) {
            throw new PluginException("Invalid atoms format: " + param + "\n" +
                    "Use format: <atom1-atom2>, e.g. 2-4");
        }
        // Input is 1-based and stored 0-based: "2-4" gives atom1=1 and atom2=3. An input of 0
        // becomes -1, which every later check treats as unset.
        atom1 = a[0] - 1;
        atom2 = a[1] - 1;
    }


    private void setSize(int size) {
        this.size = size;
    }


    // CalculatorPlugin methods

    public boolean handlesMultiFragmentMolecules() {
        // In single mode the plugin reports that it does not handle multi-fragment molecules;
        // otherwise it does.
        return !single;
    }


    public void checkMolecule(Molecule mol) throws PluginException {
        // The superclass checks run first, then reactions and molecules with R-groups are
        // rejected, because these results are not defined for them.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }


    public void standardize(Molecule mol) {
        // Ungrouping works in place on the molecule that is passed in.
        mol.ungroupSgroups();
    }


    protected void setInputMolecule(Molecule mol) throws PluginException {
        // Only rebinds the analyser. Every getter below, and so getResult, reads the molecule set
        // here.
        topanal.setMolecule(mol);
    }


    // CALCULATION METHODS

    public int getAllAtomCount() {
        // The count getters pass the analyser's value through with no conversion or index mapping.
        return topanal.atomCount();
    }


    public int getAliphaticAtomCount() {
        return topanal.aliphaticAtomCount();
    }


    public int getAromaticAtomCount() {
        return topanal.aromaticAtomCount();
    }


    public int getBondCount() {
        return topanal.bondCount();
    }


    public int getAliphaticBondCount() {
        return topanal.aliphaticBondCount();
    }


    public int getAromaticBondCount() {
        return topanal.aromaticBondCount();
    }


    public int getFragmentCount() {
        return topanal.fragmentCount();
    }


    public int getRingCount() {
        return topanal.ringCount();
    }


    public int getAliphaticRingCount() {
        return topanal.aliphaticRingCount();
    }


    public int getAliphaticRingCount(int size) {
        // Same call as getAliphaticRingCountOfSize. Each plain int overload and its *OfSize twin
        // give identical results, the same pairing used for aromatic rings, ring systems and
        // getRingCount.
        return topanal.aliphaticRingCount(size);
    }


    public int getAliphaticRingCountOfSize(int size) {
        return topanal.aliphaticRingCount(size);
    }


    public int[][] getAliphaticRings() {
        // Ring lists are int[][] values with one row per ring. getResultAsString prints each row
        // joined by semicolons and separates rows with spaces.
        return topanal.aliphaticRings();
    }


    public int[][] getAliphaticRings(int size) {
        return topanal.aliphaticRings(size);
    }


    public int getAromaticRingCount() {
        return topanal.aromaticRingCount();
    }


    public int getAromaticRingCount(int size) {
        return topanal.aromaticRingCount(size);
    }


    public int getAromaticRingCountOfSize(int size) {
        return topanal.aromaticRingCount(size);
    }


    public int[][] getAromaticRings() {
        return topanal.aromaticRings();
    }


    public int[][] getAromaticRings(int size) {
        return topanal.aromaticRings(size);
    }


    public int getHeteroRingCount() {
        return topanal.heteroRingCount();
    }


    public int getHeteroRingCount(int size) {
        return topanal.heteroRingCount(size);
    }


    public int[][] getHeteroRings() {
        return topanal.heteroRings();
    }


    public int[][] getHeteroRings(int size) {
        return topanal.heteroRings(size);
    }


    public int getHeteroaliphaticRingCount() {
        return topanal.heteroaliphaticRingCount();
    }


    public int getHeteroaliphaticRingCount(int size) {
        return topanal.heteroaliphaticRingCount(size);
    }


    public int[][] getHeteroaliphaticRings() {
        return topanal.heteroaliphaticRings();
    }


    public int[][] getHeteroaliphaticRings(int size) {
        return topanal.heteroaliphaticRings(size);
    }


    public int getHeteroaromaticRingCount() {
        return topanal.heteroaromaticRingCount();
    }


    public int getHeteroaromaticRingCount(int size) {
        return topanal.heteroaromaticRingCount(size);
    }


    public int[][] getHeteroaromaticRings() {
        return topanal.heteroaromaticRings();
    }


    public int[][] getHeteroaromaticRings(int size) {
        return topanal.heteroaromaticRings(size);
    }


    public int getCarboRingCount() {
        return topanal.carboRingCount();
    }


    public int getCarboRingCount(int size) {
        return topanal.carboRingCount(size);
    }


    public int[][] getCarboRings() {
        return topanal.carboRings();
    }


    public int[][] getCarboRings(int size) {
        return topanal.carboRings(size);
    }


    public int getCarboaliphaticRingCount() {
        return topanal.carboaliphaticRingCount();
    }


    public int getCarboaromaticRingCount() {
        return topanal.carboaromaticRingCount();
    }


    public int getRingAtomCount() {
        return topanal.ringAtomCount();
    }


    public int getRingBondCount() {
        return topanal.ringBondCount();
    }


    public int getChainAtomCount() {
        return topanal.chainAtomCount();
    }


    public int getChainBondCount() {
        return topanal.chainBondCount();
    }


    public int getRotatableBondCount() {
        return topanal.rotatableBondCount();
    }


    public int getSmallestRingSize() {
        return topanal.smallestRingSize();
    }


    public int getLargestRingSize() {
        return topanal.largestRingSize();
    }


    public int getFusedRingCount() {
        return topanal.fusedRingCount();
    }


    public int getFusedAliphaticRingCount() {
        return topanal.fusedAliphaticRingCount();
    }


    public int getFusedAliphaticRingCount(int size) {
        return topanal.fusedAliphaticRingCount(size);
    }


    public int[][] getFusedAliphaticRings() {
        return topanal.fusedAliphaticRings();
    }


    public int[][] getFusedAliphaticRings(int size) {
        return topanal.fusedAliphaticRings(size);
    }


    public int getFusedAromaticRingCount() {
        return topanal.fusedAromaticRingCount();
    }


    public int getFusedAromaticRingCount(int size) {
        return topanal.fusedAromaticRingCount(size);
    }


    public int[][] getFusedAromaticRings() {
        return topanal.fusedAromaticRings();
    }


    public int[][] getFusedAromaticRings(int size) {
        return topanal.fusedAromaticRings(size);
    }


    public int getRingSystemCount() {
        return topanal.ringSystemCount();
    }


    public int getRingSystemCount(int size) {
        return topanal.ringSystemCount(size);
    }


    public int getRingSystemCountOfSize(int size) {
        return topanal.ringSystemCount(size);
    }


    public int[] getLargestRing() {
        // Returned as given by the analyser; getResultAsString joins its entries with semicolons.
        return topanal.largestRing();
    }


    public int[] getLargestRingSystem() {
        return topanal.largestRingSystem();
    }


    public int getLargestRingSystemSize() {
        return topanal.largestRingSystemSize();
    }


    public int getSmallestRingSystemSize() {
        return topanal.smallestRingSystemSize();
    }


    public boolean isAromaticAtom(int atom) {
        // getAtomIndex maps the caller's atom number, and a -1 result returns false without
        // reaching the analyser. The other per-atom getters use the same guard with other
        // sentinels: 0 for the ring sizes of an atom, -1 for distance degree, eccentricity,
        // distance count and ring count of atom, and NaN for the steric effect index.
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isAromaticAtom(atom);
    }


    public boolean isAliphaticAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isAliphaticAtom(atom);
    }


    public boolean isChainAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isChainAtom(atom);
    }


    public boolean isRingAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isRingAtom(atom);
    }


    public int getSmallestRingSizeOfAtom(int atom) {
        // 0 is returned when the atom does not map.
        if ((atom = getAtomIndex(atom)) == -1) {
            return 0;
        }
        return topanal.smallestRingSizeOfAtom(atom);
    }


    public int getLargestRingSizeOfAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return 0;
        }
        return topanal.largestRingSizeOfAtom(atom);
    }


    public int getCyclomaticNumber() {
        return topanal.cyclomaticNumber();
    }


    public int getAsymmetricAtomCount() {
        return topanal.asymmetricAtomCount();
    }


    public int[] getAsymmetricAtoms() {
        return topanal.asymmetricAtoms();
    }


    public boolean isAsymmetricAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isAsymmetricAtom(atom);
    }


    public int getChiralCenterCount() {
        return topanal.chiralCenterCount();
    }


    public int[] getChiralCenters() {
        return topanal.chiralCenters();
    }


    public boolean isChiralCenter(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return false;
        }
        return topanal.isChiralCenter(atom);
    }


    public String getStereo(int atom) {
        // Unlike the per-atom getters, both stereo getters pass their indices to the analyser
        // without getAtomIndex mapping.
        return topanal.stereo(atom);
    }


    public String getStereo(int atom1, int atom2) {
        return topanal.stereo(atom1, atom2);
    }


    public int getStereoDoubleBondCount() {
        return topanal.stereoDoubleBondCount();
    }


    public int getShortestPath(int atom1, int atom2) {
        // Both atoms go through getAtomIndex, but a -1 result is not checked and is passed to the
        // analyser as is.
        atom1 = getAtomIndex(atom1);
        atom2 = getAtomIndex(atom2);
        return topanal.shortestPath(atom1, atom2);
    }


    public boolean isConnected(int atom1, int atom2) {
        // Same mapping as getShortestPath: both atoms are mapped, and a -1 result is forwarded
        // unchecked.
        atom1 = getAtomIndex(atom1);
        atom2 = getAtomIndex(atom2);
        return topanal.isConnected(atom1, atom2);
    }


    public int getPlattIndex() {
        return topanal.plattIndex();
    }


    public double getRandicIndex() {
        return topanal.randicIndex();
    }


    public double getBalabanIndex() {
        return topanal.balabanIndex();
    }


    public int getDistanceDegree(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            // -1 is returned when the atom does not map.
            return -1;
        }
        return topanal.distanceDegree(atom);
    }


    public int getEccentricity(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return -1;
        }
        return topanal.eccentricity(atom);
    }


    public double getHararyIndex() {
        return topanal.hararyIndex();
    }


    public int getHyperWienerIndex() {
        return topanal.hyperWienerIndex();
    }


    public int getSzegedIndex() {
        return topanal.szegedIndex();
    }


    public int getWienerIndex() {
        return topanal.wienerIndex();
    }


    public int getWienerPolarity() {
        return topanal.wienerPolarity();
    }


    public double getStericEffectIndex(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            // NaN is returned for an atom that does not map; getResultAsString formats it like any
            // other double.
            return Double.NaN;
        }
        return topanal.stericEffectIndex(atom);
    }


    public int getBondType(int bond) {
        // Takes a bond index, not atoms; getResult obtains that index from getBondIndex.
        return topanal.bondType(bond);
    }


    public int getDistanceCount(int atom, int distance) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return -1;
        }
        return topanal.distanceCount(atom, distance);
    }


    public boolean isRingBond(int bond) {
        // The bond predicates take a bond index directly, with no atom mapping.
        return topanal.isRingBond(bond);
    }


    public boolean isChainBond(int bond) {
        return topanal.isChainBond(bond);
    }


    public boolean isConnectedGraph() {
        // Tests the whole molecule graph, unlike isConnected(int, int), which tests one atom pair.
        return topanal.isConnected();
    }


    public boolean isRotatableBond(int bond) {
        return topanal.isRotatableBond(bond);
    }


    public int getRingCountOfAtom(int atom) {
        if ((atom = getAtomIndex(atom)) == -1) {
            return -1;
        }
        return topanal.ringCountOfAtom(atom);
    }


    public int getRingCount(int size) {
        return topanal.ringCount(size);
    }


    public int getRingCountOfSize(int size) {
        return topanal.ringCount(size);
    }


    public int[][] getRings() {
        return topanal.rings();
    }


    public int[][] getRings(int size) {
        return topanal.rings(size);
    }


    public int[][] getRingSystems() {
        return topanal.ringSystems();
    }


    public int[][] getRingSystems(int size) {
        return topanal.ringSystems(size);
    }


    public int[] getSmallestRing() {
        return topanal.smallestRing();
    }


    public int[] getSmallestRingSystem() {
        return topanal.smallestRingSystem();
    }


    public int getBondIndex(int atom1, int atom2) {
        // Looks up the bond between two raw indices in the analyser's current molecule. getResult
        // treats a -1 result as no bond between the pair.
        return topanal.getMolecule().getBondTable().getBondIndex(atom1, atom2);
    }


    // CalculatorPlugin methods

    public Object getResult(Object type, int atom) throws PluginException {
        // The type is dispatched through a chain of case-insensitive comparisons. The atom
        // argument is the atom number for per-atom types and a ring-size fallback for the *OfSize
        // types through size(); whole-molecule types ignore it. Pair and bond types read the atom1
        // and atom2 fields instead.
        String ts = type.toString();

        if (ts.equalsIgnoreCase("aliphaticAtom")) {
            // Booleans and numbers are boxed so that every branch returns an Object; array results
            // are returned as the analyser gives them.
            return new Boolean(isAliphaticAtom(atom));
        }

        if (ts.equalsIgnoreCase("aliphaticAtomCount")) {
            return new Integer(getAliphaticAtomCount());
        }

        if (ts.equalsIgnoreCase("aliphaticBondCount")) {
            return new Integer(getAliphaticBondCount());
        }

        if (ts.equalsIgnoreCase("aliphaticRingCount")) {
            return new Integer(getAliphaticRingCount());
        }

        if (ts.equalsIgnoreCase("aliphaticRingCountOfSize")) {
            // Example of size(atom, size): with the size option 0,
            // getResult("aliphaticRingCountOfSize", 6) counts rings of size 6; with the size
            // option 5, the 6 is ignored and size 5 is used.
            return new Integer(getAliphaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("aliphaticRings")) {
            return getAliphaticRings();
        }

        if (ts.equalsIgnoreCase("aliphaticRingsOfSize")) {
            return getAliphaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("aromaticAtom")) {
            return new Boolean(isAromaticAtom(atom));
        }

        if (ts.equalsIgnoreCase("aromaticAtomCount")) {
            return new Integer(getAromaticAtomCount());
        }

        if (ts.equalsIgnoreCase("aromaticBondCount")) {
            return new Integer(getAromaticBondCount());
        }

        if (ts.equalsIgnoreCase("aromaticRingCount")) {
            return new Integer(getAromaticRingCount());
        }

        if (ts.equalsIgnoreCase("aromaticRingCountOfSize")) {
            return new Integer(getAromaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("aromaticRings")) {
            return getAromaticRings();
        }

        if (ts.equalsIgnoreCase("aromaticRingsOfSize")) {
            return getAromaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("asymmetricAtom")) {
            return new Boolean(isAsymmetricAtom(atom));
        }

        if (ts.equalsIgnoreCase("asymmetricAtomCount")) {
            return new Integer(getAsymmetricAtomCount());
        }

        if (ts.equalsIgnoreCase("asymmetricAtoms")) {
            return getAsymmetricAtoms();
        }

        if (ts.equalsIgnoreCase("atomCount")) {
            return new Integer(getAllAtomCount());
        }

        if (ts.equalsIgnoreCase("balabanIndex")) {
            return new Double(getBalabanIndex());
        }

        if (ts.equalsIgnoreCase("bondCount")) {
            return new Integer(getBondCount());
        }

        if (ts.equalsIgnoreCase("bondType")) {
            // Bond types need both atoms set. A pair with no bond between them yields -1 here
            // rather than an exception.
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Bond atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }
            int b = getBondIndex(atom1, atom2);
            if (b == -1) {
                return new Integer(-1);
            }
            return new Integer(getBondType(b));
        }

        if (ts.equalsIgnoreCase("carboAliphaticRingCount")) {
            return new Integer(getCarboaliphaticRingCount());
        }

        if (ts.equalsIgnoreCase("carboAromaticRingCount")) {
            return new Integer(getCarboaromaticRingCount());
        }

        if (ts.equalsIgnoreCase("carboRingCount")) {
            return new Integer(getCarboRingCount());
        }

        if (ts.equalsIgnoreCase("carboRingCountOfSize")) {
            return new Integer(getCarboRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("carboRings")) {
            return getCarboRings();
        }

        if (ts.equalsIgnoreCase("carboRingsOfSize")) {
            return getCarboRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("chainAtom")) {
            return new Boolean(isChainAtom(atom));
        }

        if (ts.equalsIgnoreCase("chainAtomCount")) {
            return new Integer(getChainAtomCount());
        }

        if (ts.equalsIgnoreCase("chainBond")) {
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Bond atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }
            int b = getBondIndex(atom1, atom2);
            // Without a bond between the pair the answer is false, not an error; ringBond and
            // rotatableBond do the same.
            if (b == -1) {
                return Boolean.FALSE;
            }
            return new Boolean(isChainBond(b));
        }

        if (ts.equalsIgnoreCase("chainBondCount")) {
            return new Integer(getChainBondCount());
        }

        if (ts.equalsIgnoreCase("chiralCenter")) {
            return new Boolean(isChiralCenter(atom));
        }

        if (ts.equalsIgnoreCase("chiralCenterCount")) {
            return new Integer(getChiralCenterCount());
        }

        if (ts.equalsIgnoreCase("chiralCenters")) {
            return getChiralCenters();
        }

        if (ts.equalsIgnoreCase("connected")) {
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }
            // The stored pair is already zero-based and is passed to isConnected, which applies
            // getAtomIndex to it again.
            return new Boolean(isConnected(atom1, atom2));
        }

        if (ts.equalsIgnoreCase("connectedGraph")) {
            return new Boolean(isConnectedGraph());
        }

        if (ts.equalsIgnoreCase("cyclomaticNumber")) {
            return new Integer(getCyclomaticNumber());
        }

        // The distance comes from the size option.
        if (ts.equalsIgnoreCase("distanceCount")) {
            // Unlike the *OfSize types, the atom argument is never used as a fallback here, so a
            // size of 0 is passed on unchanged.
            return new Integer(getDistanceCount(atom, size));
        }

        if (ts.equalsIgnoreCase("distanceDegree")) {
            return new Integer(getDistanceDegree(atom));
        }

        if (ts.equalsIgnoreCase("eccentricity")) {
            return new Integer(getEccentricity(atom));
        }

        if (ts.equalsIgnoreCase("fragmentCount")) {
            return new Integer(getFragmentCount());
        }

        if (ts.equalsIgnoreCase("fusedAliphaticRingCount")) {
            return new Integer(getFusedAliphaticRingCount());
        }

        if (ts.equalsIgnoreCase("fusedAliphaticRingCountOfSize")) {
            return new Integer(getFusedAliphaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("fusedAliphaticRings")) {
            return getFusedAliphaticRings();
        }

        if (ts.equalsIgnoreCase("fusedAliphaticRingsOfSize")) {
            return getFusedAliphaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("fusedAromaticRingCount")) {
            return new Integer(getFusedAromaticRingCount());
        }

        if (ts.equalsIgnoreCase("fusedAromaticRingCountOfSize")) {
            return new Integer(getFusedAromaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("fusedAromaticRings")) {
            return getFusedAromaticRings();
        }

        if (ts.equalsIgnoreCase("fusedAromaticRingsOfSize")) {
            return getFusedAromaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("fusedRingCount")) {
            return new Integer(getFusedRingCount());
        }

        if (ts.equalsIgnoreCase("hararyIndex")) {
            return new Double(getHararyIndex());
        }

        if (ts.equalsIgnoreCase("heteroaliphaticRingCount")) {
            return new Integer(getHeteroaliphaticRingCount());
        }

        if (ts.equalsIgnoreCase("heteroaliphaticRingCountOfSize")) {
            return new Integer(getHeteroaliphaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("heteroaliphaticRings")) {
            return getHeteroaliphaticRings();
        }

        if (ts.equalsIgnoreCase("heteroaliphaticRingsOfSize")) {
            return getHeteroaliphaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("heteroaromaticRingCount")) {
            return new Integer(getHeteroaromaticRingCount());
        }

        if (ts.equalsIgnoreCase("heteroaromaticRingCountOfSize")) {
            return new Integer(getHeteroaromaticRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("heteroaromaticRings")) {
            return getHeteroaromaticRings();
        }

        if (ts.equalsIgnoreCase("heteroaromaticRingsOfSize")) {
            return getHeteroaromaticRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("heteroRingCount")) {
            return new Integer(getHeteroRingCount());
        }

        if (ts.equalsIgnoreCase("heteroRingCountOfSize")) {
            return new Integer(getHeteroRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("heteroRings")) {
            return getHeteroRings();
        }

        if (ts.equalsIgnoreCase("heteroRingsOfSize")) {
            return getHeteroRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("hyperWienerIndex")) {
            return new Integer(getHyperWienerIndex());
        }

        if (ts.equalsIgnoreCase("largestAtomRingSize")) {
            // The smallest and largest ring sizes of an atom read 0 when the atom does not map.
            return new Integer(getLargestRingSizeOfAtom(atom));
        }

        if (ts.equalsIgnoreCase("largestRing")) {
            return getLargestRing();
        }

        if (ts.equalsIgnoreCase("largestRingSize")) {
            return new Integer(getLargestRingSize());
        }

        if (ts.equalsIgnoreCase("largestRingSystem")) {
            return getLargestRingSystem();
        }

        if (ts.equalsIgnoreCase("largestRingSystemSize")) {
            return new Integer(getLargestRingSystemSize());
        }

        if (ts.equalsIgnoreCase("plattIndex")) {
            return new Integer(getPlattIndex());
        }

        if (ts.equalsIgnoreCase("randicIndex")) {
            return new Double(getRandicIndex());
        }

        if (ts.equalsIgnoreCase("ringAtom")) {
            return new Boolean(isRingAtom(atom));
        }

        if (ts.equalsIgnoreCase("ringAtomCount")) {
            return new Integer(getRingAtomCount());
        }

        if (ts.equalsIgnoreCase("ringBond")) {
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Bond atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }
            int b = getBondIndex(atom1, atom2);
            if (b == -1) {
                return Boolean.FALSE;
            }
            return new Boolean(isRingBond(b));
        }

        if (ts.equalsIgnoreCase("ringBondCount")) {
            return new Integer(getRingBondCount());
        }

        if (ts.equalsIgnoreCase("ringCount")) {
            return new Integer(getRingCount());
        }

        if (ts.equalsIgnoreCase("ringCountOfAtom")) {
            // This type uses the atom argument, yet getResultDomain classes it as MOLECULE, so
            // getResultMolecule evaluates it with atom 0.
            return new Integer(getRingCountOfAtom(atom));
        }

        if (ts.equalsIgnoreCase("ringCountOfSize")) {
            return new Integer(getRingCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("rings")) {
            return getRings();
        }

        if (ts.equalsIgnoreCase("ringsOfSize")) {
            return getRings(size(atom, size));
        }

        if (ts.equalsIgnoreCase("ringSystemCount")) {
            return new Integer(getRingSystemCount());
        }

        if (ts.equalsIgnoreCase("ringSystemCountOfSize")) {
            return new Integer(getRingSystemCount(size(atom, size)));
        }

        if (ts.equalsIgnoreCase("ringSystems")) {
            return getRingSystems();
        }

        if (ts.equalsIgnoreCase("ringSystemsOfSize")) {
            return getRingSystems(size(atom, size));
        }

        if (ts.equalsIgnoreCase("rotatableBond")) {
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Bond atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }

            int b = getBondIndex(atom1, atom2);
            if (b == -1) {
                return Boolean.FALSE;
            }
            return new Boolean(isRotatableBond(b));
        }

        if (ts.equalsIgnoreCase("rotatableBondCount")) {
            return new Integer(getRotatableBondCount());
        }

        if (ts.equalsIgnoreCase("shortestpath")) {
            if (atom1 < 0 || atom2 < 0) {
                throw new PluginException("Atoms are not set:\n" +
                        "atom1=" + atom1 + ", atom2=" + atom2);
            }
            // Same stored pair as the connected check, passed to getShortestPath, which maps it
            // through getAtomIndex.
            return new Integer(getShortestPath(atom1, atom2));
        }

        if (ts.equalsIgnoreCase("smallestAtomRingSize")) {
            return new Integer(getSmallestRingSizeOfAtom(atom));
        }

        if (ts.equalsIgnoreCase("smallestRing")) {
            return getSmallestRing();
        }

        if (ts.equalsIgnoreCase("smallestRingSize")) {
            return new Integer(getSmallestRingSize());
        }

        if (ts.equalsIgnoreCase("smallestRingSystem")) {
            return getSmallestRingSystem();
        }

        // The comparison ignores case, so this lowercase spelling matches like the rest.
        if (ts.equalsIgnoreCase("smallestringsystemsize")) {
            return new Integer(getSmallestRingSystemSize());
        }

        if (ts.equalsIgnoreCase("stereoDoubleBondCount")) {
            return new Integer(getStereoDoubleBondCount());
        }

        if (ts.equalsIgnoreCase("stericEffectIndex")) {
            return new Double(getStericEffectIndex(atom));
        }

        if (ts.equalsIgnoreCase("szegedIndex")) {
            return new Integer(getSzegedIndex());
        }

        if (ts.equalsIgnoreCase("wienerIndex")) {
            return new Integer(getWienerIndex());
        }

        if (ts.equalsIgnoreCase("wienerPolarity")) {
            return new Integer(getWienerPolarity());
        }

        // Any name not matched above ends here, including names outside TYPE_RANGE and the default
        // name "distanceDegree" spelled in any case if it were missing a branch; every listed name
        // has one.
        throw new PluginException("Unknown type: " + type);
    }


    private int size(int atom, int size) throws PluginException {
        // The atom argument becomes the ring size only when the size option is 0 and atom is
        // nonzero. For example, atom=6 with size=0 gives 6, atom=6 with size=5 gives 5, and atom=0
        // with size=0 gives 0.
        if (atom != 0 && size == 0) {
            size = atom;
        }
        // A negative result from either source is rejected.
        if (size < 0) {
            throw new PluginException("Invalid ring size: " + size);
        }
        return size;
    }


    public Object getResult(Object type, String param) throws PluginException {
        // Parsing overwrites atom1 and atom2 for later calls as well. The call then delegates with
        // atom 0, so the *OfSize types use the size option alone.
        setAtoms(param);
        // An input atom of 0 or less turns negative after the 1-based shift and is rejected here;
        // "0-3", for instance, gives atom1=-1.
        if (atom1 >= 0 && atom2 >= 0) {
            return getResult(type, 0);
        } else {
            throw new PluginException("Atoms are not set:\n" +
                    "atom1=" + atom1 + ", atom2=" + atom2);
        }
    }


    public String getResultAsString(Object type, int atom, Object result)
    throws PluginException {
        // A null result prints as an empty string.
        if (result == null) {
            return "";
        } else if (result instanceof Integer) {
            // Integer.MAX_VALUE prints as positive infinity through format. Every other Integer
            // falls through to toString at the end.
            if (((Integer)result).intValue() == Integer.MAX_VALUE) {
                return format(Double.POSITIVE_INFINITY);
            }
        } else if (result instanceof Double) {
            // Doubles, NaN included, go through the superclass format.
            return format(((Double)result).doubleValue());
        } else if (result instanceof int[]) {
            StringBuffer sb = new StringBuffer();
            int[] n = (int[])result;
            for (int i = 0; i < n.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(n[i]);
            }
            return new String(sb);
        } else if (result instanceof int[][]) {
            StringBuffer sb = new StringBuffer();
            int[][] r = (int[][])result;
            for (int i = 0; i < r.length; ++i) {
                if (i > 0) {
                    sb.append(" ");
                }
                sb.append(getResultAsString(type, atom, r[i]));
            }
            return new String(sb);
        }
        // Booleans and ordinary Integers are printed here.
        return result.toString();
    }


    public int getResultCount(Object type) {
        // Atom-level types yield one result per atom; all other types yield a single value.
        return getResultDomain(type) == ATOM ? getAtomCount() : 1;
    }


    // 1: atom domain, 2: molecule domain
    public int getResultDomain(Object type) {
        // Only these eleven names, compared ignoring case, are atom-level. Every other name
        // returns MOLECULE, including the pair, bond and unknown types.
        String t = type.toString();
        if (t.equalsIgnoreCase("aromaticAtom") ||
                t.equalsIgnoreCase("aliphaticAtom") ||
                t.equalsIgnoreCase("chainAtom") ||
                t.equalsIgnoreCase("ringAtom") ||
                t.equalsIgnoreCase("asymmetricAtom") ||
                t.equalsIgnoreCase("chiralCenter") ||
                t.equalsIgnoreCase("largestAtomRingSize") ||
                t.equalsIgnoreCase("smallestAtomRingSize") ||
                t.equalsIgnoreCase("distanceDegree") ||
                t.equalsIgnoreCase("eccentricity") ||
                t.equalsIgnoreCase("stericEffectIndex")) {
            return ATOM;
        }
        return MOLECULE;
    }


    public Object[] getResultTypes() {
        // Returns the field itself, so changes to the array show up in later calls.
        return types;
    }


    public String getTypeString(Object type) {
        // Lowercasing first lets one chain of equals calls serve both the lowercase names stored
        // by setParameters and the mixed-case defaults.
        String t = type.toString().toLowerCase();
        if (t.equals("atomcount")) {
            return "Atom count";
        }
        if (t.equals("aliphaticatomcount")) {
            return "Aliphatic atom count";
        }
        if (t.equals("aromaticatomcount")) {
            return "Aromatic atom count";
        }
        if (t.equals("bondcount")) {
            return "Bond count";
        }
        if (t.equals("aliphaticbondcount")) {
            return "Aliphatic bond count";
        }
        if (t.equals("aromaticbondcount")) {
            return "Aromatic bond count";
        }
        if (t.equals("rotatablebondcount")) {
            return "Rotatable bond count";
        }
        if (t.equals("fragmentcount")) {
            return "Fragment count";
        }
        if (t.equals("ringcount")) {
            return "Ring count";
        }
        if (t.equals("aliphaticringcount")) {
            return "Aliphatic ring count";
        }
        if (t.equals("aliphaticringcountofsize")) {
            return "Aliphatic ring count of size";
        }
        if (t.equals("aromaticringcount")) {
            return "Aromatic ring count";
        }
        if (t.equals("aromaticringcountofsize")) {
            return "Aromatic ring count of size";
        }
        if (t.equals("heteroringcount")) {
            return "Hetero ring count";
        }
        if (t.equals("heteroaliphaticringcount")) {
            return "Heteroaliphatic ring count";
        }
        if (t.equals("heteroaromaticringcount")) {
            return "Heteroaromatic ring count";
        }
        if (t.equals("carboringcount")) {
            return "Carbo ring count";
        }
        if (t.equals("carboaliphaticringcount")) {
            return "Carboaliphatic ring count";
        }
        if (t.equals("carboaromaticringcount")) {
            return "Carboaromatic ring count";
        }
        if (t.equals("ringatomcount")) {
            return "Ring atom count";
        }
        if (t.equals("ringbondcount")) {
            return "Ring bond count";
        }
        if (t.equals("chainatomcount")) {
            return "Chain atom count";
        }
        if (t.equals("chainbondcount")) {
            return "Chain bond count";
        }
        if (t.equals("smallestringsize")) {
            return "Smallest ring size";
        }
        if (t.equals("largestringsize")) {
            return "Largest ring size";
        }
        if (t.equals("fusedringcount")) {
            return "Fused ring count";
        }
        if (t.equals("fusedaliphaticringcount")) {
            return "Fused aliphatic ring count";
        }
        if (t.equals("fusedaromaticringcount")) {
            return "Fused aromatic ring count";
        }
        if (t.equals("ringsystemcount")) {
            return "Ring system count";
        }
        if (t.equals("ringsystemcountofsize")) {
            return "Ring system count of size";
        }
        if (t.equals("largestringsystemsize")) {
            return "Largest ring system size";
        }
        if (t.equals("smallestringsystemsize")) {
            return "Smallest ring system size";
        }
        if (t.equals("asymmetricatomcount")) {
            return "Asymmetric atom count";
        }
        if (t.equals("asymmetricatoms")) {
            return "Asymmetric atoms";
        }
        if (t.equals("chiralcentercount")) {
            return "Chiral center count";
        }
        if (t.equals("chiralcenters")) {
            return "Chiral centers";
        }
        if (t.equals("stereodoublebondcount")) {
            return "Stereo double bond count";
        }
        if (t.equals("cyclomaticnumber")) {
            return "Cyclomatic number";
        }
        if (t.equals("aromaticatom")) {
            return "Aromatic atom";
        }
        if (t.equals("chainatom")) {
            return "Chain atom";
        }
        if (t.equals("ringatom")) {
            return "Ring atom";
        }
        if (t.equals("asymmetricatom")) {
            return "Asymmetric atom";
        }
        if (t.equals("chiralcenter")) {
            return "Chiral center";
        }
        if (t.equals("plattindex")) {
            return "Platt index";
        }
        if (t.equals("randicindex")) {
            return "Randic index";
        }
        if (t.equals("balabanindex")) {
            return "Balaban index";
        }
        if (t.equals("distancedegree")) {
            return "Distance degree";
        }
        if (t.equals("eccentricity")) {
            return "Eccentricity";
        }
        if (t.equals("hararyindex")) {
            return "Harary index";
        }
        if (t.equals("hyperwienerindex")) {
            return "Hyper wiener index";
        }
        if (t.equals("szegedindex")) {
            return "Szeged index";
        }
        if (t.equals("wienerindex")) {
            return "Wiener index";
        }
        if (t.equals("wienerpolarity")) {
            return "Wiener polarity";
        }
        if (t.equals("stericeffectindex")) {
            return "Steric effect index";
        }
        if (t.equals("smallestatomringsize")) {
            return "Smallest ring size of atom";
        }
        if (t.equals("largestatomringsize")) {
            return "Largest ring size of atom";
        }

        if (t.equals("shortestpath")) {
            return "Shortest path";
        }
        if (t.equals("connected")) {
            return "Connected";
        }
        if (t.equals("aliphaticatom")) {
            return "Aliphatic atom";
        }
        if (t.equals("connectedgraph")) {
            return "Connected graph";
        }
        if (t.equals("bondtype")) {
            return "Bond type";
        }
        if (t.equals("distancecount")) {
            return "Distance count";
        }
        if (t.equals("chainbond")) {
            return "Chain bond";
        }
        if (t.equals("ringbond")) {
            return "Ring bond";
        }
        if (t.equals("rotatablebond")) {
            return "Rotatable bond";
        }
        if (t.equals("ringcountofsize")) {
            return "Ring count of size";
        }
        if (t.equals("ringcountofatom")) {
            return "Ring count of atom";
        }

        // Names without a label, such as the ring-list types, are returned as given.
        return type.toString();
    }


    public boolean run() throws PluginException {
        // Does no batch work; every value is produced only when getResult is called.
        return true;
    }


    public Molecule getResultMolecule() throws PluginException {
        // Results are set on the molecule that getDisplayMolecule returns. Each molecule-level
        // type is evaluated with atom 0 and stored as text under its own name.
        Molecule mol = getDisplayMolecule();
        for (int i = 0; i < types.length; ++i) {
            Object type = types[i];
            // A pair or bond type whose atom1 or atom2 is unset throws from getResult here and
            // aborts the whole method.
            if (getResultDomain(type) == MOLECULE) {
                mol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
            }
        }
        // Returns null when the molecule ends up with no properties.
        return mol.getPropertyCount() > 0 ? mol : null;
    }


    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList list= new ArrayList();
        // The molecule carrying the molecule-level properties, when there is one, comes first in
        // the returned array.
        Molecule mol = getResultMolecule();
        if (mol != null) {
            list.add(mol);
        }
        for (int i = 0; i < types.length; ++i) {
            Object type = types[i];
            if (getResultDomain(type) == ATOM) {
                // Each atom-level type gets its own display molecule. It carries a property named
                // after the type with an empty value, and each atom's extra label holds that
                // atom's formatted result.
                mol = getDisplayMolecule();
                mol.setProperty(type.toString(), "");
                // Atoms are visited from last to first. The index a in the display molecule is
                // passed to getResult as the atom number.
                for (int a = mol.getAtomCount() - 1; a >= 0; --a) {
                    String s = getResultAsString(type, a, getResult(type, a));
                    MolAtom ma = mol.getAtom(a);
                    ma.setExtraLabel(s);
                }
                list.add(mol);
            }
        }
        // Returns null rather than an empty array when no molecule was produced.
        if (list.size() == 0) {
            return null;
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }


    public String getRemark() {
        // The list can be empty only after a type option with no tokens. Otherwise there is no
        // remark and null is returned.
        if (types == null || types.length == 0) {
            return NO_TYPE_SELECTED_REMARK;
        }
        return null;
    }
}
