/*
 * Runs ReadKEGGCpdClsPw on a small KEGG compound flat file, an ID list, a pathway-to-class table
 * and one SD file per compound, all written into a temporary folder. Each test builds a reader,
 * loads the IDs with getCpds and the classes with getPwCls, and hands both to readData together
 * with the flat file, the SD folder and the output folder. The output folder paths end in "/". The
 * assertions read back the three tables that readData leaves there: PW_KEGGCpdInfo.txt,
 * CLS_KEGGCpdInfo.txt and Stats_KEGGCpdInfo.txt.
 */
package edu.galbero.pathway.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadKEGGCpdClsPwTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three records, each closed by a "///" line, with continuation lines indented under NAME,
     * PATHWAY and DBLINKS. C00158 lists ko01120 and ko99999, which the first test's class table
     * leaves out, so that test can show that pathways without a class drop out.
     */
    private static final String FLAT =
          "ENTRY       C00022                      Compound\n"
        + "NAME        Pyruvate;\n"
        + "            Pyroracemic acid;\n"
        + "            2-Oxopropanoate\n"
        + "FORMULA     C3H4O3\n"
        + "MASS        88.0621\n"
        + "PATHWAY     ko00010  Glycolysis / Gluconeogenesis\n"
        + "            ko00020  Citrate cycle (TCA cycle)\n"
        + "            ko00620  Pyruvate metabolism\n"
        + "ENZYME      1.1.1.27        1.1.1.28\n"
        + "DBLINKS     CAS: 127-17-3\n"
        + "            PubChem: 3324\n"
        + "            ChEBI: 32816\n"
        + "///\n"
        + "ENTRY       C00158                      Compound\n"
        + "NAME        Citrate\n"
        + "FORMULA     C6H8O7\n"
        + "MASS        192.1235\n"
        + "PATHWAY     ko01120  Microbial metabolism in diverse environments\n"
        + "            ko00020  Citrate cycle (TCA cycle)\n"
        + "            ko00630  Glyoxylate and dicarboxylate metabolism\n"
        + "            ko99999  Pathway without a class\n"
        + "            ko00720  Carbon fixation pathways in prokaryotes\n"
        + "ENZYME      2.3.3.1\n"
        + "DBLINKS     PubChem: 3458\n"
        + "            ChEBI: 30769\n"
        + "///\n"
        + "ENTRY       C00031                      Compound\n"
        + "NAME        D-Glucose\n"
        + "FORMULA     C6H12O6\n"
        + "MASS        180.1559\n"
        + "PATHWAY     ko00010  Glycolysis / Gluconeogenesis\n"
        + "ENZYME      2.7.1.1\n"
        + "///\n";

    /**
     * Creates the parent folders first, so that names such as "in/ids.txt" work. A second call
     * with the same name replaces the earlier content.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Builds the molecule from a SMILES string and writes it to dir/<id>.sdf, one file per
     * compound ID, which is where readData is given the structures.
     */
    private void writeSdf(File dir, String id, String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        MolExporter ex = new MolExporter(new File(dir, id + ".sdf").getPath(), "sdf");
        ex.write(m);
        ex.close();
    }

    @Test
    public void writesPathwayAndClassTablesOfTheSelectedCompounds() throws Exception {
        File flat = write("in/compounds.txt", FLAT);
        // Only pyruvate and citrate are selected, so C00031 in the flat file must not appear in
        // any output table.
        File ids = write("in/ids.txt", "C00022\nC00158\n");
        // ko01120 and ko99999 are left out on purpose. Pyruvate's three pathways share one class,
        // while citrate's span two classes.
        File cls = write("in/classes.txt", "ko00010\tCarbohydrate metabolism\n"
                + "ko00020\tCarbohydrate metabolism\nko00620\tCarbohydrate metabolism\n"
                + "ko00630\tCarbohydrate metabolism\nko00720\tEnergy metabolism\n");
        File sdfDir = new File(tmp.getRoot(), "sdf");
        sdfDir.mkdirs();
        writeSdf(sdfDir, "C00022", "CC(=O)C(O)=O");
        writeSdf(sdfDir, "C00158", "OC(=O)CC(O)(CC(O)=O)C(O)=O");
        File out = tmp.newFolder("out");

        // the constructor runs the job on its fixed paths, which do not exist here
        ReadKEGGCpdClsPw r = new ReadKEGGCpdClsPw();
        ArrayList<String> cpds = r.getCpds(ids.getPath());
        TreeMap<String, String> pwCls = r.getPwCls(cls.getPath());
        r.readData(flat.getPath(), sdfDir.getPath() + "/", out.getPath() + "/", cpds, pwCls);

        List<String> pw = Files.readAllLines(new File(out, "PW_KEGGCpdInfo.txt").toPath());
        List<String> cl = Files.readAllLines(new File(out, "CLS_KEGGCpdInfo.txt").toPath());
        // One line per selected compound and no header, so C00031 was skipped.
        assertEquals(2, pw.size());
        assertEquals(2, cl.size());

        String[] pyr = pw.get(0).split("\t");
        assertEquals("C00022", pyr[0]);
        // The three NAME lines are joined with a single space, with each continuation line's
        // leading padding removed.
        assertEquals("Pyruvate; Pyroracemic acid; 2-Oxopropanoate", pyr[1]);
        assertEquals("C3H4O3", pyr[2]);
        // The SMILES column is checked through its formula, so any valid spelling of the structure
        // passes.
        assertEquals("C3H4O3", MolImporter.importMol(pyr[3]).getFormula());
        assertEquals(88.06, Double.parseDouble(pyr[4]), 0.01);
        // Columns 5 and 6 are the PubChem and ChEBI numbers from DBLINKS, and the CAS line is not
        // written.
        assertEquals("3324", pyr[5]);
        assertEquals("32816", pyr[6]);
        // From column 7 on, each pathway ID is in its own column, and join puts them back together
        // with spaces.
        assertEquals("ko00010 ko00020 ko00620", join(pyr, 7));
        // Pyruvate's three pathways all map to Carbohydrate metabolism, and the line ends with
        // that class once, right after the ChEBI number.
        assertTrue(cl.get(0), cl.get(0).endsWith("\t32816\tCarbohydrate metabolism"));

        String[] cit = pw.get(1).split("\t");
        assertEquals("C00158", cit[0]);
        // ko01120 and ko99999 have no class and are dropped, while the remaining IDs keep their
        // flat-file order.
        assertEquals("ko00020 ko00630 ko00720", join(cit, 7));
        // ko00020 and ko00630 give Carbohydrate metabolism and ko00720 gives Energy metabolism,
        // each listed once in that order.
        assertTrue(cl.get(1), cl.get(1).endsWith("\tCarbohydrate metabolism\tEnergy metabolism"));

        String stats = new String(Files.readAllBytes(new File(out, "Stats_KEGGCpdInfo.txt").toPath()),
                StandardCharsets.UTF_8);
        // ko00020 is listed by both pyruvate and citrate, so its count is 2.
        assertTrue(stats, stats.contains("ko00020\t2"));
        // The class count is per pathway, not per compound: pyruvate's 3 pathways plus citrate's 2
        // (ko00020, ko00630) give 5.
        assertTrue(stats, stats.contains("Carbohydrate metabolism\t5"));
        // The label is matched with the same spelling that the stats file uses.
        assertTrue(stats, stats.contains("Total number of componds collected:\t2"));
    }

    @Test
    public void readsWholeNamesFirstLinksAndTheLineAfterAPathwayList() throws Exception {
        // Here a DBLINKS block follows a pathway list. The last two records end their pathway list
        // directly at "///" and have no links.
        File flat = write("in/compounds.txt",
                  "ENTRY       C00158                      Compound\n"
                + "NAME        Citric acid\n"
                + "FORMULA     C6H8O7\n"
                + "PATHWAY     ko00020  Citrate cycle (TCA cycle)\n"
                + "            ko00630  Glyoxylate and dicarboxylate metabolism\n"
                + "DBLINKS     PubChem: 3458\n"
                + "            ChEBI: 30769\n"
                + "///\n"
                + "ENTRY       C00022                      Compound\n"
                + "NAME        Pyruvate\n"
                + "FORMULA     C3H4O3\n"
                + "PATHWAY     ko00010  Glycolysis / Gluconeogenesis\n"
                + "///\n"
                + "ENTRY       C00031                      Compound\n"
                + "NAME        D-Glucose\n"
                + "FORMULA     C6H12O6\n"
                + "PATHWAY     ko00010  Glycolysis / Gluconeogenesis\n"
                + "///\n");
        // All three IDs are selected, so each record must produce a line.
        File ids = write("in/ids.txt", "C00158\nC00022\nC00031\n");
        File cls = write("in/classes.txt", "ko00010\tCarbohydrate metabolism\n"
                + "ko00020\tCarbohydrate metabolism\nko00630\tCarbohydrate metabolism\n");
        File sdfDir = new File(tmp.getRoot(), "sdf");
        sdfDir.mkdirs();
        writeSdf(sdfDir, "C00158", "OC(=O)CC(O)(CC(O)=O)C(O)=O");
        writeSdf(sdfDir, "C00022", "CC(=O)C(O)=O");
        writeSdf(sdfDir, "C00031", "OCC1OC(O)C(O)C(O)C1O");
        File out = tmp.newFolder("out");

        ReadKEGGCpdClsPw r = new ReadKEGGCpdClsPw();
        r.readData(flat.getPath(), sdfDir.getPath() + "/", out.getPath() + "/",
                r.getCpds(ids.getPath()), r.getPwCls(cls.getPath()));

        List<String> pw = Files.readAllLines(new File(out, "PW_KEGGCpdInfo.txt").toPath());
        assertEquals(3, pw.size());
        String[] cit = pw.get(0).split("\t");
        // A one-line name is kept whole, including its inner space.
        assertEquals("Citric acid", cit[1]);
        // The PubChem number is taken from the first DBLINKS line and the ChEBI number from the
        // continuation line.
        assertEquals("3458", cit[5]);
        assertEquals("30769", cit[6]);
        assertEquals("ko00020 ko00630", join(cit, 7));
        // a record whose pathway list runs up to "///" ends there
        assertTrue(pw.get(1), pw.get(1).startsWith("C00022\tPyruvate\t"));
        // With no DBLINKS block, both link columns hold "*".
        assertTrue(pw.get(1), pw.get(1).endsWith("\t*\t*\tko00010"));
        // The ENTRY line that follows such a record is still read as a new compound.
        assertTrue(pw.get(2), pw.get(2).startsWith("C00031\tD-Glucose\t"));
        assertTrue(pw.get(2), pw.get(2).endsWith("\t*\t*\tko00010"));
    }

    @Test
    public void aFirstPathwayWithoutAClassStillGivesTheStatistics() throws Exception {
        // The first pathway of the only record has no class. The statistics must still count the
        // classed pathway that follows it.
        File flat = write("in/compounds.txt", "ENTRY       C00022                      Compound\n"
                + "NAME        Pyruvate\nFORMULA     C3H4O3\n"
                + "PATHWAY     ko99999  Pathway without a class\n"
                + "            ko00010  Glycolysis / Gluconeogenesis\n///\n");
        File sdfDir = tmp.newFolder("sdf");
        writeSdf(sdfDir, "C00022", "CC(=O)C(O)=O");
        File out = tmp.newFolder("out");
        ReadKEGGCpdClsPw r = new ReadKEGGCpdClsPw();
        r.readData(flat.getPath(), sdfDir.getPath() + "/", out.getPath() + "/",
                r.getCpds(write("in/ids.txt", "C00022\n").getPath()),
                r.getPwCls(write("in/classes.txt", "ko00010\tCarbohydrate metabolism\n").getPath()));
        String stats = new String(Files.readAllBytes(new File(out, "Stats_KEGGCpdInfo.txt").toPath()),
                StandardCharsets.UTF_8);
        // Only ko00010 has a class, so Carbohydrate metabolism counts 1.
        assertTrue(stats, stats.contains("Carbohydrate metabolism\t1"));
    }

    /**
     * Joins a[from] to the end with single spaces. For example, {"C00022", "x", "ko00010",
     * "ko00020"} with from 2 gives "ko00010 ko00020", and a from past the end gives "".
     */
    private static String join(String[] a, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < a.length; i++) {
            sb.append(i > from ? " " : "").append(a[i]);
        }
        return sb.toString();
    }
}
