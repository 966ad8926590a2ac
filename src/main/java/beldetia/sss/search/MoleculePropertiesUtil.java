package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MoleculePropertiesUtil {

    private static String[] daylightFormats = new String[] {"smiles", "smarts", "smirks", "chuckles", "chortles",	"charts" };

    /** Indicates whether the atom is a plain H: no isotope mass and no charge.
     */
    public static boolean isPlainH(MolAtom atom) {
        // Isotope mass 0 means no mass number is set.
        return (atom.getAtno() == 1 && atom.getMassno() == 0 && atom.getCharge() == 0);
    }

    /**
     * Counts atoms which are not H atoms.
     * @param mol
     * @return number of heavy atoms
     */
    public static int getHeavyAtomCount(Molecule mol) {
        // Any atom with atomic number 1 is excluded, including isotopes and charged H.
        int count = mol.getAtomCount();
        int atCount = 0;
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() != 1) {
                atCount++;
            }
        }
        return atCount;
    }
    
    /** Returns true if the passed string argument is either in (but not longer than)
     * these: smiles smarts smirks chuckles chortles charts
     * or an extension of them having the cx prefix, for example cxsmiles, cxsmarts, etc..
     */
    public static boolean isDaylightFormat(String format) {
    	if (format == null) {
    		return false;
    	}
    	for (int i=0; i<daylightFormats.length; i++) {
    		String s = daylightFormats[i];
    		if (format.equalsIgnoreCase(s)) {
    			return true;
    		}
    	}
    	if (format.startsWith("cx")) {
    		for (int i=0; i<daylightFormats.length; i++) {
    			String s = daylightFormats[i];
    			// For example, "cxsmiles" is 8 characters, which is "smiles" plus 2. The check is
    			// case-sensitive, unlike the plain names.
    			if (format.endsWith(s) && format.length() == (s.length()+2)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

}
