package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structure representation helper class
 */
public class StructureLegacy {
    /**
     * Upper bound on cached entries; the map evicts once its size exceeds this value, so at most
     * this many parsed Molecules stay in memory.
     */
    static int MAX_CACHE_SIZE = 200;
    /**
     * Insertion-ordered map, so the eldest entry is the first key ever stored, not the least
     * recently read one.
     */
    private static final LinkedHashMap<String,Molecule> molCache = new LinkedHashMap<String,Molecule>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String,Molecule> eldest) {
            return size() > MAX_CACHE_SIZE; //cache this many reusable Molecules
        }
    };

    /**
     * To read molecule objects fast using a cache. If the argument's result has not been generated before,
     * then the generated Molecule's reference is stored in 'molCache'. When the cache grows beyond its limit,
     * the earliest inserted Molecule is dropped.
     * @param s a SMILES String
     * @return a Molecule built according to the 's' SMILES String, if it is a valid SMILES String
     */
    public static Molecule readMol(String s) {
        // Cache hits and fresh imports both hand out a clone, so callers may modify the result
        // without corrupting the cached Molecule.
        Molecule mol = molCache.get(s);
        if (mol != null) {
            return mol.cloneMolecule();
        }
        try {
            mol = MolImporter.importMol(s, "cxsmiles");
            molCache.put(s, mol);
            return mol.cloneMolecule();
        } catch (MolFormatException e) {
            // Only the import can fail; a failing string is never cached, so the same bad SMILES
            // is reparsed and fails again on each call.
            throw new NameImportException.Failure(e);
        }
    }

    /**
     * It is used in parsing, coupled with the [hydro ...] endings, where there is a hydrogen to be added.
     * Assumes the input contains a sensible number of hydrogen (H)
     */
    public static String removeHydrogens(String input) {
        if (input == null || input.length() < 3) {
            return input;
        }
        int i = input.indexOf('H');
        // Only the second-to-last character is tested, and only when an 'H' appears after position
        // 0; inputs shorter than 3 characters or null are returned unchanged.
        if (i > 0 && Character.isDigit(input.charAt(input.length() - 2))) {
            int hNum = Character.getNumericValue(input.charAt(input.length() - 2));
            // Replaces every occurrence of that digit in the whole string, not just the hydrogen
            // count, e.g. "[CH2]" gives "[CH1]". A count of 0 would become "-".
            input = input.replace(("" + hNum).charAt(0), ("" + (hNum - 1)).charAt(0));
        }
        return input;
    }
}
