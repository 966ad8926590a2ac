package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * This class enables Drag-and-Drop functionality for a Component. A
 * DropTarget or DragSource is attached to the Component if the corresponding
 * DnD mode is set. This class serves as a default implementation of all
 * tree Listeners (DragGestureListener, DropTargetListener, DragSourceListener).
 * Method calls are dispached to a runtime class given via the
 * <code>dndModuleName</code> argument.<br>
 * If the <code>dndModuleName</code> argument is not a valid class name this
 * class behaves as an ordinary DnD Listener. Otherwise, that class will be
 * instanciated by reflection and automaticly allocated to pass on events.
 */
public class DnD
    implements Serializable,
               DragGestureListener,
               DragSourceListener,
               DropTargetListener {

  private static final long serialVersionUID = -5098079184957405432L;

  /**
   * Enables or disables Drag functionality for the Component.
   */
  public final static int DRAG          = 1;

  /**
   * Enables or disables Drop functionality for the Component.
   */
  public final static int DROP          = 2;

  /**
   * These fields are serialized. The transient ones below are rebuilt in readObject or loaded
   * again on first use.
   */
  private Component       theComponent    = null;
  private HourglassHandler theHourglass    = null;
  private MolPanel         theMolPanel     = null;
  private String          dndModuleName   = null;
  private int             dndFlags        = 0;
  private String          dragOptString   = null;
  private int             debugLevel      = 0;

  private transient CallbackIface dndModule     = null;

  private transient DropTarget    dropTarget;
  private transient DragSource    dragSource;

  /**
   * Constructor.
   *
   * @param dndModuleName
   *        Name of the class that performs the drag operation
   *
   * @param component
   *        <code>Component</code> on which the drag is initiated.
   *
   * @param dndFlags
   *        flags e.g. <code>DnD.DRAG</code>,
   *        <code>DnD.DROP</code>
   *
   * @param dragOptString
   *        String of type ACTION_[MOVE|COPY][|...]
   *
   * @param debugLevel
   *        0 = error output off (default)
   *        1 = error output on
   */
  public DnD(String          dndModuleName,
                     Component       component,
                     HourglassHandler hourglass,
                     MolPanel         panel,
                     int             dndFlags,
                     String          dragOptString,
                     int             debugLevel) {

    // dragOptString is kept only when DRAG is set, because it is read only by initDrag.
    this.dndModuleName = dndModuleName;
    theComponent      = component;
    theHourglass      = hourglass;
    theMolPanel       = panel;
    this.dndFlags     = dndFlags;

    // Both flags may be set, so one component can act as drag source and drop target at once.
    if ((dndFlags & DRAG) != 0) {
      this.dragOptString = dragOptString;
      initDrag();
    }
    if ((dndFlags & DROP) != 0) {
      initDrop();
    }

    // debugLevel is assigned after the init calls, so any logging during setup would still run at
    // level 0.
    this.debugLevel = debugLevel;
  }

  /**
   * Returns with the Component to which this module is associated.
   *
   * @return Component associated to this module.
   */
  public Component getComponent() {
    return theComponent;
  }

  /**
   * getHourglass
   *
   * @return HourglassHandler
   */
  public HourglassHandler getHourglass() {
    return theHourglass;
  }

  public MolPanel getMolPanel() {
    return theMolPanel;
  }

  /**
   * getDragSource
   *
   * @return DragSource
   */
  public DragSource getDragSource() {
    return dragSource;
  }

  /**
   * getDebug
   *
   * @return int
   */
  public int getDebug() {
    return debugLevel;
  }

  /**
   * setDebug
   *
   * @param debugLevel int
   */
  public void setDebug(int debugLevel) {
    this.debugLevel = debugLevel;
  }

  /**
   * log
   *
   * @param string String
   */
  public void log(String string) {
    if (debugLevel > 0) {
      // Log lines are prefixed with the module name so output from several DnD instances can be
      // told apart.
      System.err.println("dnd." + dndModuleName + ": " + string);
    }
  }

  /**
   * [source] starts drag.
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent event) {

    log("[Source] dragGestureRecognized");

    CallbackIface dnDModule = getDnDModule();
    if (dnDModule != null) {
      dnDModule.callback("dragGestureRecognized", event);
    }
  }

  /**
   * [source] when over component that accept drop.
   */
  @Override
  public void dragEnter(DragSourceDragEvent event) {
    log("[Source] dragEnter");
  }

  /**
   * [target] when over component that accept drop.
   */
  @Override
  public void dragEnter(DropTargetDragEvent event) {
    // The target accepts both copy and move for every drag, whatever the module can handle.
    log("[Target] dragEnter");

    // accept copy and move
    event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }

  /**
   * [source] when over component that accept drop.
   */
  @Override
  public void dragOver(DragSourceDragEvent event) {
    log("[Source] dragOver");
  }

  /**
   * [target] when over component that accept drop.
   */
  @Override
  public void dragOver(DropTargetDragEvent event) {

    // The module is asked on every dragOver event; it is loaded on first need if not loaded yet.
    CallbackIface dnDModule = getDnDModule();
    if (dnDModule != null) {
      dnDModule.callback("dragOver", event);
    }

    log("[Target] dragOver");
  }

  /**
   * [source] when out of component that accept drop.
   */
  @Override
  public void dragExit(DragSourceEvent event) {
    log("[Source] dragExit");
  }

  /**
   * [target] when out of component that accept drop.
   */
  @Override
  public void dragExit(DropTargetEvent event) {
    log("[Target] dragExit");
  }

  /**
   * [source] when dragging is over.
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent event) {

    CallbackIface dnDModule = getDnDModule();
    if (dnDModule != null) {
      dnDModule.callback("dragDropEnd", event);
    }
  }

  /**
   * [target] when dropped.
   */
  @Override
  public void drop(DropTargetDropEvent event) {

    // With no module loaded, the drop is not forwarded and nothing is logged.
    CallbackIface dnDModule = getDnDModule();
    if (dnDModule != null) {
      log("DROP");
      dnDModule.callback("drop", event);
    }
  }

  /**
   * dropActionChanged
   *
   * @param event DragSourceDragEvent
   */
  @Override
  public void dropActionChanged(DragSourceDragEvent event) {
    log("[Source] dragActionChanged");
  }

  /**
   * dropActionChanged
   *
   * @param event DropTargetDragEvent
   */
  @Override
  public void dropActionChanged(DropTargetDragEvent event) {
    log("[Target] dropActionChanged");
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // aux. private methods
  //
  private void initDrag() {

    int actions = 0;

    // All whitespace is stripped first, so "ACTION_COPY | ACTION_MOVE" splits the same way as
    // "ACTION_COPY|ACTION_MOVE".
    StringTokenizer tokenizer = new StringTokenizer(dragOptString, " \t\n\r"); //$NON-NLS-1$
    StringBuffer    sb = new StringBuffer();
    while(tokenizer.hasMoreTokens()) {
      sb.append(tokenizer.nextToken());
    }

    tokenizer = new StringTokenizer(sb.toString(), "|");

    // Unknown tokens are ignored. An empty or unmatched string leaves the action mask at 0, so the
    // recognizer gets no allowed actions.
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (token.equals("ACTION_COPY")) {
        actions = actions | DnDConstants.ACTION_COPY;
      }
      else if (token.equals("ACTION_MOVE")) {
        actions = actions | DnDConstants.ACTION_MOVE;
      }
    }

    dragSource = new DragSource();
    dragSource.createDefaultDragGestureRecognizer(theComponent, actions, this);
  }

  private void initDrop() {
    dropTarget = new DropTarget(theComponent, this);
    theComponent.setDropTarget(dropTarget);
  }

  private CallbackIface getDnDModule() {

    // Loaded lazily, and "init" is sent once with this instance. If loading returns null, every
    // later event tries again.
    if (dndModule == null) {

      dndModule = (CallbackIface)MarvinModule.load(dndModuleName, null);
      if (dndModule != null) {
        dndModule.callback("init", this);
      }
    }

    return dndModule;
  }

  /**
   * The drop target, drag source and module are transient, so drag and drop support is rebuilt
   * from the serialized flags after reading.
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();

    if ((dndFlags&DRAG) != 0) {
      initDrag();
    }
    if ((dndFlags&DROP) != 0) {
      initDrop();
    }
  }

}
