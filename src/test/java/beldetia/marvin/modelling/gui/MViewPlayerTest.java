/*
 * Tests the trajectory player and its MoleculeLoader on temporary SD files of water frames. The
 * player runs on its own thread after Play while the test samples the first atom's x until six
 * frames are counted, then pauses and checks the frame left on display. The loader tests count
 * hasNext/next results over a path list with a missing last file or an empty first file.
 */
package beldetia.marvin.modelling.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;

/**
 * The trajectory player as its start runs it on a file: Play shows the frames one after the
 * other, each frame's coordinates on the displayed molecule.
 */
public class MViewPlayerTest {

    /** Water, frame k moved by k along x. */
    private static String frame(int k) {
        // Every x is shifted by k, so frame 2 puts the O at 2.0 and the first H at 2.96.
        return "water\n  -ISIS-  01010100003D\n\n"
                + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + String.format("%10.4f    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n", 0.0 + k)
                + String.format("%10.4f    0.0000    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n", 0.96 + k)
                + String.format("%10.4f    0.9300    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n", -0.24 + k)
                + "  1  2  1  0  0  0  0\n  1  3  1  0  0  0  0\nM  END\n$$$$\n";
    }

    @Test
    public void playsFramesOfTrajectory() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File f = File.createTempFile("traj", ".sdf");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            for (int k = 0; k < 3; k++) {
                w.write(frame(k));
            }
        }
        MViewPlayer mp = new MViewPlayer(new String[] {f.getPath()});
        new Thread(mp).start();
        mp.doAction("Play");
        Set<Long> xs = new HashSet<Long>();
        long end = System.currentTimeMillis() + 20000;
        // Polls for at most 20 seconds; x is stored in thousandths so close doubles fall in one
        // set entry.
        while (mp.counter < 6 && System.currentTimeMillis() < end) {
            xs.add(Math.round(mp.m.getAtom(0).getX() * 1000));
            Thread.sleep(10);
        }
        mp.doAction("Pause");
        Thread.sleep(200);
        assertTrue("frames shown: " + mp.counter, mp.counter >= 6);
        assertTrue("positions shown: " + xs, xs.size() >= 2);
        // the shown molecule stands where one of the frames put it
        double x = mp.m.getAtom(0).getX();
        // Once settled, the O x must be a whole number k and the H 0.96 further along, so all
        // coordinates came from one frame.
        assertEquals(x, Math.rint(x), 1e-4);
        assertEquals(0.96, mp.m.getAtom(1).getX() - x, 1e-4);
        mp.exit();
    }

    @Test
    public void loaderSkipsUnreadableLastFileWithoutRereading() throws Exception {
        File f = File.createTempFile("traj", ".sdf");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(frame(0));
            w.write(frame(1));
        }
        File missing = new File(f.getPath() + ".missing");
        // The missing second path must neither stop the loader early nor make it reread the first
        // file: exactly its two frames come out.
        MoleculeLoader loader = new MoleculeLoader(new String[] {f.getPath(), missing.getPath()});
        int n = 0;
        while (loader.hasNext()) {
            loader.next();
            n++;
        }
        assertEquals(2, n);
    }

    @Test
    public void loaderPassesOverEmptyFile() throws Exception {
        File empty = File.createTempFile("empty", ".sdf");
        empty.deleteOnExit();
        File f = File.createTempFile("traj", ".sdf");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(frame(0));
            w.write(frame(1));
        }
        // The empty first file is passed over and both frames of the second are still read.
        MoleculeLoader loader = new MoleculeLoader(new String[] {empty.getPath(), f.getPath()});
        int n = 0;
        while (loader.hasNext()) {
            loader.next();
            n++;
        }
        assertEquals(2, n);
    }
}
