/*
 * Command-line filter that reads the file named by the first argument line by line. It prints to
 * standard output each line that is not in the common-word list and that
 * Dictionary.isTraditionalName accepts.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Dictionary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class BuildBlacklist {
    public static void main(String[] args) throws IOException {
        // The first argument is required; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        String strFilename = args[0];
        String strUnknownDictionaryname;
        if (args.length == 2) {
            strUnknownDictionaryname = args[1];
        } else {
            strUnknownDictionaryname = "./beldetia/marvin/io/formats/name/dictionaries/traditional-dict.smi";
        }
        FileWriter outFile = new FileWriter("blacklist.txt", true);


        BufferedReader in = new BufferedReader(new FileReader(strFilename));
        String strLine;
        // A common word is skipped before the dictionary is consulted.
        while ((strLine = in.readLine()) != null) {
            if (Blacklist.isCommonLanguageWord(strLine)) {
                continue;
            } else if (!Dictionary.isTraditionalName(strLine)) {
                continue;
            }
            System.out.println(strLine);
        }
        outFile.close();
    }
}
