package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modules.Parity;
import beldetia.struc.MoleculeGraph;

/**
 *    <code>Stereochemistry</code> determines stereotypes of a structure.
 *
 */
public class Stereochemistry implements Licensable {
    /**
     * Passed with the "Geometry Plugin Group" name to the license checks.
     */
    private String licenseEnvironment = "";
    /**
     * Bits of initialized telling which cached results are valid. ASYMMETRYMASK and
     * CHIRALCENTERMASK are also used as per-atom bits in atoms.
     */
    private static final int GRAPHINVARIANTMASK = 2;
    private static final int ATOMTABLEMASK = 4;
    private static final int CHIRALCENTERMASK = 8;
    private static final int ASYMMETRYMASK = 16;




    private MoleculeGraph mol;
    private int initialized = 0;
    private int[] atoms;
    private BondTable btab;
    private int[][] ctab;
    private int[] graphInvariant;

    /**
     * Returns the molecule embedded in stereochemistry object
     *
     * @return the current molecule
     */
    public MoleculeGraph getMolecule() {
        return mol;
    }

    /**
     * Sets the molecule for stereochemistry perception
     *
     * @param mol the molecule
     */
    public void setMolecule(MoleculeGraph mol) {
        // Throws LicenseException before any state changes, so an unlicensed call keeps the
        // previous molecule.
        checkLicense();
        this.mol = mol;
        // Replaces the per-atom flags and clears every cache bit, so results from the old molecule
        // are never reused. The atom count is fixed at this call; if atoms are later added to mol,
        // the arrays will no longer match it.
        atoms = new int[mol.getAtomCount()];
        btab = mol.getBondTable();
        initialized = 0;
    }

    /**
     * Returns the number of asymmetric atoms in the molecule
     *
     * @return the number of asymmetric atoms
     */
    public int asymmetricAtomCount() {
        if ((initialized & ASYMMETRYMASK) == 0) {
            findAsymmetricAtoms();
        }
        int count = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & ASYMMETRYMASK) == ASYMMETRYMASK) {
                count++;
            }
        }
        return count;
    }


    /**
     * Returns the indices of the asymmetric atoms in the molecule
     *
     * @return the indices of the asymmetric atoms, or null if there are none
     */
    public int[] asymmetricAtoms() {
        // Return null rather than an empty array when there are no asymmetric atoms; callers must
        // check for null.
        int count = asymmetricAtomCount();
        if (count == 0) {
            return null;
        }
        int[] asyma = new int[count];
        int j = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & ASYMMETRYMASK) == ASYMMETRYMASK) {
                asyma[j] = i;
                j++;
            }
        }
        return asyma;
    }

    private int[][] atomTable() {
        if ((initialized & ATOMTABLEMASK) == 0) {
            ctab = mol.getCtab();
            initialized = initialized | ATOMTABLEMASK;
        }
        return ctab;
    }

    /**
     * Returns the number of chiral centers in the molecule
     *
     * @return the number of chiral centers
     */
    public int chiralCenterCount() {
        if ((initialized & CHIRALCENTERMASK) == 0) {
            findChiralCenters();
        }
        int count = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & CHIRALCENTERMASK) == CHIRALCENTERMASK) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the indices of the chiral centers in the molecule
     *
     * @return the indices of the chiral centers
     */
    public int[] chiralCenters() {
        int count = chiralCenterCount();
        // Same as for asymmetric atoms: returns null, not an empty array, when there are no chiral
        // centres.
        if (count == 0) {
            return null;
        }
        int[] chirala = new int[count];
        int j = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & CHIRALCENTERMASK) == CHIRALCENTERMASK) {
                chirala[j] = i;
                j++;
            }
        }
        return chirala;
    }

    private void findAsymmetricAtoms() {
        // A null result from Parity is treated as "no asymmetric atoms". The cache bit is still
        // set, so the call is not repeated.
        boolean ret[] = Parity.asymmetricAtoms(mol);
        if (ret != null) {
            for (int i = 0; i < ret.length; i++) {
                if (ret[i]) {
                    atoms[i] = atoms[i] | ASYMMETRYMASK;
                }
            }
        }
        initialized = initialized | ASYMMETRYMASK;
    }


    private void findChiralCenters() {
        boolean ret[] = Parity.chiralAtoms(mol);
        if (ret != null) {
            for (int i = 0; i < ret.length; i++) {
                if (ret[i]) {
                    atoms[i] = atoms[i] | CHIRALCENTERMASK;
                }
            }
        }
        initialized = initialized | CHIRALCENTERMASK;
    }

    /**
    * Returns the graph invariant of each atom in the molecule
    *
    * @return the graph invariant of each atom
    */
    public int[] graphInvariant() {
        if ((initialized & GRAPHINVARIANTMASK) == 0) {
            graphInvariant = new int[atoms.length];
            // Invariants are calculated on the molecule without hydrogens, so explicit H atoms do
            // not make neighbours differ.
            mol.calcDehydrogenizedGrinv(graphInvariant);
            initialized = initialized | GRAPHINVARIANTMASK;
        }
        return graphInvariant;
    }

    /**
     * Returns true if a given atom is an asymmetric atom, false otherwise
     *
     * @param idx the index of the atom to be checked
     * @return true if the atom is asymmetric atom, false otherwise
     */
    public boolean isAsymmetricAtom(int idx) {
        int j = 0;
        // Fills ctab lazily; the ctab field is read directly below, so this call must stay first.
        atomTable();

        // Only 3- or 4-connected atoms are considered. A 3-connected atom needs an implicit
        // hydrogen as its fourth substituent.
        if (ctab[idx].length < 3 || ctab[idx].length > 4) {
            return false;
        }
        // if atom has 3 neighbours and has less than 1 H
        // it can not be a chiral center
        if (ctab[idx].length == 3) {
            if (mol.getAtom(idx).getImplicitHcount() == 0) {
                return false;
            }
        }

        // if the atom is bonded to 2 or more Hs then it can not be a chiral
        // center
        j = ctab[idx].length;
        for (int i = 0; i < ctab[idx].length; i++) {
            // Mass number 0 picks out plain hydrogen, so isotopic H such as deuterium counts as a
            // distinct substituent. For example, 4 neighbours with 2 plain H leaves j = 2, which
            // returns false.
            if (mol.getAtom(ctab[idx][i]).getAtno() == 1 &&
                mol.getAtom(ctab[idx][i]).getMassno() == 0) {
                j--;
                if (j < 3) {
                    return false;
                }
            }
        }

        graphInvariant();
        for (int i = 0; i < ctab[idx].length; i++) {
            for (int k = i + 1; k < ctab[idx].length; k++) {
                // Any two neighbours with equal invariants make the atom non-asymmetric.
                if (graphInvariant[ctab[idx][i]] == graphInvariant[ctab[idx][k]]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if some atoms contained in the molecule is chiral atom
     *
     * @return true if some atoms contained in the molecule is chiral atom
     */
    public boolean isChiral() {
        for (int i = 0; i < atoms.length; i++) {
            int parity = mol.getChirality(i);
            // Chirality codes 8 and 16 are the values stereo(int) maps to "R" and "S".
            if (parity == 8 || parity == 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given atom is a chiral center, false otherwise
     *
     * @param idx the index of the atom to be checked
     * @return  true if the given atom is a chiral center, false otherwise
     */
    public boolean isChiralCenter(int idx) {
        if (mol.getParity(idx) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stereo type of a chiral atom: "R" or "S"
     *
     * @param idx the index of the atom
     * @return the stereo type of a chiral atom: "R" or "S"
     */
    public String stereo(int idx) {
        int parity = mol.getChirality(idx);
        switch (parity) {
            case 8:
                return "R";
            case 16:
                return "S";
            default:
                return "";
        }
    }

    /**
     * Return the stereo type of a double-bond: "E" or "Z"
     *
     * @param idx1 the index of one of the atoms of the double bond
     * @param idx2 the index of the other atom of the double bond
     * @return the stereo type of a double-bond: "E" or "Z"
     */
    public String stereo(int idx1, int idx2) {
        // Atoms that are not bonded give an empty string rather than an error.
        if (btab.getBondIndex(idx1, idx2) == -1) {
            return "";
        }

        int stereo2 = mol.getStereo2(mol.getBond(btab.getBondIndex(idx1, idx2)));
        switch (stereo2) {
            case 64:
                return "E";
            case 128:
                return "Z";
            default:
                return "";
        }
    }

    /**
     * Returns the number of stereo double bonds
     * @return the number of stereo double bonds
     */
    public int stereoDoubleBondCount() {
        int count = 0;
        // Each atom pair is visited once (j > i), so each bond is counted once. The scan is
        // quadratic in atom count.
        for (int i = 0; i < btab.getAtomCount(); i++) {
            for (int j = i + 1; j < btab.getAtomCount(); j++) {
                if (btab.getBondIndex(i, j) == -1) {
                    continue;
                }
                int stereo2 = mol.getStereo2(mol.getBond(btab.getBondIndex(i, j)));
                // Codes 64 and 128 are the values stereo(int, int) maps to "E" and "Z".
                if (stereo2 == 128 ||
                    stereo2 == 64) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
    }
}
