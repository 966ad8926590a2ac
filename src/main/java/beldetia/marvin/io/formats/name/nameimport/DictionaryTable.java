/*
 * Builds one in-memory map from names to structure strings out of tab-separated dictionary files.
 * The files are classpath resources, either plain or as several entries inside a zip, or a user
 * file. Each line is parsed into a name, a structure and optional flags. Keys that contain '@'
 * expand into several variants, and duplicate keys are settled by the preferred flag. The length
 * of the longest key ever stored is tracked alongside the map.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.util.Environment;
import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Contains the dictionary table
 */
public class DictionaryTable extends HashMap<String, String> {

    private static final long serialVersionUID = 5594114316379419795L;

    /**
     * Length of the longest key stored so far, including '@' expansions; it never decreases, even
     * when entries are overwritten.
     */
    private int longestKey = 0;

    /**
     * @param file the name of the dictionary file to be loaded. The file has to
     * be in the 'nameimport' directory.
     */
    public void addDictionary(String file, boolean isPreferred, boolean isChebi) {
        // A resource that cannot be found or read ends in NameImportException.Failure.
        try {
            processDictionary(file, isPreferred, isChebi);
        } catch (IOException e) {
            throw new NameImportException.Failure(e);
        }
    }

    public void addUserDictionaryFile(File dictionary) {
        // A missing user file is ignored, and read errors are only logged. User entries are not
        // preferred, so a later duplicate replaces an earlier one without a warning.
        if (!dictionary.exists())
            return;

        try {
            processStream(new FileInputStream(dictionary), true, false, false, true);
        } catch (IOException e) {
            System.err.println("Error reading dictionary file " + dictionary + ": " + e);
        }
    }

    private void putIntoDictionary(String key, String value, boolean isPreferred, boolean isUserDict) {
        // Splits on '@' and joins the first part with each later part: "benz@ene" stores "benz"
        // and "benzene", while "a@b@c" stores "ab" and "ac" but not "a".
        String[] s = key.split("@");
        if (s.length == 1) {
            this.put(s[0], value, isPreferred, isUserDict);
        } else {
            if (s.length == 2) {
                this.put(s[0], value, isPreferred, isUserDict);
            }
            for (int i = 1; i < s.length; i++) {
                this.put(s[0] + s[i], value, isPreferred, isUserDict);
            }
        }
    }

    public int getLongestKey() {
        return longestKey;
    }

    private void put(String key, String value, boolean isPreferred, boolean isUserDict) {
        longestKey = Math.max(longestKey, key.length());
        String oldValue = this.put(key, value);
        if (oldValue != null) {
            // Preferred sources keep the first value seen by writing it back. Other sources that
            // are not user files let the new value win and report the clash.
            if (isPreferred) {
                this.put(key, oldValue);
            } else if (!isUserDict) {
                System.err.println("\nDuplicate dictionary entries for '" + key + "':\n" + oldValue + "\n" + value);
            }
        }
    }

    private void processDictionary(String file, boolean isPreferred, boolean isChebi) throws IOException {
        // The lookup order is .smi, .txt, then .cxsmi through Environment, and finally a .zip
        // whose entries are all read.
        InputStream in = getClass().getResourceAsStream(file + ".smi");
        if (in == null)
            in = getClass().getResourceAsStream(file + ".txt");
        if (in == null)
            in = Environment.getResourceAsStream(getClass(), file + ".cxsmi");
        if (in != null) {
            processStream(in, false, isPreferred, isChebi, true);
        } else {
            InputStream zipIn = getClass().getResourceAsStream(file + ".zip");
            if (zipIn == null) {
                throw new IOException("Dictionary file not found: " + file);
            } else {
                ZipInputStream zipStream = new ZipInputStream(zipIn);
                try {
                    while (zipStream.getNextEntry() != null) {
                        // Zip entries are read without closing the shared stream, which is closed
                        // once after the last entry.
                        processStream(zipStream, false, isPreferred, isChebi, false);
                    }
                } finally {
                    zipStream.close();
                }
            }
        }
    }

    private void processStream(InputStream in, boolean isUserDict, boolean isPreferred, boolean isChebi, boolean isSingleEntry) throws IOException {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                processLine(line, isUserDict, isPreferred, isChebi);
            }
        } finally {
            if (isSingleEntry) {
                in.close();
            }
        }
    }

    private void processLine(String line, boolean isUserDict, boolean isPreferred, boolean isChebi) {
        // Blank lines and lines starting with "##" are comments.
        if (line.equals("") || line.startsWith("##"))
            return;
        String[] s = line.split("\t");
        // The columns are structure, name, optional flags and an optional enable flag; a line with
        // an empty first column is skipped.
        if (s[0].equals(""))
            return;
        if (s.length < 2) {
            System.err.println("Dictionary format error, line ignored: " + line);
            return;
        }

        // A fourth column of "false", in any case, disables the entry, except in user files.
        if (!isUserDict && s.length > 3 && s[3].equalsIgnoreCase("false"))
            return;

        String name = s[1];

        if (isUserDict) {
            name = Standardize.get(name);
            // User names are standardized and lose a trailing "ane", so "propane" is stored as
            // "prop".
            if (name.endsWith("ane")) {
                name = name.substring(0, name.length() - 3);
            }
        }

        String structure;
        if (s.length == 2) {
            structure = "";
        } else {
            structure = s[2];
            // Flags must start with '{'. Bad flags are dropped with a warning in user files, kept
            // as they are for ChEBI sources, and fatal in all other sources.
            if (!structure.startsWith("{")) {
                if (isUserDict) {
                    System.err.println("Invalid flags '" + structure + "' ignored on line: " + line);
                    structure = "";
                } else if (!isChebi) {
                    throw new NameImportException.Failure("Invalid flags '" + structure + "' on line: " + line);
                }
            }
        }
        // A trailing '.' on the structure is moved after the flags: "CCO." with flags "{x}"
        // becomes "CCO{x}.".
        if (s[0].endsWith(".")) {
            s[0] = s[0].substring(0, s[0].length() - 1);
            structure += ".";
        }
        putIntoDictionary(name, s[0] + structure, isPreferred, isUserDict);
    }

}
