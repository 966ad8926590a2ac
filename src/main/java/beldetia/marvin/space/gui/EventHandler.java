package beldetia.marvin.space.gui;

import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.UOID;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Handles the user's actions on the 3D scene: the mouse (a click picks an atom or a component:
 * it selects it, or with Shift adds it to the selection, with Ctrl inverts it; dragging turns
 * the view, with Shift moves it, with Ctrl zooms; the wheel zooms; the right button opens the
 * popup menu), the tools of the tool bar (measuring, shifting, turning and resizing components,
 * placing pharmacophore points), the selection bar, the progress bar and the error messages.
 */
public class EventHandler implements MouseListener, MouseMotionListener, MouseWheelListener {

    private final GraphicScene scene;
    private JMSpaceProgressBar progressBar = null;
    private JComboBox selectionBar = null;
    private JPopupMenu popupMenu = null;
    /** The monitor type being placed (Monitor.DISTANCE, ...), 0 for none. */
    private int monitorType = 0;
    private final List<ComponentElement> picked = new ArrayList<ComponentElement>();
    /** The control of the mouse: "Shift", "Rotate", "Resize" or null. */
    private String control = null;
    private int lastX;
    private int lastY;
    private int pickModifiers;
    private Timer idleTimer = null;
    /**
     * Set while the bar is refilled, so its listener ignores the action events that the refill
     * fires.
     */
    private boolean updatingSelectionBar = false;

    /**
     * @param scene the scene handled
     */
    public EventHandler(GraphicScene scene) {
        this.scene = scene;
    }

    /** @param menu the menu opened by the right mouse button */
    public void setPopupMenu(JPopupMenu menu) {
        this.popupMenu = menu;
    }

    /**
     * Sets the selection bar: it lists the components of the active cell, and choosing one
     * selects it alone.
     * @param bar the combo box
     */
    public void setSelectionBar(JComboBox bar) {
        selectionBar = bar;
        bar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object o = selectionBar.getSelectedItem();
                if (updatingSelectionBar || !(o instanceof GraphicComponent)) {
                    return;
                }
                GraphicCell cell = scene.getActiveCell();
                GraphicComponent c = (GraphicComponent) o;
                // The item may come from a cell that is no longer the active one.
                if (cell.containsComponent(c)) {
                    cell.exclusiveSelection(c.getId().getComponentIndex());
                    refresh();
                }
            }
        });
        // Fills the bar at once with the components of the active cell.
        updateSelectionBar(null);
    }

    /** @return the progress bar of long tasks (made on first use) */
    public JMSpaceProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JMSpaceProgressBar(scene, " ", " ");
        }
        return progressBar;
    }

    // ------------------------------------------------------------ tools

    /**
     * Switches measuring on or off: the next atoms clicked make a monitor.
     * @param type "Distance", "Angle" or "Dihedral"
     * @param on whether measuring is on
     */
    public void measure(String type, boolean on) {
        // Each tool switch drops the atoms picked so far and turns off the other tools, so only
        // one mode is active at a time.
        picked.clear();
        control = null;
        // Any type other than Distance or Angle means a dihedral; pickDone takes these three types
        // themselves as the number of atoms to pick.
        monitorType = !on ? 0 : type.equals("Distance") ? Monitor.DISTANCE
                : type.equals("Angle") ? Monitor.ANGLE : Monitor.DIHEDRAL;
    }

    /**
     * Switches placing pharmacophore points on or off: the next atom clicked gets one.
     * @param on whether placing is on
     */
    public void placePharmacophorePoint(boolean on) {
        picked.clear();
        control = null;
        monitorType = on ? Monitor.POINT : 0;
    }

    /**
     * Switches placing pharmacophore arrows on or off: the next two atoms clicked get one.
     * @param on whether placing is on
     */
    public void placePharmacophoreArrow(boolean on) {
        picked.clear();
        control = null;
        monitorType = on ? Monitor.ARROW : 0;
    }

    /**
     * Switches a control of the mouse on or off: dragging moves the selected component.
     * @param name "Shift", "Rotate" or "Resize"
     * @param on whether the control is on
     */
    public void control(String name, boolean on) {
        picked.clear();
        // Controls and monitor placing exclude each other.
        monitorType = 0;
        control = on ? name : null;
    }

    /** Draws the scene again and updates the selection bar. */
    public void refresh() {
        updateSelectionBar(null);
        scene.refresh();
    }

    /** Fits the view of the active cell to its components. */
    public void resetView() {
        scene.getActiveCell().resetView();
        scene.refresh();
    }

    /**
     * Zooms to the pocket: the ligands of the macromolecules of the active cell (or its selected
     * components), with 6 A around them.
     */
    public void zoomToPocket() {
        GraphicCell cell = scene.getActiveCell();
        BoundingBox box = new BoundingBox();
        boolean found = false;
        // Ligands count in every macromolecule, selected or not; other components count only when
        // they are selected.
        for (int i = 0; i < cell.getComponentCount(); ++i) {
            GraphicComponent c = cell.getComponent(i);
            if (c instanceof MacroMoleculeComponent) {
                for (MacroMoleculeComponent.MoleculeVisualizer v : ((MacroMoleculeComponent) c).getComponents()) {
                    if (v instanceof MoleculeComponent && ((MoleculeComponent) v).isLigand()) {
                        box.setWithCondition(v.getBoundingBox());
                        found = true;
                    }
                }
            } else if (c.isSelected()) {
                box.setWithCondition(c.getBoundingBox());
                found = true;
            }
        }
        if (!found) {
            handleMyErrors("No ligand or selected component found.", "Zoom to pocket",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Finished before its center and radius are read.
        box.ready();
        float[] center = box.getBoundingCenter();
        cell.setTransformationCenter(center[0], center[1], center[2]);
        BoundingBox all = cell.getBoundingBoxAndSetSphereRadius();
        // With no box or a zero radius, the center still moves but the scale does not, which
        // avoids a division by zero.
        if (all != null && all.getBoundingRadius() > 0) {
            // The factor is the pocket radius plus 6 over the whole radius: a 4 A pocket in a 50 A
            // cell gives (4+6)/50 = 0.2.
            cell.zoom((box.getBoundingRadius() + 6) / all.getBoundingRadius());
        }
        scene.refresh();
    }

    /**
     * Adds a molecule to the active cell as it is (no cleaning).
     * @param m the molecule (3D)
     * @param resetView whether the view is fitted to the cell afterwards
     * @return the component made
     */
    public MoleculeComponent setMoleculeWithoutChange(Molecule m, boolean resetView) {
        MoleculeComponent c = new MoleculeComponent(m);
        // On failure the view and the bar are left as they were and null is returned.
        try {
            scene.addComponent(c, scene.getActiveCellIndex());
        } catch (Exception ex) {
            handleMyErrors(ex, "Cannot add the molecule");
            return null;
        }
        if (resetView) {
            resetView();
        }
        updateSelectionBar(c);
        scene.refresh();
        return c;
    }

    /**
     * Lists the components of the active cell in the selection bar again (e.g. after one was
     * added or removed).
     * @param changed the component added or removed, or null
     */
    public void updateSelectionBar(GraphicComponent changed) {
        if (selectionBar == null) {
            return;
        }
        updatingSelectionBar = true;
        try {
            selectionBar.removeAllItems();
            GraphicCell cell = scene.getActiveCell();
            Object sel = null;
            // Monitors are left out; the last selected component listed becomes the chosen item,
            // or nothing is chosen.
            for (int i = 0; i < cell.getComponentCount(); ++i) {
                GraphicComponent c = cell.getComponent(i);
                if (!(c instanceof Monitor)) {
                    selectionBar.addItem(c);
                    sel = c.isSelected() ? c : sel;
                }
            }
            selectionBar.setSelectedItem(sel);
        } finally {
            updatingSelectionBar = false;
        }
    }

    /**
     * Turns the active cell slowly while switched on.
     * @param on whether it turns
     */
    public void idleRotation(boolean on) {
        // Any running timer is stopped first, so repeated calls never leave two timers turning the
        // cell.
        if (idleTimer != null) {
            idleTimer.stop();
            idleTimer = null;
        }
        if (on) {
            // A Swing timer fires on the event thread; every 50 ms it turns the cell by 1 about y,
            // 20 steps a second.
            idleTimer = new Timer(50, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    scene.getActiveCell().rotate(0, 1, 0);
                    scene.refresh();
                }
            });
            idleTimer.start();
        }
    }

    /**
     * Replays a log of draw properties on a thread of its own: each line is "key value" (or
     * "key=value") for {@link GraphicScene#processEvent(String, String)}, "Wait ms" pauses, "#"
     * starts a comment.
     * @param in the log
     * @param repeat whether the log is played again and again
     */
    public void processLog(InputStream in, final boolean repeat) {
        // The whole log is read before the thread starts, so a read error plays nothing.
        final List<String[]> lines = new ArrayList<String[]>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // Splits at the first "=" with any spaces around it, or at the first run of
                // whitespace: "Quality = high" gives Quality and high, and a key alone gets an
                // empty value.
                String[] kv = line.split("\\s*=\\s*|\\s+", 2);
                lines.add(new String[] {kv[0], kv.length > 1 ? kv[1] : ""});
            }
            r.close();
        } catch (IOException ex) {
            handleMyErrors(ex, "Cannot read the log");
            return;
        }
        Thread t = new Thread("MSpace log") {
            public void run() {
                // With repeat, the replay goes on until the scene is no longer displayable; this
                // is checked only after each full pass.
                do {
                    for (final String[] kv : lines) {
                        try {
                            if (kv[0].equalsIgnoreCase("Wait")) {
                                // A Wait with no value or a value that is not a number ends the
                                // replay through the generic catch.
                                Thread.sleep(Long.parseLong(kv[1]));
                            } else {
                                // Each event runs on the Swing thread, and this thread waits for
                                // it, so the events keep their order and Wait lines pause between
                                // them.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        scene.processEvent(kv[0], kv[1]);
                                    }
                                });
                            }
                        } catch (InterruptedException ex) {
                            // Interrupting the thread stops the replay without a message.
                            return;
                        } catch (Exception ex) {
                            handleMyErrors(ex, "Bad log line " + kv[0] + " " + kv[1]);
                            return;
                        }
                    }
                } while (repeat && scene.isDisplayable());
            }
        };
        // A daemon thread, so a repeating replay does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------ errors

    /**
     * Shows an error with its details.
     * @param ex the error
     * @param title the title of the message
     */
    public void handleMyErrors(Throwable ex, String title) {
        StringWriter w = new StringWriter();
        ex.printStackTrace(new PrintWriter(w));
        // Falls back to toString when the exception has no message.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        // Without a shown scene the text goes to standard error instead of a dialog.
        if (scene.isShowing()) {
            new ErrorDialog(scene, title, message, w.toString(), false);
        } else {
            System.err.println(title + ": " + w);
        }
    }

    /**
     * Shows a message.
     * @param message the message
     * @param title its title
     * @param type the JOptionPane message type
     */
    public void handleMyErrors(String message, String title, int type) {
        if (scene.isShowing()) {
            JOptionPane.showMessageDialog(scene, message, title, type);
        } else {
            System.err.println(title + ": " + message);
        }
    }

    // ------------------------------------------------------------ picking

    /**
     * Takes the result of a pick (called by the scene while drawing): the picked atom is
     * measured, gets a pharmacophore point, or is selected.
     * @param cell the cell picked in
     * @param id the component picked, its component index -1 if none
     */
    public void picked(final GraphicCell cell, final UOID id) {
        // Deferred to the Swing thread, since the scene calls this while drawing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pickDone(cell, id);
            }
        });
    }

    private void pickDone(GraphicCell cell, UOID id) {
        if (id.getComponentIndex() < 0) {
            // A click on empty space clears the selection only when no tool is on and neither
            // Shift nor Ctrl was held.
            if (monitorType == 0 && (pickModifiers & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) == 0) {
                cell.clearSelections();
            }
            refresh();
            return;
        }
        int index = id.getComponentIndex();
        if (monitorType != 0) {
            // Only atoms are collected; other clicks are ignored while a tool is on.
            ComponentElement e = cell.getComponent(index).getComponentElement();
            if (e != null && e.getElementType() == ComponentElement.TYPE_ATOM) {
                picked.add(e);
                // Atoms needed: 1 for a point, 2 for an arrow, otherwise the value of the monitor
                // type itself.
                int n = monitorType == Monitor.POINT ? 1 : monitorType == Monitor.ARROW ? 2 : monitorType;
                if (picked.size() == n) {
                    try {
                        scene.addComponent(new Monitor(monitorType, picked.toArray(new ComponentElement[0])),
                                cell.getIndex());
                    } catch (Exception ex) {
                        handleMyErrors(ex, "Cannot measure");
                    }
                    // Cleared even when adding fails, so the next clicks start a new monitor.
                    picked.clear();
                }
            }
        } else if ((pickModifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
            cell.extendSelection(index);
        } else if ((pickModifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
            cell.invertSelection(index);
        } else {
            cell.exclusiveSelection(index);
        }
        refresh();
    }

    // ------------------------------------------------------------ mouse

    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            // The modifiers are kept now because the pick result arrives later, through picked.
            pickModifiers = e.getModifiersEx();
            scene.requestPick(e.getX(), e.getY());
        }
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
        // A press in another cell makes that cell active first, so the drag and the popup act on
        // it.
        int cell = scene.getCellIndexAt(e.getX(), e.getY());
        if (cell != scene.getActiveCellIndex()) {
            scene.setActiveCell(cell);
            refresh();
        }
        // The popup trigger is checked on both press and release, since platforms differ in which
        // event carries it.
        if (e.isPopupTrigger() && popupMenu != null) {
            popupMenu.show(scene, e.getX(), e.getY());
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() && popupMenu != null) {
            popupMenu.show(scene, e.getX(), e.getY());
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Turns, moves or zooms the view, or with a control on moves the selected component.
     */
    public void mouseDragged(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        // Deltas since the previous event; lastX and lastY are first set on the press.
        int dx = e.getX() - lastX;
        int dy = e.getY() - lastY;
        lastX = e.getX();
        lastY = e.getY();
        GraphicCell cell = scene.getActiveCell();
        // When the control finds no object, dragging falls back to moving the view.
        GraphicComponent c = control != null ? cell.getControllableObject(control) : null;
        if (c != null) {
            float[] center = new float[3];
            c.getCoordinates(center);
            if (control.equals("Shift")) {
                // Screen y grows downward, so dy is negated; the move is 0.05 for each pixel.
                c.translate(toModel(cell, dx * 0.05f, -dy * 0.05f));
            } else if (control.equals("Rotate")) {
                // A vertical drag turns about x and a horizontal drag turns about y, by 0.5 for
                // each pixel.
                float[] ax = toModel(cell, dy * 0.5f, dx * 0.5f);
                c.rotate(ax, center);
            } else if (c instanceof Monitor) {
                ((Monitor) c).resize(1 - dy * 0.01);
            }
        } else if (e.isControlDown()) {
            cell.zoom(dy);
        } else if (e.isShiftDown()) {
            cell.shift(dx * 0.05, -dy * 0.05);
        } else {
            cell.rotate(dy * 0.5, dx * 0.5, 0);
        }
        scene.refresh();
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // One wheel notch zooms by 5, as much as 5 pixels of Ctrl-drag.
        scene.getActiveCell().zoom(e.getWheelRotation() * 5);
        scene.refresh();
    }

    /** Turns a vector of the view into the axes of the model (by the inverse rotation). */
    private static float[] toModel(GraphicCell cell, float x, float y) {
        float[] r = cell.getRotateMatrix();
        // the rotation matrix is orthonormal: its inverse is its transpose
        return new float[] {r[0] * x + r[1] * y, r[4] * x + r[5] * y, r[8] * x + r[9] * y};
    }
}
