package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MNameTextBox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Swing panel around the sketch canvas. Dialogs are loaded by module name through MarvinModule,
 * usually inside an hourglass, and a SecurityException is routed to the firewall error display
 * rather than propagated.
 */
public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {

    // Localized texts used by the panel
    public static final ResourceBundle RESOURCES;

    private SketchCanvas sketchCanvas = null;

    /**
     * Transient: excluded when the panel is serialized.
     */
    private transient KeyboardInput keyboardInput;

    private boolean scrlpos;

    private CallbackIface rlogicDialog = null;

    /**
     * Codes passed to clipboardOp. Paste uses 0 and copy-as uses 4 directly.
     */
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;

    /**
     * When this timer fires, actionPerformed saves the personalisation.
     */
    private Timer configurationSaveTimer;
    
    private void showFormatDialog(Object molecule, MObject[] mobjects) {
        beginHourglass();
        try {
            CallbackIface formatDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);

            if (formatDialog != null) {
                formatDialog.callback("setSketchPanel", this);
                formatDialog.callback("setMObjects", mobjects);
                formatDialog.callback("setMolecule", molecule);
                formatDialog.callback("show", null);
            }

            repaint();

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    public void doFormatMolecule() {
        Molecule molecule = null;
        // Without a selection the dialog gets a null molecule.
        if (getEditor().hasSelection()) {
            molecule = getEditor().getSelectionMolecule();
        }
        showFormatMoleculeDialog(molecule);
    }

    public void showFormatMoleculeDialog(Object mol) {
        beginHourglass();

        try {

            CallbackIface formatMoleculeDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);

            formatMoleculeDialog.callback("setSketchPanel", this);
            formatMoleculeDialog.callback("setMolecule", mol);
            formatMoleculeDialog.callback("show", null);

            repaint();

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    public void showAtomPropertyEditorDialog(MolAtom atom) {
        try {
            CallbackIface atomPropertyDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.AtomPropertyEditorDialog", this);

            if (atomPropertyDialog != null) {
                atomPropertyDialog.callback("setSketchPanel", this);
                atomPropertyDialog.callback("setAtom", atom);
                atomPropertyDialog.callback("show", null);
                repaint();
            }

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }

    public void doMapAtoms(int winmode) {
        beginHourglass();
        try {
            sketchCanvas.mapAtoms(winmode);
            fireChangeEvent();
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    public void doUnmapAtoms() {
        beginHourglass();
        try {
            sketchCanvas.unmapAtoms();
            fireChangeEvent();
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    public void doAbsc() {
        getEditor().edit(13, true);
        updateControls();
    }

    public void doDelabsc() {
        getEditor().edit(13, false);
        updateControls();
    }

    public void doRlogic() {
        MolEditor mv = getEditor();
        CallbackIface d2 = null;
        beginHourglass();
        try {
            // The R-logic dialog is loaded once and reused. When loading throws a
            // SecurityException, nothing is cached and the method returns before show.
            if ((d2 = rlogicDialog) == null) {
                d2 = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                d2.callback("setSketchPanel", this);
                rlogicDialog = d2;
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        // Show runs after the hourglass has ended, with the molecule the editor holds at this
        // moment.
        d2.callback("show", mv.getMol());
    }

    public void doOpenMView() {
        setMarvinViewVisible(false);
    }

    public void doOpenMView3D() {
        setMarvinViewVisible(true);
    }

    @Override
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch (Throwable ex) {
            getErrorDisplay().error("Error opening MarvinSpace", ex);
        }
    }

    public void doDocumentSettings() {
        MolEditor mv = getEditor();
        CallbackIface d;
        beginHourglass();
        try {
            if ((d = (CallbackIface) MarvinModule.load("sketch.swing.DocumentSettings", this)) != null) {
                d.callback("setDocument", mv.getDocument());
                d.callback("setSketchPanel", this);
                d.callback("setSketchCanvas", sketchCanvas);
                d.callback("show", null);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }

    public void doPreviousPage() {
        previousPage(getEditor().getDocument().getPageSettings());
    }

    public void doNextPage() {
        nextPage(getEditor().getDocument().getPageSettings());
    }

    public void doFirstPage() {
        firstPage(getEditor().getDocument().getPageSettings());
    }

    public void doLastPage() {
        lastPage(getEditor().getDocument().getPageSettings());
    }

    public void doGoToPageFromMenu() {
        CallbackIface d1=null;
        MolEditor mv = getEditor();
        beginHourglass();
        try {
            if ((d1 = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this)) != null) {
                d1.callback("setDocument", mv.getDocument());
                d1.callback("setSketchPanel", this);
                d1.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        // Show is called outside the try, so the hourglass is already gone when the dialog opens.
        if (d1 != null) {
            d1.callback("show", null);
        }
    }

    public void doFit() {
        CallbackIface d1 = null;
        beginHourglass();
        try {
            if ((d1 = (CallbackIface) MarvinModule.load("common.swing.Fit", this)) != null) {
                d1.callback("setSketchPanel", this);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        // As with the page dialog, show runs only after the hourglass has ended.
        if (d1 != null) {
            d1.callback("show", null);
        }
    }

    public void doSetDetachMode(boolean mode) {
        // The mode switch runs under the panel lock. The parent is revalidated so layout reflects
        // the new mode before setDetached0.
        synchronized (getMolPanelLock()) {
            setWinmode(mode);
            setButtonmode(mode);
            Container c = getParent();
            if (c != null) {
                c.validate();
            }
            if (applet != null) {
                JMenuBar jMenuBar = applet.getJMenuBar();
                if (jMenuBar != null) {
                    jMenuBar.repaint();
                }
            }
            setDetached0(mode);
        }
    }

    public void doSetToolbarVisible(boolean mode){
         setToolbarVisible(mode);
    }

    /* begin of selection transform mode handling methods */

    /**
     * This method checks whether the selection can be transformed in the given mode.
     *
     * @see #doSetSelectionMove(int)
     * @param moveMode 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 for none
     * @return true if the selection can be transformed in the specified mode, false otherwise
     */
    public boolean isSelectionTransformModeEnabled(int moveMode) {
        //we can't rotate something if nothing is selected
        if (!getEditor().hasSelection()) {
            // With no selection every mode is refused, including -1.
            return false;
        }

        int selectedPoint = getEditor().getSelectedPointCount();
        if (moveMode == 0){
            // Only the move check calls pntAB(true) on the editor before answering, so this query
            // is not free of calls on the editor.
            getEditor().pntAB(true);
            return selectedPoint > 0;
        } else if (moveMode == 1) {
            return (selectedPoint > 1) && getEditor().canTransformStructure();
        } else if (moveMode == 2) {
            return (selectedPoint > 1) && getEditor().can3DRotateStructure();
        } else if (moveMode == -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the actual selection transform mode.
     *
     * @return 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 otherwise
     */
    public int getSelectionTransformMode() {
        // Editor move modes 1, 2 and 3 map to transform modes 0, 1 and 2. Every other editor mode
        // reads as -1.
        if (getEditor().getMoveMode() == 1) {
            return 0;
        }
        else if (getEditor().getMoveMode() == 2) {
            return 1;
        }
        else if (getEditor().getMoveMode() == 3) {
            return 2;
        }
        return -1;
    }

    /**
     * Returns to sketching and sets the chosen selection transform mode. This method doesn't check the availability
     * of the chosen mode; check it with the {@link #isSelectionTransformModeEnabled(int)} method before calling this one.
     *
     * @see #isSelectionTransformModeEnabled(int)
     *
     * @param selectionTransformMode 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 for none
     */
    public void doSetSelectionMove(int selectionTransformMode) {
        // This is the inverse of getSelectionTransformMode: 0->1, 1->2, 2->3, -1->0. Any other
        // value returns before anything changes.
        int moveMode = -1;
        if (selectionTransformMode == 0) {
            moveMode = 1;
        } else if (selectionTransformMode == 1) {
            moveMode = 2;
        } else if (selectionTransformMode == 2) {
            moveMode = 3;
        } else if (selectionTransformMode == -1) {
            moveMode = 0;
        } else {
            return;
        }
        backToSketching(false);
        // The flag is true only when a transform mode is active, that is, for a move mode other
        // than 0.
        getEditor().setMoveMode(moveMode, moveMode != 0);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }

    /* end of selection transform mode handling methods */



    /* begin of 3D rotation mode handling methods */

    /**
     * This method checks whether the specified 3D rotation mode can be used with the actual selection.
     * The selection has to be rotatable in 3D; mode 5 also requires
     * {@link beldetia.marvin.sketch.MolEditor#can3DRotateGroup()}.
     *
     * @see #doSetSelection3DRotationMode(int)
     *
     * @param rotation3DTransformMode one of the available rotation modes
     * @return true if the selection can be rotated in the specified rotation mode, false otherwise
     */
    public boolean isRotation3DTransformModeEnabled(int rotation3DTransformMode) {
        // Every 3D rotation mode, -1 included, first needs the selection to allow 3D rotation
        // (more than one selected point and can3DRotateStructure). Mode 5 also needs
        // can3DRotateGroup.
        if (!isSelectionTransformModeEnabled(2)) {
            return false;
        }
        if (rotation3DTransformMode == 5) {
            return (getEditor().getSelectedPointCount() > 1) && getEditor().can3DRotateGroup();
        }
        return true;
    }

    /**
     * Returns the rotation mode of the 3d rotation.
     *
     * @return the editor's 3D rotation mode (0 to 5), or -1 if it is none of them
     */
    public int getRotation3DTransformMode() {
        if (getEditor().get3DRotationMode() == 0) {
            return 0;
        }
        else if (getEditor().get3DRotationMode() == 1) {
            return 1;
        }
        else if (getEditor().get3DRotationMode() == 2) {
            return 2;
        }
        else if (getEditor().get3DRotationMode() == 3) {
            return 3;
        }
        else if (getEditor().get3DRotationMode() == 4) {
            return 4;
        }
        else if (getEditor().get3DRotationMode() == 5) {
            return 5;
        }
        return -1;
    }


    /**
     * This method sets the 3d rotation mode after checking the availability of the chosen mode
     * with the actual selection.
     *
     * @see #isRotation3DTransformModeEnabled(int)
     *
     * @param selection3DRotationMode the chosen 3d rotation mode (0 to 5), or -1 for none
     */
    public void doSetSelection3DRotationMode(int selection3DRotationMode) {
        // Because the check runs with the mode value itself, passing -1 to turn rotation off is
        // also refused unless 3D rotation is currently possible for the selection.
        if (!isRotation3DTransformModeEnabled(selection3DRotationMode)) {
            return;
        }

        int rotationMode;
        if (selection3DRotationMode == 0) {
            // The message depends on the number of join atoms (0, 1 or 2). Any other count shows
            // nothing, and mode 0 is still set.
            showAxisChooserModeInformation(getEditor().getSelectedStructureJoinAtoms().size());
            rotationMode = 0;
        }
        else if (selection3DRotationMode == 1) {
            rotationMode = 1;
        }
        else if (selection3DRotationMode == 2) {
            rotationMode = 2;
        }
        else if (selection3DRotationMode == 3) {
            rotationMode = 3;
        }
        else if (selection3DRotationMode == 4) {
            rotationMode = 4;
        }
        else if (selection3DRotationMode == 5) {
            // If no axis point can be set, the user picks an option instead. Cancelling the
            // dialog, or having no parent window, gives -1, which switches rotation off.
            int axisMode = getEditor().setRotationAxisPoint();
            if (axisMode == -1)  {
                // no axis point could be set, let the user choose an axis
                rotationMode = showAxisChooserDialog();
            }
            else {
                rotationMode = 5;
            }

        }
        else if (selection3DRotationMode == -1) {
            rotationMode = -1;
        } else {
            return;
        }
        backToSketching(false);
        // Move mode 3 is the value doSetSelectionMove uses for 3D rotation (transform mode 2). A
        // result of -1 falls back to move mode 0 with the flag false.
        getEditor().setMoveMode(rotationMode == -1 ? 0 : 3, rotationMode != -1);
        getEditor().set3DRotationMode(rotationMode, rotationMode != -1);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }


    /**
     * Inverts the selected structure. If the given parameter <code>set</code> is true, the user is asked
     * to click on the center of the inversion, else an automatically chosen point is used.
     *
     * @param set if true select the point on which the inversion occurs, else use an automatically chosen point to perform the
     *            inversion
     */
    public void invertSelection(boolean set) {
        if (set) {
            // The modal message blocks until it is closed, so the user is told to click the center
            // before the edit starts.
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, set);
        sketchCanvas.repaint();
        updateControls();
    }

    private void showAxisChooserModeInformation(int axisSetStatus) {
        if (axisSetStatus == 0) {
            JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!");
        }
        else if (axisSetStatus == 1) {
            JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!");
        }
        else if (axisSetStatus == 2) {
            JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!");
        }
    }

    private int  showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        int[] ids = new int[]{0, 1, 2, 3, 4};
        List optionNames = new ArrayList();

        for (int i = 0; i < ids.length; i++) {
            // add(index, element) on a list that starts empty only works because the ids run
            // 0,1,2,... in order. A gap in ids would throw IndexOutOfBoundsException.
            optionNames.add(ids[i], RESOURCES.getString("rotate.axischooser.optionName." + ids[i]));
        }
        AbstractDialog dialog = null;
        // A parent dialog is preferred over a frame. With neither, nothing is shown and -1 is
        // returned.
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, optionNames, getParentDialog(), title, true);
        }
        else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, optionNames, getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                return ((RadioChooserDialog)dialog).getSelectedIndex();
            }
        }
        return -1;
    }


    /* end of 3D rotation mode handling methods */


    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    private void doSource(boolean name) {
        MolEditor mv = getEditor();
        beginHourglass();
        try {
            editSource(mv.getDocument(), 0, mv.getPainter(), name);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // This is captured before the paste, because afterwards the molecule is no longer
            // empty. Only a paste into an empty editor rescales, so the scale of an existing
            // drawing is kept.
            boolean molWasNull = (getEditor().getMol() == null || getEditor().getMol().isEmpty());
            clipboardOp(0);
            if (molWasNull) {
                // rescale if the pasted structure does not fit the canvas
                Runnable doLater = new Runnable() {
                    public void run() {
                        // With R-groups present this returns before saveScaleToHistory as well, so
                        // no scale entry is recorded for such a paste.
                        if (getEditor().getMol() instanceof RgMoleculeGraphIface
                                && ((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
                            //when a molecule with r-groups was pasted from the clipboard, the bounds should not be recalculated
                            return;
                        }

                        Rectangle rect = getEditor().getPainter().getBoundsFor(getEditor().getDocument(), 28.0);
                        Dimension mollimit = sketchCanvas.getSize();

                        // Either dimension overflowing is enough. For example, 500x200 bounds on a
                        // 400x300 canvas trigger autoScale because the width exceeds.
                        if (rect.width > mollimit.width || rect.height > mollimit.height) {
                            autoScale();
                        }

                        // The scale is recorded whether or not autoScale ran.
                        getEditor().saveScaleToHistory(getScale());
                    }
                };

                // Swing state must be touched on the event dispatch thread. Off that thread the
                // rescale is queued and runs after the hourglass has already ended.
                if (SwingUtilities.isEventDispatchThread()) {
                    doLater.run();
                } else {
                    SwingUtilities.invokeLater(doLater);
                }

            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doAromatize(boolean mode) {
        beginHourglass();
        try {
            if (mode) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }

    @Override
    public void doHydrogenize(boolean mode) {
        beginHourglass();
        try {
            sketchCanvas.hydrogenize(11, mode);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doClean(int dim) {
        cleanActionPerformed(dim, 0);
    }

    public void clean2D() {
        cleanActionPerformed(2, 0);
    }

    public void clean3D() {
        cleanActionPerformed(3, 0);
    }

    @Override
    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }

    @Override
    protected void showConformers(int dim, Molecule mol) {
        try {
            // The module is built reflectively. The argument types must match the constructor
            // signature (int, Molecule, MolPanel, ErrorDisplay) in this order.
            MarvinModule cs = (MarvinModule) MarvinModule.load(
                    "view.swing.ShowConformers",
                    new Class[]{Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class},
                    new Object[]{Integer.valueOf(dim), mol, this, errorDisplay},
                    this
            );
            cs.modfunc(null);
        } catch (ClassNotFoundException e) {
            // Reflection failures are only reported. No conformer window appears and nothing is
            // rethrown.
            errorDisplay.error(e);
        } catch (NoSuchMethodException e) {
            errorDisplay.error(e);
        } catch (InstantiationException e) {
            errorDisplay.error(e);
        } catch (IllegalAccessException e) {
            errorDisplay.error(e);
        } catch (InvocationTargetException e) {
            errorDisplay.error(e);
        }
    }

    @Override
    public void doClean3dSelConf() {
        clean3dSelConf(0, getMol());
    }

    @Override
    public void doResetView() {
        // Set document and painter to default values
        MolEditor mv = sketchCanvas.getEditor();
        MDocument mdoc = mv.getDocument();
        // The selected page is remembered only in multipage mode. Otherwise page stays 0 and is
        // never used.
        int page = 0;
        if (mv.isMultipageEnabled()) {
            page = mdoc.getPageSettings().getSelectedPage();
        }

        MolPainter mpaint = mv.getPainter();
        mpaint.resetMolPainter();
        sketchCanvas.reset();
        // Pending keyboard input is dropped together with the painter and canvas state.
        keyboardInput.clear();
        backToSketching(true);

        mpaint.setBoundsFor(mdoc);

        autoScale();
        // setScale runs after autoScale, so the view always ends at this fixed scale.
        setScale(28.0);
        scrlpos = false;
        setScrollbars();

        if (mv.isMultipageEnabled()) {
            // Fit, restore the page that was selected before the reset, then fit again so the
            // final fit applies to that page.
            fitPage(mdoc.getPageSettings());
            mdoc.getPageSettings().setSelectedPage(page);
            fitPage(mdoc.getPageSettings());
        }
    }

    @Override
    public void doSaveImage() {
        if (showSaveImageFileChooser(3)) {
            sketchCanvas.saveImage();
        }
    }

    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int cnt = doc.getObjectCount();
        MNameTextBox nb = null;
        // The search stops at the first name box, so an existing box is reused rather than
        // duplicated.
        for (int i = 0; i < cnt && nb == null; i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MNameTextBox) {
                nb = (MNameTextBox) obj;
            }
        }
        // A new centered box is created and aligned to the molecule only when the document has
        // none.
        if (nb == null) {
            nb = new MNameTextBox();
            nb.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null, sketchCanvas.getMol(), nb);
            doc.addObject(nb);
        }
        updateNameBox();
        // Historizing after the box is in place makes it part of the undo step.
        getEditor().historize();
        sketchCanvas.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        beginHourglass();
        try {
            String cmd = e.getActionCommand();
            // A null action command is treated as empty so startsWith cannot throw.
            if (cmd == null) {
                cmd = "";
            }

            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            }  else if (e.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    private void openMSpace() throws Exception {
        CallbackIface mspaceFrame = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");

        Window w = getMSpaceViewer(mspaceFrame);
        mspaceFrame.callback("setSketchPanel", this);
        w.setVisible(true);

        // MSpace receives a clone, so later edits in the sketch do not reach the displayed cell.
        Object result = mspaceFrame.callback("addMoleculeToEmptyCell", sketchCanvas.getMol().cloneMolecule());
        // The viewer reports failure by returning an Exception. It is rethrown here, and
        // doOpenMSpace reports it.
        if ((result != null) && (result instanceof Exception)) {
            throw (Exception) result;
        }
    }


    //KeyListener methods
    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }


    @Override
    public void keyReleased(KeyEvent e) {
    }


    /**
     * Package-private, so canvas-side code in this package can discard pending keyboard input.
     */
    void clearKeyin() {
        keyboardInput.clear();
    }

    public void doGenerics() {
        beginHourglass();
            try {
                // If the factory cannot be loaded (null), nothing is shown.
                DialogFactory  dialogFactory = (DialogFactory)MarvinModule.load("sketch.swing.GenericsDialogFactoryImpl", this);
                if (dialogFactory != null) {
                    dialogFactory.setSketchPanel(this);
                    dialogFactory.showDialog();
                }
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
    }
}
