/*
 * Turns a CAS registry number into a Molecule by looking up its SMILES through a remote
 * structure-resolver web service and parsing the reply. Lookups go through a file-backed
 * CachedStringMap that the static initializer creates once, and its compute hook calls getSmiles.
 * If the cache file cannot be obtained, the map stays null and convert returns null for every
 * name.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.CachedMap;
import beldetia.naming.NameConverter;
import beldetia.naming.n2s.N2S;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

public class CASNumberConverter implements NameConverter{

    /**
     * Null when the dot-file for the cache could not be created; convert checks this before each
     * lookup.
     */
    private static CachedMap.CachedStringMap CAScache;

    static {
        File cacheFile = null;
            try {
                cacheFile = DotfileUtil.getDotFileWithEnsuredPath(
                        "naming/cas.cache");
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
            if (cacheFile == null) {
                CAScache = null;
            } else {
                CAScache = new CachedMap.CachedStringMap(cacheFile) {
                    public String compute(String key) throws IOException {
                        return CASNumberConverter.getSmiles(key);
                    }
                };
            }
    }

    public Molecule convert(String name) {
        // In data-mining mode this converter never resolves anything.
        if(N2S.getOptions().dataMining) {
            return null;
        }
        if (isCASNumber(name)){
            if (CAScache == null) {
                return null;
            }
            String smiles = CAScache.get(name);
            return getStructure(smiles);
        } else {
            return null;
        }
    }

    /**
     * Checks only the shape: at least six characters, '-' at the second and fifth positions from
     * the end, and digits everywhere else. For "50-00-0" the dashes sit at indexes 5 and 2 of
     * seven characters, so it passes; "5000-0" fails because index 1 is not '-'.
     */
    public static boolean isCASNumber(String name) {
        int len = name.length();
        if (len < 6){
            return false;
        }
        char ch;
        for (int i = len; --i >= 0; ) {
            ch = name.charAt(i);
            if ((i == len - 2) || (i == len - 5)) {
                if (ch != '-') {
                    return false;
                }
            } else if ((ch < '0') || (ch > '9')) {
                return false;
            }
        }
        return true;
    }

    static String getSmiles(String casNum) throws IOException {
            // The CAS number is put into the request path unchanged, and a non-null reply is
            // trimmed of surrounding whitespace.
            String s = Util.readURL(
                     "http://cactus.nci.nih.gov/chemical/structure/"
                     + casNum + "/smiles");
            if(s!=null) {
                s = s.trim();
            }
            return s;
    }

    private static Molecule getStructure(final String smile) {
        Molecule mol;
        try {
            // SMILES that cannot be parsed yield null rather than an exception.
            mol = MolImporter.importMol(smile,"smiles");
        } catch (MolFormatException e) {
             return null;
        }
        return mol;
    }

    /**
     * Prefix mode has no effect here; the flag is ignored and true is returned.
     */
    public boolean setPrefixMode(boolean prefix){
        return true;
    }

}
