/*
 * Starts the sketcher through `Sketch.main` and checks several behaviours. Help flags print the
 * usage and leave no splash window displayable. Molecules given as a file, as a name relative to
 * the working folder, or on standard input each open a window. Because windows appear
 * asynchronously, `waitForSketch` polls all frames for a visible `Sketch` whose molecule has the
 * expected atom count. `inkedPixels` paints the canvas on the event thread and counts non-white
 * pixels to show something was drawn. `closeWindows` disposes every `Sketch` frame after each
 * test, so windows from one test are not matched by the next.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchCanvas;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sketcher program: its help, and its window with a molecule from a file (also named
 * relative to the working folder) and from the standard input, drawn on the canvas.
 */
public class SketchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        // Disposal runs on the event thread and waits, so frames are gone before the next test
        // starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch) {
                    f.dispose();
                }
            }
        });
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s). Matching on the atom count tells apart
     * several open windows, such as the propane and benzene windows of one run. The content pane
     * is assumed to be an `MSketchPane`.
     */
    private static MSketchPane waitForSketch(int atoms) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Sketch && f.isVisible()) {
                    MSketchPane p = (MSketchPane) ((JFrame) f).getContentPane();
                    if (p.getMol().getAtomCount() == atoms) {
                        return p;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no sketcher window with " + atoms + " atoms");
    }

    private static int inkedPixels(SketchCanvas c) throws Exception {
        // The image takes the canvas's current size, so the canvas must already be laid out and
        // have a non-zero size.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics2D g = img.createGraphics();
            c.paint(g);
            g.dispose();
        });
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The mask drops the alpha byte that `getRGB` always sets. For example, 0xff000000
                // masks to 0, which is not white, so the pixel is counted.
                n += (img.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void helpPrintsTheUsageAndClosesTheSplash() {
        // Both flags run in one test. Output is restored in `finally` before asserting, so a
        // failed assertion is still printed to the real console.
        for (String arg : new String[] {"--help", "-h"}) {
            PrintStream out = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buf));
            try {
                Sketch.main(new String[] {arg});
            } finally {
                System.setOut(out);
            }
            assertTrue(buf.toString(), buf.toString().contains("Usage: msketch [options] [files or URLs...]"));
            for (Window w : Window.getWindows()) {
                assertFalse(arg, w instanceof JWindow && w.isDisplayable());
            }
        }
    }

    @Test
    public void windowShowsMoleculesOfAFileAndOfTheStandardInput() throws Exception {
        // Points `user.home` at the temporary folder for the rest of the run, keeping the program
        // away from the real home folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        File f = tmp.newFile("ethanol.smi");
        Files.write(f.toPath(), "CCO ethanol\n".getBytes());
        Sketch.main(new String[] {f.getPath()});
        MSketchPane p = waitForSketch(3);
        // Dimension 2 shows the SMILES, which has no coordinates, was given a 2D layout. More than
        // 20 inked pixels shows it was painted.
        assertEquals(2, p.getMol().getDim());
        assertTrue(inkedPixels(p.getSketchPanel().getCanvas()) > 20);

        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("c1ccccc1O\n".getBytes()));
        try {
            // "-(smiles)" names standard input and its format. Phenol has 7 heavy atoms.
            // `System.in` is swapped only for this call and restored in `finally`.
            Sketch.main(new String[] {"-(smiles)"});
        } finally {
            System.setIn(in);
        }
        assertEquals(7, waitForSketch(7).getMol().getAtomCount());
    }

    @Test
    public void fileNamedRelativeToTheWorkingFolder() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Created in the working folder and passed by bare name, so the relative path is resolved
        // against that folder. It is deleted in `finally` once `main` returns.
        File here = new File("sketchtest-relative.smi");
        Files.write(here.toPath(), "CCC propane\n".getBytes());
        File f = tmp.newFile("benzene.smi");
        Files.write(f.toPath(), "c1ccccc1 benzene\n".getBytes());
        try {
            Sketch.main(new String[] {here.getName(), f.getPath()});
        } finally {
            here.delete();
        }
        assertEquals(3, waitForSketch(3).getMol().getAtomCount());
        assertEquals(6, waitForSketch(6).getMol().getAtomCount());
    }
}
