/*
 * Drives a live sketcher window by sending synthetic mouse events to the SketchCanvas and running
 * GUI actions by name, then reads the outcome from the panel's molecule. Before each test
 * user.home points at a temporary folder and a fresh MSketchPane is built in a JFrame on the event
 * dispatch thread; after each test that frame is disposed. Atom positions become screen pixels
 * through the painter's view-to-screen transform, so clicks land on atoms. Dialogs the actions
 * open are found by polling showing windows by title, and the structure checker's results are
 * polled until they arrive.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.AtomSM;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Editing in the sketcher window: drawing with the modes by pointer events on the canvas,
 * templates, undo and redo, saving, and the Edit and Structure commands of the menus.
 */
public class SketchPanelTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JFrame frame;
    private SketchPanel panel;
    private SketchCanvas canvas;

    @Before
    public void openWindow() throws Exception {
        // Set before the pane is built, so any file the sketcher places under user.home during the
        // test goes into the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        // The fields are assigned on the event thread and read by the tests after invokeAndWait
        // returns.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("sketch");
            MSketchPane pane = new MSketchPane();
            frame.setContentPane(pane);
            frame.pack();
            frame.setVisible(true);
            panel = pane.getSketchPanel();
            canvas = panel.getCanvas();
        });
    }

    @After
    public void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * dispatchEvent handles the event at once on the calling thread, which is why callers run
     * inside invokeAndWait.
     */
    private void mouse(int id, Point p, int mods, int clicks) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, p.x, p.y,
                                            clicks, false, MouseEvent.BUTTON1));
    }

    /**
     * Moves to the point first, as a real pointer would, then presses and releases there with a
     * click count of 1.
     */
    private void click(Point p) {
        mouse(MouseEvent.MOUSE_MOVED, p, 0, 0);
        mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_MASK, 1);
        mouse(MouseEvent.MOUSE_RELEASED, p, InputEvent.BUTTON1_MASK, 1);
    }

    /**
     * Maps the atom's view coordinates through the painter's view-to-screen transform and rounds
     * them to canvas pixels.
     */
    private Point at(MolAtom a) {
        DPoint3 q = a.getLocation();
        panel.getEditor().getPainter().getViewToScreenTransform().transform(q);
        return new Point((int) Math.round(q.x), (int) Math.round(q.y));
    }

    /**
     * Runs a GUI action by its registered name as a menu would, with the panel as the event's
     * source.
     */
    private void run(String action) {
        panel.getGUIModule().getActions().getAction(action).actionPerformed(
                new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, action));
    }

    @Test
    public void drawingWithTheModesUndoRedoAndSaving() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // the panel starts in the single bond mode: a click on empty space puts a bond
            click(new Point(150, 150));
            assertEquals("CC", panel.getMol().toFormat("smiles"));
            // a click on an atom branches from it, a drag from an atom draws a bond to the pointer
            click(at(panel.getMol().getAtom(1)));
            Point p = at(panel.getMol().getAtom(0));
            mouse(MouseEvent.MOUSE_MOVED, p, 0, 0);
            mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_MASK, 1);
            mouse(MouseEvent.MOUSE_DRAGGED, new Point(p.x - 40, p.y + 40), InputEvent.BUTTON1_MASK, 0);
            mouse(MouseEvent.MOUSE_RELEASED, new Point(p.x - 40, p.y + 40), InputEvent.BUTTON1_MASK, 1);
            assertEquals(4, panel.getMol().getAtomCount());
            // the atom mode changes the atom clicked
            panel.setSketchMode(new AtomSM(panel.getEditor(), new MolAtom(7)), false, false, false, true);
            click(at(panel.getMol().getAtom(0)));
            assertEquals(7, panel.getMol().getAtom(0).getAtno());
        });
        // a template from the template window's generic set, put on empty space
        Molecule benzene = panel.getTemplateHandler().getTemplatePresentationModel().getTemplateSets().get(0)
                .getTemplates().get(4).getMolecule();
        // The template taken above is the fifth of the first set; it adds six atoms, so the count
        // goes from 4 to 10.
        SwingUtilities.invokeAndWait(() -> {
            // createSM switches to a mode that places this template where the canvas is clicked.
            panel.createSM(benzene);
            click(new Point(350, 250));
            assertEquals(10, panel.getMol().getAtomCount());
            // Undo and redo move the count between 4 and 10 atoms, so placing the template is a
            // single undo step.
            panel.doUndo();
            assertEquals(4, panel.getMol().getAtomCount());
            panel.doRedo();
            assertEquals(10, panel.getMol().getAtomCount());
        });
        File mol = tmp.newFile("drawn.mol");
        File smi = tmp.newFile("drawn.smiles");
        // Saved once as molfile and once with a null format; the second file is expected to hold
        // the same molecule as SMILES.
        panel.saveMolfile(mol, "mol", "save", panel.getMol(), null, false);
        panel.saveMolfile(smi, null, "save", panel.getMol(), null, false);
        Molecule back = MolImporter.importMol(new String(Files.readAllBytes(mol.toPath())));
        // C9H15N is the C-N-C-C chain drawn above, C3H9N, plus the separate C6H6 ring.
        assertEquals("C9H15N", back.getFormula());
        assertEquals(panel.getMol().toFormat("smiles"),
                     MolImporter.importMol(new String(Files.readAllBytes(smi.toPath())).trim()).toFormat("smiles"));
        // Saving is expected to clear the modified flag.
        assertFalse(panel.getEditor().isModified());
    }

    @Test
    public void theResonanceArrowModeDrawsAResonanceArrow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The reactionArrow2 action is expected to give a two-headed arrow when dragged from
            // (100, 150) to (200, 150).
            run("reactionArrow2");
            mouse(MouseEvent.MOUSE_MOVED, new Point(100, 150), 0, 0);
            mouse(MouseEvent.MOUSE_PRESSED, new Point(100, 150), InputEvent.BUTTON1_MASK, 1);
            mouse(MouseEvent.MOUSE_DRAGGED, new Point(200, 150), InputEvent.BUTTON1_MASK, 0);
            mouse(MouseEvent.MOUSE_RELEASED, new Point(200, 150), InputEvent.BUTTON1_MASK, 1);
            RxnMolecule rxn = RxnMolecule.getReaction(panel.getEditor().getDocument().getMainMoleculeGraph());
            assertEquals(RxnMolecule.TWO_HEADED_SINGLE, rxn.getReactionArrowType());
        });
    }

    @Test
    public void deletingATerminalBondWithItsAtomKeepsTheInnerAtom() throws Exception {
        // setMol runs off the event thread; only the editing runs inside invokeAndWait.
        panel.setMol(MolImporter.importMol("CCO"), true);
        SwingUtilities.invokeAndWait(() -> {
            // Atoms 1 and 2 of CCO, the inner C and the O, are selected; with terminal atoms
            // removed on delete, only the O may go, leaving CC.
            panel.getEditor().setDeleteRemovesTerminalAtoms(true);
            beldetia.marvin.sketch.MolEditor.selectAtom(panel.getMol().getAtom(1), panel.getEditor().getSelectionMolecule());
            beldetia.marvin.sketch.MolEditor.selectAtom(panel.getMol().getAtom(2), panel.getEditor().getSelectionMolecule());
            run("delete");
            assertEquals("CC", panel.getMol().toFormat("smiles"));
        });
    }

    @Test
    public void theBondOfTheBondModeFloatsUnderThePointer() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A pointer move alone carries the bond of the mode; its centre, mapped to the screen,
            // must lie within 1 pixel of the pointer.
            mouse(MouseEvent.MOUSE_MOVED, new Point(150, 120), 0, 0);
            DPoint3 c = panel.getEditor().getSketchMode().getMol().calcCenter();
            panel.getEditor().getPainter().getViewToScreenTransform().transform(c);
            assertEquals(150, c.x, 1);
            assertEquals(120, c.y, 1);
        });
    }

    @Test
    public void editAndStructureMenuCommandsAndTheCheckerStatusBar() throws Exception {
        // A Kekulé benzene and a carbon with five bonds, to a CH2, three methyls and a terminal C:
        // 12 heavy atoms.
        panel.setMol(MolImporter.importMol("C1=CC=CC=C1CC(C)(C)(C)C"), true);
        SwingUtilities.invokeAndWait(() -> {
            run("aromatize");
            assertTrue(panel.getMol().toFormat("smiles"), panel.getMol().toFormat("smiles").contains("c1ccccc1"));
            run("clean2d");
            assertEquals(2, panel.getMol().getDim());
            run("addExplicitH");
            // After explicit H are added atom 0 has no implicit H left; removing them returns the
            // 12 heavy atoms.
            assertEquals(0, panel.getMol().getAtom(0).getImplicitHcount());
            run("removeExplicitH");
            assertEquals(12, panel.getMol().getAtomCount());
            run("selectAll");
            assertTrue(panel.getEditor().isAllSelected());
            run("delete");
            assertEquals(0, panel.getMol().getAtomCount());
            // Undo restores all 12 atoms after the delete.
            run("undo");
            assertEquals(12, panel.getMol().getAtomCount());
            // the status bar checks the drawing: the carbon with five bonds is a valence error
            panel.setAutoCheckStructure(true);
            panel.setStatusBarVisible(true);
            panel.updateStatusBar();
        });
        // The checker component is looked up on the event thread.
        beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent checker =
                (beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent) findChecker();
        // It must sit inside the SketchStatusBar.
        assertNotNull(SwingUtilities.getAncestorOfClass(SketchStatusBar.class, checker));
        // Polls up to 10 s, since results arrive only after the check has run.
        for (int i = 0; i < 100 && (checker.getResults() == null); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 atom with valence error", checker.getResults().get(0).getDescription());
    }

    @Test
    public void checkerStatusBarFollowsABondBranchedFromAClickedAtom() throws Exception {
        panel.setMol(MolImporter.importMol("CC(C)(C)C"), true);
        SwingUtilities.invokeAndWait(() -> {
            panel.setAutoCheckStructure(true);
            panel.setStatusBarVisible(true);
            panel.updateStatusBar();
        });
        beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent checker =
                (beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent) findChecker();
        // Waits for the first check to finish; CC(C)(C)C has a carbon with four bonds and no
        // error.
        for (int i = 0; i < 100 && (checker.getResults() == null || checker.isChecking()); i++) {
            Thread.sleep(100);
        }
        assertTrue(checker.getResults().isEmpty());
        // a click on the carbon with four bonds branches a fifth bond from it
        SwingUtilities.invokeAndWait(() -> click(at(panel.getMol().getAtom(1))));
        assertEquals(6, panel.getMol().getAtomCount());
        // Polls until the check is finished and has found something.
        for (int i = 0; i < 100 && (checker.getResults().isEmpty() || checker.isChecking()); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 atom with valence error", checker.getResults().get(0).getDescription());
    }

    @Test
    public void toolsMenuRunsACalculatorPluginOnTheDrawing() throws Exception {
        panel.setMol(MolImporter.importMol("OC(=O)c1ccccc1"), true);
        javax.swing.JMenuItem[] tools = new javax.swing.JMenuItem[1];
        // The menu is read on the event thread.
        SwingUtilities.invokeAndWait(() -> tools[0] = ((beldetia.marvin.uif.action.ComponentProvider.MenuItemProvider)
                panel.getGUIModule().getActions().getAction("plugins")).getMenuItem());
        // The first item of the Tools menu is expected to be Elemental Analysis.
        assertEquals("Elemental Analysis", ((javax.swing.JMenu) tools[0]).getItem(0).getText());
        // The click opens the options dialog, which is awaited by title.
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JMenu) tools[0]).getItem(0).doClick());
        javax.swing.JDialog options = dialog("Elemental Analysis Options");
        // the plugin runs from the options pane once it has the focus
        for (int i = 0; i < 50 && !options.isFocused(); ++i) {
            SwingUtilities.invokeAndWait(() -> {
                options.toFront();
                options.requestFocus();
            });
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            // Clicks every button labelled OK anywhere in the dialog's component tree.
            for (javax.swing.AbstractButton b : find(options, javax.swing.AbstractButton.class)) {
                if ("OK".equals(b.getText())) {
                    b.doClick();
                }
            }
        });
        javax.swing.JDialog result = dialog("Elemental Analysis");
        String shown = "";
        // The text of all text components in the result dialog is joined, so the formula may
        // appear in any of them.
        for (javax.swing.text.JTextComponent t : find(result, javax.swing.text.JTextComponent.class)) {
            shown += t.getText();
        }
        // C7H6O2 is the formula of OC(=O)c1ccccc1, the molecule set above.
        assertTrue(shown, shown.contains("Formula = C7H6O2"));
        SwingUtilities.invokeAndWait(() -> {
            options.dispose();
            result.dispose();
        });
    }

    @Test
    public void fileMenuPrintOpensThePrintDevices() throws Exception {
        panel.setMol(MolImporter.importMol("CCO"), true);
        // The first menu of the pane's menu bar is taken as File.
        javax.swing.JMenu file = ((MSketchPane) frame.getContentPane()).getJMenuBar().getMenu(0);
        javax.swing.JMenuItem print = null;
        for (int i = 0; i < file.getItemCount(); i++) {
            // JMenu.getItem returns null for separators, hence the null check.
            if (file.getItem(i) != null && "Print...".equals(file.getItem(i).getText())) {
                print = file.getItem(i);
            }
        }
        assertNotNull(print);
        // Queued with invokeLater, so this thread stays free to wait for the dialog the click
        // opens.
        SwingUtilities.invokeLater(print::doClick);
        dialog("Print Device").dispose();
    }

    /**
     * Polls showing windows every 100 ms, up to 100 times, for a JDialog with exactly this title,
     * and throws AssertionError when none appears.
     */
    private static javax.swing.JDialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; ++i) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog && title.equals(((javax.swing.JDialog) w).getTitle())) {
                    return (javax.swing.JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Collects every component of the type depth-first, nested containers included; c itself is
     * not tested.
     */
    private static <T> java.util.List<T> find(java.awt.Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof java.awt.Container) {
                found.addAll(find((java.awt.Container) k, type));
            }
        }
        return found;
    }

    /**
     * Searches on the event thread; the one-element array carries the result out of the lambda.
     */
    private java.awt.Component findChecker() throws Exception {
        java.awt.Component[] found = new java.awt.Component[1];
        SwingUtilities.invokeAndWait(() -> found[0] = find(panel));
        return found[0];
    }

    /**
     * Depth-first: returns the first CheckerStatusbarComponent found, or null when there is none.
     */
    private static java.awt.Component find(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent) {
                return k;
            }
            if (k instanceof java.awt.Container) {
                java.awt.Component f = find((java.awt.Container) k);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
