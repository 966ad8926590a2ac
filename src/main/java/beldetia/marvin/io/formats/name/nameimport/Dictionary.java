/*
 * Maps chemical names to structures using tab-separated tables: a table bundled on the classpath
 * and an optional custom_names.smi file in the user's dot-file directory. Each Dictionary loads
 * its name-to-SMILES map lazily on the first lookup, and find parses the stored string as MRV or
 * CXSMILES. In prefix mode, convert falls back to a second, separately loaded map keyed by the
 * part of each name before its last space, and it signals a known prefix through
 * NamePrefixException. Both instances are kept in static fields and created when first requested.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary implements NameConverter {
    static final String TRADITIONAL_PATH = "/beldetia/marvin/io/formats/name/nameimport/table1.dat";
    /**
     * Absolute path of the custom names file, or null when the user directory cannot be accessed.
     */
    static String USER_PATH;

    static {
        File custNameFile = null;
        try {
            custNameFile = DotfileUtil.getDotFile("/custom_names.smi");

        } catch (SecurityException e) {
            // Can't access file 
            System.err.println("Cannot access user dir");
        }
        if (custNameFile != null) {
            USER_PATH = custNameFile.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }

    ///////////////////// inner classes //////////////////////////////

    enum Type {TRADITIONAL, USER}

    /**
     * Name-to-SMILES map, null until first use; reloadDict resets it so the next lookup reads the
     * source again.
     */
    private HashMap<String, String> _dict = null;

    /**
     * Dictionary for prefixes, necessary when looking up names in prefix mode.
     */
    private HashMap<String, String> prefixDict = null;

    private boolean prefixMode = false;

    private final String path;
    private Type type;

    /**
     * User defined custom dictionary
     */
    private static Dictionary userDict = null;
    /**
     * Supplied additional dictionary (table1.dat)
     */
    private static Dictionary traditionalDict = null;

    /**
     * Column that holds the names, taken from a "#SMILES" header line if one appears; it is kept
     * across later loads of the same instance.
     */
    private int namePropertyIndex = 1;

    @Override
    public String toString() {
        return "Dictionary(" + path + ")";
    }

    /////////////////////////// constructors ////////////////////////
    Dictionary(String path, Type type) {
        this.path = path;
        this.type = type;
    }

    ///////////////////// static stuff ///////////////////////////

    public static Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_PATH, Type.TRADITIONAL);
        }
        return traditionalDict;
    }

    public static Dictionary getUserDict() {
        return getUserDict(USER_PATH);
    }

    static Dictionary getUserDict(String path) {
        if (userDict == null || path != userDict.path) {
            userDict = new Dictionary(path, Type.USER);
        }
        return userDict;
    }

    public void reloadDict() {
        // Only the main map is discarded; a prefix map that is already loaded stays in place.
        _dict = null;
    }

    ////////////////////// normal methods ///////////////////////////////
    HashMap<String, String> getDict() {
        if (_dict == null) {
            loadDictionary(false);
        }
        return _dict;
    }

    public boolean setPrefixMode(boolean prefix) {
        prefixMode = prefix;
        return true;
    }

    public Molecule convert(String name) throws NamePrefixException {
        Molecule mol = find(name);
        if (mol != null) {
            return mol;
        } else {
            // In prefix mode a miss may still be the start of a longer name. If the text before
            // its last space, or the whole name, is a known prefix, the caller is told so through
            // the exception instead of getting null.
            if (prefixMode) {
                String prefix = findPrefix(name);
                if (prefix != null) {
                    throw new NamePrefixException(prefix);
                }
            }
        }
        return null;
    }

    public static Molecule parseSmilesOrMrv(String smiles) throws MolFormatException {
        // A leading '<' marks MRV markup, which MolImporter detects by itself; anything else is
        // read as CXSMILES.
        if (smiles.charAt(0) == '<') {
            return MolImporter.importMol(smiles);
        } else {
            return MolImporter.importMol(smiles, "cxsmiles");
        }
    }

    public Molecule find(String name) {
        String smiles = getDict().get(name);
        if (smiles == null) {
            return null;
        }
        try {
            return parseSmilesOrMrv(smiles);
        } catch (MolFormatException e) {
            // A stored entry that fails to parse is reported as an import failure rather than as a
            // miss.
            throw new NameImportException.Failure(e);
        }
    }

    public static boolean isTraditionalName(String name) {
        // The query is standardized before the lookup, while keys of the bundled table are stored
        // as they are read.
        return getTraditionalDict().find(Standardize.get(name)) != null;
    }

    private String findPrefix(String name) {
        // For "acetic acid" the candidate prefix is "acetic"; a name without spaces is looked up
        // whole.
        String prefix = getPrefix(name);
        if (prefix == null) {
            prefix = name;
        }
        if (prefixDict == null) {
            loadDictionary(true);
        }
        if (prefixDict.get(prefix) != null) {
            return prefix;
        }
        return null;
    }

    private void loadDictionary(boolean loadPrefix) {
        // On an I/O error the target map is left unset and the error is only logged.
        HashMap<String, String> dict = new HashMap<String, String>(40000);
        try {
            loadDictionary(dict, loadPrefix);
            if (loadPrefix) {
                prefixDict = dict;
            } else {
                _dict = dict;
            }
        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }
    }

    void loadDictionary(HashMap<String, String> dict,
                        boolean loadPrefix) throws IOException {
        BufferedReader reader = createReader();
        // A missing source gives an empty dictionary, not an error.
        if (reader == null) {
            return;
        }
        boolean isDat = path.endsWith(".dat");
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (isDat) {
                    // Only .dat tables are passed through NamingDataLoader.read; other files are
                    // parsed line by line as they are.
                    line = NamingDataLoader.read(line);
                }
                loadDictionaryEntry(dict, line, loadPrefix);
            }
        } finally {
            reader.close();
        }
    }

    private BufferedReader createReader() {
        InputStream is;
        BufferedReader reader = null;
        switch (type) {
            case USER:
                FileInputStream fileInputStream;
                try {
                    // The user file is read with the platform default charset, while the bundled
                    // table is read as UTF-8.
                    fileInputStream = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    // Custom dictionary file not found
                    return null;
                } catch (SecurityException e) {
                    // Unauthorized file access
                    return null;
                }
                if (fileInputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(fileInputStream));
                }
                break;
            case TRADITIONAL:
                is = Dictionary.class.getResourceAsStream(path);
                if (is == null) {
                    System.err.println("Warning: import dictionary file not found");
                    break;
                }
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
                break;
        }
        return reader;
    }

    /**
     * Returns everything before the last space, or null when the name has none; "1,2-dichloro
     * ethane" gives "1,2-dichloro".
     */
    static String getPrefix(String name) {
        int lastSpace = name.lastIndexOf(' ');
        if (lastSpace == -1) {
            return null;
        } else {
            return name.substring(0, lastSpace);
        }
    }

    void loadDictionaryEntry(HashMap<String, String> dictionary,
                             String line,
                             boolean loadPrefix) throws IOException {
        // A "#SMILES" header switches the name column for this line and for all the lines after
        // it.
        if (line.startsWith("#SMILES")) {
            namePropertyIndex = getNamePropertyIndex(line);
        }
        String[] tokens = TextUtils.split(line, '\t');
        // Lines with too few tab-separated columns are skipped silently.
        if (tokens.length <= namePropertyIndex) {
            return; // sorry, ignore
        }
        String smiles = tokens[0];
        // One line can list several synonyms separated by ';', and each is mapped to the same
        // SMILES from column 0.
        String[] names = TextUtils.split(tokens[namePropertyIndex], ';');
        for (int i = names.length; --i >= 0; ) {
            loadEntry(names[i], smiles, loadPrefix, dictionary);
        }
    }

    void loadEntry(String name, String smiles, boolean loadPrefix, HashMap<String, String> dictionary) {
        // Only user entries are standardized when stored; bundled names are kept as written.
        if (type == Type.USER) {
            name = Standardize.get(name);
        }
        if (loadPrefix) {
            // In prefix mode the key becomes the text before the last space, so single-word names
            // add nothing.
            name = getPrefix(name);
            if (name == null) {
                return;
            }
        }
        String oldValue = dictionary.put(name, smiles);
        // On a duplicate name the longer SMILES wins: if "CO" is stored and "C" arrives, "CO" is
        // put back.
        if (oldValue != null && oldValue.length() > smiles.length()) {
            // keep the previous value, it is longer
            dictionary.put(name, oldValue);
        }
    }

    private static int getNamePropertyIndex(String line) {
        // Returns the index of the "NAME" column in a "#SMILES" header, and defaults to 1 when
        // there is no such column.
        if (!line.startsWith("#SMILES")) {
            return 1; // column 1 contains the name
        }
        String[] tokens = TextUtils.split(line, '\t');
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("NAME")) {
                return i;
            }
        }
        return 1;
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return getDict().entrySet();
    }
}
