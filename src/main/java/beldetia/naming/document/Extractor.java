package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extracts chemical names from a document.
 */
public class Extractor {
  boolean acceptPlurals = true;
  static int calls = 0;
  int timeout;
  boolean wantNonHits;
  boolean nonSeparatedToken = false; // token has no spaces around
                             // (smth. like abc)
  boolean correctOCRerrors;

  int lineNumber = 0;

  public ArrayList<Token> hits = new ArrayList<Extractor.Token>();

  private boolean optimizePrefixes = true;

  private LinkedList<String> words = new LinkedList<String>();
  // locations of values in the original input.
  private LinkedList<Object> values = new LinkedList<Object>();

  private boolean ignoreNext = false; // Do not attempt to parse next token;
                             // set after "cyclic"

  // Final prefix parsed
  String bestPrefixParsed = "";
  String lastPrefixParsed = "";

  static private final Molecule splitName;
  static {
    Molecule t = new Molecule();
    t.add(new MolAtom(0));
    t.add(new MolAtom(0));
    t.add(new MolAtom(0));
    splitName = t.cloneMolecule();
  }

  List<String> blackList = Arrays.asList("condition", "conditions", "control",
      "fraction", "German", "Germans", "Hall", "liquid", "result", "results",
      "THE", "carbon", "carrie", "counter", "carries", "laser", "label",
      "check", "none", "portal", "region", "letter", "valid", "formal",
      "cantor", "equal", "compendium", "cocktail", "speed", "epoxy",
      "carbon-carbon", "NMO", "lin", "acetal", "G-I", "G-II", "O-acetal",
      "guo", "alcohol", "lau", "lactone", "spirolactone");

  static Options n2sOptions = new Options(false, false, true, false, true);

  public Extractor(int timeout, boolean wantNonHits, boolean correctOCRerrors) {
    this.timeout = timeout;
    this.wantNonHits = wantNonHits;
    this.correctOCRerrors = correctOCRerrors;
  }

  private int windowLength() {
    return optimizePrefixes ? 15 : 3;
  }

  /**
   * Notation: Read through a block of text. when a sub phrases can be
   * interpreted as a name (this is pretty relaxed) we store the results.
   */
  public void extract(Reader r) throws IOException {
    String line;
    BufferedReader is = new BufferedReader(r);
    while ((line = is.readLine()) != null) {
      lineNumber++;
      if (lineNumber % 100 == 0) {
        dbg(lineNumber + " lines processed");
      }
      putChunk(line);
    }
    processAll(); // no more text. nothing to do but process all.
  }

  /**
   * Read in chunks. Always break into words with spaces.
   * 
   * @param chunk
   *            Any text you like.
   */
  public void putChunk(String chunk) {
    StringTokenizer st = new StringTokenizer(chunk);
    while (st.hasMoreElements()) {
      String word = st.nextToken();
      putWord(word, -1);
    }
  }

  /**
   * Read in words. A word should not contain spaces.
   * 
   * @param word
   *            Any word you think might be a hit.
   * @param loc
   *            Any value the caller wants to assign to this token. E.g. String
   *            end position. Getting values back in the end help when
   *            correcting problems.
   */
  public void putWord(String word, Object loc) {
    // words with HTML entities and InChI strings are not split
    if (word.indexOf('&') != -1 || word.startsWith("InChI=")) {
      putWordSplit(word, loc);
      return;
    }

    // HTML sentence possibly end here
    int sentenceEnd = 0;
    // A trailing ";" gets a "." appended, so split yields a last token "." that the loop skips;
    // the ";" itself is still passed on as a separator word.
    if (word.endsWith(";")) { // dot after ;
      // its a stream without sentence break marks, so strictly split also at ;.
      sentenceEnd = 1;
      word = word + ".";
    }

    // Splits at ';' and '/', so "a;b" gives tokens "a" and "b"; pos then points at the separator
    // between them, which is passed on as a word of its own.
    String[] token = word.split("[;/]");
    int pos = -1;
    for (int i = 0; i < token.length; i++) {
      if (i > 0) {
        // we need to do this here too, since we'll send separate token as one.
        processAll();
        nonSeparatedToken = true;
        // Integer locations move past the previous token, e.g. loc 10 with token "ab" gives 12 for
        // the separator and 13 for the next token.
        if (loc instanceof Integer) {
          loc = ((Integer) loc) + token[i - 1].length();
        }
        // the separator character itself
        putWordSplit(word.charAt(pos) + "", loc);
        if (loc instanceof Integer) {
          loc = ((Integer) loc) + 1;
        }
      }

      if (i == token.length - 1 && sentenceEnd != 0) {
        break;
      }

      // no need for nice repair, do it in putWordSplit
      putWordSplit(token[i], loc);

      // position of the separator following this token
      pos += token[i].length() + 1;
    }
    // Only words that were split here are marked as having no spaces around them; the flag is
    // reset for later words.
    nonSeparatedToken = false;
  }

  void putWordSplit(String word, Object loc) {
    word = trimControlChars(word);
    if (word.length() == 0) {
      return;
    }

    // A lone ";" ends the pending window so no name can run across it; the window is flushed again
    // after it is added, so it stands on its own.
    if (";".equals(word)) {
      processAll();
    }
    words.addLast(word);
    values.addLast(loc);
    // Once the buffer holds a full window of words, the longest name starting at the first word is
    // tried; windowLength changes with optimizePrefixes, so the size is compared with it on
    // every add.
    while (words.size() >= windowLength()) {
      process();
    }

    // Process after ";" as we need this for
    // cyclopentane-1,3; 1,2-propane-diamine etc
    if (";".equals(word)) {
      processAll();
    }

  }

  private String trimControlChars(String word) {
    int i = word.length();
    while (--i >= 0) {
      if (Character.getType(word.charAt(i)) != Character.CONTROL) {
        return word.substring(0, i + 1);
      }
    }
    return "";
  }

  public void processAll() {
    while (words.size() > 0) {
      process();
    }
  }

  static long totalTime = 0;

  static boolean cold = true;

  static public class Token {
    public final String text;
    public final boolean nonSeparatedToken;

    Token(String text, boolean nonSeparatedToken) {
      this.text = text;
      this.nonSeparatedToken = nonSeparatedToken;
    }
  }

  void addNonHit(String token) {
    if (!wantNonHits) {
      return;
    }
    hits.add(new Token(token, nonSeparatedToken));
  }

  static public class Hit extends Token {
    public final String name;
    public final Molecule molecule;
    public final Object value;

    Hit(String matched, boolean nonSeparatedToken, String name,
        Molecule molecule, Object value) {
      super(matched, nonSeparatedToken);
      this.name = name;
      this.molecule = molecule;
      this.value = value;
    }

    @Override
    public String toString() {
      return text + ": " + molecule.toFormat("cxsmiles:u");
    }
  }

  void addHit(String matched, String name, Molecule molecule, Object value) {
    if (dbg) {
      dbg("Hit: " + matched + " @@ " + name + " -> "
          + Util.getDictionarySmiles(molecule));
    }
    hits.add(new Hit(matched, nonSeparatedToken, name, molecule, value));
  }

  void process() {
    String matched = null; // what words did we match now?
    int matchEnd = -1; // end index in "words" of the match
    Molecule molecule = null;

    String token = null; // token after standardization.
    String pure = null; // token before standardization.
    boolean _1stWordIsCompound = false;
    bestPrefixParsed = ""; // don't want to carry over from 2 words ago.

    // Grows a phrase from the first buffered word onward and keeps the longest phrase that imports
    // as a molecule; a hit always begins at words.get(0).
    WORDS: for (int i = 0; i < words.size(); i++) {
      // After a "cyclic" non-hit, the next process call stops before its first word, so that word
      // is dropped as a non-hit without being parsed.
      if (ignoreNext) {
        ignoreNext = false;
        break;
      }

      String word = words.get(i);
      if ("all".equals(word)) {
        break WORDS;
      }

      String decoded = Standardize.decodeHTML(word);
      if (token == null) {
        pure = word;
        token = decoded;
      } else {
        // Pads the raw text with spaces so the matched text keeps its original spacing; values
        // that are not Numbers add no padding.
        int n = values.get(i) instanceof Number && values.get(0) instanceof Number
            ? ((Number) values.get(i)).intValue()
                - ((Number) values.get(0)).intValue() : 0;
        while (pure.length() < n) {
          pure += " ";
        }
        pure += word; // save any uppercase character in full token concat

        // For cyclizations, skip preceding space, as there is no space in
        // cyclopentane-1, 3-
        // diamine, and there is a space in cyclopentane-1,3 diamine
        token += (_1stWordIsCompound ? "" : " ") + decoded;
      }
      _1stWordIsCompound = false;

      // trim trailing junk.
      String trimmed = trimWord(token);

      lastPrefixParsed = null;
      Molecule candidate = importName(trimmed);

      if (dbg) {
        debugResult(trimmed, candidate);
      }

      // A longer parsed prefix than any seen so far means the phrase may still become a name, so a
      // failed import keeps extending instead of stopping.
      if (lastPrefixParsed != null
          && lastPrefixParsed.length() > bestPrefixParsed.length()) {
        bestPrefixParsed = lastPrefixParsed;

        if (failed(candidate)) {
          continue WORDS;
        }
      }

      if (candidate == null) {
        // A colon inside the first word, as in "SMILES:CCO", splits it into three words and the
        // scan restarts from the first word.
        if (rewriteColon()) {
          // words were rewritten; restart from the first word
          token = null;
          pure = null;
          i = -1;
          continue WORDS;
        } else {
          // stop unless the word is a lone "l"
          if (optimizePrefixes && !word.equals("l")) {
            break WORDS;
          }
          continue WORDS;
        }
      } else if (candidate == splitName) { // assumed to be name, parsing
                                          // incomplete
        // don't want - as the next character.
        token = token.substring(0, token.length() - 1);
        // the next word is appended without a space
        _1stWordIsCompound = true;
        continue WORDS;
      }

      matched = pure;
      matchEnd = i;
      molecule = candidate;
      // A ";" ends the match, so later words cannot extend a name across it.
      if (trimmed.endsWith(";")) {
        if (matched.endsWith(";")) {
          matched = matched.substring(0, matched.length() - 1);
        }
        break WORDS;
      }
    }

    // Never allow single atom molecules.
    if (molecule != null && reject(molecule)) {
      matched = null;
    }

    // With no hit, exactly one word is consumed, so the window moves forward by one word and
    // processAll always terminates.
    if (matched == null) {
      // no hit; let's just try to find a new word...
      String nonMatched = words.removeFirst();
      ignoreNext = nonMatched.equals("cyclic");
      addNonHit(nonMatched);
      values.removeFirst();
    } else {
      // hit; remove all parts making up the hit.
      addHit(matched, trimWord(matched), molecule, values.get(0));
      // Removes words 0 through matchEnd; words and values stay in step because they are always
      // added and removed together.
      for (int i = 0; i <= matchEnd; i++) {
        words.removeFirst();
        values.removeFirst();
      }
    }
  }

  // Splits the first word at a colon into three words.
  private boolean rewriteColon() {
    String rewrite = null;
    String w0 = words.get(0);
    int i = w0.indexOf(':');
    // The colon must be neither the first nor the last character, so both parts are non-empty; a
    // location that is not an Integer is kept for the new words, as putWord does.
    if (i > 0 && i != w0.length() - 1) {
      rewrite = w0.substring(0, i);
      String last = w0.substring(i + 1);
      words.set(0, rewrite);
      words.add(1, ":");
      words.add(2, last);
      Object v0 = values.get(0);
      values.add(1, v0 instanceof Integer ? (Integer) v0 + rewrite.length() : v0);
      values.add(2, v0 instanceof Integer ? (Integer) v0 + rewrite.length() + 1 : v0);
      return true;
    }
    return false;
  }

  void debugResult(String token, Molecule molecule) {
    String smiles;
    if (molecule == null) {
      smiles = "[NULL]";
    } else if (molecule == splitName) {
      smiles = "[SPLIT]";
    } else {
      smiles = Util.getDictionarySmiles(molecule);
    }

    smiles += " Best prefix parsed: '" + bestPrefixParsed + "'\t"
        + "Last Prefix parsed: '" + lastPrefixParsed + "'";
    dbg(token + " -> " + smiles);

  }

  boolean reject(Molecule molecule) {
    if (molecule.getAtomCount() <= 1) {
      return true;
    }
    return false;
  }

  Molecule importName(String token) {
    Molecule molecule = importRawName(token);
    // Retries without a final "s" only when the full token fails, e.g. "phenols" is tried as
    // "phenol".
    if (acceptPlurals) {
      if (molecule == null && token.length() > 0
          && token.charAt(token.length() - 1) == 's') {
        molecule = importRawName(token.substring(0, token.length() - 1));
      }
    }
    return molecule;
  }

  /*
   * Call N2S without a time limit.
   */
  final Molecule importRawNameNoTimeout(String name) {

    // Skip blacklisted words
    String stdName = Standardize.get(name, false);
    if (blackList.contains(stdName)) {
      return null;
    }

    // non-chemical nouns and verbs
    if (Blacklist.isCommonLanguageWord(stdName)) {
      return null;
    }

    Molecule mol;
    try {
      // InChI and SMILES-like strings go straight to MolImporter and skip the OCR correction
      // passes; a format error gives null.
      if (name.startsWith("InChI=")) {
        return MolImporter.importMol(name, "inchi");
      } else if (recognizeSmiles(name)) {
        return MolImporter.importMol(name, "smiles");
      }
    } catch (MolFormatException e) {
      return null;
    }

    if (correctOCRerrors) {
      String correctTry1 = OcrCorrector.correctOCRerrors(name);
      if (!name.equals(correctTry1)) {
        dbg("\tCorrected name pass 1: " + correctTry1);
      }
      name = correctTry1;
    }

    mol = importRawNameNoTimeoutNoCorrect(name);

    // Further correction, applied only after the initial attempt failed
    if (failed(mol) && correctOCRerrors) {
      String correctTry2 = OcrCorrector.correctOCRerrorsStage2(name);
      if (!name.equals(correctTry2)) {
        dbg("\tCorrected name pass 2: " + correctTry2);
        name = correctTry2;
        mol = improve(mol, importRawNameNoTimeoutNoCorrect(name));
      }
    }

    // These are pretty dangerous, can turn any word into a mangled chemical
    // name
    if (failed(mol) && correctOCRerrors) {
      String correctTry3 = OcrCorrector.correctOCRerrorsStage3(name);
      if (!name.equals(correctTry3)) {
        dbg("\tCorrected name pass 3: " + correctTry3);
        // Pass 3 works on the pass-2 name but does not keep its corrected text.
        mol = improve(mol, importRawNameNoTimeoutNoCorrect(correctTry3));
      }
    }
    return mol;
  }

  /**
   * Checks whether the name looks like a SMILES string: at least 5
   * characters of letters, digits 1-9 (not leading) and ()+-.=[], and it
   * contains a digit or no lowercase letter.
   */
  private boolean recognizeSmiles(String name) {
    int l = name.length();
    if (l < 5) {
      return false;
    }
    boolean containSmilesChar = false;
    boolean minusStartDigit = false;
    for (int i = 0; i < l; i++) {
      char charAt = name.charAt(i);
      if (charAt >= 'a' && charAt <= 'z') {
        containSmilesChar = true;
      } else if (charAt >= 'A' && charAt <= 'Z') {
        // uppercase letters are allowed
      } else if (charAt >= '1' && charAt <= '9') {
        if (i == 0) {
          return false;
        }
        minusStartDigit = true;
      } else {
        switch (charAt) {
        case '+':
        case '-':
        case '=':
        case '(':
        case '[':
        case ']':
        case ')':
        case '.':
          break;
        default:
          return false;
        }
      }
    }
    // Digits and lowercase letters are accepted together only when a digit is present, e.g.
    // "c1ccccc1" passes and "ethanol" fails.
    return minusStartDigit || !containSmilesChar;
  }

  private boolean failed(Molecule mol) {
    return mol == null;
  }

  /**
   * @param newMolTry1
   *          result of the previous attempt
   * @param newMolTry2
   *          try to replace by this
   * @return the second result unless it failed, otherwise the first
   */

  private Molecule improve(Molecule newMolTry1, Molecule newMolTry2) {
    if (!failed(newMolTry2)) {
      return newMolTry2;
    }
    if (newMolTry2 == null) {
      return newMolTry1;
    }
    return newMolTry2;
  }

  private Molecule importRawNameNoTimeoutNoCorrect(String name) {
    try {
      calls++;
      try {
        Molecule mol = N2S.importName(name, n2sOptions, "");
        if (!failed(mol)) {
          prefixParsed(name);
        }
        return mol;
      } finally {
        // Runs even when N2S throws, so the window length follows the parser state after every
        // call.
        optimizePrefixes = N2S.getState().optimizingPrefixes;
      }
    } catch (NamePrefixException e) {
      prefixParsed(e.getParsed());
    } catch (UnknownTokenException e) {
      prefixParsed(e.getPrefix());
      // Only an unknown token at the very end, followed by "-", counts as an unfinished name; any
      // other unknown token gives null.
      if (name.endsWith(e.getUnknownToken() + "-")) {
        return splitName;
      }
    } catch (beldetia.naming.n2s.UnknownTokenException e) {
      prefixParsed(e.getPrefix());
      if (name.endsWith(e.getUnknownToken() + "-")) {
        return splitName;
      }
    } catch (MolFormatException e) {
    }

    return null;
  }

  /*
   * Records the longest prefix parsed so far.
   */
  private void prefixParsed(String prefixParsed) {
    if (prefixParsed == null) {
      return;
    }
    // Short common words are never recorded as parsed prefixes, so they cannot keep a failing
    // phrase growing.
    if (prefixParsed.equals("a") || prefixParsed.equals("an")
        || prefixParsed.equals("in") || prefixParsed.equals("o")
        || prefixParsed.equals("one") || prefixParsed.equals("the")) {
      // ignore these common words
    } else if (lastPrefixParsed == null
        || prefixParsed.length() > lastPrefixParsed.length()) {
      lastPrefixParsed = prefixParsed;

      dbg("\tPrefixParsed=" + prefixParsed);
    }
  }

  /**
   * Time a raw name, returning a result
   */
  Molecule importRawNameTimed(String name) {
    long t0 = System.currentTimeMillis();
    Molecule importRawName = importRawName(name);
    long millis = System.currentTimeMillis() - t0;
    totalTime += millis;
    System.err.println(millis + "ms\t importing: " + name + "\t total: "
        + totalTime + "ms");
    return importRawName;

  }

  /**
   * Call N2S, within the time limit in milliseconds unless it is 0; a name that takes longer
   * gives no structure.
   */
  private Molecule importRawName(String name) {

    if (timeout == 0) {
      return importRawNameNoTimeout(name);
    }
    Exception[] thrown = new Exception[1];
    Molecule mol;
    try {
      mol = (Molecule) TimeLimitedTask.run(new ExtractorClosure(this, name, thrown), timeout);
    } catch (java.util.concurrent.TimeoutException e) {
      return null;
    }
    if (thrown[0] instanceof RuntimeException) {
      throw (RuntimeException) thrown[0];
    }
    return mol;
  }

  static public String trimWord(String w) {
    while (w.length() > 0) {
      char last = w.charAt(w.length() - 1);
      if (last != ',' && last != '.' && last != '?' && last != '!'
          && last != ':' && last != '\n') {
        break;
      }
      w = w.substring(0, w.length() - 1);
    }
    // Removes one enclosing pair, e.g. "(benzene)" gives "benzene"; the length above 2 keeps "()"
    // as it is.
    if (w.length() > 2 && pair(w.charAt(0), w.charAt(w.length() - 1))) {
      w = w.substring(1, w.length() - 1);
      w = w.trim();
    }
    // A ";" is kept when the word contains '&', so HTML entities such as "&amp;" stay whole.
    if (w.endsWith(";") && w.indexOf('&') == -1) {
      w = w.substring(0, w.length() - 1);
    }
    return w.trim();
  }

  static boolean pair(char begin, char end) {
    if (begin == '(' && end == ')') {
      return true;
    }
    if (begin == end && (begin == '\'' || begin == '"')) {
      return true;
    }
    return false;
  }

  public boolean dbg = false;

  void dbg(String s) {
    if (dbg) {
      System.out.println("DBG: " + s);
    }
  }

  public static void main(String[] args) throws IOException {
    String text = "SMILES: Cl.[O-][N+](=O)c1ccc(cc1)C1NCCc2c1[nH]c1ccccc21";
    StringReader r = new StringReader(text);
    Extractor extractor = new Extractor(0, false, true);
    extractor.dbg = true;
    extractor.extract(r);
  }
}
