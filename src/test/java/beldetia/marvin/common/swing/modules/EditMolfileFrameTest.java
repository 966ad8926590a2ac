/*
 * Checks the source window of a panel cell through a minimal `MolPanel` subclass. The subclass
 * records each molecule passed to `updateMol` and each message sent to its error display, and
 * stubs out the remaining members. `editSource` opens an `EditMolfileFrame` showing the cell's
 * molecule as molfile text. A valid and an invalid SMILES are then imported from it. The outcome
 * must be exactly one update, benzene, and one error. It is skipped on a headless system.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The source window of a panel's cell: the molecule as text, edited and imported back.
 * Needs a display (Xvfb); skipped without one.
 */
public class EditMolfileFrameTest {

    /** A panel with one cell, as the viewer and sketcher panels are. */
    private static class OneCellPanel extends MolPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Molecules handed back by the source window, in order. The test expects one entry after a
         * good and a bad import.
         */
        final List<Molecule> updated = new ArrayList<Molecule>();
        /**
         * Messages sent to the error display, in order.
         */
        final List<String> errors = new ArrayList<String>();

        OneCellPanel() {
            // Both constructor arguments are `null`, since the source window needs nothing beyond
            // what this subclass provides.
            super(null, null);
            // Replaces the inherited error display with a recorder. Both `error` forms add a
            // message, while warnings and firewall errors are ignored.
            errorDisplay = new ErrorDisplay() {
                public void error(String message, Throwable exception) {
                    errors.add(message);
                }
                public void error(Throwable exception) {
                    errors.add(exception.getMessage());
                }
                public void warning(String message, String details) {
                }
                public void firewallError(SecurityException se, String cc) {
                }
            };
        }
        /**
         * Fixed names and help keys satisfy the panel's abstract members. Their values are not
         * checked.
         */
        public String getProgName() { return "Panel"; }
        public String getAppletInfo() { return "Panel"; }
        public String getHelpSetLocation() { return "help/panel.hs"; }
        protected String getHelpPropertyName() { return "help"; }
        protected String getQuickHelpPropertyName() { return "quickHelp"; }
        /**
         * The only hook the assertions rely on: every imported molecule arrives here.
         */
        public void updateMol(int index, Molecule mol) { updated.add(mol); }
        /**
         * No-op: conformer updates are not part of this test.
         */
        public void updateConformerGrinvCC(Molecule mol) { }
        // the rest of the panel is not used by the source window
        public void actionPerformed(java.awt.event.ActionEvent e) { }
        public void keyPressed(java.awt.event.KeyEvent e) { }
        public void keyReleased(java.awt.event.KeyEvent e) { }
        public void keyTyped(java.awt.event.KeyEvent e) { }
        protected String getDefaultColorSchemePropertyName() { return null; }
        public String getDefaultColorScheme() { return null; }
        public void setDefaultColorScheme(String colorScheme) { }
        public Color getDefaultMolbg() { return null; }
        public void setDefaultMolbg(Color color) { }
        public String getDefaultAnyBond() { return null; }
        public String getDefaultAnyBondPropertyName() { return null; }
        public String getDefaultCarbonVisibilityPropertyName() { return null; }
        public String getDefaultLigandOrderVisibilityPropertyName() { return null; }
        public String getDefaultRendering() { return null; }
        public void setDefaultRendering(String rendering) { }
        public void setDefaultNavmode(String navmode) { }
        public String getDefaultRenderingPropertyName() { return null; }
        protected String getDefaultImplicitHPropertyName() { return null; }
        public String getDefaultImplicitH() { return null; }
        public void setDefaultImplicitH(String implicitH) { }
        protected boolean getDefaultRgroupVisibility() { return false; }
        public Color getAtomSetColor(int set) { return null; }
        public String getLigandOrderVisibility() { return null; }
        public void setLoadCwdToUserSettings(File dir) { }
        public File getLoadCwdFromUserSettings() { return null; }
        public File getSaveCwdFromUserSettings() { return null; }
        public void setSaveCwdToUserSettings(File dir) { }
        public void addRecentFileToUserSettings(File file) { }
        public void doSource() { }
        public void doCopy() { }
        public void doCopySMILES() { }
        public void doCopyAs() { }
        public void doPaste() { }
        public void doOpenMSpace() { }
        public void doAromatize(boolean aromatic) { }
        public void doHydrogenize(boolean add) { }
        public void doClean(int dim) { }
        public void doClean2dWedgeBonds() { }
        public void doClean3dSelConf() { }
        public void doRegenBonds() { }
        public void doResetView() { }
        public void doSaveImage() { }
        public void doExpandSgroup(Object data) { }
        public void doContractSgroup(Object data) { }
        protected void repaintMols() { }
        public void repaintMolComponent(int index) { }
        protected void nextTransformMode() { }
        protected void checkReadEnableActions(boolean later) { }
        protected void clean(int index) { }
        protected void showConformers(int index, Molecule mol) { }
        public void makeHelpMenu(Container menu, boolean icons, Object client) { }
    }

    @Test
    public void showsTheSourceAndImportsTheEditedText() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final OneCellPanel panel = new OneCellPanel();
        final MDocument doc = new MDocument(MolImporter.importMol("CCO"));
        // Runs on the event thread and waits, so the window exists when the loop below searches.
        // The search does not poll.
        SwingUtilities.invokeAndWait(() -> panel.editSource(doc, 0, null));
        EditMolfileFrame frame = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof EditMolfileFrame && w.isShowing()) {
                frame = (EditMolfileFrame) w;
            }
        }
        // "V2000" is the version tag of an MDL molfile, showing that ethanol was written in that
        // format.
        assertTrue(frame.getSource().contains("V2000"));
        frame.setSource("c1ccccc1");
        frame.doImport(MFileFormatUtil.getFormat("smiles"));
        frame.setSource("this is no structure [[");
        // The second import has text that is no SMILES. It must go to the error display and must
        // not reach `updateMol`.
        frame.doImport(MFileFormatUtil.getFormat("smiles"));
        // Empty flush, so any queued updates or error reports have run before counting.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, panel.updated.size());
        // The single update is benzene, formula C6H6.
        assertEquals("C6H6", panel.updated.get(0).getFormula());
        assertEquals("Cannot import the text", panel.errors.get(0));
        frame.dispose();
    }
}
