package beldetia.naming.n2s;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fast loading dictionary's converter writes each entry of a name table as length-prefixed
 * strings: the SMILES, its names, then an empty string.
 */
public class FastLoadingDictionaryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsANameTable() throws Exception {
        File in = tmp.newFile("names.smi");
        try (FileWriter w = new FileWriter(in)) {
            w.write("CCO\tethanol;ethyl alcohol\nO\twater\n");
        }
        File out = new File(tmp.getRoot(), "names.fld");
        FastLoadingDictionary.main(new String[] {in.getPath(), out.getPath()});
        assertEquals("\u0003CCO\u0007ethanol\rethyl alcohol\u0000\u0001O\u0005water\u0000",
                new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }
}
