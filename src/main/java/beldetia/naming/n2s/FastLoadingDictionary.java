/*
 * A Dictionary for the traditional resource whose entry parsing scans each line by hand. Text
 * before the first tab is the structure and the rest is split on ';' into names. The header-driven
 * name column of the base class is not used. main is a standalone converter that writes each
 * string prefixed by its length, and each record ends with an empty string.
 */
package beldetia.naming.n2s;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

// Alternative loader for the traditional dictionary; main converts a
// tab-separated dictionary into a compact length-prefixed format.
public class FastLoadingDictionary extends Dictionary {
  
  FastLoadingDictionary() {
    super(Dictionary.TRADITIONAL_PATH, Type.TRADITIONAL);
  }

  @Override
  void loadDictionaryEntry(HashMap<String, String> result, String line, boolean isPrefix) throws IOException {
    int tab;
    // Each line must contain a tab; otherwise charAt runs past the end and throws.
    for (tab = 0; line.charAt(tab) != '\t'; tab++);
    String smiles = line.substring(0, tab);
    int from = tab + 1;
    // For example, "CC\tethane;;ethyl" loads "ethane" and "ethyl"; the empty name between the two
    // ';' is skipped.
    for (int to = from; ; to++) {
      if (to == line.length() || line.charAt(to) == ';') {
        String name = line.substring(from, to);
        if (name.length() > 0) {
          loadEntry(name, smiles, isPrefix, result);
        }
        if (to == line.length()) {
          return;
        }
        from = to + 1;
      }
    }
  }

  public static void main(String[] args) throws IOException {
    BufferedReader br = new BufferedReader(new FileReader(args[0]));
    BufferedWriter out = new BufferedWriter(new FileWriter(args[1]));
    String line;
    while ((line = br.readLine()) != null) {
      String[] items = line.split("\t");
      String smiles = items[0];
      String[] names = items[1].split(";");
      write(smiles, out);
      for (String name : names) {
        write(name, out);
      }
      write("", out);
    }
    out.close();
    br.close();
  }

  private static void write(String s, Writer out) throws IOException {
    // The length is stored as a single char, so a reader takes that char as the count of
    // characters that follow.
    out.append((char)s.length());
    out.append(s);
  }
  
}
