/*
 * Returns a traditional (common) name for a molecule by turning it into the dictionary's SMILES
 * form and looking that up in an inverted copy of the traditional name dictionary. When one SMILES
 * has several names, a name found in a second preferred-name table wins. Both tables are built
 * lazily on first use and kept in static fields.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.MultiMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraditionalDictionaryFromStructure {

    /**
     * Throws NoCommonName when the SMILES is not in the dictionary. With Options.all set, every
     * name is returned, joined by newlines. Otherwise a single name is returned as is, and among
     * several the first preferred one is chosen; if none is preferred, a warning is printed and
     * the first name is returned.
     */
    static String getTraditionalName(Molecule molecule) throws IUPACNamer.Error {
        String smiles = Util.getDictionarySmiles(molecule);
        List<String> names = getDict().get(smiles);
        if (names == null)
            throw new IUPACNamer.NoCommonName();
        if (Options.all) return Util.join(names, '\n');
        if (names.size() == 1) return names.get(0);
        for (String name : names) {
            loadPreferredNames();
            if (preferredNames.containsKey(name))
                return name;
        }
        System.err.println("Unexpected structure which has no preferred traditional name for export: " + smiles);
        return names.get(0);
    }


    static private MultiMap<String, String> _dict;
    /**
     * The source entries map a name to a SMILES, so they are stored the other way round; a
     * multimap lets several names share one SMILES.
     */
    static MultiMap<String, String> getDict() {
        if (_dict == null) {
            _dict = new MultiMap<String, String>();
            for (Map.Entry e : beldetia.naming.n2s.Dictionary.getTraditionalDict().getEntries()) {
                String nts = (String) e.getKey();
                String smiles = (String) e.getValue();
                _dict.put(smiles, nts);
            }
        }
        return _dict;
    }





    private static HashMap<String, Boolean> preferredNames;
    /**
     * Only the keys are used; a name counts as preferred when it appears as a value in
     * TraditionalDictionary.
     */
    private static void loadPreferredNames() {
        if (preferredNames != null) return;
        preferredNames = new HashMap<String, Boolean>();


        for (Map.Entry e : TraditionalDictionary.getEntries()) {
            String name = (String) e.getValue();
            preferredNames.put(name, Boolean.TRUE);
        }
    }
}
