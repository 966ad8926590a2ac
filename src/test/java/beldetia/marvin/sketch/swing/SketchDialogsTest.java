/*
 * Drives the sketcher's dialogs as a user would. Each test opens a real window on the Swing
 * thread, fires a menu action by name, waits for the dialog with the expected title, fills its
 * fields and presses its buttons. It then checks the molecule, document or tool bar the editor
 * ends up with. Dialog actions start with invokeLater because modal dialogs block. Field edits and
 * button clicks run through invokeAndWait so they finish before the assertions. Fields are found
 * by type and position within the dialog, so the tests depend on each dialog's layout order.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.RgUtil;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sketcher's dialogs loaded by module name, opened from the menus and used on the drawing.
 */
public class SketchDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JFrame frame;
    private SketchPanel panel;

    @Before
    public void openWindow() throws Exception {
        // Pointing user.home at the temporary folder sends any settings the sketcher writes there,
        // apart from the real home directory, and the folder is new for each test.
        System.setProperty("user.home", tmp.getRoot().getPath());
        // The frame is built on the event thread. invokeAndWait makes frame and panel assigned
        // before the test body starts.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("sketch");
            MSketchPane pane = new MSketchPane();
            frame.setContentPane(pane);
            frame.pack();
            frame.setVisible(true);
            panel = pane.getSketchPanel();
        });
    }

    @After
    public void closeWindow() throws Exception {
        // Disposes every window, including dialogs a test left open, so none of them carry over to
        // the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Runs a menu action later: its dialog may be modal. */
    private void choose(String action) {
        // A modal dialog's setVisible blocks until the dialog closes. invokeLater keeps the test
        // thread free to find and drive the dialog, where invokeAndWait would hang.
        SwingUtilities.invokeLater(() -> panel.getGUIModule().getActions().getAction(action).actionPerformed(
                new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, action)));
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds in all. It matches only showing
     * JDialogs with exactly this title and returns the first one found.
     */
    private static JDialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; ++i) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Collects matches depth-first in getComponents order, including nested children. Index-based
     * lookups such as get(0) therefore follow the dialog's layout order.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(find((Container) k, type));
            }
        }
        return found;
    }

    /**
     * Clicks the first button whose text matches exactly. The return leaves only the lambda. An
     * AssertionError thrown inside it reaches the caller wrapped by invokeAndWait, which fails the
     * test.
     */
    private static void press(Container c, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : find(c, AbstractButton.class)) {
                if (text.equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    /**
     * Adds each atom, by index, to the editor's selection molecule on the event thread.
     */
    private void select(int... atoms) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i : atoms) {
                MolEditor.selectAtom(panel.getMol().getAtom(i), panel.getEditor().getSelectionMolecule());
            }
        });
    }

    @Test
    public void groupDialogMakesTheSelectionARepeatingUnitAndAnAbbreviation() throws Exception {
        // Selects atoms 2 to 4 of the eight-atom chain, an O and two carbons, and sends them to
        // the S-group dialog as an SRU polymer with subscript "k".
        panel.setMol(MolImporter.importMol("CCOCCOCC"), true);
        select(2, 3, 4);
        choose("group");
        JDialog d = dialog("Create S-group");
        SwingUtilities.invokeAndWait(() -> {
            find(d, JComboBox.class).get(0).setSelectedItem("SRU polymer");
            find(d, JTextField.class).get(0).setText("k");
        });
        press(d, "OK");
        Sgroup sru = panel.getMol().getSgroup(0);
        assertEquals(2, sru.getType());
        assertEquals(3, sru.getAtomCount());
        assertEquals("k", sru.getSubscript());
        assertEquals(2, sru.getConnectivity());
        // a superatom is shown contracted, as its label
        select(0, 1);
        choose("group");
        JDialog d2 = dialog("Create S-group");
        SwingUtilities.invokeAndWait(() -> find(d2, JTextField.class).get(0).setText("Et"));
        press(d2, "OK");
        Molecule mol = panel.getMol();
        assertEquals(2, mol.getSgroupCount());
        // The superatom over atoms 0 and 1 replaces them with one label atom, so the count goes 8
        // - 2 + 1 = 7. The label atom is the last one.
        assertEquals(7, mol.getAtomCount());
        assertEquals("Et", mol.getAtom(mol.getAtomCount() - 1).getSymbol());
        // One undo removes the superatom group and leaves only the SRU.
        SwingUtilities.invokeAndWait(() -> panel.doUndo());
        assertEquals(1, panel.getMol().getSgroupCount());
    }

    @Test
    public void rlogicDialogSetsOccurrenceRestHAndDependency() throws Exception {
        // Builds a cyclohexane root with R1 bonded to ring atom 0 and R2 bonded to ring atom 3,
        // since r * 3 - 3 gives 0 and 3. Chlorine is the R1 definition and oxygen the R2
        // definition.
        RgMolecule rg = new RgMolecule();
        Molecule root = MolImporter.importMol("C1CCCCC1");
        for (int r = 1; r <= 2; r++) {
            MolAtom a = new MolAtom(MolAtom.RGROUP, r, 1, 0);
            a.setRgroup(r);
            root.add(a);
            root.add(new MolBond(root.getAtom(r * 3 - 3), a, 1));
        }
        rg.setRoot(root);
        rg.addRgroup(1, MolImporter.importMol("Cl"));
        rg.addRgroup(2, MolImporter.importMol("O"));
        SwingUtilities.invokeAndWait(() -> panel.setMol(rg, true));
        choose("rlogic");
        JDialog d = dialog("R-logic");
        // Table cells as the assertions read them. Row 0 is R1 and row 1 is R2. Column 1 holds the
        // occurrence range, column 2 the RestH flag and column 3 the R-group the row depends on.
        SwingUtilities.invokeAndWait(() -> {
            JTable t = find(d, JTable.class).get(0);
            t.setValueAt("1-2", 0, 1);
            t.setValueAt(Boolean.TRUE, 1, 2);
            t.setValueAt("R2", 0, 3);
        });
        press(d, "OK");
        RgMolecule edited = (RgMolecule) panel.getMol();
        assertEquals("1-2", edited.getRlogicRange(0));
        assertEquals(2, RgUtil.getDependency(edited, 0));
        assertTrue(RgUtil.isRestH(edited, 1));
        assertFalse(RgUtil.isRestH(edited, 0));
    }

    /**
     * The first text field of the dialog takes the data name and the second takes its value.
     */
    private void attachData(String name, String value) throws Exception {
        choose("attachData");
        JDialog d = dialog("Attach Data");
        SwingUtilities.invokeAndWait(() -> {
            find(d, JTextField.class).get(0).setText(name);
            find(d, JTextField.class).get(1).setText(value);
        });
        press(d, "OK");
    }

    @Test
    public void attachDataDialogPutsDataOnTheMoleculeOrTheSelection() throws Exception {
        panel.setMol(MolImporter.importMol("CC(=O)O"), true);
        // With nothing selected the data goes on the whole molecule, which is all four heavy atoms
        // of acetic acid.
        attachData("purity", "98%");
        // the same name on the same atoms takes the new value
        attachData("purity", "99%");
        select(2);
        attachData("label", "carbonyl O");
        Molecule mol = panel.getMol();
        // The second "purity" entry replaced the first one's value instead of adding a group, so
        // two groups remain rather than three.
        assertEquals(2, mol.getSgroupCount());
        DataSgroup purity = (DataSgroup) mol.getSgroup(0);
        assertEquals("99%", purity.getData());
        assertEquals(4, purity.getAtomCount());
        DataSgroup label = (DataSgroup) mol.getSgroup(1);
        assertEquals("label", label.getFieldName());
        assertEquals(mol.getAtom(2), label.getAtom(0));
        assertEquals("Group (Selection)", label.getContext());
    }

    @Test
    public void documentSettingsMakeAMultipageDocument() throws Exception {
        // The check box turns on multipage mode, and the spinners set a 2 by 3 grid. The assertion
        // checks only the product, six pages, so it does not depend on which spinner sets rows and
        // which sets columns.
        panel.setMol(MolImporter.importMol("c1ccccc1CCO"), true);
        choose("documentSettings");
        JDialog d = dialog("Document Settings");
        SwingUtilities.invokeAndWait(() -> {
            find(d, JCheckBox.class).get(0).setSelected(true);
            find(d, JSpinner.class).get(0).setValue(2);
            find(d, JSpinner.class).get(1).setValue(3);
        });
        press(d, "OK");
        PageSettings ps = panel.getEditor().getDocument().getPageSettings();
        assertTrue(ps.isMultiPageEnabled());
        assertEquals(6, ps.getColumnCount() * ps.getRowCount());
        // the last page is scrolled into the middle of the canvas and stays selected
        SwingUtilities.invokeAndWait(() -> panel.doLastPage());
        // Page indices start at 0, so the last of six pages is 5.
        assertEquals(5, ps.getSelectedPage());
    }

    @Test
    public void atomPropertiesOfThePoppedUpAtomChangeInOneUndoStep() throws Exception {
        panel.setMol(MolImporter.importMol("CC(=O)O"), true);
        // Pointing at atom 3, the hydroxyl oxygen of CC(=O)O, makes the Atom Properties action act
        // on that atom.
        SwingUtilities.invokeAndWait(() -> panel.getEditor().setPointedObject(new AtomPO(panel.getMol().getAtom(3))));
        choose("atomProperties");
        JDialog d = dialog("Atom Properties");
        SwingUtilities.invokeAndWait(() -> {
            // The first spinner sets charge -1 and the second sets mass 18, which gives [18O-]. A
            // single undo restores both, so the dialog records one undo step.
            find(d, JSpinner.class).get(0).setValue(-1);
            find(d, JSpinner.class).get(1).setValue(18);
        });
        press(d, "OK");
        assertEquals("CC(=O)[18O-]", panel.getMol().toFormat("smiles"));
        SwingUtilities.invokeAndWait(() -> panel.doUndo());
        assertEquals("CC(=O)O", panel.getMol().toFormat("smiles"));
    }

    /**
     * Sends a move, then a press, then a release at the same point. The move carries no button
     * mask and a click count of 0, so the editor knows the pointed location before the press.
     */
    private void click(java.awt.Point p) throws Exception {
        java.awt.Component c = panel.getCanvas();
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0
                        : InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, id == MouseEvent.MOUSE_MOVED ? 0 : 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    public void abbreviatedGroupChosenInTheDialogIsPutInByAClick() throws Exception {
        // Retries up to 50 times while the list is still empty, cancelling the dialog and waiting
        // 100 ms each time. The loop ends once a non-empty list has had "iPr" selected.
        JDialog d = null;
        // the groups are read in the background when the sketcher starts
        for (int i = 0; i < 50 && d == null; i++) {
            choose("abbrevGroups");
            d = dialog("Abbreviated Groups");
            JList<?> list = find(d, JList.class).get(0);
            if (list.getModel().getSize() == 0) {
                press(d, "Cancel");
                d = null;
                Thread.sleep(100);
            } else {
                SwingUtilities.invokeAndWait(() -> list.setSelectedValue("iPr", false));
            }
        }
        press(d, "OK");
        // The click places the chosen group on the canvas, and the group appears as one S-group
        // with subscript iPr.
        click(new java.awt.Point(200, 200));
        Molecule mol = panel.getMol();
        assertEquals(1, mol.getSgroupCount());
        assertEquals("iPr", mol.getSgroup(0).getSubscript());
    }

    @Test
    public void genericAtomChosenInTheDialogIsPutInByAClick() throws Exception {
        choose("generics");
        JDialog d = dialog("Generic Atoms");
        // Pressing ALK chooses the generic atom. The click then drops it as a pseudo atom whose
        // alias string is ALK.
        press(d, "ALK");
        press(d, "Close");
        click(new java.awt.Point(200, 200));
        MolAtom a = panel.getMol().getAtom(0);
        assertEquals(MolAtom.PSEUDO, a.getAtno());
        assertEquals("ALK", a.getAliasstr());
    }

    @Test
    public void textBoxDrawnIsTypedInAndStyledByItsEditor() throws Exception {
        // All events go through one invokeAndWait, so they are handled in order on the event
        // thread. A drag from (100, 100) to (250, 150) draws the box, and typed characters fill
        // it. The menu shortcut mask stands for Ctrl or Cmd depending on the platform.
        java.awt.Component c = panel.getCanvas();
        SwingUtilities.invokeAndWait(() -> {
            panel.getGUIModule().getActions().getAction("textBox").actionPerformed(
                    new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "textBox"));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, 1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 250, 150, 0, false, 1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 250, 150, 1, false, 1));
            for (char ch : "Water".toCharArray()) {
                c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, 0, ch));
            }
            // Ctrl+B makes the text bold
            c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED, 0,
                    java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), java.awt.event.KeyEvent.VK_B, 'b'));
        });
        MTextBox box = panel.getEditor().getFocusedMTextBox();
        assertEquals("Water", box.getText());
        assertTrue(box.getCurrentTextAttributes(-1).getBold());
        // The "Text" dialog is the text box's style editor, and its "I" button turns on italic.
        press(dialog("Text"), "I");
        assertTrue(box.getCurrentTextAttributes(-1).getItalic());
    }

    @Test
    public void customizingTheActiveConfigurationTakesACommandOffAToolBar() throws Exception {
        // Counts the "tools" bar items first so the deletion can be measured.
        ToolBarGroup tools = panel.getGUIModule().getGUIRegistry().getToolBar("tools");
        int n = tools.getItemCount();
        choose("guiConfigurations");
        JDialog d = dialog("GUI Configurations");
        // The Edit button opens the modal Customize dialog, so it is clicked with invokeLater to
        // keep this thread free.
        SwingUtilities.invokeLater(() -> find(d, AbstractButton.class).stream()
                .filter(b -> "Edit...".equals(b.getText())).findFirst().get().doClick());
        JDialog c = dialog("Customize");
        SwingUtilities.invokeAndWait(() -> {
            find(c, JComboBox.class).get(0).setSelectedItem(tools);
            find(c, JList.class).get(0).setSelectedIndex(0);
            // the last Delete button deletes the command chosen, the first one the tool bar
            List<AbstractButton> delete = new ArrayList<AbstractButton>();
            find(c, AbstractButton.class).stream().filter(b -> "Delete".equals(b.getText())).forEach(delete::add);
            delete.get(delete.size() - 1).doClick();
        });
        press(c, "Close");
        press(d, "Close");
        // Index 0 was deleted, so the bar has one item fewer and its former second item,
        // lassoSelectMode, is now first.
        assertEquals(n - 1, tools.getItemCount());
        assertEquals("lassoSelectMode", tools.getItem(0).getID());
    }
}
