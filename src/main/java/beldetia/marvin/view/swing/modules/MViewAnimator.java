package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MMoleculeMovie;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.Timer;

/**
 * The animator of a view panel's cells: plays the frames of molecule movies and spins molecules
 * about an axis, a step every 50 ms. Commands (through {@link #modfunc(Object)}): the view panel
 * itself to work on, "animate N" to start cell N ("animate -N-1" to stop it), {cell, spin} with
 * the spin as {angle a step in radians, axis x, y, z} (cell -1 for all cells), {cell,
 * "quantSpin"} to turn once, {cell, "stopSpin"}, "cloneForSaving" and a cell for a copy of a
 * cell's animation, "init" and "destroy". Asked (through {@link #getSomething(Object)}) a cell, it
 * tells whether the cell is animated; "getAnimated" gives the animated cells, "spinAnimLengthN"
 * the steps of a full turn of cell N.
 */
public class MViewAnimator extends MarvinModule {

    private ViewPanel viewPanel;
    private final Map<Integer, Boolean> running = new TreeMap<Integer, Boolean>();
    private final Map<Integer, double[]> spins = new TreeMap<Integer, double[]>();
    private Timer timer;

    public Object modfunc(Object o) {
        if (o instanceof ViewPanel) {
            viewPanel = (ViewPanel) o;
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            int cell = ((Integer) a[0]).intValue();
            if (a[1] instanceof double[]) {
                // The spin array is copied, so later changes to the caller's array do not alter
                // the stored spin.
                spins.put(cell, ((double[]) a[1]).clone());
            } else if ("quantSpin".equals(a[1])) {
                spin(cell);
            } else if ("stopSpin".equals(a[1])) {
                spins.remove(cell);
            }
        } else if (o instanceof String) {
            String s = (String) o;
            if (s.startsWith("animate ")) {
                int n = Integer.parseInt(s.substring(8).trim());
                if (n >= 0) {
                    running.put(n, Boolean.TRUE);
                    startTimer();
                } else {
                    // A negative N stops cell -N-1: -1 stops cell 0 and -3 stops cell 2.
                    running.remove(-n - 1);
                }
            } else if (s.startsWith("cloneForSaving")) {
                // The cell number follows the keyword with no space, as in "cloneForSaving3".
                int cell = Integer.parseInt(s.substring("cloneForSaving".length()));
                MViewAnimator c = new MViewAnimator();
                c.viewPanel = viewPanel;
                if (running.containsKey(cell)) {
                    c.running.put(cell, Boolean.TRUE);
                }
                if (spins.containsKey(cell)) {
                    c.spins.put(cell, spins.get(cell).clone());
                }
                return c;
            } else if (s.equals("destroy")) {
                if (timer != null) {
                    timer.stop();
                    timer = null;
                }
                running.clear();
            } else if (s.equals("init")) {
                running.clear();
            }
        }
        return null;
    }

    public Object getSomething(Object o) {
        if (o instanceof Integer) {
            return Boolean.valueOf(running.containsKey(o));
        }
        String s = String.valueOf(o);
        if (s.equals("getAnimated")) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : running.keySet()) {
                sb.append(sb.length() != 0 ? "," : "").append(i);
            }
            return sb.toString();
        }
        if (s.startsWith("spinAnimLength")) {
            double[] spin = spinOf(Integer.parseInt(s.substring("spinAnimLength".length())));
            // The steps of a full turn are rounded up: a 0.1 rad step gives ceil(62.83) = 63. No
            // spin or a zero angle gives 0.
            return Integer.valueOf(spin != null && spin[0] != 0 ? (int) Math.ceil(2 * Math.PI / Math.abs(spin[0])) : 0);
        }
        return modfunc(o);
    }

    private double[] spinOf(int cell) {
        double[] s = spins.get(cell);
        // A cell without its own spin uses the spin stored for cell -1, which stands for all
        // cells.
        return s != null ? s : spins.get(-1);
    }

    private void startTimer() {
        if (timer == null) {
            // One timer is reused. Being a Swing timer, it calls step on the event dispatch
            // thread.
            timer = new Timer(50, e -> step());
        }
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /** Shows the next frame of each animated cell, or turns it by its spin. */
    private void step() {
        // With nothing to animate the timer stops itself; the next "animate N" starts it again.
        if (viewPanel == null || running.isEmpty()) {
            if (timer != null) {
                timer.stop();
            }
            return;
        }
        for (Integer cell : running.keySet()) {
            MDocument doc = viewPanel.getDocument(cell);
            MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
            // A movie with more than one frame moves to the next one, wrapping back to 0;
            // otherwise the molecule is spun.
            if (movie != null && movie.getMoleculeCount() > 1) {
                movie.setCurrentIndex((movie.getCurrentIndex() + 1) % movie.getMoleculeCount());
            } else {
                spin(cell);
            }
            viewPanel.repaintMolComponent(cell);
        }
    }

    /** Turns a cell's molecule by one step of its spin about its center. */
    private void spin(int cell) {
        double[] s = spinOf(cell);
        MolPainter p = viewPanel != null ? viewPanel.getPainter(cell) : null;
        MDocument doc = viewPanel != null ? viewPanel.getDocument(cell) : null;
        if (s == null || p == null || doc == null) {
            return;
        }
        CTransform3D r = new CTransform3D();
        // The spin array holds the angle first, then the axis, so the angle is passed last here.
        r.setRotation(s[1], s[2], s[3], s[0]);
        CTransform3D t = p.getRTransform();
        // Each step is composed onto the current transform, so turns accumulate.
        t.mul(r);
        // The center is recomputed on every step.
        t.setRotationCenter(doc.calcCenter());
        p.setRTransform(t);
        viewPanel.repaintMolComponent(cell);
    }
}
