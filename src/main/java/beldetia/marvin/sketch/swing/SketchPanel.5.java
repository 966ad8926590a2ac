package beldetia.marvin.sketch.swing;

import beldetia.formats.MolFormatException;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener,AdjustmentListener,
                                                     ComponentListener, WindowListener, ChangeListener {

  private SketchCanvas sketchCanvas = null;
  private transient Object abbrevGroupLock = new Object();
  private transient KeyboardInput keyboardInput;
  private boolean hasStatusBar = false;
  private MolButton mbutton = null;

  private MolPainter mpainter = null;
  private boolean periodicSystemEnabled = true;

  private TemplateHandler templateHandler;


  /////////////////////////////////////////////////////////////////////////////////////////////
  ///////////// templates/groups 


  private AbbrevGroupCollection abbrevGroups = null;

  private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];

  private AbbrevGroupCollection allAbbrevGroups = null;
  

  private boolean abbrevGroupsAllowed = true;



  /**
   * This rebuilds the combined collection: user slots from the highest index down, then the base
   * collection last. It returns at once when abbreviated groups are not allowed.
   */
  private void initAbbrevGroups() {
    if (!abbrevGroupsAllowed)
      return;    
    synchronized (abbrevGroupLock) {
      AbbrevGroupCollection ags = new AbbrevGroupCollection();
      for (int i = usrAbbrevGroups.length-1; i >= 0; i--)
        if (usrAbbrevGroups[i] != null)
          ags.add(usrAbbrevGroups[i]);
      if (abbrevGroups != null)
        ags.add(abbrevGroups);
      allAbbrevGroups = ags;
      // keyboardInput is created lazily under the same lock as in initUserTemplates, so only one
      // instance is made.
      if (keyboardInput == null) {
        keyboardInput = new KeyboardInput(getEditor(),this);
      }

      keyboardInput.setAbbrevGroups(allAbbrevGroups);
      // change type 3: abbreviated groups changed
      fireChangeEvent(new SketchChangeEvent(this, 3));
    }
  }




  public void doAbbrevGroups() {
    beginHourglass();
    try {
      DialogFactory fact = (DialogFactory)MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
      if (fact != null) {
        fact.setSketchPanel(this);
        AbbrevGroupsDialog ag = (AbbrevGroupsDialog)fact.createDialog();
        ag.setNames(getAbbreviationNames());
        ag.open();
      }
    } catch (SecurityException ex) {
      getErrorDisplay().firewallError(ex, null);
    } finally {
      endHourglass();
    }
  }

  /**
   * The LinkedHashSet drops duplicate names and keeps the first-seen order. Returns null if the
   * combined collection has not been built yet.
   */
  private String[] getAbbreviationNames() {
    LinkedHashSet<String> ret = null;
    synchronized (abbrevGroupLock) {
      if (allAbbrevGroups != null) {
        ret = new LinkedHashSet<String>(Arrays.asList(allAbbrevGroups.getAbbrevNames()));
      }
    }
    return (ret != null) ? ret.toArray(new String[ret.size()]) : null;
  }


  

  /**
   * keyboardInput is created before the thread starts, so the worker's call to setMyTemplates has
   * a target. The templates are loaded off the calling thread, and setMyTemplates runs on the
   * worker thread.
   */
  private void initUserTemplates() {
    synchronized (abbrevGroupLock) {
      if (keyboardInput == null) {
        keyboardInput = new KeyboardInput(getEditor(), this);
      }
    }
    new Thread() {
      public void run() {
          importMoleculesWithAbbreviationsFinished(templateHandler.getMoleculesWithAbbreviations());
        }
    }.start();
  }


  
  private void importMoleculesWithAbbreviationsFinished(
    Molecule[] importedMolsFromFile)
  {
    keyboardInput.setMyTemplates(importedMolsFromFile);
  }




  /**
   * allAbbrevGroups must already be built by initAbbrevGroups. Only the first group with the given
   * name is used.
   */
  public void selectAbbrevGroup(String s) {
    Molecule mol;
    for (int i = 0; i < allAbbrevGroups.getSize(); ++i) {
      if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
        // If the group fails to parse, an error is shown and the sketch mode stays unchanged.
        try {
          mol = allAbbrevGroups.getMolecule(i);
        } catch (MRecordParseException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        } catch (MolFormatException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        } catch (IOException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        }
        MolEditor me = sketchCanvas.getEditor();
        keyboardInput.prepareAbbrevGroup(mol);

        
        mol.moveTo(me.getPointerPos());

        pressButton(me.createSM(mol,false,this), false);
        setPeriodicSystemVisible(false);
        return;
      }
    }

    // This line is reached only when no group has the given name.
    ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
  }


  /////////////////////////////////////////////////////////////////////////////////////////////

  String getKeyinString() {
    return keyboardInput.getString();
  }


  String[] getKeyinPossibleCompletions() {
    return keyboardInput.getPossibleCompletions();
  }










  void pageDown() {
    Point startPoint = sketchCanvas.getCorner();

    Dimension screen = sketchCanvas.getSize();
    // From here on startPoint is the bottom edge of the visible area.
    startPoint.y += (int) screen.getHeight();

    MolEditor me = getEditor();
    Rectangle r;
    if (me.isMultipageEnabled())
      r = me.calcMultipageBoundingRectangle();
    else
      r = me.calcMolBoundingRectangle();
    // This is the lowest allowed bottom edge: the drawing's bottom plus half a screen. With screen
    // height 600, r.y = 0 and r.height = 1000, ry = 1300. A bottom edge of 600 scrolls by 300, and
    // a bottom edge of 1100 scrolls only by 200.
    int ry = r.y + screen.height / 2 + r.height;

    if ((double) startPoint.y + (double) screen.getHeight() / 2. < ry)
      scroll(0, (int)(screen.getHeight() / 2.));
    else
      scroll(0, ry -startPoint.y);
    sketchCanvas.repaint();
  }


  void pageUp() {
    Point startPoint = sketchCanvas.getCorner();

    Dimension screen = sketchCanvas.getSize();
    MolEditor me = getEditor();

    Rectangle r;
    if (me.isMultipageEnabled())
      r = me.calcMultipageBoundingRectangle();
    else
      r = me.calcMolBoundingRectangle();
    // This is the highest allowed top edge: the drawing's top minus half a screen. Page up moves
    // by half a screen at most and stops there.
    int ry = r.y - screen.height / 2;

    if ((double) startPoint.y - (double) screen.getHeight() / 2. > ry)
      scroll(0, (int)(-screen.getHeight() / 2.));
    else
      scroll(0,ry -startPoint.y);

      sketchCanvas.repaint();
    }

  
  public void centralizeMoleculeDisplay() {
    getEditor().getPainter().setCentralized(true);
    // Clearing scrlpos makes the following setScrollbars call center the view.
    scrlpos = false;
    setScrollbars(false);
  }




  ////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////  Scrollbars  //////////////////////////////////////////////


  private JScrollBar hscrollbar, vscrollbar;
  private boolean scrlpos;
  

//======================


  public int getScrollbarExt() {
    // Returns the scrollbar thickness: the horizontal bar's height if it exists, else the vertical
    // bar's width, else 0.
    if (hscrollbar != null)
      return hscrollbar.getHeight();
    else
    if (vscrollbar != null)
      return vscrollbar.getWidth();
    return 0;
  }




  //======================


  public void setScrollbars() {
    setScrollbars(false,false);
  }


  //======================


  public void setScrollbars(boolean andonly) {
    setScrollbars(false,andonly);
  }


  //======================


  public void adjustScrollbars(int difx, int dify, boolean reset, boolean andonly) {
    synchronized (getMolPanelLock()) {
      if (hscrollbar == null || vscrollbar == null)
        return;
      setScrollbars(hscrollbar.getValue() + difx, vscrollbar.getValue() + dify, reset, andonly);
    }
  }

  //======================


  public void setScrollbars(boolean reset, boolean andonly) {
    synchronized (getMolPanelLock()) {
      if (hscrollbar == null || vscrollbar == null) {
        return;
      }
      int xpos = hscrollbar.getValue();
      int ypos = vscrollbar.getValue();
      setScrollbars(xpos, ypos, reset, andonly);
    }
  }


  //======================


  void setScrollbars(int xpos, int ypos, boolean reset, boolean andonly) {

    synchronized (getMolPanelLock()) {
      Dimension ssize = sketchCanvas.getSize();
      if (ssize.width <= 0 || ssize.height <= 0) {
        return;
      }
      double fx = 1.0;
      double fy = 1.0;
      // With reset, the old position is kept as a fraction of the old scroll span. For example,
      // minimum 0, maximum 1000 and width 200 give a span of 800, so value 400 gives fx = 0.5.
      if (reset) {
        int minx = hscrollbar.getMinimum();
        int miny = vscrollbar.getMinimum();
        int maxx = hscrollbar.getMaximum() - ssize.width;
        int maxy = vscrollbar.getMaximum() - ssize.height;
        int hx = maxx - minx;
        int hy = maxy - miny;
        if (hx == 0 || hy == 0) {
          fx = xpos - minx;
          fy = ypos - miny;
        } else {
          fx = (xpos - minx) / (double) hx;
          fy = (ypos - miny) / (double) hy;
        }
      }

      MolEditor me = getEditor();

      Rectangle r;
      if (me.isMultipageEnabled())
        r = me.calcMultipageBoundingRectangle();
      else
        r = me.calcMolBoundingRectangle();
      // The range is the bounding box shifted left and up by half the canvas size. For example,
      // r.x = 0, r.width = 1000 and width 400 give minX = -200 and maxX = 800; the scrollbar
      // maximum is maxX + width = 1200.
      int minX = r.x - ssize.width / 2;
      int minY = r.y - ssize.height / 2;
      int maxX = minX + r.width;
      int maxY = minY + r.height;

      if (scrlpos) {
        if (reset) {
          // This maps the stored fraction onto the new span. With fx = 0.5, minX = -100 and maxX =
          // 500: 0.5 * 600 - 100 + 0.5 = 200.
          xpos = (int) (fx * (maxX - minX) + minX + .5);
          ypos = (int) (fy * (maxY - minY) + minY + .5);
        }
        // if scrollbar out of range, move it inside  
        if (xpos < minX) {
          minX = xpos;
        } else if (xpos >= maxX) {
          maxX = xpos + 1;
        }
        if (ypos < minY) {
          minY = ypos;
        } else if (ypos >= maxY) {
          maxY = ypos + 1;
        }
      } else {
        // The first call after scrlpos is cleared centers the view on the drawing. Every later
        // call keeps the position it is given.
        xpos = (maxX + minX) / 2;
        ypos = (maxY + minY) / 2;
        scrlpos = true;
      }
      hscrollbar.removeAdjustmentListener(this);
      vscrollbar.removeAdjustmentListener(this);
      // Setting the values fires adjustment events, so this panel's listener is detached around
      // both setValues calls. Otherwise adjustmentValueChanged would call setCorner again in the
      // middle of this update.
      hscrollbar.setValues(xpos, ssize.width, minX, maxX + ssize.width);
      vscrollbar.setValues(ypos, ssize.height, minY, maxY + ssize.height);
      hscrollbar.addAdjustmentListener(this);
      vscrollbar.addAdjustmentListener(this);
      sketchCanvas.setCorner(xpos, ypos, andonly)
    ;   

      // The editor stores this range so setScrollbarsAfterUndo can restore it later as minmax
      // {minX, maxX, minY, maxY}.
      me.setScrollBarValuesToHist(minX, maxX, minY, maxY);
      me.updateMultipage(sketchCanvas.getSize())
    ;    
      if (hasStatusBar)
        getStatusBar().update();

      // The scrollbars stay disabled while the editor is empty or the canvas is disabled.
      if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
      } else {
        hscrollbar.setEnabled(true);
        vscrollbar.setEnabled(true);
      }
    }
  }

//======================


  void setScrollbarsAfterUndo(Point p, int[] minmax) {
    Dimension ssize = sketchCanvas.getSize();
    if (ssize.width <= 0 || ssize.height <= 0) {
      return;
    }
    hscrollbar.removeAdjustmentListener(this);
    vscrollbar.removeAdjustmentListener(this);

    hscrollbar.setValues(p.x, ssize.width, minmax[0], minmax[1] + ssize.width);
    vscrollbar.setValues(p.y, ssize.height, minmax[2], minmax[3] + ssize.height);
    hscrollbar.addAdjustmentListener(this);
    vscrollbar.addAdjustmentListener(this);

    getEditor().updateMultipage(sketchCanvas.getSize());
    if (hasStatusBar)
      getStatusBar().update();

    if (getEditor().isEmpty() ||!sketchCanvas.isEnabled()) {
      hscrollbar.setEnabled(false);
      vscrollbar.setEnabled(false);
    } else {
      hscrollbar.setEnabled(true);
      vscrollbar.setEnabled(true);
    }
  }


  //======================


  void scroll(int dx,int dy) {
    int h = hscrollbar.getValue();
    int v = vscrollbar.getValue();
    // This marks the position as set, so the next setScrollbars call scrolls instead of
    // recentering.
    scrlpos = true;
    setScrollbars(h + dx,v + dy,false,false);
  }


  //=====================


  public void adjustmentValueChanged(AdjustmentEvent ev) {
    synchronized (getMolPanelLock()) {
      Point p = sketchCanvas.getCorner();
      Object source = ev.getSource();
      // Only user-driven adjustment types move the corner. Each scrollbar changes only its own
      // axis.
      switch (ev.getAdjustmentType()) {
        case AdjustmentEvent.BLOCK_DECREMENT:
        case AdjustmentEvent.BLOCK_INCREMENT:
        case AdjustmentEvent.TRACK:
        case AdjustmentEvent.UNIT_DECREMENT:
        case AdjustmentEvent.UNIT_INCREMENT:
  
          if (source == hscrollbar) {
            sketchCanvas.setCorner(ev.getValue(), p.y,true);
          } else if (source == vscrollbar) {
            sketchCanvas.setCorner(p.x, ev.getValue(),true);
          }
          getEditor().updateMultipage(sketchCanvas.getSize());
  
          if (hasStatusBar)
            getStatusBar().update();
          break;
      }
    }
  }


////////////////////////////////////////////////////////////////////////////////////////
//
// Related to selecting sketch mode

  private double maxScale = 0.0;
  private double buttonMaxScale = 0.0;

  private boolean detached;

  public boolean isDetached() {
    return detached;
  }


  public boolean isPeriodicSystemVisible() {
    return (periodicSystemDialog != null) && periodicSystemDialog.isVisible();
  }


  public boolean isPeriodicSystemEnabled() {
    return periodicSystemEnabled;
  }


  /**
   * When the periodic system is disabled, its dialog is hidden first. The "moreEnabled" property
   * change carries the old and new values.
   */
  private void setPeriodicSystemEnabled(boolean v) {
    if (!v)
      setPeriodicSystemVisible(false);
    boolean b = isPeriodicSystemEnabled();
    periodicSystemEnabled = v;
    firePropertyChange("moreEnabled", b, isPeriodicSystemEnabled());
  }


  public void setPeriodicSystemVisible(boolean visible) {
    synchronized (getMolPanelLock()) {
      if (isPeriodicSystemVisible() == visible)
        return;
      openPeriodicSystem(visible);
    }  
  }

  private PeriodicSystemDialog periodicSystemDialog;

  /**
   * The dialog is created on first opening. Its reference is cleared when the window closes or
   * when this panel stops showing, so the next opening creates a new dialog.
   */
  private void openPeriodicSystem(boolean visible) {
    if (periodicSystemDialog == null && visible) {
      beginHourglass();
      try {
        DialogFactory fact = (DialogFactory)MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl",this);
        fact.setSketchPanel(this);
        periodicSystemDialog = (PeriodicSystemDialog)fact.createDialog();
        periodicSystemDialog.open();

        periodicSystemDialog.setMolecule(getPiece());
        periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
          public void hierarchyChanged(HierarchyEvent e) {
            if ((e.getID() == HierarchyEvent.SHOWING_CHANGED) && !SketchPanel.this.isShowing()) {
              periodicSystemDialog.close();
              periodicSystemDialog = null;
            }
          }
        });


        periodicSystemDialog.addWindowListener(new WindowAdapter() {
          public void windowClosed(WindowEvent e) {
            periodicSystemDialog = null;
          }
        });
      } catch (SecurityException ex) {
        getErrorDisplay().firewallError(ex, null);

      } finally {
        endHourglass();
      }
    }
    if (periodicSystemDialog != null) {
      if (visible) {
        periodicSystemDialog.open();
        periodicSystemDialog.setMolecule(getPiece());
      } else {
        periodicSystemDialog.close();
      }
    }
  }

  private SketchMode lastSelectSM; // sketchmode from SketchMode.isSelector()

  /**
   * sm must not be null, because isSelector is called on it first.
   */
  public void setSketchMode(SketchMode sm, boolean correct, boolean center, boolean skipDialogUpdate, boolean setPeriodicSystemEnabled) {
    SketchMode newsm = sm;
    synchronized (getMolPanelLock()) {
      if (sm.isSelector()) {
        lastSelectSM = sm;
      }
      Molecule m = (sm != null) ? sm.getMol() : null;
      MDocument doc = (m != null) ? m.getDocument() : null;

      if (m != null) {
        
        CTransform3D trans = new CTransform3D();
        trans.setIdentity();

        // This moves the document or molecule center to the origin.
        if (center) {
          DPoint3 center2 = (doc != null) ? doc.calcCenter() : m.calcCenter();
          m.setLocation(center2);

          trans.setTranslation(-center2.x, -center2.y, -center2.z);
        }
        
        // The drawing is rescaled by 1.54 only when it has a nonzero bond length; the 0.00005
        // threshold treats single atoms and overlapping atoms as having none.
        if (correct && m.bondlength() > 0.00005) {
          trans.setScale(1.54);
        }
        
        if(doc != null){
        	doc.transform(trans);
        }else{
        	m.transform(trans);
        }

        // A single non-query atom in a simple document becomes an AtomSM for the current editor.
        MolAtom atom = m.isAtom() ? m.getAtom(0) : null;
        if (atom != null && !atom.isQuery() && (doc == null || doc.isSimpleMolecule()))
          newsm = new AtomSM(getEditor(), atom);
      }

      boolean atomOK = m != null && m.isAtom() && !m.getAtom(0).isQuery() && !m.isSgroup();
      // A bond or a plain atom goes through pressButton. If a selection of more than one atom
      // exists, the last selector mode is restored afterwards, except for an atom with atomic
      // number 0.
      if (m != null && (m.isBond() || atomOK) && (doc == null || doc.isSimpleMolecule())) {
        pressButton(newsm, skipDialogUpdate);
        if (lastSelectSM != null && getEditor().hasSelection() && getEditor().getSelectionMolecule().getAtomCount() > 1
           && (!m.isAtom() || m.getAtom(0).getAtno() != 0))
        {
          sketchCanvas.setSketchMode(lastSelectSM, true);
        }
      } else {
        if (newsm != null)
          sketchCanvas.setSketchMode(newsm, true);
        if (setPeriodicSystemEnabled && !skipDialogUpdate && periodicSystemDialog != null)
          periodicSystemDialog.releaseAll();
      }
    }
  }

  void backToSketching(boolean resetSketchMode) {
    MolEditor ed = getEditor();
    if (resetSketchMode)
      ed.setSketchMode(ed.getSketchMode(), false);
    // This clears the three display-option bits in mask 0x38.
    setDispopts(getDispopts() & ~0x38, false, true);
  }


  public boolean pressButton(boolean skipDialogUpdate) {
    return pressButton(getLastSelectSM(), skipDialogUpdate);
  }

  /**
   * Returns false when the editor disallows the molecule or the mode does not change. Returns true
   * for a bond mode, or when a rubber mode replaces a selector while something is selected; in
   * that case the selector mode is put back.
   */
  public boolean pressButton(SketchMode sm, boolean skipDialogUpdate) {
    synchronized (getMolPanelLock()) {
      Molecule m = sm.getMol();
      if (m != null && !getEditor().isAllowed(m))
        return false;


      boolean hasSel = getEditor().hasSelection();

      if (!skipDialogUpdate && periodicSystemDialog != null) {
        periodicSystemDialog.setMolecule(m);
      }

      beginHourglass();
      SketchMode oldSM = getEditor().getSketchMode();

      try {

        MolEditor me = getEditor();

        sketchCanvas.setSketchMode(sm, true);


        if (me.getSketchMode() == oldSM) {
          return false;
        }
      } finally {
        endHourglass();
      }

      if (sm.isRubber() && hasSel && oldSM.isSelector()) {
        setSketchMode(oldSM,false,false,false,false);
        return true;
      }
      if (sm instanceof BondSM)
        return true;

      return false;
    }
  }


 //////////////////////////////////////////////////////////////////////////////////////////////////
 //   Mbutton


  void mbuttonfit() {
    synchronized (getMolPanelLock()) {
      if (mbutton != null) {
        Molecule mol = sketchCanvas.getMol();
        Container cont = mbutton.getParent();
        if (cont != null) {
          mpainter.setBoundsFor(mol, false, false);

          // The fit scale is capped by buttonMaxScale only when that value is positive.
          Dimension pan2 = MolButton.paintSize(cont.getSize());
          mpainter.setScreen(pan2);
          double f = mpainter.maxScale(pan2);
          if (buttonMaxScale > 0 && f > buttonMaxScale)
            f = buttonMaxScale;
          mpainter.setScale(f);
        }
        mbutton.setRotDiff(0.2617993877991494); // pi/12
        mbutton.setMol(mol);
        mbutton.setPainter(mpainter);
        mbutton.repaint();
      }
      if (hasStatusBar) {
        getStatusBar().update();
      }
    }
  }













///////////////////////////////////////////////////////////////////////////////////////////////
//
//  MouseListener implementation
//
//
  
  public void mouseEntered(MouseEvent mev) {}
  public void mouseExited(MouseEvent mev) {}

  public void mouseClicked(MouseEvent mev) {}
  
  /**
   * The panel takes focus on a press so that keyboard input reaches it.
   */
  public void mousePressed(MouseEvent mev) {
    if (!isEnabled())
      return;
		synchronized (getMolPanelLock()) {
    	requestFocusInWindow();
		}
  }
  
  public void mouseReleased(MouseEvent mev) {}
  

////////////////////////////////////////////////////////////////////////////////////////////


  void changeDim() {
    Molecule m = getEditor().getMol();
    // Going from 2D to 3D only changes the dimension. Going to 3D to 2D always cleans in 2D, and
    // asks for confirmation first only when some atom has a nonzero z coordinate.
    if (getCleanDim() == 2) {
      m.setDim(3);
      setCleanDim(3);
    } else {

      MoleculeGraph mg = m.getGraphUnion();
      boolean is3d = false;
      for (int i = 0; i < mg.getAtomCount() && !is3d; i++) {
        if (mg.getAtom(i).getZ() != 0.0)
          is3d = true;
      }

      if (is3d) {
        int answer = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\n" +
                "Do you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
          return;
        }
        doClean(2);
      } else {
        doClean(2);
      }
    }
  }





}
