/*
 * Builds a map from names to structure strings out of tab-separated dictionary text. The text
 * comes from classpath resources, either plain or as every entry of a zip, or from a user file.
 * Each line goes through processLine, which validates the fields, may standardize the name and
 * appends stereo flags to the structure. putIntoDictionary then expands '@' suffixes into keys,
 * and put tracks the longest key and settles duplicate keys.
 */
package beldetia.naming.n2s;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * A HashMap from names to structure values. A name may hold '@'-separated
 * suffixes; each suffix appended to the first token gives a separate key.
 */
public class DictionaryTable extends HashMap<String, String> {
    private static final long serialVersionUID = 5594114316379419795L;

    /**
     * Length of the longest key inserted so far, raised by every put; it stays 0 while the table
     * is empty.
     */
    private int longestKey = 0;

    /**
     * A resource that cannot be found under any extension also surfaces here, as an unchecked
     * failure.
     */
    public void addDictionary(String dictionaryName, boolean highPrecedence, boolean isQuiet) {
        try {
            processDictionary(dictionaryName, highPrecedence, isQuiet);
        } catch (IOException e) {
            throw new NameImportException.Failure(e);
        }
    }

    /** Loads in the user defined dictionary file.
     * The specified path should contain several structure-name pairs, one per line
     * separated by a tab character. eg.
     * <pre>
     * C methane
     * CC ethane
     * </pre>
     * @param path path of the user defined dictionary
     */
    public void addUserDictionaryFile(File path) {
        // A missing file is ignored and read errors are only printed. Lines from this file have
        // their names standardized, and a later duplicate silently replaces an earlier one.
        if (!path.exists()) {
            return;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            processStream(is, true, false, false, true);
        } catch (IOException ex) {
            System.err.println("Error reading dictionary file " + path + ": " + ex);
        }
    }

    /**
     * String.split drops trailing empty strings, so "abc@" yields only the key "abc". "x@y" stores
     * both "x" and "xy". "meth@ane@yl" stores "methane" and "methyl" but not the bare "meth",
     * because the first token alone is stored only when there are exactly two tokens.
     */
    private void putIntoDictionary(String name, String value, boolean highPrecedence, boolean isQuiet) {
        String[] tokens = name.split("@");
        if (tokens.length == 1) {
            put(tokens[0], value, highPrecedence, isQuiet);
        } else {
            if (tokens.length == 2) {
                put(tokens[0], value, highPrecedence, isQuiet);
            }
            for (int i = 1; i < tokens.length; i++) {
                put(tokens[0] + tokens[i], value, highPrecedence, isQuiet);
            }
        }
    }

    public int getLongestKey() {
        return longestKey;
    }

    /**
     * On a duplicate, the map is first overwritten and then the old value is put back if needed.
     * With highPrecedence, or when not quiet, the earlier value wins, and the not-quiet case also
     * reports both values. Only a quiet, low-precedence insert keeps the new value. A name ending
     * in '.' is only reported.
     */
    private void put(String name, String value, boolean highPrecedence, boolean isQuiet) {
        if (name.endsWith(".")) {
            System.err.println(name + " -> " + value);
        }
        longestKey = Math.max(longestKey, name.length());
        checkCxSmiles(value, name);
        String existingValue = put(name, value);
        if (existingValue != null) { // a previous value existed
            if (highPrecedence) { // use the previous one
                put(name, existingValue);
            } else {
                if (!isQuiet) {
                    System.err.println("\nDuplicate dictionary entries for '" + name + "':\n"
                            + existingValue + "\n" + value);
                    String del = existingValue;
                    System.err.println("Using " + del);
                    put(name, del);
                }
            }
        }
    }

    /**
     * Its result is ignored by put, so it only prints diagnostics. It needs exactly one space
     * before "|$". "CC |$a$|" passes, because the trimmed prefix has length 2, which is 3-1. "CC
     * |$a$|" is reported, because 2 is less than 4-1.
     */
    private boolean checkCxSmiles(String value, String name) {
        if (value.contains("|$")) {
            String smiles = value.substring(0, value.indexOf("|$"));
            if (!smiles.endsWith(" ")) {
                System.err.println("CXSMILES: no space before |$...$| in >" + value + "<");
                return false;
            }
            if (smiles.trim().length() < smiles.length()-1) {
                System.err.println("CXSMILES: extra space before |$...$| for " + name + " in >" + value + "<");
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for the resource as ".smi", then ".txt", then ".cxsmi" through Environment, and
     * finally ".zip".
     */
    private void processDictionary(String dictionaryName, boolean highPrecedence, boolean isQuiet) throws IOException {
        InputStream dictionaryFile = this.getClass().getResourceAsStream(dictionaryName + ".smi");
        if (dictionaryFile == null) {
            dictionaryFile = this.getClass().getResourceAsStream(dictionaryName + ".txt");
        }
        if (dictionaryFile == null) {
            dictionaryFile = Environment.getResourceAsStream(this.getClass(), dictionaryName + ".cxsmi");
        }
        if (dictionaryFile != null) {
            processStream(dictionaryFile, false, highPrecedence, isQuiet, true);
        } else {
            dictionaryFile = this.getClass().getResourceAsStream(dictionaryName + ".zip");
            if (dictionaryFile != null) {
                @SuppressWarnings("resource")
                ZipInputStream zipLoader = new ZipInputStream(dictionaryFile);
                try {
                    while (zipLoader.getNextEntry() != null) {
                        // Zip entries are read with close=false, because closing the stream would
                        // end the whole archive; the archive itself is closed in finally.
                        processStream(zipLoader, false, highPrecedence, isQuiet, false);
                    }
                } finally {
                    zipLoader.close();
                }
            } else {
                throw new IOException("Dictionary file not found: " + dictionaryName);
            }
        }
    }

    private void processStream(InputStream is, boolean decodeName, boolean highPrecedence, boolean isQuiet, boolean close) throws IOException {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                processLine(line, decodeName, highPrecedence, isQuiet);
            }
        } finally {
            if (close) {
                is.close();
            }
        }
    }

    /**
     * Blank lines, lines starting with "##" and lines with an empty first field are skipped, and
     * lines with fewer than two fields are reported. For resources, a fourth field of "false"
     * disables the line. For user files, the name is standardized and a trailing "ane" is removed.
     */
    private void processLine(String line, boolean decodeName, boolean highPrecedence, boolean isQuiet) {
        if (line.equals("") || line.startsWith("##")) {
            return;
        }
        String[] tokens = line.split("\t");
        if (tokens[0].equals("")) {
            return;
        }
        if (tokens.length < 2) {
            System.err.println("Dictionary format error, line ignored: " + line);
            return;
        }
        if (!decodeName && (tokens.length > 3 && tokens[3].equalsIgnoreCase("false"))) {
            return;
        }
        String name = tokens[1];
        if (decodeName) {
            name = Standardize.get(name);
            if (name.endsWith("ane")) {
                name = name.substring(0, name.length()-3);
            }
        }
        String stereoFlags;
        if (tokens.length == 2) {
            stereoFlags = "";
        } else {
            stereoFlags = tokens[2];
            // Flags must start with '{'. User files drop bad flags with a warning. Resources throw
            // unless quiet, and in quiet mode the unchecked flags are kept.
            if (!stereoFlags.startsWith("{")) {
                if (decodeName) {
                    System.err.println("Invalid flags '" + stereoFlags + "' ignored on line: " + line);
                    stereoFlags = "";
                } else if (!isQuiet) {
                    throw new NameImportException.Failure("Invalid flags '" + stereoFlags + "' on line: " + line);
                }
            }
        }
        // A trailing '.' on the structure is moved after the flags, so "CC.\tfoo\t{f}" gives the
        // value "CC{f}.".
        if (tokens[0].endsWith(".")) {
            tokens[0] = tokens[0].substring(0, tokens[0].length()-1);
            stereoFlags = stereoFlags + ".";
        }
        String value = tokens[0] + stereoFlags;
        // decodeName is passed as isQuiet, so duplicates from resources are always reported and
        // kept, while duplicates in user files are replaced silently.
        putIntoDictionary(name, value, highPrecedence, decodeName);
    }
}
