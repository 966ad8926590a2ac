/*
 * Round-trip tests for the molecule importer and exporter. Each test reads text with MolImporter,
 * writes it back with MolExporter and compares strings, formulas or component counts. The formats
 * covered are SMILES, SMARTS, V2000 and V3000 molfiles, SD, reaction, MRV and picture files. The
 * write helper is the common way out, and unique "smiles:u" strings act as structure fingerprints
 * across formats. Inline molfiles (alanine with a chosen wedge, SRU, SUP) feed several tests.
 * Files go into a per-test temporary folder, and multi-record importers are read until read()
 * returns null.
 */
package beldetia.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MolImporterExporterTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so tests can reuse file
     * names such as two.sdf without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exports one molecule into memory and decodes it as UTF-8. close() comes before toString so
     * anything the exporter writes at the end is included. The text keeps its trailing newline,
     * which is why callers trim before comparing SMILES.
     */
    private static String write(Molecule mol, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, fmt);
        ex.write(mol);
        ex.close();
        return out.toString("UTF-8");
    }

    @Test
    public void uniqueSmilesDoesNotDependOnAtomOrder() throws Exception {
        // Both inputs are the same molecule written from different starting atoms, so the "u"
        // option must make the two outputs identical; re-importing and re-exporting must then
        // reproduce that same string.
        String a = write(MolImporter.importMol("OCC(=O)Nc1ccccc1"), "smiles:u").trim();
        String b = write(MolImporter.importMol("c1ccc(cc1)NC(=O)CO"), "smiles:u").trim();
        assertEquals(a, b);
        Molecule back = MolImporter.importMol(a);
        assertEquals("C8H9NO2", back.getFormula());
        assertEquals(a, write(back, "smiles:u").trim());
    }

    @Test
    public void smilesKeepsChargesIsotopesAndRings() throws Exception {
        String s = write(MolImporter.importMol("[O-][N+](=O)C1CC[13CH2]C1.[Na+]"), "smiles").trim();
        Molecule back = MolImporter.importMol(s);
        assertEquals(MolImporter.importMol("[O-][N+](=O)C1CC[13CH2]C1.[Na+]").getFormula(),
                back.getFormula());
        // The exported string is the failure message, so a failure shows what was written; the dot
        // checks that the sodium ion stays a separate fragment.
        assertTrue(s, s.contains("[N+]") && s.contains("[O-]") && s.contains("[13CH2]")
                && s.contains("[Na+]") && s.contains("."));
    }

    /**
     * Builds a V2000 alanine molfile whose bond from atom 2 (alpha carbon) to atom 3 (methyl)
     * takes its stereo field from the argument. In V2000, "1" is a wedge and "6" a hash, so the
     * two values give the two enantiomers. Atom 1 is N, 4 the carboxyl carbon, 5 the OH oxygen and
     * 6 the double-bonded oxygen.
     */
    private static String alanine(String wedge) {
        return "\n  test\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2375    0.7145    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2375   -0.7145    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0625   -0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250   -1.4289    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  " + wedge + "  0  0  0\n  2  4  1  0  0  0  0\n"
            + "  4  5  1  0  0  0  0\n  4  6  2  0  0  0  0\nM  END\n";
    }

    @Test
    public void wedgedCenterGivesChiralSmiles() throws Exception {
        Molecule l = MolImporter.importMol(alanine("1"));
        Molecule d = MolImporter.importMol(alanine("6"));
        // Plain SMILES keeps the molfile atom order starting at N. The unique form reorders the
        // atoms to start at the methyl, and the "smiles:0" output carries no @ marks at all.
        assertEquals("N[C@@H](C)C(O)=O", write(l, "smiles").trim());
        assertEquals("N[C@H](C)C(O)=O", write(d, "smiles").trim());
        assertEquals("C[C@H](N)C(=O)O", write(l, "smiles:u").trim());
        assertEquals("NC(C)C(O)=O", write(l, "smiles:0").trim());
    }

    @Test
    public void smilesChiralityIsKeptOnImportAndThroughMolfile() throws Exception {
        String l = "N[C@@H](C)C(O)=O";
        String d = "N[C@H](C)C(O)=O";
        assertEquals(l, write(MolImporter.importMol(l), "smiles").trim());
        assertEquals(d, write(MolImporter.importMol(d), "smiles").trim());
        // The chiral centre must survive export to a molfile and import back, not only a direct
        // SMILES round trip.
        Molecule back = MolImporter.importMol(write(MolImporter.importMol(l), "mol"));
        assertEquals(l, write(back, "smiles").trim());
    }

    @Test
    public void atomsWithEqualLigandsGetNoParity() throws Exception {
        // propan-2-ol in 3D: C2 has two methyls, whichever side its O is on
        Molecule m = MolImporter.importMol("4\npropan-2-ol\nC 0 0 0\nC 1.52 0 0\nC 2.03 1.43 0\nO 2.0 -0.7 1.2\n");
        assertEquals(0, m.getParity(1));
        assertEquals("CC(C)O", write(m, "smiles:u").trim());
        // the cis/trans centres of a ring keep theirs
        Molecule trans = MolImporter.importMol("C[C@H]1CC[C@@H](C)CC1");
        // clean(2, null) generates 2D coordinates, and the two ring centres must keep their @ and
        // @@ marks through it, unlike the propanol centre above.
        trans.clean(2, null);
        assertEquals("C[C@H]1CC[C@@H](C)CC1", write(trans, "smiles").trim());
    }

    @Test
    public void doubleBondGeometryAndStereoUniqueSmiles() throws Exception {
        // Both the trans and cis forms must export unchanged, both as read and after 2D
        // coordinates are generated.
        for (String s : new String[] {"C/C=C/C", "C/C=C\\C"}) {
            Molecule m = MolImporter.importMol(s);
            assertEquals(s, write(m, "smiles").trim());
            m.clean(2, null);
            assertEquals(s, write(m, "smiles").trim());
        }
        // meso-tartaric acid written from either end
        assertEquals(write(MolImporter.importMol("OC(=O)[C@@H](O)[C@@H](O)C(O)=O"), "smiles:u"),
                     write(MolImporter.importMol("OC(=O)[C@H](O)[C@H](O)C(O)=O"), "smiles:u"));
        // An @ on a carbon carrying two equal methyls is dropped in unique SMILES.
        assertEquals("CC(C)O", write(MolImporter.importMol("C[C@H](C)O"), "smiles:u").trim());
    }

    @Test
    public void bracketHydrogensSurviveMolfileRoundTrip() throws Exception {
        // Each case pairs a SMILES carrying bracketed [nH] or [C@@H] hydrogens with the formula it
        // must keep before and after the molfile round trip.
        String[][] cases = {{"O=c1cc[nH]c(=O)[nH]1", "C4H4N2O2"}, {"c1ccc2[nH]ccc2c1", "C8H7N"},
            {"N[C@@H](Cc1ccccc1)C(O)=O", "C9H11NO2"}};
        for (String[] c : cases) {
            Molecule mol = MolImporter.importMol(c[0]);
            assertEquals(c[0], c[1], mol.getFormula());
            String molfile = write(mol, "mol");
            // Bracket hydrogens must not turn into radicals in the molfile.
            assertTrue(molfile, !molfile.contains("M  RAD"));
            String[] lines = molfile.split("\n");
            // Atom lines start after the three header lines and the counts line, hence index 4.
            // Columns 45 to 47 of a V2000 atom line hold the stereo care box field, which must be
            // 0 for every atom.
            for (int i = 4; i < 4 + mol.getAtomCount(); i++) {
                assertEquals("no stereo care box: " + lines[i], "0", lines[i].substring(45, 48).trim());
            }
            Molecule back = MolImporter.importMol(molfile);
            assertEquals(c[0], c[1], back.getFormula());
            assertEquals(write(mol, "smiles:u"), write(back, "smiles:u"));
        }
    }

    @Test
    public void bracketAtomsHaveOnlyTheirWrittenHydrogens() throws Exception {
        // A bracket atom gets no implicit hydrogens. [N+] with three methyls keeps none, and the
        // [C] in C[C]C keeps none, so C3H6 counts only the two methyls' six hydrogens.
        assertEquals("C3H9N+", MolImporter.importMol("C[N+](C)C").getFormula());
        Molecule carbene = MolImporter.importMol("C[C]C");
        assertEquals("C3H6", carbene.getFormula());
        assertEquals("C[C]C", write(carbene, "smiles").trim());
        Molecule chiral = MolImporter.importMol("C[C@@H](N)O");
        assertEquals("C2H7NO", chiral.getFormula());
        assertEquals("C[C@@H](N)O", write(chiral, "smiles").trim());
    }

    @Test
    public void molfileRoundTrip() throws Exception {
        Molecule mol = MolImporter.importMol("CC(=O)OC1=CC=CC=C1C(O)=O");
        mol.clean(2, null);
        String molfile = write(mol, "mol");
        assertTrue(molfile, molfile.contains("V2000") && molfile.contains("M  END"));
        // Read through a stream with no format name given; getFormat must report "mol", and a
        // second read() must return null at the end of the input.
        MolImporter mi = new MolImporter(
                new ByteArrayInputStream(molfile.getBytes(StandardCharsets.UTF_8)));
        Molecule back = mi.read();
        assertEquals("mol", mi.getFormat());
        assertNull(mi.read());
        mi.close();
        assertEquals(mol.getAtomCount(), back.getAtomCount());
        assertEquals(mol.getBondCount(), back.getBondCount());
        assertEquals("C9H8O4", back.getFormula());
        // Equal unique SMILES show that the bonds and atoms read back describe the same structure,
        // not just the same counts.
        assertEquals(write(mol, "smiles:u"), write(back, "smiles:u"));
    }

    /** A chain with its middle C-O as a repeating unit "n" in brackets (V2000). */
    public static final String SRU = "\n  Mrv0541 01010100002D\n\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.7145    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.4289    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.1434    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\n"
        + "M  STY  1   1 SRU\nM  SAL   1  2   2   3\nM  SBL   1  2   1   3\nM  SMT   1 n\n"
        + "M  SDI   1  4    0.3572   -0.3000    0.3572    0.7000\n"
        + "M  SDI   1  4    1.7861    0.7000    1.7861   -0.3000\nM  END\n";

    /** The bracket and subscript lines of a V2000 molfile, sorted. */
    private static String brackets(String molfile) {
        // A sorted set makes the comparison independent of the order in which an exporter writes
        // the SDI and SMT lines; identical lines would be counted once.
        java.util.TreeSet<String> lines = new java.util.TreeSet<String>();
        for (String line : molfile.split("\n")) {
            if (line.startsWith("M  SDI") || line.startsWith("M  SMT")) {
                lines.add(line);
            }
        }
        return lines.toString();
    }

    @Test
    public void repeatingUnitBracketsRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol(SRU);
        // The repeating unit is S-group 0. Its first bracket, read from an SDI line with two end
        // points, must hold four points.
        beldetia.struc.graphics.MBracket b = m.getSgroup(0).getBrackets().get(0);
        assertEquals(4, b.getPointCount());
        // Point 1 lying at a larger x than point 0 means the bracket's tick points in +x, toward
        // the bracketed atoms.
        assertTrue("tick toward the group", b.getPoint(1).getLocation().x > b.getPoint(0).getLocation().x);
        String expected = brackets(SRU);
        // The same sorted bracket lines must come back after writing V2000 directly, after a V3000
        // round trip and after an MRV round trip.
        assertEquals(expected, brackets(write(m, "mol")));
        assertEquals(expected, brackets(write(MolImporter.importMol(write(m, "mol:V3")), "mol")));
        assertEquals(expected, brackets(write(MolImporter.importMol(write(m, "mrv")), "mol")));
    }

    /** Acetic acid with its COOH as an abbreviated group (superatom S-group, V2000). */
    private static final String SUP = "\n  -ISIS-  01010100002D\n\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375    0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375   -0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\n"
        + "M  STY  1   1 SUP\nM  SAL   1  3   2   3   4\nM  SBL   1  1   1\nM  SMT   1 COOH\n"
        + "M  SAP   1  1   2   1  1\nM  END\n";

    @Test
    public void abbreviatedGroupIsReadContracted() throws Exception {
        // The superatom is read contracted: atoms 2 to 4 collapse into one atom at index 1,
        // labelled COOH and still bonded to the methyl at index 0.
        Molecule m = MolImporter.importMol(SUP);
        assertEquals(2, m.getAtomCount());
        assertEquals("COOH", m.getAtom(1).getSymbol());
        assertTrue(m.getAtom(1).isBoundTo(m.getAtom(0)));
        // shown expanded: its attachment point is no R-group attachment atom
        assertEquals(4, MolImporter.importMol(SUP.replace("M  END", "M  SDS EXP  1   1\nM  END")).getAtomCount());
    }

    @Test
    public void abbreviatedGroupRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol(SUP);
        for (String f : new String[] {"mol", "mol:V3", "mrv"}) {
            // Each format is written and re-read, then normalized by writing V2000 so that all
            // three give comparable text.
            String[] lines = write(MolImporter.importMol(write(m, f)), "mol").split("\n");
            StringBuilder ctab = new StringBuilder();
            // Starts after the three header lines and skips every line containing a dot, which
            // drops the atom lines with coordinates. Only the counts, bond and S-group lines
            // remain, joined with "|".
            for (int i = 3; i < lines.length; ++i) {
                ctab.append(lines[i].contains(".") ? "" : lines[i] + "|");
            }
            // On output the group is expanded again to four atoms. The bond lines come out in a
            // new order, so SBL names bond 3, the 1-2 C-C bond that crosses the group border; an
            // SCL line is added.
            assertEquals(f, "  4  3  0  0  0  0            999 V2000|  2  3  2  0  0  0  0|"
                + "  2  4  1  0  0  0  0|  1  2  1  0  0  0  0|M  STY  1   1 SUP|M  SAL   1  3   2   3   4|"
                + "M  SBL   1  1   3|M  SMT   1 COOH|M  SAP   1  1   2|M  SCL   1 CXN|M  END|", ctab.toString());
        }
    }

    @Test
    public void expandedAbbreviatedGroupRoundTrip() throws Exception {
        // With the SDS EXP line the group stays at four atoms through every format.
        Molecule m = MolImporter.importMol(SUP.replace("M  END", "M  SDS EXP  1   1\nM  END"));
        for (String f : new String[] {"mol", "mol:V3", "mrv"}) {
            assertEquals(f, 4, MolImporter.importMol(write(m, f)).getAtomCount());
        }
    }

    @Test
    public void numericDataFieldRoundTrip() throws Exception {
        // A data S-group on the oxygen, with name pKa padded to its fixed width and the N
        // field-type flag. After a V3000 round trip the SDT line must still carry the same padding
        // and the flag.
        Molecule m = MolImporter.importMol("\n  -ISIS-  \n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  STY  1   1 DAT\nM  SAL   1  1   2\n"
            + "M  SDT   1 pKa                           N\nM  SED   1 15.5\nM  END\n");
        String mol = write(MolImporter.importMol(write(m, "mol:V3")), "mol");
        assertTrue(mol, mol.contains("M  SDT   1 pKa                           N "));
    }

    @Test
    public void abbreviatedGroupsFileIsReadFromAJar() throws Exception {
        // The jar holds a single entry, g.abbrevgroup, with one abbreviation line.
        File jar = tmp.newFile("groups.jar");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(
                Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new java.util.zip.ZipEntry("g.abbrevgroup"));
            out.write("COOH C(=O)O 1\n".getBytes(StandardCharsets.UTF_8));
        }
        // A jar: URL is the jar file URI, then "!/", then the entry name, so the loader must read
        // the entry inside the archive.
        String url = "jar:" + jar.toURI() + "!/g.abbrevgroup";
        // The handler reports completion and returns no cached molecules. run() is called on this
        // thread, so the loaded text is ready when it returns.
        beldetia.marvin.util.MolLoader loader = new beldetia.marvin.util.MolLoader(null, url,
                beldetia.marvin.util.MolLoader.ABBREVGROUPS, new beldetia.marvin.util.MolLoader.Handler() {
                    public boolean molLoaderFinished(beldetia.marvin.util.MolLoader r) {
                        return true;
                    }

                    public Molecule[] getFromMolCache(String cacheIndex) {
                        return null;
                    }
                }, null, null, null, false, 0);
        loader.run();
        // The abbreviation text must come back verbatim, trailing newline included.
        assertEquals("COOH C(=O)O 1\n", loader.getAbbrevGroups());
    }

    @Test
    public void sdfileRoundTripKeepsDataFields() throws Exception {
        File f = tmp.newFile("two.sdf");
        // Exporting to a path makes the exporter open the file itself; the file is read only after
        // close().
        MolExporter ex = new MolExporter(f.getPath(), "sdf");
        String[] smiles = {"CCO", "NCC(O)=O"};
        for (int i = 0; i < smiles.length; i++) {
            Molecule m = MolImporter.importMol(smiles[i]);
            m.clean(2, null);
            // Each record gets an ID data field, cpd1 and cpd2, which must come back on the
            // matching molecule.
            m.setProperty("ID", "cpd" + (i + 1));
            ex.write(m);
        }
        ex.close();
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Counts the $$$$ record terminators. For text like "r1\n$$$$\nr2\n$$$$\n", split gives
        // three pieces, the last being "\n", and minus one gives 2. If the text ended exactly at
        // $$$$, the trailing empty piece would be dropped and the count would be 1.
        assertEquals(2, text.split("\\$\\$\\$\\$").length - 1);

        MolImporter mi = new MolImporter(f.getPath());
        Molecule m1 = mi.read();
        Molecule m2 = mi.read();
        assertNull(mi.read());
        assertEquals("sdf", mi.getFormat());
        mi.close();
        assertEquals("cpd1", m1.getProperty("ID"));
        assertEquals("cpd2", m2.getProperty("ID"));
        assertEquals("C2H6O", m1.getFormula());
        assertEquals("C2H5NO2", m2.getFormula());
    }

    @Test
    public void sdfileRoundTripKeepsTypedProperties() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        // Properties of several Java types; after an SD round trip each must come back with its
        // original type, not as a string.
        m.setPropertyObject("N", Integer.valueOf(7));
        m.setPropertyObject("X", Double.valueOf(2.5));
        m.setPropertyObject("B", Boolean.TRUE);
        m.setPropertyObject("NAMES", new String[] {"a", "b"});
        m.setPropertyObject("V", new int[] {1, 2, 3});
        m.setPropertyObject("VOL", new beldetia.marvin.modules.mprop.VolumetricData());
        Molecule back = MolImporter.importMol(write(m, "sdf"));
        assertEquals(Integer.valueOf(7), back.getPropertyObject("N"));
        assertEquals(Double.valueOf(2.5), back.getPropertyObject("X"));
        assertEquals(Boolean.TRUE, back.getPropertyObject("B"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) back.getPropertyObject("NAMES"));
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) back.getPropertyObject("V"));
        // Only the type of the volumetric data object is checked, not its contents.
        assertTrue(back.getPropertyObject("VOL") instanceof beldetia.marvin.modules.mprop.VolumetricData);
    }

    @Test
    public void smilesFileWithFieldsIsReadRecordByRecord() throws Exception {
        File f = tmp.newFile("list.smi");
        // Each line is a SMILES followed by a name field; the importer must yield one molecule per
        // line and report the smiles format.
        Files.write(f.toPath(), "CCO ethanol\nC1CCCCC1 cyclohexane\n".getBytes(StandardCharsets.UTF_8));
        MolImporter mi = new MolImporter(f.getPath());
        Molecule a = mi.read();
        Molecule b = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals("smiles", mi.getFormat());
        assertEquals("C2H6O", a.getFormula());
        assertEquals("C6H12", b.getFormula());
    }

    @Test
    public void importerIteratorIsReplayedFromTheCache() throws Exception {
        File f = tmp.newFile("three.smi");
        // The third record, C1CC(, is unbalanced. Iteration ends there, so CN is never returned
        // and each pass lists two formulas.
        Files.write(f.toPath(), "CCO\nc1ccccc1\nC1CC(\nCN\n".getBytes(StandardCharsets.UTF_8));
        MolImporter mi = new MolImporter(f.getPath());
        MoleculeIterator source = MoleculeIteratorFactory.getMoleculeIterator(mi);
        // no memory to spare: the molecules are cached in a SMILES file
        CachedMoleculeIterator it = new CachedMoleculeIterator(source, "smiles", 1e9);
        String[] passes = new String[2];
        for (int p = 0; p < 2; p++) {
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                sb.append(it.next().getFormula()).append(' ');
            }
            passes[p] = sb.toString();
            // restart() must replay the same records on the second pass, stopping at the same
            // place.
            it.restart();
        }
        mi.close();
        assertEquals("C2H6O C6H6 ", passes[0]);
        assertEquals(passes[0], passes[1]);
        // The parse error is kept on the source iterator rather than thrown out of hasNext or
        // next.
        assertTrue(source.getThrowable() instanceof MolFormatException);
    }

    @Test
    public void seekingBackInAStreamThatCannotRewindFails() throws Exception {
        // The stream is given an explicit format. After two records are read, seeking back to
        // record 0 must throw an IOException mentioning "seek back"; the fail message shows which
        // record would have been read instead.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(
                "CCO\nCN\nCCC\n".getBytes(StandardCharsets.UTF_8)), "smiles");
        assertEquals("C2H6O", mi.read().getFormula());
        assertEquals("CH5N", mi.read().getFormula());
        try {
            mi.seekRecord(0, null);
            fail("seeking back read on from record 2: " + mi.read().getFormula());
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("seek back"));
        }
    }

    @Test
    public void threadedWritingKeepsTheOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "smiles");
        // Four worker threads are used, yet the output must still follow the order of the write
        // calls.
        ex.setThreadCount(4);
        StringBuilder expected = new StringBuilder();
        // Chains of 1 to 30 carbons ending in O (CO, CCO, ...) are all distinct, so any reordering
        // changes the output. Each expected line is the input SMILES itself.
        for (int n = 1; n <= 30; n++) {
            StringBuilder chain = new StringBuilder();
            for (int i = 0; i < n; i++) {
                chain.append('C');
            }
            chain.append('O');
            expected.append(chain).append('\n');
            ex.write(MolImporter.importMol(chain.toString()));
        }
        ex.close();
        assertEquals(expected.toString(), out.toString("UTF-8"));
    }

    @Test
    public void threadedWritingToMultipleFilesWritesOneFileEach() throws Exception {
        String name = new File(tmp.getRoot(), "out.smi").getPath();
        // With MULTIPLE, each molecule goes to its own file, numbered from 1 before the extension:
        // out.smi gives out1.smi and out2.smi.
        MolExporter ex = new MolExporter(name, "smiles", MolExporter.TEXT | MolExporter.MULTIPLE, null, null);
        ex.setThreadCount(2);
        ex.write(MolImporter.importMol("CCO"));
        ex.write(MolImporter.importMol("CCN"));
        ex.close();
        assertEquals("CCO", new String(Files.readAllBytes(new File(tmp.getRoot(), "out1.smi").toPath()), StandardCharsets.UTF_8).trim());
        assertEquals("CCN", new String(Files.readAllBytes(new File(tmp.getRoot(), "out2.smi").toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void badInputIsReported() throws Exception {
        try {
            // The ring bond 1 is never closed and the branch is never closed, so importing must
            // throw MolFormatException with a message.
            MolImporter.importMol("C1CC(");
            fail("unbalanced SMILES must not import");
        } catch (MolFormatException e) {
            assertNotNull(e.getMessage());
        }
        try {
            // An unknown format name must be rejected when the exporter is constructed, and the
            // message must name it.
            new MolExporter(new ByteArrayOutputStream(), "nosuchformat");
            fail("unknown format must not export");
        } catch (MolExportException e) {
            assertTrue(e.getMessage().contains("nosuchformat"));
        }
    }

    @Test
    public void smartsKeepsQueryAtoms() throws Exception {
        // The first input is imported with no format name and still keeps its atom-list and ring
        // query; the second is written as cxsmarts. Both must come back unchanged.
        assertEquals("[C,N;R]=O", write(MolImporter.importMol("[C,N;R]=O"), "smarts").trim());
        assertEquals("[#7;H2]", write(MolImporter.importMol("[#7;H2]"), "cxsmarts").trim());
    }

    @Test
    public void smartsKeepsListsAromaticityAndBondQueries() throws Exception {
        assertEquals("[C,N]=O", write(MolImporter.importMol("[C,N]=O", "smarts"), "smarts").trim());
        // [a;R] comes back with an explicit * any-atom primitive before the aromatic and ring
        // primitives.
        assertEquals("[*;a;R]", write(MolImporter.importMol("[a;R]", "smarts"), "smarts").trim());
        assertEquals("C-,:C", write(MolImporter.importMol("C-,:C", "smarts"), "smarts").trim());
        // Each string must round-trip exactly when read and written as SMARTS, including bond-list
        // queries.
        for (String s : new String[] {"A", "[A;R]", "C=,#C", "C@C", "c:c", "C:C", "[F,Cl,Br,I]", "CC"}) {
            assertEquals(s, write(MolImporter.importMol(s, "smarts"), "smarts").trim());
        }
    }

    /**
     * Fails unless m is a reaction with exactly the given numbers of reactants, agents and
     * products.
     */
    private static void assertCounts(Molecule m, int reactants, int agents, int products) {
        assertTrue(m instanceof RxnMolecule);
        RxnMolecule r = (RxnMolecule) m;
        assertEquals(reactants, r.getReactantCount());
        assertEquals(agents, r.getAgentCount());
        assertEquals(products, r.getProductCount());
    }

    @Test
    public void reactionSmilesKeepsEachMoleculeAsAComponent() throws Exception {
        // Dots separate molecules within each side, and the part between the two > signs holds the
        // agents, so [H+] is the one agent.
        Molecule rxn = MolImporter.importMol("C=CC.O>[H+]>OC(C)C");
        assertCounts(rxn, 2, 1, 1);
        assertEquals("C=CC.O>[H+]>OC(C)C", write(rxn, "smiles").trim());
        Molecule noAgent = MolImporter.importMol("N[C@@H](C)C(O)=O.CO>>N[C@@H](C)C(OC)=O.O");
        assertCounts(noAgent, 2, 0, 2);
        assertEquals("N[C@@H](C)C(O)=O.CO>>N[C@@H](C)C(OC)=O.O", write(noAgent, "smiles").trim());
    }

    @Test
    public void rxnfileRoundTripKeepsProductsAndAgents() throws Exception {
        // Written as a reaction file and read back, the reaction must keep two reactants, one
        // agent and two products, and give the same SMILES.
        Molecule back = MolImporter.importMol(write(MolImporter.importMol("CC(=O)O.OCC>[H+]>CC(=O)OCC.O"), "rxn"));
        assertCounts(back, 2, 1, 2);
        assertEquals("CC(=O)O.OCC>[H+]>CC(=O)OCC.O", write(back, "smiles").trim());
    }

    @Test
    public void mrvFileRoundTrip() throws Exception {
        Molecule l = MolImporter.importMol(alanine("1"));
        // The & in the name must survive the XML form of MRV.
        l.setName("L-alanine & co");
        // Atom map 4 on N, charge -1 on the double-bonded O and mass 13 on the methyl all must
        // reappear in the SMILES checked below.
        l.getAtom(0).setAtomMap(4);
        l.getAtom(5).setCharge(-1);
        l.getAtom(2).setMassno(13);
        // [CH2] is a bracket atom with exactly two hydrogens; radical 1 is set explicitly and must
        // come back with it, giving C2H5.
        Molecule rad = MolImporter.importMol("C[CH2]");
        rad.getAtom(1).setRadical(1);
        File f = tmp.newFile("two.mrv");
        // Both molecules go through one exporter into one file and must read back as two records.
        try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
            MolExporter ex = new MolExporter(out, "mrv");
            ex.write(l);
            ex.write(rad);
            ex.close();
        }
        MolImporter mi = new MolImporter(f.getPath());
        Molecule a = mi.read();
        Molecule b = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals("L-alanine & co", a.getName());
        assertEquals(2, a.getDim());
        // Coordinates are compared to within 1e-9, and the dimension must stay 2.
        assertEquals(l.getAtom(3).getX(), a.getAtom(3).getX(), 1e-9);
        assertEquals(write(l, "smiles"), write(a, "smiles"));
        assertTrue(write(a, "smiles"), write(a, "smiles").contains("[NH2:4][C@@H]([13CH3])"));
        assertEquals(1, b.getAtom(1).getRadical());
        assertEquals("C2H5", b.getFormula());
        try {
            // An unknown elementType Xx must cause a format error whose message names it.
            MolImporter.importMol("<cml><MDocument><MChemicalStruct><molecule><atomArray>"
                + "<atom id=\"a1\" elementType=\"Xx\"/></atomArray></molecule></MChemicalStruct>"
                + "</MDocument></cml>");
            fail("unknown element must not import");
        } catch (MolFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Xx"));
        }
    }

    @Test
    public void mrvWithoutCoordinatesKeepsStereo() throws Exception {
        // The SMILES input has no coordinates, yet the MRV written from it must still give back
        // the @@ centre.
        Molecule back = MolImporter.importMol(write(MolImporter.importMol("N[C@@H](C)C(O)=O"), "mrv"));
        assertEquals("N[C@@H](C)C(O)=O", write(back, "smiles").trim());
    }

    @Test
    public void pngKeepsTheMoleculeItShows() throws Exception {
        assertPictureKeepsAlanine("png", "ala.png");
    }

    /**
     * Writes alanine as an image file and reads it back from that file; the import must give the
     * same chiral SMILES, so the picture has to carry the structure.
     */
    private void assertPictureKeepsAlanine(String format, String fileName) throws Exception {
        Molecule l = MolImporter.importMol(alanine("1"));
        File f = tmp.newFile(fileName);
        try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
            MolExporter ex = new MolExporter(out, format);
            ex.write(l);
            ex.close();
        }
        MolImporter mi = new MolImporter(f.getPath());
        Molecule back = mi.read();
        mi.close();
        assertEquals("N[C@@H](C)C(O)=O", write(back, "smiles").trim());
    }

    @Test
    public void v3000AtomsListedOutOfIndexOrderKeepTheirBonds() throws Exception {
        // Atoms are listed with IDs 2, 3, 1, and the bonds refer to these IDs. C (ID 1) bonds to O
        // and to N, so the file must read as NCO whatever the listing order.
        String v3 = "\n  test\n\n  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\nM  V30 COUNTS 3 2 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 2 O 1.5 0 0 0\nM  V30 3 N -1.5 0 0 0\nM  V30 1 C 0 0 0 0\n"
            + "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 1 3\n"
            + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n";
        assertEquals(write(MolImporter.importMol("NCO"), "smiles:u"),
                write(MolImporter.importMol(v3), "smiles:u"));
    }

    @Test
    public void anyAtomKeepsItsMapNumberInSmiles() throws Exception {
        // The any-atom [*] must keep its map number 1 on both sides of the reaction.
        assertEquals("[*:1]CC>>CC[*:1]", write(MolImporter.importMol("[*:1]CC>>CC[*:1]"), "smiles").trim());
    }

    @Test
    public void emptyQuotedSmilesFieldKeepsTheFieldsAfterIt() throws Exception {
        // The options fx,fy,fz name the three fields after the SMILES as properties x, y and z.
        // The empty quoted field still counts as field x, so "b c" lands in y and d in z.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(
                "CCO \"\" \"b c\" d\n".getBytes(StandardCharsets.UTF_8)), "smiles:fx,fy,fz");
        Molecule m = mi.read();
        mi.close();
        assertEquals("b c", m.getProperty("y"));
        assertEquals("d", m.getProperty("z"));
    }

    @Test
    public void jpegKeepsTheMoleculeItShows() throws Exception {
        assertPictureKeepsAlanine("jpeg", "ala.jpg");
    }

    @Test
    public void molfileWithAnRlogicLineIsRead() throws Exception {
        // The R-group atom R# is tied to group 1 by the RGP line; the LOG line must not stop the
        // record from loading.
        Molecule m = MolImporter.importMol("\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 R#  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  RGP  1   2   1\nM  LOG  1   1   0   0   >0\nM  END\n");
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getAtom(1).getRgroup());
    }

    /**
     * Keeps only the V3000 body lines so that comparisons leave out the header and the lines that
     * are not in V3000 form.
     */
    private static String v30Lines(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.startsWith("M  V30 ")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void v3000ReactionAfterA2dMoleculeKeepsItsCoordinates() throws Exception {
        // The third reactant atom, the *, is turned into an R1 attachment atom after 2D cleaning,
        // and R1 is defined as Cl.
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("CC*>>CCO");
        rxn.clean(2, null);
        MolAtom r = rxn.getReactant(0).getAtom(2);
        r.setAtno(MolAtom.RGROUP);
        r.setRgroup(1);
        RgMolecule markush = new RgMolecule();
        markush.setRoot(rxn);
        // The |(3,0,)| extension gives the Cl coordinates, x = 3.
        markush.addRgroup(1, MolImporter.importMol("Cl |(3,0,)|"));
        String alone = write(markush, "mol");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "mol");
        ex.write(MolImporter.importMol(alanine("1")));
        ex.write(markush);
        ex.close();
        String both = out.toString("UTF-8");
        // Written alone, the Markush reaction must come out as a V3000 reaction file.
        assertTrue(alone, alone.startsWith("$RXN V3000"));
        // Written after a 2D molecule through the same exporter, its V3000 lines, coordinates
        // included, must match the lone output.
        assertEquals(v30Lines(alone), v30Lines(both));
    }
}
