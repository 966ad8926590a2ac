package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener,
    ComponentListener, WindowListener, ChangeListener {
    private SketchCanvas sketchCanvas = null;
    private DockPane dockPane = null;
    private boolean hasmenubar = true;
    private boolean hasStatusBar = false;
    private MolPainter mpainter = null;
    private TemplateHandler templateHandler;
    private JMenuBar currentSketcherMenuBar = null;

    private JScrollBar hscrollbar, vscrollbar;

    private JRootPane rootPane;

    private SketchGUIModule guiModule;

    private SketchMode lastSelectSM;
    private boolean personalizationEnabled = true;
    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private String customizationDirectory;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;
    private String serializedConfigurationURL = null;
    private boolean useComponentActions = false;

    private enum Mode{
        ATOM("atom", true), BOND("bond", true), SELECT("rectangleSelectMode"), LASSO_SELECT("lassoSelectMode"),
        STRUCTURE_SELECT("moleculeSelectMode"), ERASE("eraseMode"), BOLD("boldMode"), CHAIN("insertChain"),
        ELECTRON_FLOW_1("insertElectronFlow"), ELECTRON_FLOW_2("insertElectronFlow2"),
        REACTION_ARROW("reactionArrow0"), RETROSYNTHETIC_ARROW("reactionArrow1"),
        RESONANCE_ARROW("reactionArrow2"), EQUILIBRIUM_ARROW("reactionArrow3"), INCREASE_CHARGE("increaseCharge"),
        DECREASE_CHARGE("decreaseCharge"), ASSIGN_ATOM("Merge3DMapping"),
        SWITCH_RADICAL("radical.radN"), RADICAL_OFF("radical.rad0"), MONOVALENT_RADICAL("radical.rad1"),
        INCREASE_LONE_PAIRS("lonePair.lpN");

        private final String actionID;
        private final boolean partial;

        Mode(String id){
            this(id, false);
        }
        Mode(String actionID, boolean partial){
            this.actionID = actionID;
            this.partial = partial;
        }

        public String getActionID() {
            return actionID;
        }

        private String getID(){
            return name().replace("_", "");
        }

        /**
         * Partial modes (ATOM, BOND) match by prefix so a suffix such as ":6" can follow. "ATOM:6"
         * gives ATOM, but "ASSIGNATOM" does not, because only the start is compared.
         */
        private boolean isValidID(String id){
            return partial ? id.startsWith(getID()) : id.equals(getID());
        }

        /**
         * Case-insensitive lookup: the name is upper-cased and compared with the constant name
         * minus underscores, so "lasso_select" never matches but "lassoselect" gives LASSO_SELECT.
         * The first match in declaration order wins, and unknown or null names give null.
         */
        public static Mode forName(String name){
            if (name == null)
                return null;
            String upperName = name.toUpperCase();
            for (Mode mode: values()) {
                if (mode.isValidID(upperName))
                    return mode;
            }
            return null;
        }
        /**
         * Returns the integer after the first colon, or -1 when there is no colon or it is not a
         * number. "bond:2" gives 2, "atom:6:1" gives 6, and "select" or "atom:x" give -1.
         */
        public static int getFlag(String s){
            String[] array = s.split(":");
            if (array.length == 1){
                return -1;
            }
            try{
                return Integer.parseInt(array[1]);
            }catch (NumberFormatException nfx){
                // ignore
            }
            return -1;
        }
    }



    /**
     * The cell position is captured before and after rescaling. The vertical scroll argument is
     * the cell's shift caused by the new scale, and the horizontal one leaves a 2 px margin.
     */
    private void fitPageWidth(){
        MolEditor sw = getEditor();
        DPoint3 mpos = sw.getSelectedMultipageCell();
        double scale = sw.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * scale);
        DPoint3 newPos = sw.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - 2), (int) Math.ceil(newPos.y - mpos.y ));
    }

    private void fitPageHeight(){
        MolEditor sw = getEditor();
        DPoint3 mpos = sw.getSelectedMultipageCell();
        double scale = sw.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * scale);
        DPoint3 newPos = sw.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - mpos.x), (int) Math.ceil(newPos.y - 2));
    }

    /**
     * The centring offset uses integer division before subtracting from the double position. A
     * canvas 801 wide and a cell 600 wide give (201)/2 = 100, so possx = ceil(mpos.x - 100).
     */
    public void centraliseSelectedPage(PageSettings ps){
        final int pageno = ps.getSelectedPage();
        final MolEditor sw = getEditor();
        Dimension canvdim = sketchCanvas.getSize();

        ps.setSelectedPage(pageno);
        DPoint3 mpos = sw.getSelectedMultipageCell();
        Dimension cd = sw.getMultipageCellBounds();
        int possx = (int) Math.ceil(mpos.x - (canvdim.width - cd.width) / 2);
        int possy = (int) Math.ceil(mpos.y - (canvdim.height - cd.height) / 2);

        scroll(possx, possy);
    }


    /**
     * Zooms so the whole selected page cell fits, using the smaller of the two fit scales. Page
     * number and cell position are read again after rescaling, because the cell moves with the
     * scale.
     */
    private void fitPage(PageSettings ps){
        final int pageno = ps.getSelectedPage();
        final MolEditor sw = getEditor();
        Dimension canvdim = sketchCanvas.getSize();

        double hscale = sw.getHeightFitScale(canvdim);
        double wscale = sw.getWidthFitScale(canvdim);
        double scale = Math.min(hscale, wscale);

        setScale(getScale() * scale);

        ps.setSelectedPage(pageno);
        DPoint3 mpos = sw.getSelectedMultipageCell();
        Dimension cd = sw.getMultipageCellBounds();
        // min() returns one of its arguments, so the exact comparison is reliable. When height
        // limits, the cell is centred horizontally with a 2 px top margin; otherwise it is centred
        // vertically with a 2 px left margin. A tie takes the height branch.
        if(scale==hscale){
            int possx = (int) Math.ceil(mpos.x - (canvdim.width - cd.width) / 2);
            scroll(possx, (int) Math.ceil(mpos.y - 2));
        } else{
            int possy = (int) Math.ceil(mpos.y - (canvdim.height - cd.height) / 2);
            scroll((int) Math.ceil(mpos.x - 2), possy);
        }

    }


    /**
     * Clamped at page 0, so going back from the first page stays there.
     */
    private void previousPage(PageSettings ps){
        int pageno = ps.getSelectedPage();
        if (pageno - 1 >= 0){
            ps.setSelectedPage(pageno - 1);
        } else {
            ps.setSelectedPage(0);
        }

        updatePage(ps);
    }


    /**
     * Clamped at the last index, columns*rows-1. A 2x3 grid stops at index 5.
     */
    private void nextPage(PageSettings ps){
        int pageno = ps.getSelectedPage();
        if (pageno + 1 <= ps.getColumnCount() * ps.getRowCount() - 1){
            ps.setSelectedPage(pageno + 1);
        } else {
            ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        }

        updatePage(ps);
    }

    private void firstPage(PageSettings ps){
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps){
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps){
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        if(hasStatusBar) getStatusBar().update();
    }

    /**
     * The field holds a 1-based number, and the stored page is 0-based. Unparsable text leaves 0,
     * which takes the error path. The view is re-centred on the current page either way.
     */
    public void doGoToPage(){
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int pageno = 0;
        try{
            pageno = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        }catch (NumberFormatException nfx){}

        if (pageno <= 0 || pageno > ps.getColumnCount()*ps.getRowCount()){
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }else{
            ps.setSelectedPage(pageno - 1);
        }
        updatePage(ps);
    }

    public void doAddMulticenter(){
        final MolEditor sw = getEditor();
        if(sw != null) sw.createMulticenter();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
        fireChangeEvent();
    }

    public void doCreateMarkush(){
        final MolEditor sw = getEditor();
        if(sw != null) sw.addMarkushBond();
        sketchCanvas.repaint();
    }

    public void updatePagesMenu(){
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    /**
     * The hourglass ends before the "print" callback, so the cursor is restored before printing
     * starts.
     */
    public void startPrint(){
        CallbackIface print = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        if (print != null){
            print.callback("setAtomSize", getUserSettings().getAtomSize());
            print.callback("setBondSpacing",  new Double(getBondSpacing()));
            print.callback("setDispopts", new Integer(painterCommon.getDispopts()));
            print.callback("setDocument", getEditor().getDocument());
            endHourglass();
            print.callback("print", this);
        }
    }

    /**
     * The painter's fitFragment changes its own scale, so the panel scale is multiplied by new/old
     * painter scale to stay in step. Old 1.0, new 2.0 and panel 0.5 give a panel scale of 1.0. An
     * empty selection returns with nothing changed.
     */
    public void fitFragment(boolean useSelection, MoleculeGraph [] fragments, int align){
        final MolEditor sw = getEditor();
        final double oldScale = sw.getPainter().getScale();
        final Dimension canvasDim = sketchCanvas.getSize();
        Rectangle rect = null;
        if (useSelection){
            final MoleculeGraph [] mol = {sw.getSelectionMolecule()};
            if (mol[0].isEmpty()){ return; }
            rect = sw.getPainter().fitFragment(true, mol, align, canvasDim);
            setScale(sw.getPainter().getScale() / oldScale * getScale());
        }else{
            rect = sw.getPainter().fitFragment(false, fragments, align, canvasDim);
            setScale(sw.getPainter().getScale() / oldScale * getScale());
        }
        scroll(rect.x, rect.y);
    }

    public SketchMode createSM(final Molecule mol){
        SketchMode sm = getEditor().createSM(mol, true, this);
        setSketchMode(sm, false, false, false, true);
        return sm;
    }

    /**
     * The background goes to the 2D or 3D setting according to the current clean dimension.
     */
    public void setGlobalGUIProperties(final MPropertyContainer globalGUIProp){
        super.setGlobalGUIProperties(globalGUIProp);
        if (globalGUIProperties != null){
            if (getCleanDim() == 2){
                userSettings.setSketchMolbg2d(getMolbg());
            }else{
                userSettings.setSketchMolbg3d(getMolbg());
            }
        }
    }

    boolean hasMenuBar(){
        return hasmenubar;
    }

    /**
     * Returns null when the panel has no menu bar, even if one was built.
     */
    public JMenuBar getCurrentMenuBar(){
        return hasmenubar ? currentSketcherMenuBar : null;
    }

    public void updateStatusBar(){
        getStatusBar().update();
    }



    /**
     * Disabling a Swing container does not disable its children, so each menu is disabled as well.
     */
    private void setCurrentMenubarEnabled(boolean enabled){
        if(currentSketcherMenuBar==null) return;
        currentSketcherMenuBar.setEnabled(enabled);
        for(int i=0; i < currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        sketchCanvas.setEnabled(enabled);
        if (hscrollbar != null){
            hscrollbar.setEnabled(enabled);
        }
        if (vscrollbar != null){
            vscrollbar.setEnabled(enabled);
        }
        setCurrentMenubarEnabled(enabled);

        // enable / disable toolbars //
        String[] toolBars = dockPane.getToolBarNames();
        for (int i=0; i<toolBars.length; i++){
            guiModule.getToolBarController(toolBars[i]).setEnabled(enabled);
        }

        templateHandler.setEnabled(enabled);

        if(hasStatusBar) getStatusBar().setEnabled(enabled);
    }

    /**
     * Preferred width = canvas width / (scale / 1.54). Width 770 at scale 3.08 gives 385.
     */
    private void updateNameBox(){
        final MDocument doc = getMol().getDocument();
        if (doc != null){
            for (int i = doc.getObjectCount() - 1; i >= 0; i--){
                if (doc.getObject(i) instanceof MNameTextBox){
                    ((MNameTextBox)doc.getObject(i)).setPreferredWidth(sketchCanvas.getWidth() / (getEditor().getPainter().getScale() / 1.54));
                }
            }
        }
    }

    /**
     * The molecule is moved to the pointer before the mode is created. If no button takes the
     * mode, it is set on the canvas directly.
     */
    public void useRecent(final Molecule mol){
        mol.moveTo(getEditor().getPointerPos());
        final MolEditor sw = getEditor();
        final SketchMode sm = sw.createSM(mol, false, this);
        if (!pressButton(sm, false)){
            getCanvas().setSketchMode(sm, false);
        }
        requestFocusInWindow();
    }

    /**
     * Falls back to a rectangle selection mode, created once on first use.
     */
    private SketchMode getLastSelectSM() {
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }

    public void useDefaultSelectionMode() {
        sketchCanvas.setSketchMode(getLastSelectSM(), true);
    }

    /**
     * @return an instance of RectangleSelectSM
     */
    private RectangleSelectSM createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor());
    }

    /**
     * The property is set before the super call so that the call already sees this panel as a
     * sketcher.
     */
    public void setMClipboardMol(MDocument mol, MolPainter painter, String title) throws SecurityException{
        userSettings.setProperty("isSketcher", "true", false);
        super.setMClipboardMol(mol, painter, title);
    }


    public void showCustomizeDialog(){
        showConfigurationDialog("showCustomizeDialog");
    }

    /**
     * The arrow of a reaction gets no popup; null is returned instead. Otherwise the popup kind
     * follows the pointed object, with "edit" for anything else or nothing.
     */
    JPopupMenu showPopup(MouseEvent me){
        final MolEditor sw = getEditor();
        final PointedObject ge = sw.getObjectForPopup();
        if(ge instanceof MObjectPO){
            if(isReactionArrow(((MObjectPO)ge).getMObject())) return null;
        }

        String ps = null;

        if (ge instanceof MObjectPO){ps = "object";}
        else if (ge instanceof AtomPO){ps = "atom";}
        else if (ge instanceof BondPO){ps = "bond";}
        else{ps = "edit";}

        return guiModule.showPopup(ps, me);
    }

    /**
     * An R-group molecule is unwrapped to its root first, so a reaction inside an R-group
     * structure is also checked.
     */
    private boolean isReactionArrow(MObject o){
        Molecule mol = getEditor().getMol();
        if(mol instanceof RgMolecule){
            mol = ((RgMolecule)mol).getRoot();
        }
        if(mol instanceof RxnMolecule){
            if((o instanceof MPolyline)&&(o==((RxnMolecule)mol).getItsArrow()))
                return true;
        }
        return false;
    }


    /**
     * The stored flag already includes read and write permission. The getter also requires that no
     * configuration, shortcut or serialized configuration URL is set.
     */
    public void setPersonalizationEnbaled(boolean personalizationEnabled) {

        boolean oldPE = isPersonalizationEnabled();
        this.personalizationEnabled = personalizationEnabled && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldPE, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        return this.personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null &&
                configurationURL == null && serializedConfigurationURL == null ;
    }

    /**
     * Personalisation is never written while component actions are in use.
     */
    private boolean isPersonalizationSaveEnabled(){
        return isPersonalizationEnabled() && !useComponentActions;
    }

    /**
     * Runs only once per loaded configuration. When personalisation is off, the explicit URLs are
     * loaded only if at least one is given. I/O errors are reported, not thrown.
     */
    private void loadPersonalization(){
        if (getGUIModule().isConfigurationLoaded()){
            return;
        }
        try{
            if (isPersonalizationEnabled()){
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            }else{
                if(configurationURL != null || shortcutURL != null){
                    guiModule.loadPersonalisation(this.configurationURL, this.shortcutURL);
                }
            }
        }catch(IOException ioEx){
            getErrorDisplay().error("Missing or invalid configuration file!", ioEx);
        }
    }

    private Object saveLock = new Object();
    private boolean menuChanged;

    private void markMenuDirty(){
        synchronized(saveLock){
            menuChanged = true;
        }
    }

    /**
     * The dirty flag is tested and cleared under the lock, so concurrent calls write once. It is
     * cleared before writing, so a failed write is not retried until the menu is marked dirty
     * again.
     */
    private void savePersonalisation(){
        if (!isPersonalizationSaveEnabled()){
            return;
        }

        synchronized(saveLock){
            if (!menuChanged){
                return;
            }

            try{
                menuChanged = false;
                guiModule.writePersonalisation();
            }catch(IOException ioEx){
                getErrorDisplay().error("Error saving personalisation!", ioEx);
            }
        }
    }

    /**
     * Lazily created under the instance lock. ConfigurationException becomes unchecked. Registry
     * changes update the menu bar later on the event thread, and only when a menu bar is used.
     */
    public synchronized GUIModule getGUIModule(){
        if (guiModule == null){
            try{
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
            }catch(ConfigurationException ex){
                throw new RuntimeException("Error loading GUI configuration!", ex);
            }
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener(){

                public void propertyChange(PropertyChangeEvent ev){
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            if(hasmenubar){
                                currentSketcherMenuBar = guiModule.getMenuBar();
                                fireMenuBarChanged(guiModule.getMenuBar());
                            }
                        }
                    });
                }
            });
            updateModuleActionMap();
        }
        return guiModule;
    }

    /**
     * Does nothing until both the module and root pane exist. Without component actions the module
     * gets a null action map.
     */
    private void updateModuleActionMap(){
        if (guiModule == null || rootPane == null){
            return;
        }

        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }

    public void groupReactionFrags(int dir){
        getEditor().edit(15, dir);
        sketchCanvas.reset();
    }

    public void groupReactionSplit(int dir){
        getEditor().edit(23, dir);
        sketchCanvas.reset();
    }

    public void changeFocus2Canvas(){
        sketchCanvas.requestFocusInWindow();
    }

    public boolean isFocusOnCanvas(){
        return sketchCanvas.isFocusOwner();
    }

    /**
     * The dock change listener is detached while the dialog runs and re-attached in finally. The
     * menu is always marked dirty afterwards, so any dialog use triggers a save when saving is
     * allowed.
     */
    private void showConfigurationDialog(String method){
        beginHourglass();
        try{
            CallbackIface dialog = (CallbackIface)MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);

            if (dialog == null){
                return;
            }

            if (isPersonalizationEnabled()){
                getDockHandler().removeChangeListener(this);
            }

            dialog.callback("setComponent", this);
            dialog.callback("setModule", getGUIModule());
            dialog.callback(method, null);
            markMenuDirty();
            savePersonalisation();
        }catch(SecurityException ex){
            getErrorDisplay().firewallError(ex, null);
        }finally{
            if (isPersonalizationEnabled()){
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }

    public void showGUIConfigurationDialog(){
        showConfigurationDialog("showGUIConfigurationDialog");
    }

    public boolean isCloseEnabled(){
        return closeEnabled;
    }

    public void setCloseEnabled(boolean value){
        boolean old = closeEnabled;
        closeEnabled = value;
        firePropertyChange("closeEnabled", old, value);
    }

    public boolean isTransferButtonVisible(){
        return transferButtonVisible;
    }

    public void setTransferButtonVisible(boolean transferSketchButtonVisible){
        boolean old = this.isTransferButtonVisible();
        this.transferButtonVisible = transferSketchButtonVisible;
        firePropertyChange("transferButtonVisible", old, isTransferButtonVisible());
    }


    public void doLicenses(){
        JDialog dialog = LicenseManagerGUI.createDialog(this);
        dialog.setVisible(true);
        LicenseManagerGUI.doLicenseCheck(dialog);
    }








    public void updateBounds() {
        mpainter.setBoundsFor(getEditor().getMol(), false, false);
    }

     public void setAutoCheckStructure(boolean value) {
        userSettings.setAutoCheckStructure(value);
    }

    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }

    /**
     * Created once, from the GUI module held at the time of the first call.
     */
    private synchronized AloeDockHandler getDockHandler(){
        if (dockHandler == null){
            dockHandler = new AloeDockHandler(null,
                    dockPane,
                    guiModule,
                    hasmenubar);
        }
        return dockHandler;
    }

    /**
     * The main molecule graph must implement RgMoleculeGraphIface. Only its root is fitted, with
     * alignment 0.
     */
    public MoleculeGraph zoomToScaffold(){
        MDocument doc = getEditor().getDocument();
        Molecule m = doc==null ? null : (Molecule)doc.getMainMoleculeGraph();
        RgMoleculeGraphIface rmol = (RgMoleculeGraphIface)m;
        MoleculeGraph gmol = rmol.getRootG();
        fitFragment(false, new MoleculeGraph[]{gmol}, 0);
        return gmol;
    }


    public int getHScrollBarPos(){
        return hscrollbar.getValue();
    }


    public int getVScrollBarPos(){
        return vscrollbar.getValue();
    }


}
