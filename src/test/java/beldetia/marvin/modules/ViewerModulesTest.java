/*
 * Loads the drawing modules by name through MarvinModule.load and exercises each one on small
 * molecules. The tests cover label text from the index and graph-invariant labellers, SMARTS atom
 * expressions turned into atom lists, ring searches repeated on one object, directions for new
 * branches in 2D and 3D, and whether lone pairs are drawn. Lone pairs are detected by exporting
 * PNG images and counting the pixels that differ from the background. Molecules that are labelled
 * or drawn first get 2D coordinates through mol().
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The drawing modules as the painters load them by name.
 */
public class ViewerModulesTest {

    /**
     * Imports the SMILES string and cleans it in 2D with null options, so labelling and drawing
     * have coordinates.
     */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        return m;
    }

    @Test
    public void modulesLoadByNameAndLabelAtoms() throws Exception {
        String[] names = {"Clean2D", "Aromata", "SSSR", "FindAllRings", "BondsFromCoords",
                          "AtomIndexLabeller", "AtomGrinvLabeller", "LonePairPainter", "CreateImage",
                          "Threedim", "AtomBranchCoords", "SmartsAtomQuerifier"};
        for (String name : names) {
            // Each loaded module's class has the simple name it was loaded by.
            assertEquals(name, MarvinModule.load(name, null).getClass().getSimpleName());
        }
        Molecule m = mol("OCC(C)O");
        AtomLabelProp index = (AtomLabelProp) MarvinModule.load("AtomIndexLabeller", null);
        StringBuffer sb = new StringBuffer();
        // The index labeller writes the 1-based index followed by a comma, so index 2 gives "3,".
        index.appendLabel(sb, m.getAtom(2), 2);
        assertEquals("3,", sb.toString());

        // symmetric atoms (the two hydroxy oxygens of propane-1,3-diol) get the same invariant
        Molecule diol = mol("OCCCO");
        AtomLabelProp grinv = (AtomLabelProp) MarvinModule.load("AtomGrinvLabeller", null);
        // The labeller is given the diol before any label is asked for.
        grinv.setMol(diol);
        StringBuffer o1 = new StringBuffer(), o2 = new StringBuffer(), c = new StringBuffer();
        grinv.appendLabel(o1, diol.getAtom(0), 0);
        grinv.appendLabel(o2, diol.getAtom(4), 4);
        grinv.appendLabel(c, diol.getAtom(2), 2);
        // Atoms 0 and 4 are the two oxygens, and atom 2 is the middle carbon.
        assertEquals(o1.toString(), o2.toString());
        assertNotEquals(o1.toString(), c.toString());

        // a SMARTS atom expression makes an atom a query atom: here a list of N and O
        beldetia.marvin.util.CallbackIface q =
                (beldetia.marvin.util.CallbackIface) MarvinModule.load("SmartsAtomQuerifier", null);
        beldetia.struc.MolAtom a = new beldetia.struc.MolAtom(6);
        // A successful call returns null and turns the atom into a list of atomic numbers 7 and 8.
        assertEquals(null, q.callback("N,O", a));
        assertEquals("[7, 8]", java.util.Arrays.toString(a.getList()));
        // A malformed expression makes the callback return the exception object rather than throw
        // it.
        assertTrue(q.callback("#7;X9q", a) instanceof IllegalArgumentException);
    }

    @Test
    public void smartsQuerifierTakesANotListAfterAList() throws Exception {
        // the two-element list of the first atom must not become the next atom's collector
        CallbackIface q = (CallbackIface) MarvinModule.load("SmartsAtomQuerifier", null);
        // Only the effect of this call on the querifier matters, so its result is ignored.
        q.callback("N,O", new MolAtom(6));
        MolAtom a = new MolAtom(6);
        assertEquals(null, q.callback("!#6;!#7;!#8", a));
        // The negated list is reported by getList as its three atomic numbers.
        assertEquals("[6, 7, 8]", java.util.Arrays.toString(a.getList()));
    }

    @Test
    public void ringSearchesRunAgainOnTheSameGraph() throws Exception {
        Molecule decalin = MolImporter.importMol("C1CCC2CCCCC2C1");
        SSSR sssr = new SSSR();
        sssr.setGraph(decalin.smol());
        sssr.startRingSearch(false);
        // A second search on the same SSSR object must give the same ring count: decalin has two
        // six-membered rings.
        sssr.startRingSearch(true);
        assertEquals(2, sssr.getRingCount());
        // a search stopped by its ring count limit, then a full one
        FindAllRings all = new FindAllRings(decalin);
        all.startRingSearch(10, false, 1);
        all.startRingSearch(10, false);
        // Decalin's full ring set has three rings: the two six-membered rings and the ten-membered
        // outer ring.
        assertEquals(3, all.getRingsize());
    }

    @Test
    public void fourBranchesOfALoneAtomAreTetrahedral() throws Exception {
        CallbackIface branch = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        // The arguments are an atom with no neighbours, bond length 1.0 and four branches, and the
        // result is one point per branch.
        DPoint3[] p = (DPoint3[]) branch.callback("branch3d", new Object[] {new MolAtom(6), 1.0, 4});
        for (int i = 0; i < 4; i++) {
            assertEquals(1, Math.sqrt(p[i].x * p[i].x + p[i].y * p[i].y + p[i].z * p[i].z), 1e-6);
            for (int j = 0; j < i; j++) {
                // A dot product of -1/3 between unit vectors is cos 109.47 degrees, the
                // tetrahedral angle.
                assertEquals(-1. / 3, p[i].x * p[j].x + p[i].y * p[j].y + p[i].z * p[j].z, 1e-6);
            }
        }
    }

    @Test
    public void newBranchGoesIntoTheLargestFreeAngle() throws Exception {
        Molecule m = new Molecule();
        // A is at the origin, and b and c lie at unit distance along 0 and 120 degrees.
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(6, 1, 0, 0);
        MolAtom c = new MolAtom(6, -0.5, Math.sqrt(3) / 2, 0);
        m.add(a);
        m.add(b);
        m.add(c);
        m.add(new beldetia.struc.MolBond(a, b));
        m.add(new beldetia.struc.MolBond(a, c));
        CallbackIface branch = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        DPoint3 p = (DPoint3) branch.callback("branch2d", new Object[] {a, 1.0});
        // bonds at 0 and 120 degrees leave 240 degrees free; the branch bisects it at 240
        assertEquals(Math.cos(Math.toRadians(240)), p.x, 1e-6);
        assertEquals(Math.sin(Math.toRadians(240)), p.y, 1e-6);
    }

    @Test
    public void lonePairsAreDrawnOnlyWhenAsked() throws Exception {
        Molecule water = mol("O");
        int plain = inkPixels(water, "png:w120,h120");
        // The two images differ only in the "lp" option of the 120 by 120 PNG format.
        int withLonePairs = inkPixels(water, "png:w120,h120,lp");
        assertTrue(withLonePairs > plain);
    }

    /**
     * Writes the molecule in the given image format, reads the bytes back as an image, and counts
     * the pixels that differ from the top-left pixel, which is taken as the background colour.
     */
    private static int inkPixels(Molecule m, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter e = new MolExporter(out, format);
        e.write(m);
        e.close();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        int bg = img.getRGB(0, 0), n = 0;
        for (int y = 0; y < img.getHeight(); ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                if (img.getRGB(x, y) != bg) {
                    ++n;
                }
            }
        }
        return n;
    }
}
