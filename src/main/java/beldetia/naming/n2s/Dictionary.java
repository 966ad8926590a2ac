package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NamePrefixException;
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

  // path of dictionary in the Marvin bean (jar file)
  static final String TRADITIONAL_PATH = "/beldetia/naming/n2s/table1.dat";

  static String USER_PATH;

  /**
   * TRADITIONAL reads a classpath resource in UTF-8. USER reads a file with the platform default
   * charset.
   */
  enum Type {
    TRADITIONAL, USER;
  }

  /** names are keys and SMILES strings are values */
  private HashMap<String, String> _dict = null;

  /** the prefixes of names (text before the last space) are keys, and SMILES strings of original names are values */
  private HashMap<String, String> prefixDict = null;

  private boolean prefixMode = false;

  static {
    File f = null;
    try {
      f = DotfileUtil.getDotFile("/custom_names.smi");
    } catch (SecurityException sex) {
      System.err.println("Cannot access user dir");
    }
    if (f != null) {
      USER_PATH = f.getAbsolutePath();
    } else {
      USER_PATH = null;
    }
  }

  private static Dictionary userDict = null;

  private static Dictionary traditionalDict = null;

  private Type type;

  private final String path;
  
  private int namePropertyIndex = 1;
  
  @Override
  public String toString() {
    return "Dictionary(" + path + ")";
  }

  /**
   * @param path dictionary path
   */
  Dictionary(String path, Type type) {
    this.path = path;
    this.type = type;
  }

  public static Dictionary getTraditionalDict() {
    if (traditionalDict == null) {
      traditionalDict = new Dictionary(Dictionary.TRADITIONAL_PATH, Type.TRADITIONAL);
    }
    return traditionalDict;
  }

  public static Dictionary getUserDict() {
    return getUserDict(USER_PATH);
  }
  
  static Dictionary getUserDict(String path) {
    // The cached instance is reused only when the very same path String object is passed.
    // Otherwise a new, not yet loaded Dictionary replaces it.
    if (Dictionary.userDict == null || path != Dictionary.userDict.path) {
      Dictionary.userDict = new Dictionary(path, Type.USER);
    }
    return Dictionary.userDict;
  }
  
  public void reloadDict() {
    // Only the name map is dropped and is reloaded on the next getDict. prefixDict stays as
    // loaded.
    _dict = null;
  }

  public static HashMap<String, String> getTraditionalDictionary() {
    N2S.checkLicense(null);
    return getTraditionalDict().getDict();
  }

  HashMap<String, String> getDict() {
    if (this._dict == null) {
      this.loadDictionary(false);
    }
    return this._dict;
  }

  @Override
  public boolean setPrefixMode(boolean prefixMode) {
    this.prefixMode = prefixMode;
    return true;
  }

  /**
   * An exact match comes first. In prefix mode a miss throws NamePrefixException carrying the
   * matched prefix, so the caller can compare how much of the name was understood.
   */
  @Override
  public Molecule convert(String name) throws NamePrefixException {
    final Molecule ret = find(name);
    if (ret != null) {
      return ret;
    }
    if (prefixMode) {
      name = findPrefix(name);
      if (name != null) {
        throw new NamePrefixException(name);
      }
    }
    return null;
  }

  /**
   * Parse SMILES or MRV file. MRV files must begin with &lt;
   * @param smilesOrMrv string
   * @return Molecule
   * @throws MolFormatException
   */
  public static Molecule parseSmilesOrMrv(String smilesOrMrv) throws MolFormatException {
    final Molecule mol;
    // An empty string throws StringIndexOutOfBoundsException here.
    if (smilesOrMrv.charAt(0) == '<') {
      mol = MolImporter.importMol(smilesOrMrv);
    } else {
      mol = MolImporter.importMol(smilesOrMrv, "cxsmiles");
    }
    return mol;
  }

  public Molecule find(String name) {
    final String smi = getDict().get(name);
    if (smi == null) {
      return null;
    }
    try {
      return parseSmilesOrMrv(smi);
    } catch (MolFormatException ex) {
      System.out.println(name);
      // Unchecked, so a broken entry aborts the lookup instead of falling through to other
      // converters.
      throw new NameImportException.Failure(ex);
    }
  }

  public static boolean isTraditionalName(String name) {
    return getTraditionalDict().find(Standardize.get(name)) != null;
  }

  
  // ================================
  // PRIVATE METHODS
  // ================================

  private String findPrefix(String name) {

    // "acetic foo" is reduced to "acetic". Dictionary name "acetic acid" stored prefix key
    // "acetic", so it matches. A name without spaces is tested whole.
    final String pre = getPrefix(name);
    if (pre != null) {
      name = pre;
    }

    if (prefixDict == null) {
      loadDictionary(true);
    }

    if (prefixDict.get(name) != null) { // prefix is a name, so prefix is a valid prefix.
      return name;
    } else { //  prefix is not a name, so it is not a valid prefix.
      return null;
    }
  }


  private void loadDictionary(boolean isPrefix) {
    // When the source cannot be opened, the map stays empty but is still stored, so no reload is
    // attempted. An IOException leaves the field null.
    HashMap<String, String> dict = new HashMap<String, String>(40000);
    try {
      loadDictionary(dict, isPrefix);
      if (isPrefix) {
        prefixDict = dict;
      } else {
        _dict = dict;
      }
    } catch (IOException ex) {
      System.err.println("Error while loading import dictionary:");
      ex.printStackTrace(System.err);
    }
  }

  /** Loads import names dictionary. */
  void loadDictionary(HashMap<String, String> result, boolean isPrefix) throws IOException {
    BufferedReader r = createReader();
    if (r == null) {
      return;
    }
    boolean fromResource = path.endsWith(".dat");
    try {
      String line;
      while ((line = r.readLine()) != null) {
        if (fromResource) {
          // Lines of the bundled .dat resource pass through NamingDataLoader.read before parsing.
          line = NamingDataLoader.read(line);
        }
        loadDictionaryEntry(result, line, isPrefix);
      }
    } finally {
      r.close();
    }
  }

  private BufferedReader createReader() {
    BufferedReader r = null;
    switch (type) {
      case TRADITIONAL:
        InputStream is = Dictionary.class.getResourceAsStream(this.path);
        if (is == null) {
          System.err.println("Warning: import dictionary file not found");
        } else {
          try {
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          } catch (UnsupportedEncodingException ex) {
            return null;
          }
        }
        break;
      case USER:
        FileInputStream in;
        try {
          in = new FileInputStream(this.path);
        } catch (FileNotFoundException ex) {
          // no user defined dictionary
          return null;
        } catch (SecurityException ex) {
          // don't have permission to read dictionary. Odd.
          return null;
        }
        if (in != null) {
          r = new BufferedReader(new InputStreamReader(in));
        }
        break;
    } // switch
    return r;
  }

  /**
   * Returns the part of a name before its last space character if it contains one.
   * null is returned in other cases.
   * 
   * @param name name, typically only the prefix of a name is interesting for us
   * @return string 
   */
  static String getPrefix(String name) {
    final int space_pos = name.lastIndexOf(' ');
    if (space_pos == -1) {
      return null;
    }
    return name.substring(0, space_pos);
  }

  /**
   * Adds a single valid dictionary entry to result. Non-valid dictionary entries
   * are silently ignored.
   * In prefix mode only prefixes of the names are added to result.
   * A line may contain more than one name. In that case all the names are added to dictionary.
   */
  void loadDictionaryEntry(HashMap<String, String> result, String line, boolean isPrefix) throws IOException {
    if (line.startsWith("#SMILES")) {
      // The column holding names is taken from a "#SMILES" header. It then stays in force for all
      // later lines of this instance.
      namePropertyIndex = getNamePropertyIndex(line);
    }

    String[] tokens = TextUtils.split(line, '\t');
    // Rows without a name column are skipped. The structure is always column 0.
    if (tokens.length <= namePropertyIndex) {
      return;
    }

    String smiles = tokens[0];
    String[] names = TextUtils.split(tokens[namePropertyIndex], ';');

    for (int i = names.length; --i >= 0;) {
      loadEntry(names[i], smiles, isPrefix, result);
    }
  }

  void loadEntry(String name, String smiles, boolean isPrefix, HashMap<String, String> result) {
    if (type == Type.USER) {
      // User names are standardized so they match the standardized input that N2S passes to
      // convert.
      name = Standardize.get(name);
    }
    if (isPrefix) {
      name = getPrefix(name);
      if (name == null) {
        return;
      }
    }
    // For a duplicate name the longer SMILES is kept, and the newer one wins on equal length. "CC"
    // then "C(C)" keeps "C(C)".
    String old = result.put(name, smiles);
    // The new string replaces the old one unless the old SMILES string is longer
    if (old != null && old.length() > smiles.length()) {
      // put the longer value back
      result.put(name, old);
    }
  }

  private static int getNamePropertyIndex(String line) {
    if (!line.startsWith("#SMILES")) {
      return 1;
    }
    final String[] tokens = TextUtils.split(line, '\t');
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
