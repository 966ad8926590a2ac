package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener,AdjustmentListener,ComponentListener,
  WindowListener,ChangeListener
{
  private boolean hasStatusBar = false;
  private JFrame mframe = null;
  private MolButton mbutton = null;
  private MolPainter mpainter = null;

    private SketchCanvas sketchCanvas = null;
  private AbbrevGroupCollection abbrevGroups = null;
  private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
  private boolean scrlpos;
  private double sketchScale = 0;
  private int mvindex;
  private transient DnD sketchDnD = null ;
  private String molLoaderFinishedJs = null;
  private MoleculeProvider moleculeProvider;
  private boolean showTransferDialog;
  private boolean isValenceCheckEnabledParameter = true;
  private boolean transferSelection = true;


/**
 * @return true: detached from parent
 */
public boolean getWinmode()
{
    // With its own frame, the panel counts as detached exactly while it is the frame's content
    // pane. Without a frame, it counts as detached whenever it is not in an applet.
    if (mframe != null) {
        return mframe.getContentPane() == this;
    } else {
        return applet == null;
    }
}

public void setWinmode(boolean w)
{
  setWinmode(w, false);
}

/**
 * Runs under the panel lock. The old mode is read before anything changes so the "winmode" event
 * carries the previous value. The transfer to the molecule provider runs last, after the window
 * state and autoscale are settled.
 */
private void setWinmode(boolean w, boolean forceTransfer) {
    synchronized (getMolPanelLock()) {
        Boolean oldwinmode;

        if (mframe != null) {
            oldwinmode = new Boolean(mframe.getContentPane() == this);
        } else {
            oldwinmode = new Boolean(applet == null);
        }

        // The detached flag is changed only inside an applet or for a sketch with a valid index.
        if (applet != null || mvindex >= 0) {
            setDetached(w);
        }

        if (w) {
            if (applet != null) {
                setButtonmode(true);
                makeMyFrame();
                if (mbutton != null) {
                    mbutton.setSelected(true);
                }
                applet.validate();
                setScrollbars();
            }
            setCloseEnabled(true);
        } else {
            setPeriodicSystemVisible(false);
            if (applet != null) {
                // The current canvas size is stored as its preferred size before the frame is
                // left.
                sketchCanvas.setPrefsize(sketchCanvas.getSize());
                if (mbutton != null) {
                    mbutton.setSelected(false);
                }
            }
            // A sketch with an index is stopped and reported to the parent panel with its
            // document, index and changed flag. Only a sketch without an index hides its own
            // frame.
            if (mvindex >= 0) {
                startstop(true);
                assert moleculeProvider != null;
                getParentMolPanel().callback("removeSketch", new Object[]{
                        sketchCanvas.getMol().getDocument(),
                        new Integer(mvindex),
                        new Boolean(sketchCanvas.getEditor().hasChanged()),
                });
            } else if (mframe != null) {
                hideWindow(mframe);
            }
            // Closing stays enabled only outside an applet.
            setCloseEnabled(applet == null);
        }

        changeListeners.firePropertyChange("winmode", oldwinmode, new Boolean(w));

        if (autoScale) {
            autoScale();
        }

        transfer(forceTransfer);
    }
}

/**
 * Does nothing without a molecule provider. A cancelled transfer still calls the provider, with a
 * null molecule and no overwrite. A sent sketch overwrites the selection when it was edited or
 * when transferSelection is set.
 */
private void transfer(boolean forceTransfer) {
    if (moleculeProvider != null) {
        if (forceTransfer || !isTransferCanceled()) {
            if (!transferSelection) {
                getEditor().unselect();
            }
            boolean hasChanged = sketchCanvas.getEditor().hasChanged();
            boolean overWriteSelection = hasChanged || transferSelection;
            moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), overWriteSelection);
        } else {
            moleculeProvider.setMolecule(mvindex, null, false);
        }
    }
}

/**
 * Asks for confirmation only when the transfer dialog is enabled and the editor has unsaved
 * changes. An unchanged sketch is never cancelled. The transfer is cancelled only when the dialog
 * returns button 1.
 */
private boolean isTransferCanceled() {
    boolean result = false;
    if (showTransferDialog) {
        if (sketchCanvas.getEditor().hasChanged()) {
            result = true;
            int button = showConfirmTransferDialog();
            if (button != 1) {
                result = false;
            }
        }
        // if hasn't changed then leave it false
    }
    return result;
}

/**
 * A list of arguments for the load/save dialog.
 * @param filename preselected file name, null means none
 * @param format the format
 * @param browseMode the browse mode
 * @param mol included only if browseMode starts with "save"
 */
public Object[] getLoadSaveArgs(File filename, String format, String browseMode, Molecule mol) {
    // browseMode must not be null. The molecule is included only for modes starting with "save";
    // otherwise that slot is null.
    Object[] result = new Object[] {filename, format, browseMode, browseMode.startsWith("save")?mol:null};
    return result;
}

/**
 * isSecondRun is read before the super call. Only a super result of true is passed on. A first run
 * returns false without clearing the loader, and so do ids in [196608, 262144).
 */
public boolean molLoaderFinished(MolLoader loader) {
  boolean performLast = loader.isSecondRun();
  if(super.molLoaderFinished(loader))return true;
  if(!performLast)return false;
  long id = loader.getId();
  // abbreviated group loader ids
  if(     id >= 196608L &&
          id <  262144L)return false; 
  
  boolean setMolButtonAndHistory = false;
  Molecule[] mols = loader.getMols();

  // abbreviations loader id
  if(id == 66048L){
      String agString = loader.getAbbrevGroups();
      if(agString != null){
          this.abbrevGroups = new AbbrevGroupCollection(agString);
          initAbbrevGroups();
          initUserTemplates();
      }
  } else {
      molLoaded(mols, id);
      setMolButtonAndHistory = true;
  }
  loader.clear();

  //if there is a molLoaderFinishedJs, then it is executed after a molecule was loaded
  if(setMolButtonAndHistory && applet != null){
      final String action = molLoaderFinishedJs;
      if(molLoaderFinishedJs != null){
          new Thread(){
          public void run(){
              js(action);}
          }.start();
      }
  }
  return false;
}

public Object callback(String cmd, Object arg){
    // Commands handled by the superclass take precedence here; a non-null result from it is
    // returned unchanged.
    Object rv = super.callback(cmd, arg);
    if(rv != null)return rv;
    if(cmd.equals("setFileFromLoadSave")){
        synchronized(getMolPanelLock()){
            Molecule mol = (Molecule)((CallbackIface)arg).callback("getMol", null);
            if(mol != null)molLoaded(new Molecule[]{mol}, 0L);
        }
        return null;
    } else if(cmd.equals("savePerformed")){
        isSavedBeforeExit = true;
        getEditor().savePerformed();
        if(hasStatusBar)getStatusBar().update();
        return null;
    } else if(cmd.equals("getMol")){
        Molecule mol = getMol().cloneMoleculeWithDocument();
        mol.setGUIContracted(false);
        return mol;
    } else if(cmd.equals("getSketchPanel")){
        return this;
    } else if(cmd.equals("keyBufferCleared")){
        repaint();
        return null;
    }
    return null;
}

/**
 * The index must be in 0..127, the size of usrAbbrevGroups. A later call with the same index
 * replaces the earlier collection.
 */
public void setUsrAbbrevGroups(int index, Molecule[] mols){
    AbbrevGroupCollection ag = new AbbrevGroupCollection(mols);
    usrAbbrevGroups[index] = ag;
    initAbbrevGroups();
}

  /**
   * Returns at once while the panel has no child components. Every non-null molecule gets its
   * unset palette entries filled, but only the first one is shown.
   */
  public void molLoaded(Molecule[] mols, long id) {
      if(getComponentCount() == 0)
          return;
      Molecule mol = mols != null && mols.length > 0 ? mols[0] : null; 
      super.molLoaded(mols, id);
      //Atomsets and bondsets may be set with a color, if it's not set then it is set as the background.
      for(int i = 0; mols != null && i < mols.length; i++){
          Molecule m = mols[i];
          if(m == null)continue;
          MolPainter p = getCanvas().getPainter();
          Color bg = p != null ? p.getBackground() : getMolbg();
          painterCommon.fillUnsetSetPaletteInDoc(m, bg);
      }
      // Id 0 shows the molecule. For an R-group molecule with at least one group, the view is
      // zoomed to the scaffold at scale 28 (magnification 1). History is then restarted with a
      // single zoom entry holding the root graph.
      if(id == 0L){
          setMol(mol, true);
          if(    (mol instanceof RgMoleculeGraphIface) &&
                 ((RgMoleculeGraphIface)mol).getRgroupCount() > 0){
              zoomToScaffold();
              setScale(28.0);
              setScrollbars(true, false);
              getEditor().unhistorize();
              getEditor().historizeAfterZoom(false, new MoleculeGraph[]{((RgMoleculeGraphIface)mol).getRootG()});
          }
      }
      else if(id == 131072L){
          setSketchMode(getEditor().createSM(mol, true, this), false, false, false, true);
      }
      else if(id == 131073L){
          setSketchMode(getEditor().createSM(mol, true, this), true, false, false, true);
      }
      // Runs after the molecule has been replaced, so the valence-check parameter also holds for
      // the newly shown molecule.
      if(getMol() != null && !isValenceCheckEnabledParameter)getMol().setValenceCheckEnabled(false);
  }

  public void updateMol(int index, Molecule mol){
      setMol(mol, false);
  }

public void makeMyFrame()
{
  // The frame is created once and reused by later calls.
  if(mframe == null){
      mframe=new JFrame();
      mframe.setTitle("MarvinSketch");
      mframe.getContentPane().setLayout(new GridLayout(1,1));
      mframe.addWindowListener(this);
      getDockHandler().setRootPane(mframe.getRootPane());
  }

  setDetached(true);
  
  // Read before the content pane changes so the event reports both the old and new mode.
  boolean oldWinmode = getWinmode();
  mframe.setContentPane(this);
  if(changeListeners != null)changeListeners.firePropertyChange("winmode", oldWinmode, getWinmode());

  mframe.pack();

  //setcursor
  initCursor();
  
  showWindow(mframe);
}

  public void propertyChange(PropertyChangeEvent event){
      super.propertyChange(event);
      String propname = event.getPropertyName();
      Object newval = event.getNewValue();
      Object source = event.getSource();
      Component comp = source instanceof Component ? (Component)source : null;
      if(propname.equals("ancestor")){//set mbutton size
          Container parent = comp.getParent();
          if(parent == null)return;
          if(comp == mbutton){
              synchronized(getMolPanelLock()){
                  Dimension dim = parent.getSize();
                  mbutton.setReqSize(dim);
                  mbuttonfit();
                  parent.validate();
              }
          }
      } else if (propname.equals("chiralitySupport")) {
          int rsMode = -1;
          // Scans RS_OPTIONS from last to first and stops at the first match; the matching index
          // becomes the mode. A value matching no option is parsed as an integer, and a
          // non-numeric value is ignored.
          for (int i = RS_OPTIONS.length - 1; i >= 0 && rsMode == -1; i--) {
              if (RS_OPTIONS[i].equals(newval)) {
                  rsMode = i;
              }
          }
          if (rsMode == -1) {
              try {
                  rsMode = new Integer(newval.toString());
              } catch (NumberFormatException e) {
                  return;
              }
          }          
          sketchCanvas.getEditor().setChiralitySupport(rsMode);
          MolPainter pnt = this.mpainter;
          if( pnt != null ) {
              pnt.getCommon().setChiralitySupport(rsMode);
             }          
      } else if (propname.equals("terminalBondDeletionStyle")) {
          // Only the exact value "withAtom" turns on deletion of terminal atoms; any other value
          // turns it off.
          getEditor().setDeleteRemovesTerminalAtoms(newval.equals("withAtom"));
      }
}

//ComponentListener implementation
  public void componentResized(ComponentEvent evt){
    if(evt.getSource() == sketchCanvas){
      // The name box is refreshed only while a molecule is shown.
      if (sketchCanvas.getMol() != null) {
        updateNameBox();
      }
      setScrollbars(true);
    }
  }

  public void componentShown(ComponentEvent evt){
    if(evt.getSource() == sketchCanvas){
      setScrollbars(true);
    }
  }


  public void componentHidden(ComponentEvent evt){
  }
  public void componentMoved(ComponentEvent evt) {
  }

//getters and setters//

  public MolButton getMButton() {
    return mbutton;
  }

  public int getMVIndex(){
    return mvindex;
  }

  /**
   * A molecule with a document supplies its main molecule via cloneMainMolecule; one without a
   * document uses cloneMolecule. Null becomes an empty Molecule.
   */
  public void setMol(Molecule mol, boolean setButtons){
      Molecule mol2;
      if(mol != null){
          MDocument doc = mol.getDocument();
          mol2 = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
      } else mol2 = new Molecule();
      if(mol2 != null && !isValenceCheckEnabledParameter)mol2.setValenceCheckEnabled(false);
      final Molecule m = mol2;
      // The canvas is updated only on the event dispatch thread. From any other thread the update
      // is queued, so this method returns before the canvas changes.
      if(SwingUtilities.isEventDispatchThread())
          setMolInAwtThread(m);
      else {
          SwingUtilities.invokeLater(new Runnable(){
              public void run(){
                  setMolInAwtThread(m);
              }
          });
      }
  }

  /**
   * The clean dimension is set before the canvas gets the molecule, so background and rendering
   * defaults for that dimension apply first. In multipage mode the view returns to the first page.
   */
  private void setMolInAwtThread(Molecule mol){
      scrlpos = false;
      setCleanDim(mol.getDim());
      sketchCanvas.setMol(mol);
      updateControls();
      mbuttonfit();
      if (getAutoScale()) {
          autoScale();
      }
      MolEditor pag = getEditor();
      if(pag != null && pag.isMultipageEnabled()){
              pag.getDocument().getPageSettings().setSelectedPage(0);
              fitPage(pag.getDocument().getPageSettings());
      }
  }

  public void setMol(String name, String format) {
    // A null or blank name loads nothing and shows an empty molecule through molLoaded.
    if(name == null || name.trim().length() == 0){
          molLoaded(null, 0L);
    } else {
        startLoader(name, format, 0L, false);
    }
  }

  public void setMol(File f, String format) {
        openMolfile(f, format);
  }

  public Molecule getMol () {
    return sketchCanvas.getMol();
  }

    /**
     * A no-op when the dimension is unchanged. The current background and rendering are saved as
     * defaults for the old dimension, then the defaults of the new one are loaded.
     */
    public void setCleanDim(int dim){
        int oldDim = getCleanDim();
        if(dim != oldDim){
            super.setCleanDim(dim);
            setDefaultMolbg(getMolbg(), oldDim);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), oldDim);
            setRendering(getDefaultRendering(dim));
            if(hasStatusBar) getStatusBar().setDim(dim);
        }
    }

    /**
     * Only index 0 exists, matching getMolCount.
     */
    public MDocument getDocument(int idx){
        if(idx == 0) return sketchCanvas.getMol().getDocument();
        return null;
    }
    
    public void repaintMolComponent(int idx){
        if(idx == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }
    
    public int getMolCount(){
        return 1;
    }

  public Molecule getPiece() {
    return sketchCanvas.getPiece();
  }

  public Object getObjectAtPointer(){
      return sketchCanvas.getEditor().getObjectAtPointer();
  }

public void setDispopts(int opts, boolean calchl, boolean editor) {
  super.setDispopts(opts, calchl, editor);
  painterCommon.setDispopts(opts);
  if (mpainter != null) {
    MolPainterCommon common = mpainter.getCommon();
    if(common != null) common.setDispopts(opts);
  }
  mbuttonfit();
  if (sketchCanvas != null) {
    sketchCanvas.repaint();
  }
}

    public void setColorScheme(String s) {
        super.setColorScheme(s);
        userSettings.setSketchColorScheme(s);
    }

  public void setAutoScale(boolean scale1) {
    synchronized (getMolPanelLock()) {
      super.setAutoScale(scale1);

      if (scale1) {
        autoScale();
      }
    }
  }

  public void setAtomsize(double size){
      synchronized(getMolPanelLock()){
          super.setAtomsize(size);
          sketchCanvas.setAtomAndBondSizes(size, getBondSpacing());
          setScrollbars();
      }
  }

  public void setBondSpacing(double spacing){
      synchronized(getMolPanelLock()){
          super.setBondSpacing( spacing);
          sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), spacing);
          setScrollbars();
      }
  }
  
  public void setAtomFont(Font baseFont){
      synchronized(getMolPanelLock()){
          super.setAtomFont(baseFont);
          if(mpainter != null){
              mpainter.getCommon().setBaseFont(baseFont);
              mpainter.resetFonts();
          }
          MolEditor pag = getEditor();
          pag.getPainter().resetFonts();
      }
  }

  public double getScale() {
    return sketchScale;
  }

  public void setScale(double scale) {
    Double oldmagn = new Double(sketchScale);
    sketchScale = scale;
    changeProperty("scale", String.valueOf(scale));
    changeListeners.firePropertyChange("scale", oldmagn, new Double(scale));
    // The scale is also stored under "imageScale" in user settings.
    userSettings.setProperty("imageScale", String.valueOf(scale), false);
  }

  public void setMagnification(double magn) {
        // Scale is magnification times 28; for example, 1.5 gives 42. An unchanged scale causes no
        // update.
        double scale = magn * 28.0;

    if (scale != getScale()) {
      setScale(scale);
      scrlpos = false;
      setScrollbars();
    }
  }

  public double getStickdst() {
    return sketchCanvas.getEditor().getStickdst();
  }

  public void setStickdst(double value) {
    MolEditor pag = sketchCanvas.getEditor();
    Double olddouble = new Double(pag.getStickdst());
    // 13: stick distance attribute
    pag.edit(13,value);
    changeProperty("stickdst", String.valueOf(value));
    changeListeners.firePropertyChange("stickdst", olddouble, new Double(value));
    sketchCanvas.repaint();
  }

  public double getMergedst() {
        synchronized(getMolPanelLock()){
            return sketchCanvas.getEditor().getMergedst();
        }
  }

  public void setMergedst(double value) {
        synchronized(getMolPanelLock()){
            MolEditor pag = sketchCanvas.getEditor();
            Double olddouble = new Double(pag.getMergedst());
            // 12: merge distance attribute
            pag.edit(12, value);
            changeProperty("mergedst", String.valueOf(value));
            changeListeners.firePropertyChange("mergedst", olddouble, new Double(value));
            sketchCanvas.repaint();
        }
  }

  public int getUndo() {
    return sketchCanvas.getEditor().getUndo();
  }

  public void setUndo(int value) {
        synchronized(getMolPanelLock()){
            MolEditor pag = sketchCanvas.getEditor();
            Integer oldint = new Integer(pag.getUndo());
            pag.setUndo(value);
            sketchCanvas.getEditor().setUndo(value);
            changeProperty("undo", String.valueOf(value));
            changeListeners.firePropertyChange("undo", oldint, new Integer(value));
            updateControls();
        }
  }

 public void clearHistory() {
        synchronized(getMolPanelLock()){
            sketchCanvas.getEditor().clearHistory();
        }
 }

  public void setHistory(History h) {
        synchronized(getMolPanelLock()){
            sketchCanvas.getEditor().setHistory(h);
        }
  }

  public History getHistory() {
            synchronized(getMolPanelLock()){
                return sketchCanvas.getEditor().getHistory();
            }
        }

  public void setValenceErrorVisible(boolean visible) {
        synchronized(getMolPanelLock()){
            painterCommon.setValenceErrorVisible(visible);
            super.setValenceErrorVisible(visible);
        }
  }

  public void setMarvinViewVisible(boolean mcover) {
      beginHourglass();
      try{
          setMarvinViewVisible(mcover, getEditor().getDocument(), null, null);
      }
      catch(SecurityException ex){
          getErrorDisplay().firewallError(ex,  null);
      } finally{
          endHourglass();
      }
  }

  public void setBondDraggedAlong(boolean flag) {
      synchronized(getMolPanelLock()){
          sketchCanvas.getEditor().setBondDraggedAlong(flag);
          super.setBondDraggedAlong(flag);
      }
  }


  public boolean getReactionSupport() {
    return getEditor().isReactionSupported();
  }

  public void setReactionSupport(boolean value) {
    synchronized (getMolPanelLock()) {
      MolEditor pag = getEditor();
      boolean oldvalue = pag.isReactionSupported();
      Boolean oldbool = new Boolean(oldvalue);

      // The event fires only when the value actually changes.
      if (oldvalue != value) {
        Boolean bool = new Boolean(value);
        pag.setReactionSupported(value);
        changeListeners.firePropertyChange("reactionSupport", oldbool, bool);
      }
    }
  }

  public void setDebug(int level) {
    super.setDebug(level);
    DnD dnd = sketchDnD;
    if(dnd != null)dnd.setDebug(level);
  }

  public void setBackground(Color color) {
    synchronized (getMolPanelLock()) {
      super.setBackground(color);
      setBackgroundRecursively(this, color);
    }
  }

    public Color getMolbg() {
        return (getEditor().getPainter() == null) ?
            super.getBackground() : getEditor().getPainter().getBackground();
    } 

    /**
     * The painter and the panel both get the color, so getMolbg returns it either way.
     */
    public void setMolbg(Color color) {
        if(getEditor().getPainter() != null)
            getEditor().getPainter().setBackground(color);
        super.setBackground(color);
    }

    protected void setMarvinCursor(Cursor cursor) {
        if (this.sketchCanvas != null) {
            this.sketchCanvas.setCursor(cursor);
        }
    }

    public void setAtomSetColor(int index, Color color) {
        MDocument doc = getMol().getDocument();
        if(doc != null) {
            if (color == null) { // set this as background (color mode 2)
                doc.setAtomSetColorMode(index, 2);
            } else {
                doc.setAtomSetRGB(index, color.getRGB());
            }
        }
        super.setAtomSetColor(index, color);
    }

    public void setBondSetColor(int index, Color color) {
        MDocument doc = getMol().getDocument();
        if(doc != null) {
            if (color == null) { // set this as background (color mode 2)
                doc.setBondSetColorMode(index, 2);
            } else {
                doc.setBondSetRGB(index, color.getRGB());
            }
        }
        super.setBondSetColor(index, color);
    }

    /**
     * Components are visited from last to first. Any SketchCanvas keeps its own background, but
     * its children are still visited when it is a Container.
     */
    private static void setBackgroundRecursively(Container cont, Color color) {
        for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
            Component cur = cont.getComponent(i);
            if (!(cur instanceof SketchCanvas)) {
                cur.setBackground(color);
            }
            if (cur instanceof Container) {
                setBackgroundRecursively((Container) cur, color);
            }
        }
    }

    public void addRecentFileToUserSettings(File file){
        if(file != null)userSettings.addToSketchRecentFileList(file);
    }

    public void setSaveCwdToUserSettings(File file){
        if(file != null){
            // A file is replaced by its parent directory; a directory is stored as it is.
            if(file.isFile()) file = file.getParentFile();
            userSettings.setSketchSaveWorkingDir(file.getAbsolutePath());
        }
    }
}
