/*
 * Shows one molecule in the 3D scene, either as a component of its own or as a ligand drawn inside
 * a macromolecule component, to which identity, selection notices and box updates are then handed.
 * Atom selection and atom states (shown, hidden, faded) live in two arrays indexed by atom and
 * reallocated by setMolecule. The GL geometry is built lazily by initDraw once a GL context
 * exists; changes made before that are only recorded and are replayed when it is built. Moves edit
 * the atom coordinates in place, then refresh the geometry, the boxes and the listeners.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * A small molecule of the 3D scene: a component of a cell on its own, or the ligand of a
 * macromolecule (then a visualizer of its {@link MacroMoleculeComponent}). Its atoms can be
 * selected, hidden and faded one by one; its draw properties are those beginning with
 * "Ligand." (draw type, quality, hydrogens, color type, radii). The geometry is drawn through a
 * {@link VisibleMolecule}, made once a GL context is set.
 */
public class MoleculeComponent extends GraphicComponent
        implements MacroMoleculeComponent.MoleculeVisualizer, MoleculeIterators.MoleculeInterface {

    /**
     * Atom states kept in atomStates, where 0 means drawn normally; a nonzero state is passed to
     * the geometry as the atom's draw type.
     */
    private static final int HIDDEN = -1;
    private static final int FADED = -2;
    private static final Color DEFAULT_COLOR = new Color(190, 190, 190);
    /**
     * Keys are lower case without spaces, because setDrawProperty strips spaces and lowercases the
     * value first; both word orders map to the same combined type.
     */
    private static final Map<String, Integer> DRAW_TYPES = new HashMap<String, Integer>();

    static {
        DRAW_TYPES.put("wire", VisibleMolecule.DRAW_TYPE_WIRE);
        DRAW_TYPES.put("ball", VisibleMolecule.DRAW_TYPE_BALL);
        DRAW_TYPES.put("stick", VisibleMolecule.DRAW_TYPE_STICK);
        DRAW_TYPES.put("ballandwire", VisibleMolecule.DRAW_TYPE_BALL_AND_WIRE);
        DRAW_TYPES.put("wireandball", VisibleMolecule.DRAW_TYPE_BALL_AND_WIRE);
        DRAW_TYPES.put("ballandstick", VisibleMolecule.DRAW_TYPE_BALL_AND_STICK);
        DRAW_TYPES.put("stickandball", VisibleMolecule.DRAW_TYPE_BALL_AND_STICK);
        DRAW_TYPES.put("spacefill", VisibleMolecule.DRAW_TYPE_SPACEFILL);
    }

    private Molecule molecule;
    private MacroMoleculeComponent mmc = null;
    private MacroMolecule.HeteroComponent hetero = null;
    private MoleculeIterators iterators = new MoleculeIterators();
    private AtomProperty.MoleculeAtomProperty props;
    /**
     * Both arrays are indexed by atom and sized to the atom count when setMolecule runs, so they
     * are valid only for that molecule.
     */
    private boolean[] selectedAtoms;
    private int[] atomStates;
    private boolean highlighted = false;
    private boolean drawHydrogens = true;
    private boolean drawLonePairs = true;
    /**
     * 1 means CPK coloring (see setDrawProperty); any other color type is stored as 2.
     */
    private int colorType = 1;
    /**
     * 1 is low, 2 is medium and 3 is high; setPrecisions picks its row of detail values by this
     * number.
     */
    private int quality = 2;
    private Color color = DEFAULT_COLOR;
    private VisibleMolecule visibleMolecule = null;
    /**
     * True once visibleMolecule.init has run and the recorded atom states have been copied to it;
     * until then per-atom changes are only stored.
     */
    private boolean initialized = false;

    /**
     * Creates the component of a molecule.
     * @param m the molecule (shown in 3D as it is)
     */
    public MoleculeComponent(Molecule m) {
        drawType = VisibleMolecule.DRAW_TYPE_BALL_AND_STICK;
        setMolecule(m);
    }

    /**
     * Creates the visualizer of a ligand of a macromolecule.
     * @param hc the hetero group
     * @param mmc the macromolecule component
     */
    public MoleculeComponent(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
        // hetero and mmc are set before setMolecule, which keeps the name when hetero is set and
        // refreshes the macromolecule box when mmc is set.
        this.hetero = hc;
        this.mmc = mmc;
        drawType = VisibleMolecule.DRAW_TYPE_BALL_AND_STICK;
        modifiesOrigin = false;
        setMolecule(hc.getMolecule());
        name = hc.getName();
    }

    /** @return the molecule shown */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Shows another molecule (e.g. the same one aligned); its atoms are all shown and unselected.
     * @param m the molecule
     */
    public void setMolecule(Molecule m) {
        // The old geometry was built from the previous molecule, so it is dropped and built again
        // by the next initDraw.
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
            visibleMolecule = null;
            initialized = false;
        }
        molecule = m;
        props = new AtomProperty().getAtomProperty();
        props.setMolecule(m);
        // Fresh arrays leave every atom unselected and in state 0; the highlight flag is not
        // reset.
        selectedAtoms = new boolean[m.getAtomCount()];
        atomStates = new int[m.getAtomCount()];
        String n = m.getName();
        if (hetero == null) {
            name = n != null && n.length() > 0 ? n : "Molecule";
        }
        setBoundingBox();
        if (mmc != null) {
            mmc.setBoundingBox();
        }
    }

    /** @return whether it is a ligand of a macromolecule */
    public boolean isLigand() {
        return hetero != null;
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    /**
     * For a ligand, identity, element and owning component come from the macromolecule, so the
     * scene treats the ligand as a part of it.
     */
    @Override
    public UOID getId() {
        return mmc != null ? mmc.getUsableObjectId(this) : super.getId();
    }

    @Override
    public boolean isGraphicComponent() {
        return mmc == null;
    }

    @Override
    public GraphicComponent getGraphicComponent() {
        return mmc != null ? mmc : this;
    }

    @Override
    public ComponentElement getComponentElement() {
        return mmc != null ? mmc.getComponentElement(this) : super.getComponentElement();
    }

    /** Recomputes the box of the visible atoms, 2 A wider on each side. */
    private void setBoundingBox() {
        // Only visible atoms count, so hidden or faded atoms and filtered hydrogens or lone pairs
        // shrink the box. Example: one visible atom at (1,1,1) gives a box from (-1,-1,-1) to
        // (3,3,3).
        boundingBox.clear();
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            if (isAtomVisible(i)) {
                MolAtom a = molecule.getAtom(i);
                boundingBox.setWithCondition(a.getX(), a.getY(), a.getZ());
            }
        }
        // The 2 A margin is added only when the x extent is not negative.
        if (boundingBox.maxx() - boundingBox.minx() >= 0) {
            boundingBox.setMin(boundingBox.minx() - 2, boundingBox.miny() - 2, boundingBox.minz() - 2);
            boundingBox.setMax(boundingBox.maxx() + 2, boundingBox.maxy() + 2, boundingBox.maxz() + 2);
        }
        boundingBox.ready();
    }

    // ------------------------------------------------------------ MoleculeInterface

    public int getAtomCount(boolean withH) {
        // Without hydrogens the count is the total minus the explicit hydrogen count.
        return withH ? molecule.getAtomCount() : molecule.getAtomCount() - molecule.getExplicitHcount();
    }

    public int getBondCount(boolean withH) {
        // Bonds are counted through a bond iterator set up for the same hydrogen choice.
        return getBondIterator(withH).getCount();
    }

    public AtomPropertyInterface getAtomProperty() {
        return props;
    }

    public AtomIteratorInterface getAtomIterator(boolean withH) {
        MoleculeIterators.MoleculeAtomIterator it = iterators.getMoleculeAtomIterator();
        it.setMolecule(molecule, withH);
        return it;
    }

    public BondIteratorInterface getBondIterator(boolean withH) {
        MoleculeIterators.MoleculeBondIterator it = iterators.getMoleculeBondIterator();
        it.setMolecule(molecule, withH);
        return it;
    }

    // ------------------------------------------------------------ drawing

    @Override
    public void setGL(GL gl, GLU glu) {
        // Geometry made for an earlier context can't be reused, so it is dropped here and rebuilt
        // on the next initDraw.
        super.setGL(gl, glu);
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
            visibleMolecule = null;
            initialized = false;
        }
    }

    /** Makes the geometry (a GL context is needed) and gives it the state of the atoms. */
    public void initDraw() {
        // With no GL context nothing is built; draw and drawAtomSelection both call this before
        // drawing.
        if (gl == null) {
            return;
        }
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            // The draw settings are copied only when the geometry is created; later changes go
            // through setDrawProperty.
            setValues();
        }
        if (!initialized) {
            // Hidden or faded states and selections recorded while no geometry existed are
            // replayed here, so nothing set earlier is lost.
            visibleMolecule.init();
            for (int i = 0; i < atomStates.length; ++i) {
                if (atomStates[i] != 0) {
                    visibleMolecule.setAtomDrawType(i, atomStates[i]);
                }
                if (selectedAtoms[i]) {
                    visibleMolecule.selectAtom(i);
                }
            }
            visibleMolecule.setHighlighted(highlighted);
            initialized = true;
        }
    }

    private void setValues() {
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.drawLonePairs = drawLonePairs;
        visibleMolecule.quality = quality;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        // Radii, line and bond sizes are fixed values, not read from draw properties.
        visibleMolecule.ballRadius = 0.4;
        visibleMolecule.bondRadius = 0.1;
        visibleMolecule.stickRadius = 0.15;
        visibleMolecule.jointRadius = 0.145;
        visibleMolecule.lineWidth = 2;
        visibleMolecule.scaledBalls = true;
        visibleMolecule.displayBondOrder = true;
        visibleMolecule.bondDistance = 100;
        visibleMolecule.bondWidth = 50;
        setPrecisions();
    }

    private void setPrecisions() {
        // One row per quality level; the columns are ball, spacefill, joint, bond slice and stick
        // slice precision. Quality is clamped to 1..3, so quality 2 takes {2,3,2,6,8}, giving a
        // ball precision of 2 and a stick slice precision of 8.
        int[][] p = {{2, 2, 1, 4, 6}, {2, 3, 2, 6, 8}, {3, 3, 3, 8, 12}};
        int[] q = p[Math.max(1, Math.min(3, quality)) - 1];
        visibleMolecule.ballPrecision = q[0];
        visibleMolecule.spacefillPrecision = q[1];
        visibleMolecule.jointPrecision = q[2];
        visibleMolecule.bondSlicePrecision = q[3];
        visibleMolecule.stickSlicePrecision = q[4];
    }

    @Override
    public void draw() {
        if (gl == null || !visible) {
            return;
        }
        initDraw();
        visibleMolecule.draw(gl);
    }

    @Override
    public boolean hasTransparentPart() {
        return false;
    }

    @Override
    public void drawTransparentPart() {
    }

    @Override
    protected void drawSelection(int mode) {
        drawAtomSelection(mode);
    }

    public void drawAtomSelection(int mode) {
        if (gl == null || !visible) {
            return;
        }
        initDraw();
        // A standalone component pushes a name slot in GL_SELECT mode and pops it afterwards; a
        // ligand skips this and draws with its macromolecule's irm.
        if (mmc == null && mode == GL.GL_SELECT) {
            gl.glPushName(0);
        }
        visibleMolecule.drawAtomSelection(mode, mmc != null ? mmc.irm : irm);
        if (mmc == null && mode == GL.GL_SELECT) {
            gl.glPopName();
        }
    }

    /**
     * Picks the nearest atom of the hits (each hit: name count, depths, 0, atom index).
     */
    @Override
    protected double touchObject(int hits) {
        // Each hit in selectBuf is a name count, two depth values, then the names, the last name
        // being the atom index. Example: entries 2, d1, d2, 0, 5 give atom 5 and move the offset
        // on by 5. Each atom is put into eye space with the modelview matrix, and the one with the
        // largest z, the nearest to the viewer, wins. With no hits it returns -1 and pickedItem
        // stays null.
        pickedItem = null;
        float[] matrix = new float[16];
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
        double depth = -1;
        int offset = 0;
        for (int i = 0; i < hits; ++i) {
            int names = selectBuf.get(offset);
            offset += 3;
            int atom = selectBuf.get(offset + names - 1);
            offset += names;
            int v = GeomCalc.newVector(props.getX(atom), props.getY(atom), props.getZ(atom));
            GeomCalc.multVectorWithMatrix(v, matrix);
            float z = GeomCalc.getZ(v);
            GeomCalc.deleteVector(v);
            if (depth == -1 || z > depth) {
                depth = z;
                pickedItem = new ComponentElement(this, ComponentElement.TYPE_ATOM, atom);
            }
        }
        return depth;
    }

    // ------------------------------------------------------------ elements

    @Override
    public String getDescription(ComponentElement ce) {
        // An atom reads as its label and its 1-based number, so index 2 with label C gives "C3";
        // any other element reads as the component name.
        if (ce.getElementType() == ComponentElement.TYPE_ATOM) {
            return props.getLabel(ce.getElementIndex()) + (ce.getElementIndex() + 1);
        }
        return name;
    }

    @Override
    public ComponentElement[] getLabelInformation(String type) {
        // Only visible atoms are labelled. For a ligand the element belongs to the macromolecule
        // under the ligand's part id, but its text comes from this component.
        if (type.equalsIgnoreCase("atom")) {
            java.util.List<ComponentElement> l = new java.util.ArrayList<ComponentElement>();
            for (int i = 0; i < molecule.getAtomCount(); ++i) {
                if (isAtomVisible(i)) {
                    ComponentElement ce = mmc != null
                            ? new ComponentElement(mmc, mmc.getComponentElement(this).getComponentPartId(),
                                    ComponentElement.TYPE_ATOM, i)
                            : new ComponentElement(this, ComponentElement.TYPE_ATOM, i);
                    ce.setDescription(getDescription(new ComponentElement(this, ComponentElement.TYPE_ATOM, i)));
                    l.add(ce);
                }
            }
            return l.toArray(new ComponentElement[0]);
        }
        // The molecule label is returned only while the component is visible.
        if (type.equalsIgnoreCase("molecule") && isVisible()) {
            ComponentElement ce = mmc != null ? mmc.getComponentElement(this)
                    : new ComponentElement(this, ComponentElement.TYPE_COMPONENT, 0);
            ce.setDescription(name);
            return new ComponentElement[] {ce};
        }
        return new ComponentElement[0];
    }

    @Override
    public void getCoordinates(ComponentElement ce, float[] xyz) {
        // Atom elements use the atom's coordinates; any other element uses the component's own
        // coordinates.
        if (ce.getElementType() == ComponentElement.TYPE_ATOM) {
            MolAtom a = molecule.getAtom(ce.getElementIndex());
            xyz[0] = (float) a.getX();
            xyz[1] = (float) a.getY();
            xyz[2] = (float) a.getZ();
        } else {
            getCoordinates(xyz);
        }
    }

    // ------------------------------------------------------------ visibility

    public boolean isAtomVisible(int i) {
        // An atom is visible only if the component is visible, it isn't a hydrogen (atomic number
        // 1) or lone pair while those are switched off, and its state is 0; faded atoms therefore
        // count as not visible.
        if (!visible) {
            return false;
        }
        int z = molecule.getAtom(i).getAtno();
        if ((!drawHydrogens && z == 1) || (!drawLonePairs && z == VisibleMolecule.LONE_PAIR_TYPE)) {
            return false;
        }
        return atomStates[i] == 0;
    }

    public boolean isAtomFaded(int i) {
        return atomStates[i] == FADED;
    }

    public int getVisibleAtomCount() {
        int n = 0;
        for (int i = 0; i < atomStates.length; ++i) {
            n += isAtomVisible(i) ? 1 : 0;
        }
        return n;
    }

    /**
     * The state is always stored but sent to the geometry only after initialization; state 0 is
     * sent as the current draw type so the atom is drawn like the rest.
     */
    private void setAtomState(int i, int state) {
        atomStates[i] = state;
        if (initialized) {
            visibleMolecule.setAtomDrawType(i, state == 0 ? visibleMolecule.drawType : state);
        }
    }

    @Override
    public void setVisible(boolean v) {
        // Hiding or showing the whole component first returns every hidden or faded atom to the
        // normal state.
        for (int i = 0; i < atomStates.length; ++i) {
            if (atomStates[i] != 0) {
                setAtomState(i, 0);
            }
        }
        super.setVisible(v);
        setBoundingBox();
        if (mmc != null) {
            mmc.setBoundingBox();
        }
    }

    @Override
    public void showFaded() {
        // Only faded atoms come back; hidden ones stay hidden.
        for (int i = 0; i < atomStates.length; ++i) {
            if (atomStates[i] == FADED) {
                setAtomState(i, 0);
            }
        }
        setBoundingBox();
    }

    @Override
    public void hideSelected() {
        changeAtoms(true, HIDDEN);
    }

    @Override
    public void hideUnselected() {
        changeAtoms(false, HIDDEN);
    }

    @Override
    public void fadeSelected() {
        changeAtoms(true, FADED);
    }

    @Override
    public void fadeUnselected() {
        changeAtoms(false, FADED);
    }

    /** Hides or fades the selected or unselected visible atoms; selected ones are unselected. */
    private void changeAtoms(boolean ofSelected, int state) {
        // Only visible atoms whose selection matches ofSelected change. They are unselected first
        // so no hidden or faded atom stays selected. Example: hideSelected with 2 of 5 atoms
        // selected hides those 2 and leaves none selected.
        boolean was = isSelected();
        for (int i = 0; i < atomStates.length; ++i) {
            if (selectedAtoms[i] == ofSelected && isAtomVisible(i)) {
                unSelectAtom(i);
                setAtomState(i, state);
            }
        }
        setBoundingBox();
        selectionChanged(was);
    }

    // ------------------------------------------------------------ selection

    public void selectAtom(int i) {
        if (!selectedAtoms[i]) {
            selectedAtoms[i] = true;
            if (initialized) {
                visibleMolecule.selectAtom(i);
            }
        }
    }

    public void unSelectAtom(int i) {
        if (selectedAtoms[i]) {
            selectedAtoms[i] = false;
            if (initialized) {
                visibleMolecule.unSelectAtom(i);
            }
        }
    }

    public boolean isSelectedAtom(int i) {
        return selectedAtoms[i];
    }

    public int selectedAtomCount() {
        int n = 0;
        for (boolean b : selectedAtoms) {
            n += b ? 1 : 0;
        }
        return n;
    }

    /** @return whether all its visible atoms (at least one) are selected */
    @Override
    public boolean isSelected() {
        // Example: 3 visible atoms, all selected, gives true; with no visible atoms it is false
        // even if some atoms are still selected.
        int n = selectedAtomCount();
        return n > 0 && n == getVisibleAtomCount();
    }

    @Override
    public boolean isSelected(ComponentElement ce) {
        if (ce.getElementType() == ComponentElement.TYPE_ATOM) {
            return selectedAtoms[ce.getElementIndex()];
        }
        return isSelected();
    }

    @Override
    public boolean hasSelectedElements() {
        return selectedAtomCount() > 0;
    }

    /** Tells the associated components when the molecule as a whole became (un)selected. */
    private void selectionChanged(boolean was) {
        // Acts only when the whole-molecule state flips: it sets the inherited selected flag and
        // notifies through getGraphicComponent, which is the macromolecule for a ligand.
        boolean now = isSelected();
        if (was != now) {
            selected = now;
            GraphicComponent g = getGraphicComponent();
            if (now) {
                g.notifySelection();
            } else {
                g.notifyUnSelection();
            }
        }
    }

    @Override
    public void select() {
        boolean was = isSelected();
        // Only visible atoms are selected, so isSelected becomes true once at least one atom is
        // visible.
        for (int i = 0; i < selectedAtoms.length; ++i) {
            if (isAtomVisible(i)) {
                selectAtom(i);
            }
        }
        selectionChanged(was);
    }

    @Override
    public void unSelect() {
        boolean was = isSelected();
        for (int i = 0; i < selectedAtoms.length; ++i) {
            unSelectAtom(i);
        }
        selectionChanged(was);
    }

    @Override
    public void selectComponentElementsInside(BoundingBox bb) {
        boolean was = isSelected();
        for (int i = 0; i < selectedAtoms.length; ++i) {
            MolAtom a = molecule.getAtom(i);
            if (isAtomVisible(i) && bb.contains(a.getX(), a.getY(), a.getZ())) {
                selectAtom(i);
            }
        }
        selectionChanged(was);
    }

    /** Selects the atom picked last only; a pick of the molecule as a whole selects it all. */
    @Override
    public void exclusiveSelection() {
        // pickedItem is saved and put back around unSelect so that extendSelection, which reads
        // and clears it, still sees the pick.
        ComponentElement p = pickedItem;
        unSelect();
        pickedItem = p;
        extendSelection();
    }

    @Override
    public void extendSelection() {
        ComponentElement p = pickedItem;
        // No pick, or a pick that isn't an atom, selects every visible atom.
        if (p == null || p.getElementType() != ComponentElement.TYPE_ATOM) {
            select();
        } else {
            boolean was = isSelected();
            selectAtom(p.getElementIndex());
            selectionChanged(was);
        }
        // The pick is used once and then cleared.
        pickedItem = null;
    }

    @Override
    public void invertSelection() {
        ComponentElement p = pickedItem;
        boolean was = isSelected();
        // A whole-molecule pick selects all if not every visible atom was selected, and unselects
        // all otherwise; an atom pick toggles just that atom.
        if (p == null || p.getElementType() != ComponentElement.TYPE_ATOM) {
            if (was) {
                unSelect();
            } else {
                select();
            }
        } else if (selectedAtoms[p.getElementIndex()]) {
            unSelectAtom(p.getElementIndex());
        } else {
            selectAtom(p.getElementIndex());
        }
        selectionChanged(was);
        pickedItem = null;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean flag) {
        highlighted = flag;
        if (initialized) {
            visibleMolecule.setHighlighted(flag);
        }
    }

    // ------------------------------------------------------------ moving

    @Override
    public void translate(float[] v) {
        // Every atom moves, hidden and faded ones included, so the structure keeps its shape.
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            MolAtom a = molecule.getAtom(i);
            a.setXYZ(a.getX() + v[0], a.getY() + v[1], a.getZ() + v[2]);
        }
        coordinatesChanged();
    }

    @Override
    public void rotate(float[] angles, float[] center) {
        // around x, then y, then z (angles in degrees)
        CTransform3D t = new CTransform3D();
        // r is reused for the y and z rotations, each multiplied into t in turn, before the
        // rotation center is set.
        t.setRotation(1, 0, 0, Math.toRadians(angles[0]));
        CTransform3D r = new CTransform3D();
        r.setRotation(0, 1, 0, Math.toRadians(angles[1]));
        t.mul(r);
        r.setRotation(0, 0, 1, Math.toRadians(angles[2]));
        t.mul(r);
        t.setRotationCenter(new DPoint3(center[0], center[1], center[2]));
        molecule.transform(t);
        coordinatesChanged();
    }

    /** The atoms moved: the geometry and the box are made again. */
    private void coordinatesChanged() {
        // Geometry that isn't built yet needs no update, since it will be made from the moved
        // atoms. A ligand reports the move through its macromolecule, which also refreshes its
        // box.
        if (initialized) {
            visibleMolecule.coordinatesChanged();
        }
        setBoundingBox();
        if (mmc != null) {
            mmc.setBoundingBox();
            mmc.notifyCoordinateChange();
        } else {
            notifyCoordinateChange();
        }
    }

    @Override
    public boolean isControllable(String control) {
        // Shift and Rotate are allowed only while the whole molecule is selected or highlighted.
        return (control.equals("Shift") || control.equals("Rotate")) && (isSelected() || highlighted);
    }

    // ------------------------------------------------------------ draw properties

    public Color getColor() {
        return color;
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Sets a draw property: "DrawType", "ColorType", "Quality" and the "Ligand." ones
     * (DrawType, Quality, Hydrogens, LonePairs, ColorType, Color).
     */
    @Override
    public void setDrawProperty(String key, String value) {
        // "Colors." keys only trigger a recolor of built geometry; they are neither stored nor
        // parsed here.
        if (key.startsWith("Colors.")) {
            if (initialized) {
                visibleMolecule.colorTypeChanged();
            }
            return;
        }
        // The "Ligand." prefix is 7 characters long. Keys without it are kept only for DrawType,
        // ColorType and Quality, so "Ligand.Hydrogens" is applied but a plain "Hydrogens" or
        // "Color" is ignored.
        String k = key.startsWith("Ligand.") ? key.substring(7) : key;
        if (k.equals(key) && !key.equals("DrawType") && !key.equals("ColorType") && !key.equals("Quality")) {
            return;
        }
        storeDrawProperty(key, value);
        if (k.equals("DrawType")) {
            // "Ball and Stick" becomes "ballandstick"; unknown names and the current type change
            // nothing.
            Integer t = DRAW_TYPES.get(value.replace(" ", "").toLowerCase());
            if (t != null && t != drawType) {
                drawType = t;
                if (visibleMolecule != null) {
                    visibleMolecule.drawType = drawType;
                    visibleMolecule.drawTypeChanged();
                }
            }
        } else if (k.equals("Quality")) {
            // Any value other than "low" or "high" means medium quality (2).
            int q = value.equalsIgnoreCase("low") ? 1 : value.equalsIgnoreCase("high") ? 3 : 2;
            if (q != quality) {
                quality = q;
                if (visibleMolecule != null) {
                    visibleMolecule.quality = quality;
                    setPrecisions();
                    visibleMolecule.qualityChanged();
                }
            }
        } else if (k.equals("Hydrogens") || k.equals("LonePairs")) {
            // Boolean.valueOf is true only for "true" in any case, so any other text turns the
            // atoms off.
            boolean b = Boolean.valueOf(value);
            if (k.equals("Hydrogens")) {
                drawHydrogens = b;
            } else {
                drawLonePairs = b;
            }
            if (visibleMolecule != null) {
                visibleMolecule.drawHydrogens = drawHydrogens;
                visibleMolecule.drawLonePairs = drawLonePairs;
                visibleMolecule.showHydrogensChanged();
            }
            // The hydrogen and lone-pair filters change which atoms are visible, so the box is
            // recomputed.
            setBoundingBox();
        } else if (k.equals("ColorType")) {
            // "CPK" in any case gives 1; any other value gives 2.
            colorType = value.equalsIgnoreCase("CPK") ? 1 : 2;
            if (visibleMolecule != null) {
                visibleMolecule.colorType = colorType;
                visibleMolecule.colorTypeChanged();
            }
        } else if (k.equals("Color")) {
            // Color.decode takes values such as "#FF0000" and throws NumberFormatException on text
            // it can't parse, after the property has already been stored.
            color = Color.decode(value);
            if (visibleMolecule != null) {
                visibleMolecule.colorTypeChanged();
            }
        }
    }

    /**
     * Frees the geometry; if a GL context is still set, the next initDraw builds it again and
     * replays the stored atom states.
     */
    public void onRemove() {
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
            visibleMolecule = null;
        }
        initialized = false;
    }

    @Override
    public void onRemoveGraphicComponent() {
        // The inherited removal runs first, then this component's own geometry is released.
        super.onRemoveGraphicComponent();
        onRemove();
    }
}
