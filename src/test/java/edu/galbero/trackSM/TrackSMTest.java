/*
 * Runs trackSM, which reads candidate SMILES and two scaffold tables and writes one tab-separated
 * result file under an "output" run folder. predict writes both scaffold tables, points user.dir
 * at the temporary folder while the constructor runs, and returns the only file of the only run
 * folder. Each result row holds the candidate's index, mass and formula, then its ranked classes
 * in column 4 and ranked pathways in column 5, written as " (n) name" items. The tests vary the
 * scaffolds, the candidates, the locale and the last three arguments.
 */
package edu.galbero.trackSM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackSMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scaffold rows hold ID, name, formula, SMILES, mass, PubChem and ChEBI, with "*" where there
     * is no PubChem number. Row i of CLASSES and PATHWAYS belongs to row i here.
     */
    private static final String[] SCAFFOLDS = {
        "C00082\tL-Tyrosine\tC9H11NO3\tNC(Cc1ccc(O)cc1)C(O)=O\t181.1885\t*\t17895",
        "C00078\tL-Tryptophan\tC11H12N2O2\tNC(Cc1c[nH]c2ccccc12)C(O)=O\t204.2252\t*\t16828",
        "C00158\tCitrate\tC6H8O7\tOC(=O)CC(O)(CC(O)=O)C(O)=O\t192.1235\t3458\t30769",
    };
    private static final String[] CLASSES = {
        "Amino acid metabolism\tMetabolism of cofactors and vitamins\tTranslation",
        "Amino acid metabolism\tTranslation",
        "Carbohydrate metabolism\tEnergy metabolism",
    };
    private static final String[] PATHWAYS = {
        "ko00350\tko00400\tko00130\tko00970",
        "ko00380\tko00400\tko00970",
        "ko00020\tko00630\tko00720",
    };

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Writes the scaffold files and the candidates, runs trackSM in the temporary folder, gives its one result file. */
    private File predict(String[] scafs, String[] classes, String[] pathways, String candidates,
            int sc, int classPredsCount, int pwPredsCount) throws Exception {
        // Each scaffold row gets its classes appended in one file and its pathways in the other,
        // so the three arrays must have the same length.
        StringBuilder cls = new StringBuilder();
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < scafs.length; i++) {
            cls.append(scafs[i]).append('\t').append(classes[i]).append('\n');
            pw.append(scafs[i]).append('\t').append(pathways[i]).append('\n');
        }
        File clsFile = write("config/Scaffolds_CLS.txt", cls.toString());
        File pwFile = write("config/Scaffolds_PW.txt", pw.toString());
        File in = write("input/cands.txt", candidates);

        // The result is found under the temporary folder, so the output path follows user.dir. The
        // old value is restored in finally, so a failing run does not move the output of later
        // tests.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.getRoot().getPath());
        try {
            new trackSM(in.getPath(), clsFile.getPath(), pwFile.getPath(), sc, classPredsCount, pwPredsCount);
        } finally {
            System.setProperty("user.dir", userDir);
        }

        // Exactly one run folder and one file are expected. Each test gets a fresh temporary
        // folder, so earlier runs cannot add to these counts.
        File[] runs = new File(tmp.getRoot(), "output").listFiles();
        assertNotNull(runs);
        assertEquals(1, runs.length);
        File[] outs = runs[0].listFiles();
        assertEquals(1, outs.length);
        return outs[0];
    }

    @Test
    public void ranksClassesAndPathwaysOfEachCandidate() throws Exception {
        // 5-hydroxytryptophan, L-DOPA, then isocitrate
        File out = predict(SCAFFOLDS, CLASSES, PATHWAYS,
                "NC(Cc1c[nH]c2ccc(O)cc12)C(O)=O\nNC(Cc1ccc(O)c(O)c1)C(O)=O\nOC(C(CC(O)=O)C(O)=O)C(O)=O\n", 1, 3, 5);
        // The file name ends with the batch and run numbering.
        assertTrue(out.getName(), out.getName().endsWith("_Batch 1_1.xls"));
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // A header plus one row for each of the three candidates.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Candidate Structure ID\tMIMW\tFormula"));

        String[] htp = lines.get(1).split("\t");
        assertEquals("1", htp[0]);
        // The mass of 5-hydroxytryptophan, C11H12N2O3, is about 220.22.
        assertEquals(220.22, Double.parseDouble(htp[1]), 0.01);
        assertEquals("C11H12N2O3", htp[2]);
        // Ranks start at (1), with a leading space before each item.
        assertTrue(htp[4], htp[4].startsWith(" (1) "));
        assertTrue(htp[4], htp[4].contains("Amino acid metabolism"));
        // ko00380 comes from tryptophan, the closest scaffold. Citrate's ko00020 must not reach
        // this candidate.
        assertTrue(htp[5], htp[5].contains("ko00380"));
        assertTrue(htp[5], !htp[5].contains("ko00020"));

        String[] dopa = lines.get(2).split("\t");
        assertEquals("C9H11NO4", dopa[2]);
        assertTrue(dopa[4], dopa[4].contains("Amino acid metabolism"));
        assertTrue(dopa[5], dopa[5].contains("ko00350"));

        // only its own matches count: the amino acids before it leave it alone
        String[] iso = lines.get(3).split("\t");
        // Isocitrate matches only citrate, so its two classes come out in table order.
        assertEquals(" (1) Carbohydrate metabolism (2) Energy metabolism", iso[4]);
        assertEquals(" (1) ko00020 (2) ko00630 (3) ko00720", iso[5]);
    }

    @Test
    public void ranksPathwaysByTheirScaffoldsSimilarityAndListsTiesAtTheLastRank() throws Exception {
        String[] scafs = {
            "C00082\tL-Tyrosine\tC9H11NO3\tNC(Cc1ccc(O)cc1)C(O)=O\t181.1885\t*\t17895",
            "C00079\tL-Phenylalanine\tC9H11NO2\tNC(Cc1ccccc1)C(O)=O\t165.1891\t*\t17295",
            "C00078\tL-Tryptophan\tC11H12N2O2\tNC(Cc1c[nH]c2ccccc12)C(O)=O\t204.2252\t*\t16828",
        };
        String[] classes = {
            "Amino acid metabolism\tMetabolism of cofactors and vitamins\tTranslation",
            "Amino acid metabolism\tTranslation",
            "Amino acid metabolism\tTranslation",
        };
        // ko00400 and ko00970 are listed for all three scaffolds, while ko00350 and ko00130 belong
        // only to tyrosine.
        String[] pathways = {
            "ko00350\tko00400\tko00130\tko00970",
            "ko00360\tko00400\tko00970",
            "ko00380\tko00400\tko00970",
        };
        // 5-hydroxytryptophan: closest to tryptophan, then tyrosine, then phenylalanine
        File out = predict(scafs, classes, pathways, "NC(Cc1c[nH]c2ccc(O)cc12)C(O)=O\n", 1, 2, 4);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        String[] htp = lines.get(1).split("\t");
        // tryptophan's own pathway ranks above those of the less similar scaffolds, and
        // ko00350 ties ko00130 (both from tyrosine) at the last rank
        assertEquals(" (1) ko00400 (2) ko00970 (3) ko00380 (4) ko00130 (4) ko00350", htp[5]);
    }

    @Test
    public void candidatesMatchingFewerThanTwoClassesAreRankedAndTheNextOnesToo() throws Exception {
        String[] scafs = {
            "C00022\tPyruvate\tC3H4O3\tCC(=O)C(O)=O\t88.0621\t3324\t32816",
            SCAFFOLDS[0], SCAFFOLDS[2],
        };
        // Pyruvate has a single class, while the class count asked for below is 2.
        String[] classes = { "Carbohydrate metabolism", CLASSES[0], CLASSES[2] };
        String[] pathways = { "ko00010\tko00620", PATHWAYS[0], PATHWAYS[2] };
        // pyruvic acid (one class), 4-hydroxybenzoic acid (no match), then isocitrate (two classes)
        File out = predict(scafs, classes, pathways,
                "CC(=O)C(=O)O\nOC(=O)c1ccc(O)cc1\nOC(C(CC(O)=O)C(O)=O)C(O)=O\n", 1, 2, 3);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(4, lines.size());
        // A limit of -1 keeps trailing empty fields, so a row with empty class and pathway columns
        // still has indices 4 and 5.
        String[] pyr = lines.get(1).split("\t", -1);
        // Only one class is listed, although two were asked for.
        assertEquals(" (1) Carbohydrate metabolism", pyr[4]);
        assertEquals(" (1) ko00010 (2) ko00620", pyr[5]);
        String[] hba = lines.get(2).split("\t", -1);
        assertEquals("C7H6O3", hba[2]);
        // 4-hydroxybenzoic acid matches no scaffold and gets empty class and pathway columns, but
        // it still gets a row.
        assertEquals("", hba[4]);
        assertEquals("", hba[5]);
        String[] iso = lines.get(3).split("\t", -1);
        // The row after the unmatched candidate is still ranked.
        assertEquals(" (1) Carbohydrate metabolism (2) Energy metabolism", iso[4]);
    }

    @Test
    public void aTrailingEmptyLineEndsTheCandidates() throws Exception {
        // L-DOPA, citrate, then an empty line
        File out = predict(SCAFFOLDS, CLASSES, PATHWAYS,
                "OC(=O)C(N)Cc1ccc(O)c(O)c1\nOC(=O)CC(O)(CC(O)=O)C(O)=O\n\n", 1, 2, 2);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // A header plus two rows: the empty last line adds no row.
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).split("\t")[4].startsWith(" (1) Amino acid metabolism"));
        assertEquals(" (1) Carbohydrate metabolism (2) Energy metabolism", lines.get(2).split("\t")[4]);
    }

    @Test
    public void aCommaDecimalSeparatorLeavesTheScoresReadable() throws Exception {
        Locale old = Locale.getDefault();
        // The German locale formats decimals with a comma. The default is restored in finally,
        // even if the run fails.
        Locale.setDefault(Locale.GERMANY);
        File out;
        try {
            out = predict(SCAFFOLDS, CLASSES, PATHWAYS, "OC(C(CC(O)=O)C(O)=O)C(O)=O\n", 1, 2, 3);
        } finally {
            Locale.setDefault(old);
        }
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // With the comma locale, the ranking for isocitrate is the same as in the first test.
        assertEquals(" (1) ko00020 (2) ko00630 (3) ko00720", lines.get(1).split("\t")[5]);
    }

    @Test
    public void anUnreadableCandidateLeavesTheNextOnes() throws Exception {
        // "C1CC(" cannot be parsed as SMILES.
        File out = predict(SCAFFOLDS, CLASSES, PATHWAYS, "C1CC(\nOC(C(CC(O)=O)C(O)=O)C(O)=O\n", 1, 2, 3);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // The unparsable candidate gets no row at all, and the citrate line still follows the
        // header.
        assertEquals(2, lines.size());
        assertEquals("C6H8O7", lines.get(1).split("\t")[2]);
    }
}
