package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener,
        AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    private static long total = 0;
    private static long live = 0;
    private SketchCanvas sketchCanvas = null;
    private DockPane dockPane = null;

    private boolean scrlpos;
    /**
     * 0.0 means autoScale does not cap the scale.
     */
    private double maxScale = 0.0;
    private boolean detached;
    private boolean toolbarVisible = true;

    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private JFrame mframe = null;
    /** Button mode*/
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private String abbrevGroupsFile = null;
    private JMenuBar viewButtonMenuBar = null; //holds the menu bar of the button mode

    private PeriodicSystemDialog periodicSystemDialog;
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;
    
    /**
     * Transient, so readObject recreates it after deserialization.
     */
    private transient Object abbrevGroupLock = new Object();
    
    private JRootPane rootPane;

    private SketchKeyBindings sketchKeyBindings;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private SketchGUIModule guiModule;

    @Override
    public void setLoadCwdToUserSettings(File file) {
        if (file != null) {
            // The stored working directory is always a directory: for a regular file its parent is
            // stored. A null file is ignored.
            if (file.isFile()) {
                file = file.getParentFile();
            }
            userSettings.setSketchLoadWorkingDir(file.getAbsolutePath());
        }
    }

    @Override
    public File getLoadCwdFromUserSettings() {
        return userSettings.getSketchLoadWorkingDir();
    }

    @Override
    public File getSaveCwdFromUserSettings() {
        return userSettings.getSketchSaveWorkingDir();
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    @Override
    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    @Override
    public void setDefaultColorScheme(String csch) {
        setSketchColorScheme(csch);
    }

    /**
     * Returns the molbg color for the current clean dimension
     */
    @Override
    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    /**
     * Returns the sketch3d molbg color for dimension 3, the sketch2d one otherwise
     */
    private Color getDefaultMolbg(int cleanDim) {
        UserSettings us = getUserSettings();
        if (us != null) {
            // With no user settings there is no default background, so null is returned.
            return cleanDim == 3 ? us.getSketchMolbg3d() : us.getSketchMolbg2d();
        } else {
            return null;
        }
    }

    @Override
    public void setDefaultMolbg(Color molbg) {
        setDefaultMolbg(molbg, getCleanDim());
    }

    private void setDefaultMolbg(Color molbg, int cleanDim) {
        UserSettings us = getUserSettings();
        // cleanDim 0 updates both the 2D and 3D values, 3 only 3D and 2 only 2D; any other value
        // changes nothing.
        if ((cleanDim == 3) || (cleanDim == 0)) {
            us.setSketchMolbg3d(molbg);
        }
        if ((cleanDim == 2) || (cleanDim == 0)) {
            us.setSketchMolbg2d(molbg);
        }
    }

    @Override
    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    @Override
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    @Override
    public void setCarbonVisibility(String carbonVisibility) {
        // Display options are captured before the change so that a repaint happens only when they
        // actually changed. The user setting is stored either way.
        int od = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(carbonVisibility);
        if (fireDispoptsChange(od)) {
            repaintMols();
        }
        userSettings.setSketchCarbonVisibility(carbonVisibility);
    }

    @Override
    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }

    @Override
    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setSketchLigandOrderVisibility(ligandOrderVisibility);
        }
    }

    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }

    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }
    
    @Override
    public Color getAtomSetColor(int set) {
        MolPainter painter = getCanvas().getPainter();
        return painterCommon.getAtomSetColor(set, null, painter.getColors());
    }

    @Override
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int cleanDim) {
        UserSettings us = getUserSettings();
        if (cleanDim == 3) {
            return us.getSketchRendering3d();
        } else {
            return us.getSketchRendering2d();
        }
    }

    @Override
    public void setDefaultRendering(String render) {
        setDefaultRendering(render, getCleanDim());
    }

    private void setDefaultRendering(String render, int cleanDim) {
        UserSettings us = getUserSettings();
        // Same dimension rule as for molbg: 0 updates both renderings.
        if (cleanDim == 3 || cleanDim == 0) {
            us.setSketchRendering3d(render);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            us.setSketchRendering2d(render);
        }
    }

    @Override
    public void setDefaultNavmode(String m) {
        //ignore
    }


    @Override
    public String getDefaultRenderingPropertyName() {
        // Every dimension other than 3, including 0, uses the 2D property.
        return getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d";
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    @Override
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    @Override
    public void setDefaultImplicitH(String implicitH) {
        setSketchImplicitH(implicitH);
    }

    void updateSketcherMenus() {
        fireChangeEvent();
        updatePagesMenu();
        if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
            // text editing mode
            setEditorMode(1);
        } else {
            // molecule editing mode
            setEditorMode(0);
        }
        
    }
    
    private void setEditorMode(int mode) {
        MObjectEditor toUnset = objectEditor;
        MObjectEditor toSet = null;
        if(mode == 1) {
            MolEditor editor = getEditor();
            // The text box editor is loaded by module name on the first switch to text mode, and
            // is registered with the key bindings only then.
            if(textBoxEditor == null) {
                MObjectEditor e  = (MObjectEditor)MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                e.init(this);
                textBoxEditor = e;
                sketchKeyBindings.setTextBoxEditor(textBoxEditor);
            }
            toSet = textBoxEditor;
            MTextBox box = editor.getFocusedMTextBox();
            textBoxEditor.setMObject(box);
        }
        
        // endEditing and beginEditing run only when the active editor actually changes, and the
        // old editor ends before the new one begins. Moving focus between text boxes only swaps
        // the edited MObject.
        if(toUnset != toSet) {
            if(toUnset != null) {
                toUnset.endEditing();
            }
            if(toSet != null) {
                toSet.beginEditing();
            }
        }
        // Mode 0 always leaves no active object editor.
        objectEditor = toSet;
    }
    
    public TextEditor getTextEditor() {
        if(textBoxEditor != null && textBoxEditor instanceof TextEditor) {
            return (TextEditor)textBoxEditor;
        }
        return null;
    }

    public void updateControls() {
        MolEditor editor = sketchCanvas.getEditor();
        int dim = editor.getMolDim();
        // Only a 3D molecule switches the clean dimension; a 2D molecule leaves the current one.
        if (dim == 3) {
            setCleanDim(dim);
        }

        updateSketcherMenus();

        synchronized (getMolPanelLock()) {
            Molecule mol = editor.getPiece();
            // When the current piece is a bond, the periodic system dialog releases its
            // selections.
            if ((mol != null) && mol.isBond() && (periodicSystemDialog != null)) {
                periodicSystemDialog.releaseAll();
            }
        }
        mbuttonfit();
    }

    @Override
    protected void clean(int mask) {
        sketchCanvas.clean(getCleanDim());

        // The canvas is cleaned on the calling thread, while scrollbar and button updates run on
        // the event dispatch thread. From another thread they are queued, so they may not have
        // happened when this returns.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clean0();
                }
            });
        }
        else {
            clean0();
        }
    }

    private void clean0() {
        MolEditor editor = getEditor();
        // The scroll position is kept only for a partial selection; no selection or a full
        // selection resets it.
        scrlpos = editor.hasSelection() && !editor.isAllSelected();
        setScrollbars(true);
        mbuttonfit();
    }
    
    @Override
    protected boolean regenBonds(int mask) {
        boolean result = super.regenBonds(mask);
        // After bonds are regenerated, the editor is handed its current molecule again.
        if (result) {
            MolEditor editor = getEditor();
            editor.edit(0, editor.getMol());
        }
        return result;
    }

    /**
     * Update the cursor of this object to the defined cursor
     */
    @Override
    protected void initCursor() {
        synchronized (getMolPanelLock()) {
            // The cursor is applied to both the panel and the applet.
            super.initCursor(this);
            super.initCursor(applet);
        }
    }

    @Override
    protected void repaintMols() {
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }
    
    public boolean canRemoveAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(false);
    }
    
    public boolean canSetAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(true);
    }

    /**
     * Activates/deactivates the detached mode.
     */
    private void setDetached(boolean detach) {
        synchronized (getMolPanelLock()) {
            // Returning when nothing changes keeps "detachMode" from firing on no-op calls. It
            // also makes the old value, the negation of the new one, correct.
            if (isDetached() == detach) {
                return;
            }
            detached = detach;
            setDetached0(detached);
        }
    }

    private void setDetached0(boolean det) {
        synchronized (getMolPanelLock()) {
            Boolean old = new Boolean(!det);
            Boolean now = new Boolean(det);
            changeListeners.firePropertyChange("detachMode", old, now);
        }
    }

    public JToolBar getToolbar(String tbname) {
        return dockPane.getToolBar(tbname);
    }
    
    public String[] getToolbarIDs() {
        return dockPane.getToolBarNames();
    }
    
    
    public boolean isToolbarVisible(String tbname) {
        return dockPane.isToolBarVisible(tbname);
    }

    public void setToolbarVisible(String tbname, boolean vis) {
        if(vis) {
            dockPane.dockToolBar(tbname);
        }
        else {
            dockPane.hideToolBar(tbname);
        }
        // The aggregate flag is recomputed only when the requested state differs from it. For
        // example, hiding one of two visible toolbars recomputes the flag, and it stays true
        // because the other toolbar is still visible.
        if(isToolbarVisible() != vis) {
            updateToolbarVisibility();
        }
    }
    
    private void updateToolbarVisibility() {
        boolean old = toolbarVisible; 
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", old, isToolbarVisible());
    }
    
    /**
     * returns if any of the toolbars is visible
     */
    private boolean hasVisibleToolbar() {
        // With no toolbars this is false.
        String[] ttid = dockPane.getToolBarNames();
        for(int i = 0; i< ttid.length;i++) {
            if(dockPane.isToolBarVisible(ttid[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * returns if any of the toolbars are visible
     */
    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /**
     * changes the visibility of the toolbars in the sketcher.
     */
    public void setToolbarVisible(boolean vis) {
        if(vis == isToolbarVisible()) {
            return;
        }
        boolean oldvis = isToolbarVisible();
        // The aggregate flag is set before the loop, so each per-toolbar call in
        // setToolbarVisibleImpl already sees a matching flag and skips recomputing; the event then
        // fires once. This happens even when dockPane is null.
        toolbarVisible = vis;
        setToolbarVisibleImpl(vis);
        changeListeners.firePropertyChange("toolbarVisible", oldvis, isToolbarVisible());
    }
    
    private void setToolbarVisibleImpl(boolean vis) {
        if (dockPane == null) {
            return;
        }
        String[] tbIDs = dockPane.getToolBarNames();
        for (int i = 0; i < tbIDs.length; i++) {
            setToolbarVisible(tbIDs[i], vis);
        }
    }

    /**
     * Turns on-off the button mode mode
     */
    private void setButtonmode(boolean bon) {
        synchronized (getMolPanelLock()) {
            // Button mode is ignored when getMVIndex() is non-negative or when there is no applet.
            if (getMVIndex() >= 0 || applet == null) {
                return;
            }

            if (bon) {
                Molecule mol = sketchCanvas.getMol();
                MolButton mbut = mbutton;
                Dimension ds = MolButton.paintSize(applet.getContentPane().getSize());
                // The button is created once and reused; the painter is built from the molecule
                // and size of the first use only.
                if (mbut == null) {
                    mbut = new MolButton(null, 1);
                    mbutton = mbut;
                    mbut.setStyle(2);
                    mbut.addMouseListener((MouseListener) applet);
                    mbut.setToolTipText("Click to show/hide sketcher window");
                    mbut.setBackground(getBackground());
                    mbut.setReqSize(ds);
                }
                if (mpainter == null) {
                    createMButtonPainter(mol, ds);
                }
                mbut.setMol(mol);
                mbut.setPainter(mpainter);
                applet.setContentPane(mbut);
                // The applet menu bar is removed if either menu bar flag is off.
                if (!hasmenubar || !hasbuttonmenubar) {
                    applet.setJMenuBar(null);
                }
                mbuttonfit();   /* Ensure the button is nicely painted */
            } else {
                applet.setContentPane(this);
                applet.requestFocusInWindow();
            }
            if(bon) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    // In button mode the dock handler uses the frame's root pane when a frame
                    // exists; leaving button mode restores the panel's own root pane.
                    if (mframe != null) {
                        JRootPane rp = mframe.getRootPane();
                        getDockHandler().setRootPane(rp);
                    }
                }
            }
            else {
                getDockHandler().setRootPane(rootPane);
            }
            // The content pane was replaced, so the applet is validated again.
            applet.validate();
        }
    }

    /**
     * Common implementation for cut, copy and paste operations.
     * @param cmd 0 pastes; other codes copy the selection (2 as SMILES,
     *            4 through a dialog), 3 also deletes it
     */
    private void clipboardOp(int cmd) { 
        synchronized (getMolPanelLock()) {
            MolEditor editor = getEditor();
            try {
                if (cmd == 0) {
                    Molecule mol = getMClipboardMol();
                    if (mol != null) {
                        Molecule mdrawn = sketchCanvas.getMol();
                        // A panel with no drawn molecule counts as empty. A document-backed
                        // molecule is judged by the editor, any other by the molecule itself.
                        boolean empty = true;
                        if (mdrawn != null) {
                            if (mdrawn.getDocument() != null) {
                                empty = editor.isEmpty();
                            } else {
                                empty = mdrawn.isEmpty();
                            }
                        }
                        int flags = empty ? 0 : 131073;
                        // Colour sets are merged and cloned only when pasting into an empty
                        // document and both molecules have documents.
                        if (mol.getDocument() != null && mdrawn != null &&
                            mdrawn.getDocument() != null && empty) {
                            
                            ColorSetUtil.mergeSets(mol.getDocument(), mdrawn.getDocument());
                            mol.getDocument().cloneSets(mdrawn.getDocument());
                        }

                        prepareMol(mol);

                        Molecule[] mols = new Molecule[1];
                        mols[0] = mol;

                        molLoaded(mols, flags);
                        sketchCanvas.getEditor().setDocumentEdited();
                    }
                } else {
                    MolEditor m = editor;
                    Molecule mol = m.getMolSelection();
                    MolPainter p = m.getPainter();

                    // The selection is transformed by the painter's transform before it is stored.
                    // Any cmd other than 2 or 4 is stored as "default".
                    mol.transform(p.getRTransformRef());
                    String type = "default";
                    if (cmd == 2) {
                        type = "smiles";
                    } else if (cmd == 4) {
                        type = "dialog";
                    }

                    setMClipboardMol(mol.getDocument(), p, type);
                    // Deletion comes after the clipboard is filled; deleting first would lose the
                    // selection being cut.
                    if (cmd == 3) {
                        sketchCanvas.delSel();
                    }
                    sketchCanvas.reset();

                    mbuttonfit();
                }

            } catch (SecurityException ex) {
                ex.printStackTrace();
                getErrorDisplay().firewallError(ex, null);
            }
        }
    }

    private transient DnD sketchDnD = null;

    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
            // DnD is created once and only on Java versions not starting with "1.1"; otherwise
            // null is returned.
            if ((sketchDnD == null) && !System.getProperty("java.version").startsWith("1.1")) {
                sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this,
                                    3,
                                    "ACTION_COPY | ACTION_MOVE",
                                    getDebug());
            }
            return sketchDnD;
        }
    }

    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    public MolEditor getEditor() {
        return sketchCanvas.getEditor();
    }

    private void startLoadingAbbreviations() {
        synchronized (getMolPanelLock()) {
            // Without an abbreviation groups file nothing is loaded.
            if (abbrevGroupsFile != null) {
                startLoader(abbrevGroupsFile, null, 66048L, false);
            }
        }
    }
    
    private void setMenuBar(JRootPane top, JMenuBar menubar) {
        // Nothing happens without a root pane or when menus are disabled.
        if (top == null || !hasmenubar) return;
        boolean changed = false;
        if (getMarvinMenuBar(top) != null) {
            changed = updateMarvinMenuBar(top, menubar);
        } else {
            if (top.getJMenuBar() != menubar) {
                top.setJMenuBar(menubar);
                changed = true;
            }
        }

        // Listeners are notified and colours reapplied only when the menu bar actually changed.
        if (changed) {
            fireMenuBarChanged(menubar);
            top.validate();
            Color background = getBackground();
            Color foreground = getForeground();
            if (menubar != null) {
                setColors(menubar, background, foreground);
                menubar.repaint();
            }
        }
    }

    // called when menu bars are replaced
    protected void fireMenuBarChanged(JMenuBar menubar) {
        for (int i=0; i<menuBarChangeListeners.size(); i++){
            menuBarChangeListeners.elementAt(i).menuBarChanged(menubar);
        }
    }

    protected JMenuBar getViewButtonMenuBar() {
        // The menu bar is built once and cached; it stays null while either menu bar flag is off.
        if (hasmenubar && hasbuttonmenubar && viewButtonMenuBar == null) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        return viewButtonMenuBar;
    }

    protected JMenuBar createViewButtonMenuBar(){
        return guiModule.getViewButtonMenuBar();
    }

    @Override
    public void makeHelpMenu(Container menu, boolean pullDown,
            Object window) {
        guiModule.populateHelpMenu(menu);
    }

    private boolean canDockWindowSketcher() {
        if (applet != null && isInJMSketch() == true) {
            Dimension ms = applet.getSize();
            // Docking requires one of the two sketch applet classes and at least 400x300; 400x299
            // is refused.
            return (ms.width >= 400 &&
                    ms.height >= 300);
        }
        return false;
    }

    private boolean isInJMSketch() {            
        return applet != null && 
                (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") ||
                 applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch"));
    }
    
    private void createMButtonPainter(Molecule mol, Dimension ds) {
        // The button painter gets its own MolPainterCommon that copies only the current display
        // options, so later changes to either do not reach the other.
        MolPainterCommon pc = new MolPainterCommon();
        pc.setDispopts(painterCommon.getDispopts());
        MolPainter p = new MolPainter(pc);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (mol != null) {
            p.setBoundsFor(mol, false, false);
        }
        if (ds != null) {
            p.setScreen(ds);
            p.setScale(p.maxScale(ds));
        }
        mpainter = p;
    }

    public void autoScale() {
        if (mpainter == null) {
            // A painter created here has no molecule or screen size. Implicit H is set to "all"
            // only at creation.
            createMButtonPainter(null, null);
            MolPainterCommon pc = mpainter.getCommon();
            if (!pc.isAtomSymbolsVisible3D()) {
                pc.setDispopts(pc.getDispopts() | 0x400);
            }
            pc.setImplicitH("all");
        }
        Molecule mol = sketchCanvas.getMol();
        Dimension sz = sketchCanvas.getSize();
        // Scrollbar extent is subtracted only from a non-empty area.
        if (sz.width * sz.height > 0) {
            sz.width -= getScrollbarExt();
            sz.height -= getScrollbarExt();
        }

        final MolEditor editor = getEditor();

        if (mol == null) {
            return;
        }
        if(mol.getGraphUnion().getAtomCount() > 0){
            mpainter.setBoundsFor(mol, false, true);
            if (editor.isMultipageEnabled()) {
                setMaxScale(sz, mpainter.calcMolMultipageBoundingRectangle(editor.getDocument()));
            } else {
                double newScale = mpainter.maxScale(sz);
                // A positive maxScale caps the fitted scale; 0.0 means no cap.
                if (maxScale > 0.0 && newScale > maxScale) {
                    newScale = maxScale;
                }
                setScale(newScale);
            }
        }
        else if (editor.isMultipageEnabled()) {
            setMaxScale(sz, mpainter.calcMolMultipageRectangle(editor.getDocument()));
        }
        scrlpos = false;
        setScrollbars(true);
    }

    private void setMaxScale(Dimension sz, Dimension msz) {
        // The smaller ratio fits both axes, and the result is enlarged by 1.54. For example, an
        // 800x600 area and a 400x400 rectangle give min(2.0, 1.5) = 1.5 and a scale of 2.31.
        final double xfactor = (double) sz.width / (double) msz.width;
        final double yfactor = (double) sz.height / (double) msz.height;
        // This local shadows the maxScale field, which is left unchanged.
        final double maxScale = xfactor > yfactor ? yfactor : xfactor;
        setScale(maxScale * 1.54);
    }

    /**
     * Recalculates the conformers and the CC/grinv data of the molecule.
     */
    @Override
    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }


    private void initTransient() {
        abbrevGroupLock = new Object();
    }

    /**
     * Reinitialize the transient fields of this class.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        // Default fields are read first, then transient ones are recreated before DnD and dialogs
        // are restored.
        in.defaultReadObject();
        initTransient();

        sketchDnD = null;
        getDnD();
        initAbbrevGroups();
        initUserTemplates();
        
        if(rlogicDialog != null) {
            rlogicDialog.callback("show", sketchCanvas.getMol());
        }
        
        if(groupCreationDialogHandler != null) {
            groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        }
        
        if(periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }
    
    public static long getTotalInstanceNumber() {
        return total;
    }

    public static long getLiveInstanceNumber() {
        return live;
    }

    @Override
    protected void finalize() throws Throwable {
        // The live count goes down when an instance is finalized.
        live--;
        if (getDebug() != 0) {
            System.err.println(
                    "SketchPanel#" + hashCode() +
                            " died");
        }
        super.finalize();
    }

}
