/*
 * Reads a classpath word list once, at class initialization, into a set of standardized words that
 * isCommonLanguageWord checks by exact lookup. When the system file /usr/share/dict/words exists,
 * its lines are also read, unchanged, into englishWords. A missing classpath list, or a read error
 * in it, stops initialization with an Error. A read error in the system dictionary only prints a
 * message, and englishWords keeps the lines read so far.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class Blacklist {
    private static HashSet<String> commonLanguageWords = new HashSet<String>();
    static HashSet<String> englishWords;

    static {
        String filePath = "/beldetia/marvin/io/formats/name/dictionaries/common-words.txt";
        InputStream in = Blacklist.class.getResourceAsStream(filePath);
        if (in == null) {
            throw new Error("Common language word list not found: " + filePath);
        }
        loadWords(in, commonLanguageWords);

        englishWords = new HashSet<String>();
        File file = new File("/usr/share/dict/words");
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    englishWords.add(line);
                }
            } catch (IOException e) {
                System.err.println("Error reading english dictionary: " + file);
            }
        }
    }

    /**
     * Looks up the exact string. Entries went through Standardize.get when loaded, so input must
     * already be in that form to match.
     */
    public static boolean isCommonLanguageWord(String name) {
        return commonLanguageWords.contains(name);
    }

    /**
     * Skips lines starting with '#' and stores every other line, blank ones included, after
     * Standardize.get. The finally block closes the reader even when reading fails. The outer
     * catch turns any IOException, from reading or closing, into an Error.
     */
    private static void loadWords(InputStream in, HashSet<String> words) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    words.add(Standardize.get(line));
                }
            } finally {
                reader.close();
            }
        } catch (IOException ioe) {
            throw new Error(ioe);
        }
    }
}
