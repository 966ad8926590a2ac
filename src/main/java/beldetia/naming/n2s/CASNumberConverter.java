/*
 * Resolves names shaped like CAS registry numbers to molecules. It fetches a SMILES string from a
 * public web resolver and imports it. Results go through a file-backed cache that is set up once
 * when the class loads. convert returns null whenever it declines or fails, so a null result means
 * this converter has no answer.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.CachedMap;
import beldetia.naming.NameConverter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

public class CASNumberConverter implements NameConverter {

    /**
     * Stays null when the cache file cannot be obtained; in that case convert returns null for
     * every name.
     */
    private static CachedMap.CachedStringMap CAScache;
    
    static {
        File f = null;
        try {
            f = DotfileUtil.getDotFileWithEnsuredPath("naming/cas.cache");
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        if (f == null) {
            CAScache = null;
        } else {
            // On a cache miss, compute gets the value for the key through getSmiles, which means a
            // network request.
            CAScache = new CachedMap.CachedStringMap(f) {
                @Override
                public String compute(String key) throws IOException {
                    return CASNumberConverter.getSmiles(key);
                }
            };
        }
    }
    
    @Override
    public Molecule convert(String name) {
        // Data-mining mode turns this converter off completely, so no network lookups are made.
        if (N2S.getOptions().dataMining) {
            return null;
        }
        if (!isCASNumber(name)) {
            return null;
        }
        if (CAScache == null) {
            return null;
        }
        return getStructure(CAScache.get(name));
    }
    
    /**
     * Scans from the end. The characters at len-2 and len-5 must be '-' and every other character
     * must be a digit, with at least one leading digit. For example, "50-00-0" has dashes at
     * indices 5 and 2 and passes, while "1234" fails the length check.
     */
    public static boolean isCASNumber(String name) {
        int len = name.length();
        if (len < 6) {
            return false;
        }
        for (int i = len; --i >= 0;) {
            char ch = name.charAt(i);
            if (i == len - 2 || i == len - 5) {
                if (ch != '-') {
                    return false;
                }
            } else if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
    
    /**
     * The number is put into the request path as given, and the reply is trimmed; a null reply
     * stays null.
     */
    static String getSmiles(String casNumber) throws IOException {
        String url = "https://cactus.nci.nih.gov/chemical/structure/" + casNumber + "/smiles";
        final String smiles = UtilLegacy.readURL(url);
        return smiles == null ? null : smiles.trim();
    }
    
    /**
     * A SMILES string that cannot be parsed gives null rather than an exception.
     */
    private static Molecule getStructure(String smiles) {
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException ex) {
        }
        return null;
    }
}
