package beldetia.formats;

import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The registry of the known molecule file formats and the parsing of
 * format strings.
 * <p>
 * A format string has the form <code>format:options</code>, e.g.
 * <code>smiles:0-H</code> or <code>sdf</code>; a string without ':' is a
 * format if it names one, otherwise it holds options only. A file name may
 * be followed by <code>#options</code>. A character encoding is given as an
 * option (<code>sdf:UTF-8</code>).
 * <p>
 * Import meta options: <code>MULTISET</code> reads all records into one
 * molecule, <code>MOLMOVIE</code> / <code>NOMOLMOVIE</code> turn reading the
 * records as the frames of a movie on or off.
 */
public final class MFileFormatUtil {

    /** Meta option flag: read all records into one molecule. */
    public static final int MULTISET = 1;
    /** Meta option flag: read the records as movie frames. */
    public static final int MOLMOVIE = 2;
    /** Meta option flag: do not read the records as movie frames. */
    public static final int NOMOLMOVIE = 4;

    /**
     * Not instantiable; all members are static.
     */
    private MFileFormatUtil() {
    }

    /**
     * Returns the format of the given name or file extension.
     * @param name format name, case insensitive
     * @return the format, or null if unknown
     */
    public static MFileFormat getFormat(String name) {
        if (name == null) {
            return null;
        }
        int ix = name.indexOf(':');
        // Only the part before ':' counts, trimmed and lower-cased with the English locale so the
        // default locale can't change letters. "SDF:UTF-8" finds sdf.
        String n = (ix >= 0 ? name.substring(0, ix) : name).trim().toLowerCase(Locale.ENGLISH);
        // Only format names match here; extensions are matched by formatOfExtension.
        for (MFileFormat f : MFileFormat.ALL) {
            if (f.getName().equals(n)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Lists the known formats of a name whose flags match.
     * @param name format name, or null for every format
     * @param mask the F_ flags to check
     * @param value the required value of the checked flags
     * @return the matching formats
     */
    public static MFileFormat[] findFormats(String name, long mask, long value) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        MFileFormat named = name != null ? getFormat(name) : null;
        for (MFileFormat f : MFileFormat.ALL) {
            // An unknown name leaves named null, which no format equals, so the result is empty.
            // With mask and value 0, every format passes.
            if ((name == null || f == named) && (f.getFlags() & mask) == value) {
                list.add(f);
            }
        }
        return list.toArray(new MFileFormat[list.size()]);
    }

    /**
     * Splits a file name and its import options given after a '#'.
     * @param s file name with optional options
     * @return {file name, options or null}
     */
    public static String[] splitFileAndOptions(String s) {
        int ix = s.lastIndexOf('#');
        // The last '#' counts only if no path separator follows it. So "dir#1/a.mol" keeps its '#'
        // as part of the path, while "a.sdf#MULTISET" splits into "a.sdf" and "MULTISET".
        if (ix >= 0 && s.indexOf('/', ix) < 0 && s.indexOf('\\', ix) < 0) {
            return new String[] {s.substring(0, ix), s.substring(ix + 1)};
        }
        return new String[] {s, null};
    }

    /**
     * Splits a format string into the format and the options.
     * @param s format string, may be null
     * @return {format or null, options or null}
     */
    public static String[] splitFormatAndOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        int ix = s.indexOf(':');
        if (ix < 0) {
            // Without ':', the whole string is a format only if it names one; otherwise it is all
            // options. "UTF-8" gives {null, "UTF-8"}.
            return getFormat(s) != null
                    ? new String[] {s.trim().toLowerCase(Locale.ENGLISH), null}
                    : new String[] {null, s};
        }
        String f = s.substring(0, ix).trim();
        // An empty part before ':' gives a null format, so ":0-H" holds options only. "smiles:"
        // gives empty options rather than null.
        return new String[] {f.length() == 0 ? null : f.toLowerCase(Locale.ENGLISH),
                             s.substring(ix + 1)};
    }

    /**
     * Removes the import meta options from the options part (index 1) and
     * returns them as flags.
     * @param formatAndOptions {format, options} as split by {@link #splitFormatAndOptions}
     * @return MULTISET, MOLMOVIE and NOMOLMOVIE flags
     */
    public static int preprocessFormatAndOptions(String[] formatAndOptions) {
        String opts = formatAndOptions[1];
        if (opts == null) {
            return 0;
        }
        int flags = 0;
        StringBuilder rest = new StringBuilder();
        // Tokens are trimmed and matched case-sensitively for the meta options; every other token
        // is copied back untrimmed.
        StringTokenizer st = new StringTokenizer(opts, ",");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            String u = t.trim();
            if (u.equals("MULTISET")) {
                flags |= MULTISET;
            } else if (u.equals("MOLMOVIE")) {
                flags |= MOLMOVIE;
            } else if (u.equals("NOMOLMOVIE")) {
                flags |= NOMOLMOVIE;
            } else {
                if (rest.length() > 0) {
                    rest.append(',');
                }
                rest.append(t);
            }
        }
        // Options are rewritten only when a meta option was found, and become null if nothing else
        // is left. "MULTISET, 0-H" gives flags 1 and options " 0-H".
        if (flags != 0) {
            formatAndOptions[1] = rest.length() > 0 ? rest.toString() : null;
        }
        return flags;
    }

    /**
     * Takes the character encoding out of a format string.
     * @param s format string ("format:options" or options), may be null
     * @return {canonical encoding name or null, the string without it}
     */
    public static String[] getEncodingFromOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        int ix = s.indexOf(':');
        String head = ix >= 0 ? s.substring(0, ix + 1) : "";
        String opts = ix >= 0 ? s.substring(ix + 1) : s;
        String enc = null;
        StringBuilder rest = new StringBuilder();
        // Delimiters come back as tokens so the remaining options keep their commas. Only the
        // first encoding is taken, and one comma next to it is dropped: the one before it if any,
        // otherwise the one after. "sdf:a,UTF-8,b" becomes "sdf:a,b".
        StringTokenizer st = new StringTokenizer(opts, ",", true);
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (enc == null && isCharsetName(t.trim())) {
                // Stores the canonical name, so "utf8" becomes "UTF-8".
                enc = Charset.forName(t.trim()).name();
                if (rest.length() > 0 && rest.charAt(rest.length() - 1) == ',') {
                    rest.setLength(rest.length() - 1);
                } else if (st.hasMoreTokens()) {
                    st.nextToken();
                }
            } else {
                rest.append(t);
            }
        }
        // Without an encoding, the input string is returned unchanged.
        if (enc == null) {
            return new String[] {null, s};
        }
        return new String[] {enc, head + rest};
    }

    private static boolean isCharsetName(String t) {
        // Only tokens of at least three characters that start with a letter, contain a digit and
        // hold nothing but letters, digits, '-' and '_' are tried. Words such as MULTISET, and
        // names without a digit such as US-ASCII, are never taken as encodings.
        if (t.length() < 3 || !Character.isLetter(t.charAt(0))) {
            return false;
        }
        boolean digit = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isDigit(c)) {
                digit = true;
            } else if (!Character.isLetter(c) && c != '-' && c != '_') {
                return false;
            }
        }
        try {
            return digit && Charset.isSupported(t);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the extension of a file name if it belongs to a known format.
     * @param fileName file name
     * @return the extension with its leading dot, or null
     */
    public static String getKnownExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        String f = fileName;
        // A trailing ".gz" is looked past, so "a.sdf.gz" gives ".sdf.gz", while a bare "a.gz"
        // gives null.
        if (f.toLowerCase(Locale.ENGLISH).endsWith(".gz")) {
            f = f.substring(0, f.length() - 3);
        }
        int ix = f.lastIndexOf('.');
        // A dot followed by a path separator belongs to a directory name, not an extension.
        if (ix < 0 || f.indexOf('/', ix) >= 0 || f.indexOf('\\', ix) >= 0) {
            return null;
        }
        // f is a prefix of fileName, so the same index cuts the original name, keeping any ".gz".
        return formatOfExtension(f.substring(ix + 1)) != null ? fileName.substring(ix) : null;
    }

    private static MFileFormat formatOfExtension(String ext) {
        String e = ext.toLowerCase(Locale.ENGLISH);
        for (MFileFormat f : MFileFormat.ALL) {
            for (String x : f.getExtensions()) {
                if (x.equals(e)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static MFileFormat formatOfFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int ix = fileName.lastIndexOf('.');
        if (ix < 0 || fileName.indexOf('/', ix) >= 0 || fileName.indexOf('\\', ix) >= 0) {
            return null;
        }
        return formatOfExtension(fileName.substring(ix + 1));
    }

    /**
     * Returns the format of a file whose format cannot be recognized from its content.
     * @param fileName file name, may be null
     * @return the format name, or null if the content tells the format
     */
    public static String getUnguessableFormat(String fileName) {
        MFileFormat f = formatOfFileName(fileName);
        // Only formats flagged unguessable are named. For any other format the content decides, so
        // null is returned.
        return f != null && (f.getFlags() & MFileFormat.F_UNGUESSABLE) != 0 ? f.getName() : null;
    }

    /**
     * @return the file extensions of the formats that can be read
     */
    public static String[] getMolfileFormats() {
        List<String> list = new ArrayList<String>();
        for (MFileFormat f : MFileFormat.ALL) {
            // The mask tests both bits and requires F_IMPORT alone. Readable pictures such as SVG,
            // PNG and JPEG are left out, while GZIP's "gz" is included.
            if ((f.getFlags() & (MFileFormat.F_IMPORT | MFileFormat.F_IMAGE))
                    == MFileFormat.F_IMPORT) {
                for (String x : f.getExtensions()) {
                    list.add(x);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Tells if a source string names a file or URL instead of holding the molecule itself.
     * @param s the source string
     * @return true for a URL or an existing file
     */
    public static boolean isURLOrFileName(String s) {
        // A string with a newline holds data, not a name.
        if (s == null || s.indexOf('\n') >= 0) {
            return false;
        }
        // Import options after '#' are dropped before the check.
        String f = splitFileAndOptions(s.trim())[0];
        // URL schemes are accepted without checking that they resolve. Any other string must name
        // an existing regular file.
        if (f.startsWith("http:/") || f.startsWith("https:/") || f.startsWith("ftp:/")
                || f.startsWith("file:/") || f.startsWith("jar:")) {
            return true;
        }
        return new File(f).isFile();
    }

    /**
     * Tells if the exported structure should be cleaned (given coordinates) before it is
     * written in a format.
     * @param format format string
     * @return false for pictures and unknown formats
     */
    public static boolean isOutputCleanable(String format) {
        MFileFormat f = getFormat(format);
        // Unknown formats give false, as pictures do.
        return f != null && (f.getFlags() & MFileFormat.F_IMAGE) == 0;
    }

    /**
     * Creates the export module of a format string and checks its options.
     * @param fmtopts format string
     * @return the module, or null if the format cannot be written
     * @throws IllegalArgumentException if the options are not valid
     * @throws MolExportException if the module cannot be made
     */
    public static MolExportModule createExportModule(String fmtopts) throws MolExportException {
        // Only the format name is used; the options after ':' are not applied here.
        MFileFormat f = getFormat(fmtopts);
        if (f == null) {
            return null;
        }
        return f.createExportModule();
    }

    /**
     * Creates the record reader of a stream's format.
     * @param in the input
     * @param opts import options
     * @return the reader
     * @throws MolFormatException if the format has no record reader
     */
    public static MRecordReader createRecordReader(MolInputStream in, String opts)
            throws IOException {
        MFileFormat f = getFormat(in.getFormat());
        // An unknown format and a format without a record reader both end in MolFormatException.
        MRecordReader r = f != null ? f.createRecordReader(in, opts) : null;
        if (r == null) {
            throw new MolFormatException("Cannot read the \"" + in.getFormat() + "\" format");
        }
        return r;
    }

    /**
     * Writes a molecule as SMILES, or as SMARTS if it is a query.
     * @param mol the molecule
     * @return {the text, the format used}
     */
    public static String[] convertToSmilingFormat(Molecule mol) throws MolExportException {
        // Queries go out as SMARTS.
        String fmt = mol.isQuery() ? "smarts" : "smiles";
        MolExportModule m = createExportModule(fmt);
        m.open(fmt);
        Object o = m.convert(mol);
        m.close();
        // The converted text is trimmed, which drops a trailing line break.
        return new String[] {String.valueOf(o).trim(), fmt};
    }

    /**
     * Recognizes the format of a molecule file from its first part.
     * @param text the beginning of the data
     * @param path file name, used if the content tells nothing, may be null
     * @return the format name, or null
     */
    static String recognizeFormat(String text, String path) {
        // At most 64 pieces are made. The last one holds the rest of the text unsplit, so only the
        // first 63 lines are seen one by one.
        String[] lines = text.split("\r\n|\n|\r", 64);
        String first = lines[0];
        String t = text.trim();
        // Order matters: header markers come first, then content shapes, then the file name. The
        // SMILES pattern comes last because it accepts much plain text.
        if (first.startsWith("$RDFILE")) {
            return "rdf";
        }
        if (first.startsWith("$RXN")) {
            return "rxn";
        }
        if (first.startsWith("$MDL")) {
            return "rgf";
        }
        if (first.startsWith(">  <")) {
            return "sdf";
        }
        // Any text starting with '<' is taken as markup: SVG if it mentions "<svg" anywhere,
        // otherwise a Marvin document.
        if (t.startsWith("<")) {
            if (t.startsWith("<svg") || t.contains("<svg")) {
                return "svg";
            }
            return "mrv";
        }
        if (t.startsWith("InChI=") || t.startsWith("AuxInfo=")) {
            return "inchi";
        }
        // The fourth line of a molfile is its counts line. It is an SDfile if a "$$$$" separator
        // appears, or if a data item line starting with '>' follows "M  END".
        if (lines.length > 3 && isCountsLine(lines[3])) {
            boolean sdf = text.contains("\n$$$$") || text.startsWith("$$$$");
            // The bound length - 1 keeps lines[i + 1] in range.
            for (int i = 4; !sdf && i < lines.length - 1; i++) {
                sdf = lines[i].startsWith("M  END") && lines[i + 1].startsWith(">");
            }
            return sdf ? "sdf" : "mol";
        }
        // For XYZ, the first line is an atom count and the third an atom line; the second is free
        // text.
        if (lines.length > 2 && first.trim().matches("\\d+")
                && beldetia.formats.recognizer.XYZRecognizer.isXYZAtomLine(lines[2])) {
            return "xyz";
        }
        // The file name is consulted only after the content gave no answer.
        MFileFormat byName = formatOfFileName(path);
        if (byName != null) {
            return byName.getName();
        }
        String line = null;
        for (String l : lines) {
            // Blank lines and lines starting with '#' are skipped.
            if (l.trim().length() > 0 && !l.startsWith("#")) {
                line = l.trim();
                break;
            }
        }
        if (line == null) {
            return null;
        }
        int sp = line.indexOf(' ');
        // A space followed by '|' starts a CXSMILES extension block.
        if (sp > 0 && sp + 1 < line.length() && line.charAt(sp + 1) == '|') {
            return "cxsmiles";
        }
        // Only the first word is tested, so a name after a space or tab is allowed.
        String token = line.split("[ \t]")[0];
        return token.matches("[A-Za-z0-9@+\\-\\[\\]()\\\\/%=#$:.*~&!;,>]+") ? "smiles" : null;
    }

    private static boolean isCountsLine(String s) {
        // Either version tag anywhere in the line qualifies it.
        if (s.contains("V2000") || s.contains("V3000")) {
            return true;
        }
        // Otherwise the first two fields must be right-aligned three-wide numbers. "  6  5" gives
        // 6 atoms and 5 bonds.
        return s.length() >= 6 && s.substring(0, 6).matches("[ \\d]{2}\\d[ \\d]{2}\\d");
    }
}
