/*
 * Draws one water component of a macromolecule by keeping its draw settings and handing them to a
 * VisibleMolecule, which builds and calls the OpenGL display lists. Settings arrive as string
 * key/value pairs through setDrawProperty. They are parsed into private typed setters, stored in
 * this object's fields, and pushed into the VisibleMolecule once it exists, together with rebuild
 * flags or change callbacks. The VisibleMolecule is created lazily by initDraw or
 * drawTransparentPart, so setGL must be called first, and setValues then copies every stored
 * setting into it. Selection, hiding and fading walk the shared atomsWithH iterator, resetting it
 * before each pass, and update per-atom state in the VisibleMolecule before recomputing the
 * bounding box.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/** A visualizer class which can draw water molecules.
 */
public class WaterVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {

  /**
   * High-quality tessellation counts, applied by setQuality(3).
   */
  protected static final int DEFAULT_H_BALL_PRECISION = 4;
  protected static final int DEFAULT_H_SPACEFILL_PRECISION = 4;
  protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
  protected static final int DEFAULT_H_JOINT_PRECISION = 4;
  protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 14;

  /**
   * Medium-quality counts; the precision fields start with these, matching the initial quality of
   * 2.
   */
  protected static final int DEFAULT_M_BALL_PRECISION = 3;
  protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
  protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
  protected static final int DEFAULT_M_JOINT_PRECISION = 3;
  protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 12;

  /**
   * Low-quality counts, applied by setQuality(1).
   */
  protected static final int DEFAULT_L_BALL_PRECISION = 2;
  protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
  protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
  protected static final int DEFAULT_L_JOINT_PRECISION = 2;
  protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 10;

  public static final float DEFAULT_BALL_RADIUS = 0.4f;
  /** default line width */
  protected static final double DEFAULT_LINE_WIDTH = 0.5;

  /** default bond radius */
  protected static final double DEFAULT_BOND_RADIUS = 0.1;

  /** default stick radius */
  protected static final double DEFAULT_STICK_RADIUS = 0.15;

  /** default bond distance: percent of the above value,
   *  for double and triple bond drawing in wire frame mode.
   *  The max value is 100.
   */
  protected static final int DEFAULT_BOND_DISTANCE = 100;

  /** default bond width: percent of the above value,
   *  for double and triple bond drawing in wire frame mode.
   *  The max value is 100.
   */
  protected static final int DEFAULT_BOND_WIDTH = 50;

  protected static final boolean SMOOTH_STICKS = false;
  protected static final boolean SCALED_BALLS = false;
  protected static final boolean DISPLAY_BOND_ORDER = true;

  /** The default color of new atoms/components. */
  protected static final Color DEFAULT_COLOR = new Color(255, 0, 0);

  /**
   * Negative, so they cannot collide with the positive draw-type codes below; passed to
   * setAtomDrawType as per-atom draw types.
   */
  public static final int HIDDEN = -1;
  public static final int FADED = -2;

  /**
   * Codes 2 to 7 that setDrawType resolves from names through drawTypes and copies into
   * visibleMolecule.drawType.
   */
  public static final int DRAW_TYPE_WIRE = 2;
  public static final int DRAW_TYPE_BALL = 3;
  public static final int DRAW_TYPE_STICK = 4;
  public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
  public static final int DRAW_TYPE_BALL_AND_STICK = 6;
  public static final int DRAW_TYPE_SPACEFILL = 7;

  /**
   * One static map is shared by all instances, and the instance initializer below re-puts the same
   * entries on each construction, so later puts overwrite with equal values.
   */
  protected static HashMap drawTypes = new HashMap();
  /**
   * Holds every "Water"-prefixed key/value accepted by setDrawProperty, stored before the value is
   * parsed; getDrawProperty reads from it.
   */
  protected Properties drawProperties = new Properties();

  // filled on every construction
  {
    drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
    drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
    drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
    drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
    // Both word orders resolve to the same code, so "WireAndBall" and "BallAndWire" behave
    // identically.
    drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
    drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
    drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
    drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
  }

  // state set variables
  MacroMolecule.HeteroComponent water = null;
  /**
   * Owning component; it supplies the object id, component elements, the irm passed to selection
   * drawing, and the outer bounding-box update. It is nulled by onRemove.
   */
  MacroMoleculeComponent mmc = null;

  // drawing helpers
  GL gl = null;
  /**
   * Set only by setGL and passed to the VisibleMolecule constructor, so it must be set before that
   * object is created.
   */
  GLU glu = null;

  // general stuff
  protected String name;
  /**
   * Fetched from mmc on the first getId call and cached afterwards.
   */
  protected UOID uoid = null;
  /**
   * Replaced with a new box by each setBoundingBox call, not updated in place.
   */
  protected BoundingBox boundingBox = new BoundingBox();

  // Draw state variables
  // Values for these can change only by calling setter methods
  private boolean drawHydrogens = true;
  private boolean drawLonePairs = false;
  private int colorType = 1; // CPK
  private int drawType = DRAW_TYPE_WIRE;
  /**
   * 1 is low, 2 medium, 3 high, as setQuality(int) maps them to the precision sets.
   */
  private int quality = 2; // medium

  /**
   * These fields are the source that setValues copies into the VisibleMolecule; the private
   * setters also push each change directly.
   */
  protected float ballRadius = DEFAULT_BALL_RADIUS; // when drawn as Ball
  protected double bondRadius = DEFAULT_BOND_RADIUS; // when drawn as Stick
  protected double stickRadius = DEFAULT_STICK_RADIUS; // when drawn as Stick
  protected double lineWidth = DEFAULT_LINE_WIDTH; // when drawn as Wire
  protected int bondDistance = DEFAULT_BOND_DISTANCE; // when drawn as Wire
  protected int bondWidth = DEFAULT_BOND_WIDTH; // when drawn as Wire

  /**
   * Passed to the VisibleMolecule inverted, as oldStyleStickColoring.
   */
  protected boolean smoothStickColoring = false;
  protected boolean scaledBalls = false; // draw balls with atom radius
  protected boolean displayBondOrder = true;
  /**
   * Sphere precision in terms of number of polygons (OpenGL slices).
   */
  protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
  /**
   * Chosen by quality together with ballPrecision.
   */
  protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
  /**
   * Cylinder precision in terms of number of polygons (OpenGL slices).
   */
  protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
  protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
  /**
   * Joint precision also follows quality; the joint radius itself is derived from stickRadius.
   */
  protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;

  // looks
  VisibleMolecule visibleMolecule = null;
  /**
   * When false, both draw methods do nothing, isAtomVisible returns false and getVisibleAtomCount
   * returns 0.
   */
  private boolean visible = true;

  // molecules
  protected int atomCount, bondCount;
  /**
   * Taken from the iterator obtained with true, while atomCount and bondCount come from the
   * iterators obtained with false.
   */
  protected int maxIndex;

  /**
   * atoms is used only by setBoundingBox; atomsWithH drives every selection, visibility and fade
   * pass. All four iterators are obtained once in the constructor and reused.
   */
  private MoleculeIterators.AtomIteratorInterface atoms = null;
  private MoleculeIterators.AtomIteratorInterface atomsWithH = null;
  private MoleculeIterators.BondIteratorInterface bonds = null;
  private MoleculeIterators.BondIteratorInterface bondsWithH = null;
  MoleculeIterators.AtomPropertyInterface atomProps = null;
  protected Color color = DEFAULT_COLOR;

  /**
   * Caches the four iterators and the atom property source, takes counts, computes the bounding
   * box, and falls back to the name "Water" when the component name is null or empty.
   */
  public WaterVisualizer(MacroMolecule.HeteroComponent water, MacroMoleculeComponent mmc) {
    this.water = water;
    this.mmc = mmc;

    atoms = this.water.getAtomIterator(false);
    atomsWithH = this.water.getAtomIterator(true);
    bonds = this.water.getBondIterator(false);
    bondsWithH = this.water.getBondIterator(true);
    atomProps = this.water.getAtomProperty();

	maxIndex = this.water.getAtomIterator(true).getMaxIndex();

    atomCount = atoms.getCount();
    bondCount = bonds.getCount();
    // Must come after atoms is assigned, because setBoundingBox iterates over it.
    setBoundingBox();

    String name = this.water.getName();
    if (name == null || name.length() == 0) {
      name = "Water";
    }
    setName(name);
  }

  /**
   * Forwards removal to the VisibleMolecule and then drops references. It requires that initDraw
   * or drawTransparentPart created the VisibleMolecule, otherwise the first call throws
   * NullPointerException. Afterwards, methods using water or mmc can no longer be called.
   */
  public void onRemove() {
    visibleMolecule.onRemove();
    water = null;
    mmc = null;
    atomProps = null;
    visibleMolecule = null;
  }

  /** To implement {@link UsableObject}.
   */
  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }

  /**
   * Passes every atom of the atoms iterator to setWithCondition, then widens the result by 2.0 on
   * each side. For example, if minx() is 1 and maxx() is 3 after the loop, the box spans -1 to 5
   * in x. Hidden and faded atoms are included, since the iterator is not filtered.
   */
  private void setBoundingBox() {
    float ro = 2.0f;
    boundingBox = new BoundingBox();
    atoms.reset();
    while (atoms.hasNext()) {
      boundingBox.setWithCondition(atoms.getX(), atoms.getY(), atoms.getZ());
      atoms.next();
    }
    boundingBox.setMin(boundingBox.minx()-ro, boundingBox.miny()-ro, boundingBox.minz()-ro);
    boundingBox.setMax(boundingBox.maxx()+ro, boundingBox.maxy()+ro, boundingBox.maxz()+ro);
    // Called only after both min and max have been padded.
    boundingBox.ready();
  }

  /**
   * Lazily asks mmc for an id on the first call and returns the cached one later.
   */
  public UOID getId() {
    if (uoid == null) {
      uoid = mmc.getUsableObjectId(this);
    }
    return uoid;
  }

  /**
   * Reports itself as not a graphic component; getGraphicComponent instead hands back the owning
   * mmc.
   */
  public boolean isGraphicComponent() {
    return false;
  }

  public GraphicComponent getGraphicComponent() {
    return mmc;
  }

  public ComponentElement getComponentElement() {
    return mmc.getComponentElement(this);
  }

  public MacroMoleculeComponent getMacroMoleculeComponent() {
    return mmc;
  }

  public void setGL(GL gl, GLU glu) {
    this.gl = gl;
    this.glu = glu;
  }

  /**
   * Only wire and ball-and-wire modes have a transparent part. Before the VisibleMolecule exists
   * this returns false.
   */
  public boolean hasTransparentPart() {
    return visibleMolecule != null &&
        (visibleMolecule.drawType == DRAW_TYPE_WIRE || visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
  }

  /**
   * The gl check stops a VisibleMolecule from being built with no GL context. This method can
   * therefore be the first one to create it, and setValues must then run before any list is used.
   */
  public void drawTransparentPart() {
    if (!visible || gl == null) return;
    if (visibleMolecule == null) {
      visibleMolecule = new VisibleMolecule(gl, glu, this);
      setValues();
    }

    // Calls the 2D list only when glIsList confirms the id names an existing display list.
    if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
      int li2d = visibleMolecule.getDisplayList2D();
      gl.glCallList(li2d);
    }
  }

  /**
   * Has no null checks, so setGL and initDraw (or drawTransparentPart) must already have run.
   */
  public void draw() {
    if (!visible) return;
    gl.glCallList(visibleMolecule.getDisplayList());
  }

  /**
   * Creates and fills the VisibleMolecule on the first call only, but calls init on every call.
   */
  public void initDraw() {
    if (visibleMolecule == null) {
      visibleMolecule = new VisibleMolecule(gl, glu, this);
      setValues();
    }

    visibleMolecule.init();
  }

  /**
   * Copies every stored setting so that a newly created or requalified VisibleMolecule matches
   * this object.
   */
  protected void setValues() {
    visibleMolecule.drawHydrogens = this.drawHydrogens;
    visibleMolecule.drawLonePairs = this.drawLonePairs;
    visibleMolecule.quality = this.quality;
    visibleMolecule.colorType = this.colorType;
    visibleMolecule.drawType = this.drawType;
    visibleMolecule.ballRadius = this.ballRadius;
    visibleMolecule.bondRadius = this.bondRadius;
    visibleMolecule.stickRadius = this.stickRadius;
    visibleMolecule.lineWidth = this.lineWidth;
    // The joint radius is derived as the stick radius minus 0.005, so the default 0.15 gives
    // 0.145. setStickRadius applies the same formula and must stay consistent with this line.
    visibleMolecule.jointRadius = this.stickRadius - 0.005;
    visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
    visibleMolecule.scaledBalls = scaledBalls;
    visibleMolecule.displayBondOrder = this.displayBondOrder;
    visibleMolecule.bondDistance = this.bondDistance;
    visibleMolecule.bondWidth = this.bondWidth;
    visibleMolecule.ballPrecision = this.ballPrecision;
    visibleMolecule.spacefillPrecision = this.spacefillPrecision;
    visibleMolecule.bondSlicePrecision = this.bondSlicePrecision;
    visibleMolecule.stickSlicePrecision = this.stickSlicePrecision;
    visibleMolecule.jointPrecision = this.jointPrecision;
  }

  public boolean isSelectedAtom(int n) {
    return visibleMolecule.isSelectedAtom(n);
  }

  /**
   * Selects only atoms for which isAtomVisible holds, so hidden atoms stay unselected; it requires
   * the VisibleMolecule to exist.
   */
  public void select() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (isAtomVisible(atomsWithH.current())) {
        visibleMolecule.selectAtom(atomsWithH.current());
      }
      atomsWithH.next();
    }
  }

  /**
   * An atom is selected only when it is both inside the given box and visible.
   */
  public void selectComponentElementsInside(BoundingBox box) {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (box.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ()) && isAtomVisible(atomsWithH.current())) {
        visibleMolecule.selectAtom(atomsWithH.current());
      }
      atomsWithH.next();
    }
  }

  public void selectAtom(int atomNum) {
    visibleMolecule.selectAtom(atomNum);
  }

  public void unSelectAtom(int atomNum) {
    visibleMolecule.unSelectAtom(atomNum);
  }

  public int selectedAtomCount() {
    return visibleMolecule.selectedAtomCount();
  }

  /**
   * Returns the description of the ComponentElement: the atom label for an atom element,
   * otherwise the name of the water component.
   *
   * @param componentElement The selected ComponentElement which description is returned.
   * @return The descripting string.
   */
  public String getDescription(ComponentElement componentElement) {
    if (componentElement.getElementType() == ComponentElement.TYPE_ATOM) { // atom element
      return water.getAtomLabel(componentElement.getElementIndex());
    }
    return water.getName();
  }

  /**
   * Returns the array of ComponentElements belonging to the label.
   * There is only one label: "molecule".
   *
   * @param labelString The name of the label.
   * @return The array of ComponentElements belonging to the label.
   */
  public ComponentElement[] getLabelInformation(String labelString) {
    // Matches "molecule" case-insensitively and returns the whole component's element. Any other
    // label gives an empty array, not null.
    if (labelString.equalsIgnoreCase("molecule"))
      return new ComponentElement[] {mmc.getComponentElement(this)};
    return new ComponentElement[]{};
  }

  /**
   * True only when every visible atom is selected and at least one is. For example, 3 visible
   * atoms with 3 selected gives true, while 0 visible with 0 selected gives false.
   */
  public boolean isSelected() {
    return getVisibleAtomCount() == visibleMolecule.selectedAtomCount() &&
        visibleMolecule.selectedAtomCount() > 0;
  }

  /**
   * Unselects every atom, including hidden and faded ones.
   */
  public void unSelect() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      visibleMolecule.unSelectAtom(atomsWithH.current());
      atomsWithH.next();
    }
  }

  public void drawAtomSelection(int atomNum) {
    // Does nothing until the VisibleMolecule exists; the owner's irm is handed on for drawing.
    if (visibleMolecule != null) visibleMolecule.drawAtomSelection(atomNum, mmc.irm);
  }

  /**
   * Goes to the water component instead of the cached iterators, so counting through here does not
   * move the shared iterators.
   */
  public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean hydro) {
    return water.getAtomIterator(hydro);
  }

  public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
    return atomProps;
  }

  public MoleculeIterators.BondIteratorInterface getBondIterator(boolean hydro) {
    return water.getBondIterator(hydro);
  }

  public int getAtomCount(boolean implicitHs) {
    return getAtomIterator(implicitHs).getCount();
  }

  public int getBondCount(boolean withH) {
    return getBondIterator(withH).getCount();
  }

  public BoundingBox getBoundingBox() {
    return boundingBox;
  }

  public Color getColor() {
    return color;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * The whole-molecule flag is checked first; before the VisibleMolecule exists, every atom counts
   * as visible.
   */
  public boolean isAtomVisible(int n) {
    if (!visible) return false; // whole molecule is hidden
    if (visibleMolecule == null) return true; // everything is visible, since visibleMolecule doesn't exists
    return visibleMolecule.isAtomVisible(n);
  }

  /**
   * Before the VisibleMolecule exists, this returns the full count obtained with true. Otherwise
   * it counts atoms whose per-atom state is visible.
   */
  public int getVisibleAtomCount() {
    if (!visible) return 0; // whole molecule is hidden
    if (visibleMolecule == null) return getAtomCount(true); // everything is visible, since visibleMolecule doesn't exists
    int result = 0;
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
        result++;
      }
      atomsWithH.next();
    }
    return result;
  }

  /**
   * If the molecule is currently visible and drawn, every atom's draw type is first reset to the
   * molecule's draw type, clearing HIDDEN and FADED marks, and the box is recomputed, whatever
   * value is passed. The method then returns when value matches; otherwise it flips the flag and
   * asks mmc to recompute its box. For example, setVisible(true) on a visible molecule only
   * restores the atoms.
   */
  public void setVisible(boolean value) {
    if (visible && visibleMolecule != null) {
      atomsWithH.reset();
      while (atomsWithH.hasNext()) {
        visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
        atomsWithH.next();
      }
      setBoundingBox();
    }
    if (visible == value) return;
    visible = value;
    mmc.setBoundingBox();
  }

  /**
   * Restores only faded atoms to the molecule draw type; hidden atoms stay hidden.
   */
  public void showFaded() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (isAtomFaded(atomsWithH.current())) {
        visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
      }
      atomsWithH.next();
    }
    setBoundingBox();
  }

  /**
   * Each selected atom is unselected before being hidden, so selectedAtomCount no longer counts
   * atoms that have become hidden.
   */
  public void hideSelected() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
        visibleMolecule.unSelectAtom(atomsWithH.current());
        visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
      }
      atomsWithH.next();
    }
    setBoundingBox();
  }

  /**
   * Hides every unselected atom, including atoms that are already faded; selection is left as it
   * is.
   */
  public void hideUnselected() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
        visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
      }
      atomsWithH.next();
    }
    setBoundingBox();
  }

  /**
   * Unselects as well as fades each selected atom, in the same way as hideSelected.
   */
  public void fadeSelected() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
        visibleMolecule.unSelectAtom(atomsWithH.current());
        visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
      }
      atomsWithH.next();
    }
    setBoundingBox();
  }

  /**
   * The visibility check keeps hidden atoms hidden instead of turning them into faded ones.
   */
  public void fadeUnselected() {
    atomsWithH.reset();
    while (atomsWithH.hasNext()) {
      if (visibleMolecule.isAtomVisible(atomsWithH.current()) && !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
        visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
      }
      atomsWithH.next();
    }
    setBoundingBox();
  }

  /**
   * Before the VisibleMolecule exists, no atom counts as faded.
   */
  public boolean isAtomFaded(int n) {
    if (visibleMolecule == null) return false; // everything is visible, since visibleMolecule doesn't exists
    return visibleMolecule.isAtomFaded(n);
  }

  public boolean isHighlighted() {
    return visibleMolecule.isHighlighted();
  }

  public void setHighlighted(boolean isHighlighted) {
    visibleMolecule.setHighlighted(isHighlighted);
  }

  /** Returns the color type: 1 for CPK, 2 for constant coloring.
   */
  public int getColorType() {
    return colorType;
  }

  /**
   * An unknown name makes get return null, so the cast and intValue throw; the exception is
   * caught, a message is printed, and newDrawType stays -1. The method then returns with nothing
   * changed. For example, "Ball" resolves to 3 and is pushed to the VisibleMolecule, followed by
   * drawTypeChanged.
   */
  private void setDrawType(String newType) {
    int newDrawType = -1;
    try {
      newDrawType = ((Integer)drawTypes.get(newType)).intValue();
    } catch (Exception e) {
      System.out.println("Unexpected type of draw: "+newType);
    }
    if (drawType == newDrawType || newDrawType == -1) return;
    drawType = newDrawType;

    if (visibleMolecule != null) {
      visibleMolecule.drawType = drawType;
      visibleMolecule.drawTypeChanged();
    }
  }

  /**
   * Matches names case-insensitively and ignores unknown strings; "high" maps to 3 and "low" to 1.
   */
  private void setQuality(String qualityString) {
    if (qualityString.equalsIgnoreCase("medium") && this.quality != 2) {
      setQuality(2);
    } else if (qualityString.equalsIgnoreCase("high") && this.quality != 3) {
      setQuality(3);
    } else if (qualityString.equalsIgnoreCase("low") && this.quality != 1) {
      setQuality(1);
    }
  }

  /**
   * For example, quality 3 sets ballPrecision to 4 and stickSlicePrecision to 14. A value outside
   * 1 to 3 is stored but leaves the precisions unchanged. setValues then re-copies all fields
   * before qualityChanged runs.
   */
  private void setQuality(int quality) {
    if (this.quality == quality) return;
    this.quality = quality;
    if (quality == 3) { // high
      this.ballPrecision = DEFAULT_H_BALL_PRECISION;
      this.spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
      this.jointPrecision = DEFAULT_H_JOINT_PRECISION;
      this.stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
      this.bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
    } else if (quality == 2) { // medium
      this.ballPrecision = DEFAULT_M_BALL_PRECISION;
      this.spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
      this.jointPrecision = DEFAULT_M_JOINT_PRECISION;
      this.stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
      this.bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    } else if (quality == 1) { // low
      this.ballPrecision = DEFAULT_L_BALL_PRECISION;
      this.spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
      this.jointPrecision = DEFAULT_L_JOINT_PRECISION;
      this.stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
      this.bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
    }
    if (visibleMolecule != null) {
      setValues();
      visibleMolecule.qualityChanged();
    }
  }

  /**
   * Does nothing when the value is unchanged; otherwise it pushes the value and triggers a rebuild
   * if the VisibleMolecule exists.
   */
  private void showHydrogens(boolean value) {
    if (this.drawHydrogens == value) return;
    this.drawHydrogens = value;
    if (visibleMolecule != null) {
      visibleMolecule.drawHydrogens = value;
      visibleMolecule.showHydrogensChanged();
    }
  }

  /**
   * Follows the same pattern for lone pairs, using the showHydrogensChanged callback to rebuild.
   */
  private void showLonePairs(boolean value) {
    if (this.drawLonePairs == value) return;
    this.drawLonePairs = value;
    if (visibleMolecule != null) {
      visibleMolecule.drawLonePairs = value;
      visibleMolecule.showHydrogensChanged();
    }
  }


  /**
   * Matches only the exact strings "CPK" (1) and "Constant" (2), case-sensitively; any other
   * string is ignored.
   */
  private void setColorType(String typeString) {
    int newColorType = -1;
    if (typeString.equals("CPK")) {
      newColorType = 1;
    } else if (typeString.equals("Constant")) {
      newColorType = 2;
    }
    if (colorType == newColorType || newColorType == -1) return;
    colorType = newColorType;
    if (visibleMolecule != null) {
      visibleMolecule.colorType = colorType;
      visibleMolecule.colorTypeChanged();
    }
  }

  /**
   * Unlike the private setters, this is public and always stores the color; an existing
   * VisibleMolecule is told through colorTypeChanged.
   */
  public void setColor(Color color) {
    this.color = color;
    if (visibleMolecule != null) {
      visibleMolecule.colorTypeChanged();
    }
  }

  private void setSpacefillRadius(float newSpacefillRadius) {
  }

  /**
   * Only marks the single-ball and wire geometry for rebuilding instead of rebuilding at once.
   */
  private void setBallRadius(float newBallRadius) {
    ballRadius = newBallRadius;
    if (visibleMolecule != null) {
      visibleMolecule.ballRadius = ballRadius;
      visibleMolecule.needRecreateOneBall = true;
      visibleMolecule.needRecreateWire = true;
    }
  }

  /**
   * The full bond and stick geometry is flagged only under smooth stick coloring; otherwise only
   * the single-bond template is marked.
   */
  private void setBondRadius(double newBondRadius) {
    bondRadius = newBondRadius;
    if (visibleMolecule != null) {
      visibleMolecule.bondRadius = bondRadius;
      visibleMolecule.needRecreateOneBond = true;
      if (smoothStickColoring) {
        visibleMolecule.needRecreateBonds = true;
        visibleMolecule.needRecreateSticks = true;
      }
    }
  }

  private void setLineWidth(float newLineWidth) {
    lineWidth = newLineWidth;
    if (visibleMolecule != null) {
      visibleMolecule.lineWidth = lineWidth;
      visibleMolecule.needRecreateWire = true;
    }
  }

  /**
   * Recomputes jointRadius with the same minus-0.005 rule as setValues so the two stay consistent.
   */
  private void setStickRadius(double newStickRadius) {
    stickRadius = newStickRadius;
    if (visibleMolecule != null) {
      visibleMolecule.stickRadius = stickRadius;
      visibleMolecule.jointRadius = stickRadius - 0.005;
      visibleMolecule.needRecreateOneStick = true;
      visibleMolecule.needRecreateOneJoint = true;
      if (smoothStickColoring) {
        visibleMolecule.needRecreateBonds = true;
        visibleMolecule.needRecreateSticks = true;
      }
    }
  }

  /**
   * Only wire-mode multiple bonds use this, so bonds and wire are flagged for rebuilding.
   */
  private void setBondDistance(int newBondDistance) {
    bondDistance = newBondDistance;
    if (visibleMolecule != null) {
      visibleMolecule.bondDistance = newBondDistance;
      visibleMolecule.needRecreateBonds = true;
      visibleMolecule.needRecreateWire = true;
    }
  }

  private void setBondWidth(int newBondWidth) {
    bondWidth = newBondWidth;
    if (visibleMolecule != null) {
      visibleMolecule.bondWidth = newBondWidth;
      visibleMolecule.needRecreateBonds = true;
      visibleMolecule.needRecreateWire = true;
    }
  }

  /**
   * Pushes the inverted flag and lets stickStyleChanged decide what to rebuild.
   */
  private void setSmoothStickStyle(boolean newStickStyle) {
    smoothStickColoring = newStickStyle;
    if (visibleMolecule != null) {
      visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
      visibleMolecule.stickStyleChanged();
    }
  }

  /**
   * Marks all balls for rebuilding, because ball size depends on this setting.
   */
  private void setScaledBalls(boolean newScaledBalls) {
    scaledBalls = newScaledBalls;
    if (visibleMolecule != null) {
      visibleMolecule.scaledBalls = scaledBalls;
      visibleMolecule.needRecreateBalls = true;
    }
  }

  /**
   * Bond order affects both the bond geometry and the wire geometry, so both are flagged.
   */
  private void setDisplayBondOrder(boolean newDisplayBondOrder) {
    displayBondOrder = newDisplayBondOrder;
    if (visibleMolecule != null) {
      visibleMolecule.displayBondOrder = displayBondOrder;
      visibleMolecule.needRecreateBonds = true;
      visibleMolecule.needRecreateWire = true;
    }
  }

  public String getDrawProperty(String key) {
    return drawProperties.getProperty(key);
  }

  /**
   * A bare "Quality" key is rewritten to "Water.Quality" and re-entered. A key starting with
   * "Colors.CPK" only refreshes the colors and is not stored, and any other key without the
   * "Water" prefix is ignored. For example, ("Water.BallRadius", "0.5") is stored and then applied
   * as 0.5f.
   */
  public void setDrawProperty(String key, String value) {
    if (key.equals("Quality")) {
      setDrawProperty("Water.Quality", value);
      return;
    }
    if (key.startsWith("Colors.CPK") && visibleMolecule != null) {
      visibleMolecule.colorTypeChanged();
    }
    if (!key.startsWith("Water")) return;

    // The value is stored before parsing, so a malformed number is recorded even when the parse
    // below throws NumberFormatException to the caller.
    drawProperties.setProperty(key, value);

    if (key.equals("Water.DrawType")) {
      setDrawType(value);
    } else if (key.equals("Water.Hydrogens")) {
      // Boolean.valueOf yields true only for "true" in any case; every other string, including
      // null, gives false.
      showHydrogens(Boolean.valueOf(value).booleanValue());
    } else if (key.equals("Water.LonePairs")) {
      showLonePairs(Boolean.valueOf(value).booleanValue());
    } else if (key.equals("Water.Quality")) {
      setQuality(value);
    } else if (key.equals("Water.Color")) {
      // Color.decode takes decimal, hexadecimal ("#" or "0x") or octal integer strings and throws
      // NumberFormatException otherwise.
      setColor(Color.decode(value));
    } else if (key.equals("Water.ColorType")) {
      setColorType(value);
    } else if (key.equals("Water.BallRadius")) {
      setBallRadius(Float.valueOf(value).floatValue());
    } else if (key.equals("Water.BondRadius")) {
      setBondRadius(Double.parseDouble(value));
    } else if (key.equals("Water.StickRadius")) {
      setStickRadius(Double.parseDouble(value));
    } else if (key.equals("Water.LineWidth")) {
      setLineWidth(Float.valueOf(value).floatValue());
    } else if (key.equals("Water.BondDistance")) {
      setBondDistance(Integer.parseInt(value));
    } else if (key.equals("Water.BondWidth")) {
      setBondWidth(Integer.parseInt(value));
    } else if (key.equals("Water.SmoothStickStyle")) {
      setSmoothStickStyle(Boolean.valueOf(value).booleanValue());
    } else if (key.equals("Water.ScaledBalls")) {
      setScaledBalls(Boolean.valueOf(value).booleanValue());
    } else if (key.equals("Water.DisplayBondOrder")) {
      setDisplayBondOrder(Boolean.valueOf(value).booleanValue());
    } else if (key.equals("Water.Visible")) {
      // Goes through setVisible, so it also restores hidden and faded atoms while the molecule is
      // visible.
      setVisible(Boolean.valueOf(value).booleanValue());
    }
  }

}
