/*
 * Checks the InChI and CXSMILES format modules by writing molecules into memory through
 * MolExporter and reading strings or files back through MolImporter. All three tests share the
 * write helper, which opens an exporter for a format string, writes one molecule, closes it and
 * decodes the bytes as UTF-8. The InChI tests go from SMILES to InChI and back again, so a loss in
 * either direction shows up as a mismatch. The CXSMILES test checks that the extension block after
 * the bar sets coordinates and a radical on the imported atoms.
 */
package beldetia.marvin.io.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The format modules beside SMILES and MDL, read and written through MolImporter and MolExporter.
 */
public class FormatModulesTest {

    /**
     * Gives each test a fresh directory, deleted afterwards, for the InChI file that is imported
     * by path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String write(Molecule mol, String fmt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, fmt);
        ex.write(mol);
        // The buffer is decoded only after close, so anything the exporter writes on closing is
        // part of the returned text.
        ex.close();
        return out.toString("UTF-8");
    }

    @Test
    public void inchiRoundTrip() throws Exception {
        String inchi = write(MolImporter.importMol("CCO"), "inchi").trim();
        // startsWith leaves room for anything written after the hydrogen layer; the string itself
        // is the assertion message.
        assertTrue(inchi, inchi.startsWith("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3"));
        File f = tmp.newFile("ethanol.inchi");
        // The file is written by hand rather than by the exporter, so the path-based import is
        // tested on its own.
        Files.write(f.toPath(), "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n".getBytes(StandardCharsets.US_ASCII));
        MolImporter mi = new MolImporter(f.getPath());
        Molecule back = mi.read();
        mi.close();
        assertEquals("C2H6O", back.getFormula());
        // Getting "CCO" back shows that the connectivity survived the InChI import, not only the
        // formula.
        assertEquals("CCO", write(back, "smiles").trim());
    }

    @Test
    public void cxsmilesReadsCoordinatesAndRadicals() throws Exception {
        // The block lists one x,y,z triple per atom, separated by semicolons, with z left empty,
        // which is why the dimension is 2; "^1:1" marks atom index 1 as a monoradical.
        Molecule mol = MolImporter.importMol("C[CH2]O |(0,0,;1.5,0,;2.25,1.3,),^1:1|");
        assertEquals("cxsmiles", mol.getInputFormat());
        assertEquals(2, mol.getDim());
        assertEquals(2.25, mol.getAtom(2).getX(), 1e-9);
        assertEquals(1.3, mol.getAtom(2).getY(), 1e-9);
        assertEquals(1, mol.getAtom(1).getRadical());
    }

    @Test
    public void inchiKeepsTetrahedralStereoAndWritesTheKey() throws Exception {
        // The "key" option adds a second line holding the InChIKey and "AuxNone" drops the
        // auxiliary layer, so exactly two lines are expected.
        String out = write(MolImporter.importMol("C[C@H](N)C(O)=O"), "inchi:key,AuxNone");
        String[] lines = out.trim().split("\n");
        assertEquals(out, 2, lines.length);
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1", lines[0]);
        assertEquals("InChIKey=QNAYBMKLOCPYGJ-REOHCLBHSA-N", lines[1]);
        // Importing the InChI and writing it again must reproduce the same string, including the
        // /t, /m and /s stereo layers.
        assertEquals(lines[0], write(MolImporter.importMol(lines[0]), "inchi:AuxNone").trim());
    }
}
