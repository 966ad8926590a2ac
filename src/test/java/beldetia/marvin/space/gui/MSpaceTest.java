/*
 * Exercises the viewer's start-up without OpenGL. The command line is parsed into MSpace's static
 * fields, and the fields are fed to MSpaceEasy, which builds the scene. The scene is then checked
 * cell by cell. Because those fields are static and shared, each test sets cmdLine before calling
 * processCmdLine. Further checks cover the molecule count printed in verbose mode when reading
 * standard input, the sign of a dihedral monitor, and a line keeping its vertices through init.
 */
package beldetia.marvin.space.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.IonVisualizer;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.marvin.space.VisibleMolecule;
import beldetia.marvin.space.WaterVisualizer;
import beldetia.marvin.space.drawing.gl.def.GLLine;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The 3D viewer's start as far as it runs without OpenGL: its command line, then the scene it
 * builds for a PDB file (a protein with a ligand, an ion and water) and a SMILES string.
 */
public class MSpaceTest {

    @Test
    public void commandLineBuildsSceneOfPdbFileAndSmiles() throws Exception {
        String pdb = new File(getClass().getResource("/beldetia/marvin/space/helix.pdb").toURI()).getPath();
        // Asks for 2 rows and high quality, with a PDB path and a SMILES string. Per the
        // assertions, the path lands in infileName and the SMILES in moleculesFromStIn.
        MSpace.cmdLine = new CLQ(new String[] {"-r", "2", "-q", "h", pdb, "CCO"}, null);
        MSpace.processCmdLine();
        assertTrue(MSpace.multicell);
        assertEquals(2, MSpace.rowCount);
        assertEquals(2, MSpace.maxMolCount);
        assertEquals("High", MSpace.displayQuality);
        assertEquals(Arrays.asList(pdb), MSpace.infileName);
        assertEquals(Arrays.asList("CCO"), MSpace.moleculesFromStIn);

        // The constructor takes the row and column counts from the parsed fields. processArguments
        // reads the rest of them in this order.
        MSpaceEasy mspace = new MSpaceEasy(MSpace.rowCount, MSpace.colCount, false, false, null);
        mspace.processArguments(MSpace.maxMolCount, MSpace.infileName, MSpace.moleculesFromStIn,
                false, MSpace.multicell, MSpace.singleCell, MSpace.sceneProperties, MSpace.displayQuality);
        GraphicScene scene = mspace.getGraphicScene();

        // Cell 0 holds the PDB entry, and cell 1 holds the SMILES molecule.
        GraphicCell first = scene.getCell(0);
        assertEquals(2, first.getComponentCount());
        MacroMoleculeComponent mmc = (MacroMoleculeComponent) first.getComponent(0);
        assertEquals("1XYZ", mmc.getName());
        assertTrue(first.getComponent(1) instanceof SecondaryStructureComponent);
        // the chain, the acetate, the zinc ion and the water
        assertEquals(4, mmc.getComponents().size());
        assertTrue(mmc.getComponent(0) instanceof PolymerVisualizer);
        assertTrue(((MoleculeComponent) mmc.getComponent(1)).isLigand());
        assertTrue(mmc.getComponent(2) instanceof IonVisualizer);
        assertTrue(mmc.getComponent(3) instanceof WaterVisualizer);
        // one label a helix of the file
        assertEquals(1, first.getComponent(1).getLabelInformation("SecondaryStructure").length);

        // The SMILES comes out in 3D with hydrogens added: 2 C + 1 O + 6 H = 9 atoms, with a C-C
        // distance near 1.53.
        Molecule ethanol = ((MoleculeComponent) scene.getCell(1).getComponent(0)).getMolecule();
        assertEquals(3, ethanol.getDim());
        assertEquals(9, ethanol.getAtomCount());
        assertEquals(1.53, ethanol.getAtom(0).getLocation().distance(ethanol.getAtom(1).getLocation()), 0.05);
    }

    @Test
    public void countsMoleculesReadFromStandardInput() throws Exception {
        // -v turns on verbose output, and "-" makes the viewer read structures from standard
        // input.
        MSpace.cmdLine = new CLQ(new String[] {"-v", "-"}, null);
        MSpace.processCmdLine();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swaps System.in and System.out and restores them in finally, so later tests see the real
        // streams even if loading throws.
        try {
            // Two SMILES lines, hence "2 structure(s) loaded".
            System.setIn(new ByteArrayInputStream("CC\nCCO\n".getBytes("UTF-8")));
            System.setOut(new PrintStream(printed, true));
            MSpaceEasy mspace = new MSpaceEasy(1, 1, false, MSpace.verbose, null);
            mspace.processArguments(MSpace.maxMolCount, new ArrayList(), new ArrayList(), MSpace.readStdin, MSpace.multicell, MSpace.singleCell, MSpace.sceneProperties,
                    MSpace.displayQuality);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("2 structure(s) loaded"));
    }

    @Test
    public void dihedralMonitorKeepsTheSignOfTheTorsion() {
        // the last atom turned +60 degrees about the middle bond from the first
        float[][] xyz = {{1, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0.5f, 0.866f, 1}};
        MoleculeComponent mc = new MoleculeComponent(new Molecule());
        ComponentElement[] atoms = new ComponentElement[4];
        for (int i = 0; i < 4; i++) {
            atoms[i] = new ComponentElement(mc, ComponentElement.TYPE_ATOM, i);
            atoms[i].setCoordinates(xyz[i]);
        }
        assertEquals(60, new Monitor(Monitor.DIHEDRAL, atoms).getValue(), 0.1);
    }

    @Test
    public void lineKeepsItsPointsThroughInit() {
        new VisibleMolecule(null, null, null); // installs the settings a line reads
        // init and _vertices are reached from inside an anonymous subclass's instance initializer.
        float[] kept = new float[6];
        new GLLine(FloatBuffer.wrap(new float[] {1, 2, 3, 4, 5, 6})) {{
            init();
            // rewind resets the buffer position so that get copies all six floats from the start.
            _vertices.rewind().get(kept);
        }};
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, kept, 0);
    }
}
