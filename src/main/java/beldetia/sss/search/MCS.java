/*
 * Wraps one MCES module object that does the actual maximum common substructure work. Setters pass
 * the query and target molecules and the match flags to it. search() checks the "MCES" license and
 * runs it, and the result getters read its atom mapping, matched atoms and bonds, and result
 * molecule. The query and target are also kept here so matched atoms can be turned into indexes.
 * Molecules must be set before search() and the atom-index getters.
 */
package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Maximal Common Substructure Search.
 */
public class MCS implements Licensable {

    public static final int DEFAULT_MIN_COMMON_SIZE = 1;

    /**
     * setMode maps EXACT to EXHAUSTIVE, FAST to STANDARD and TURBO to FAST.
     */
    public static final int MODE_EXACT = 1;
    public static final int MODE_TURBO = 3;
    public static final int MODE_FAST = 2;

    private Molecule queryMol;
    private Molecule targetMol;

    private beldetia.marvin.modules.MCES mces = null;

    /**
     * Passed with the feature name "MCES" to both the license check and isLicensed.
     */
    private String licenseEnvironment = "";

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * One module object is made per instance and reused by every search.
     */
    public MCS() {
        mces = new beldetia.marvin.modules.MCES();
    }

    /**
     * The local references are later used by getResultQueryAtoms and getResultTargetAtoms for
     * indexOf.
     */
    public void setMolecules(final Molecule query, final Molecule target) {
        queryMol = query;
        targetMol = target;
        mces.setMolecules(query, target);
    }

    public void setQuery(Molecule query) {
        queryMol = query;
        mces.setQueryMolecule(query);
    }

    public void setTarget(Molecule target) {
        targetMol = target;
        mces.setTargetMolecule(target);
    }

    public void setMinimumCommonSize(final int minMCSsize) {
        mces.setMinComponentSize(minMCSsize);
    }

    /**
     * Each ignore flag is inverted into the module's match flag: true here turns matching off.
     */
    public void setIgnoreAtomType(boolean ignore) {
        mces.setAtomTypeMatch(!ignore);
    }

    public void setIgnoreBondType(boolean ignore) {
        mces.setBondTypeMatch(!ignore);
    }

    public void setIgnoreCharge(boolean ignore) {
        mces.setChargeMatch(!ignore);
    }

    public void setIgnoreHybridization(boolean ignore) {
        mces.setHybridizationMatch(!ignore);
    }

    public void setIgnoreIsotopes(boolean ignore) {
        mces.setIsotopeMatch(!ignore);
    }

    public void setIgnoreQueryProperties(boolean ignore) {
        throw new UnsupportedOperationException();
    }

    public void setDontBreakRingBonds(boolean dontBreakRingBond) {
        throw new UnsupportedOperationException();
    }

    public void setMCSMode(boolean mcsMode) {
        throw new UnsupportedOperationException();
    }

    public void setMCESMode(boolean mcesMode) {
        throw new UnsupportedOperationException();
    }

    public void setSSSMode(boolean sssMode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Any code other than the three constants leaves the current search mode unchanged.
     */
    public void setMode(final int mcsMode) {
        if (mcsMode == MODE_TURBO) {
            mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.FAST);
        }
        if (mcsMode == MODE_FAST) {
            mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.STANDARD);
        }
        if (mcsMode == MODE_EXACT) {
            mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.EXHAUSTIVE);
        }
    }

    public void setFastSearch(final boolean fastSearch) {
        setMode(MODE_TURBO);
    }

    public boolean search() {
        // The license is checked first, so a failure throws before any search. search() declares
        // no exception, so LicenseException is unchecked.
        checkLicense();
        // The largest-component setting is applied before every search.
        mces.setKeepLargestComponent(true);
        return mces.search();
    }

    public boolean findFirst() {
        throw new UnsupportedOperationException();
    }

    public boolean findNext() {
        throw new UnsupportedOperationException();
    }

    public int[] getResult() {
        return mces.getAtomMapping();
    }

    public int getResultSize() {
        return mces.getAtomCount();
    }

    public String getResultAsSmiles(final boolean unique) {
        return mces.getAsMolecule().toFormat("smiles");
    }

    public Molecule getResultAsMolecule() {
        return mces.getAsMolecule();
    }

    public int[] getResultQueryAtoms() {
        // The array is sized from the module's atom count. Each matched query atom is mapped by
        // indexOf to its position in the query kept here, so setMolecules or setQuery must have
        // been called first.
        final int[] indexes = new int[mces.getAtomCount()];

        final MolAtom[] atoms = mces.getMatchedQueryAtoms();
        for (int i = 0; i < atoms.length; i++) {
            indexes[i] = queryMol.indexOf(atoms[i]);
        }
        return indexes;
    }

    public int[] getResultTargetAtoms() {
        // Same as for the query atoms, but against the stored target molecule.
        final int[] indexes = new int[mces.getAtomCount()];

        final MolAtom[] atoms = mces.getMatchedTargetAtoms();
        for (int i = 0; i < atoms.length; i++) {
            indexes[i] = targetMol.indexOf(atoms[i]);
        }
        return indexes;
    }

    public MolBond[] getResultQueryBonds() {
        return mces.getMatchedQueryBonds();
    }

    public MolBond[] getResultTargetBonds() {
        return mces.getMatchedTargetBonds();
    }
}
