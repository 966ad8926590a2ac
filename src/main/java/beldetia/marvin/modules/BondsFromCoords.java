package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the bonds of a molecule read without bond records (such as an XYZ
 * file) from its 3D coordinates: two atoms are bonded if they are closer
 * than the sum of their covalent radii times a tolerance factor.
 * <p>
 * Option (import option string): <code>f</code> followed by a number sets
 * the tolerance factor, e.g. <code>f1.15</code>.
 */
public class BondsFromCoords {

    /** Default tolerance factor. */
    public static final double DEFAULT_FACTOR = 1.15;

    /** Atoms closer than this (in Angstroms) overlap and are not bonded. */
    private static final double MIN_DISTANCE = 0.4;

    private double factor = DEFAULT_FACTOR;

    /**
     * Resets the options to their defaults.
     */
    public void initParser() {
        factor = DEFAULT_FACTOR;
    }

    /**
     * Reads an option at a position of an option string.
     * @param options the option string
     * @param i the position
     * @return the position after the option, or i if there is none of this module's there
     */
    public int parseOption(String options, int i) {
        // The caller must pass a position inside the string, else charAt throws.
        if (options.charAt(i) != 'f') {
            return i;
        }
        int j = i + 1;
        // Only digits and dots are read, so a sign or an exponent ends the number: "f-1" is not
        // this module's option.
        while (j < options.length()
                && (Character.isDigit(options.charAt(j)) || options.charAt(j) == '.')) {
            ++j;
        }
        // A bare "f" is left for other modules and the position is unchanged.
        if (j == i + 1) {
            return i;
        }
        try {
            // A run like "1.2.3" passes the scan but fails to parse; the factor is then kept and
            // nothing is consumed.
            factor = Double.parseDouble(options.substring(i + 1, j));
        } catch (NumberFormatException e) {
            return i;
        }
        return j;
    }

    /**
     * Adds a single bond between each pair of atoms close enough that are not bonded yet.
     * @param mol the molecule
     */
    public void calc(Molecule mol) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            double ra = MolAtom.covalentRadiusOf(a.getAtno(), 1);
            // Starting at i + 1 tests each unordered pair once and never an atom with itself.
            for (int j = i + 1; j < n; j++) {
                MolAtom b = mol.getAtom(j);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double max = factor * (ra + MolAtom.covalentRadiusOf(b.getAtno(), 1));
                // Two atoms of radius 0.76 are bonded with the default factor up to 1.15 * 1.52 =
                // 1.748. Existing bonds are kept, never duplicated.
                if (d >= MIN_DISTANCE && d <= max && !a.isBoundTo(b)) {
                    mol.add(new MolBond(a, b));
                }
            }
        }
    }
}
