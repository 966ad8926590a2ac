package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;

import com.sun.opengl.util.BufferUtil;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * A drawable component of a cell of the 3D scene: a molecule, a macromolecule, a measurement
 * monitor or a label. It has an id in its cell, a bounding box, draw properties, a selection and
 * visibility state, and components associated with it (monitors and labels of its atoms) that
 * are removed with it. Picking draws the component into the GL selection buffer
 * ({@link #drawSelection(int)}) and reads the hits ({@link #touchObject(int)}).
 */
public abstract class GraphicComponent implements UsableObject {

    /** Size of the GL selection buffer of picking. */
    protected static final int SELECT_BUFFER_SIZE = 4096;

    protected GL gl = null;
    protected GLU glu = null;
    protected GraphicCell cell = null;
    protected UOID uoid = null;
    protected String name = "";
    protected BoundingBox boundingBox = new BoundingBox();
    protected Properties drawProperties = new Properties();
    /** The draw type of the component (as the subclasses number them). */
    protected int drawType = 2;
    protected boolean visible = true;
    protected boolean selected = false;
    /** Whether the component is picked as a whole rather than by its elements. */
    protected boolean active = false;
    /** Whether the component counts in the bounding box that places the camera. */
    protected boolean modifiesOrigin = true;
    protected int motionMode = 1;
    /** The element picked last, or null. */
    protected ComponentElement pickedItem = null;
    /**
     * Each component has its own buffer of SELECT_BUFFER_SIZE ints, the same size passed to
     * glSelectBuffer.
     */
    protected IntBuffer selectBuf = BufferUtil.newIntBuffer(SELECT_BUFFER_SIZE);
    /** The rotation of the view (a 4x4 matrix shared with the cell). */
    protected float[] rotateMatrix = null;
    /** Handle (GeomCalc) of the inverse of the view rotation, which turns things to the viewer. */
    protected int irm = GeomCalc.newMatrix();

    private final List<GraphicComponent> associated = new ArrayList<GraphicComponent>();

    /** Draws the component. */
    public abstract void draw();

    /** @return whether it has a part drawn after the opaque parts of all components */
    public boolean hasTransparentPart() {
        return false;
    }

    /** Draws the transparent part. */
    public void drawTransparentPart() {
    }

    /** @return whether it has a part drawn flat over the scene */
    public boolean has2DPart() {
        return false;
    }

    /** Draws the flat part. */
    public void draw2DPart() {
    }

    /**
     * Draws the pickable elements of the component, each named for the GL selection buffer.
     * @param mode GL_SELECT or GL_FEEDBACK
     */
    protected void drawSelection(int mode) {
    }

    /**
     * Reads the hits of the selection buffer and remembers the element picked.
     * @param hits the number of hits
     * @return the eye space depth of the picked element (below -1), -1 if none
     */
    protected double touchObject(int hits) {
        return -1;
    }

    /**
     * Draws the component for picking at a place of the window and picks its nearest element.
     * @param x the window x
     * @param y the window y (from the bottom)
     * @return the eye space depth of the picked element (below -1), -1 if nothing was hit
     */
    public double locateObject(int x, int y) {
        // Before setGL nothing can be drawn for picking, so nothing is hit.
        if (gl == null) {
            return -1;
        }
        // The buffer is reused by every pick, so its position is rewound before GL fills it.
        selectBuf.clear();
        gl.glSelectBuffer(SELECT_BUFFER_SIZE, selectBuf);
        // The buffer must be given before entering GL_SELECT, and glInitNames empties the name
        // stack before the names are pushed.
        gl.glRenderMode(GL.GL_SELECT);
        gl.glInitNames();
        drawSelection(GL.GL_SELECT);
        // Going back to GL_RENDER returns the hit count, which is negative when the buffer
        // overflowed; that case counts as no hit.
        int hits = gl.glRenderMode(GL.GL_RENDER);
        return hits > 0 ? touchObject(hits) : -1;
    }

    /**
     * Sets the GL context.
     * @param gl the GL
     * @param glu the GL utilities
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * Called by the cell when the component is added to it: the component gets its id.
     * @param cell the cell
     */
    public void setCell(GraphicCell cell) {
        this.cell = cell;
        // The id uses the component count minus one, so the cell must add this component to its
        // list before calling; otherwise the index is off by one.
        uoid = new UOID(cell.getIndex(), cell.getComponentCount() - 1);
    }

    /** @return the cell, or null */
    public GraphicCell getCell() {
        return cell;
    }

    public UOID getId() {
        return uoid;
    }

    public boolean isGraphicComponent() {
        return true;
    }

    public GraphicComponent getGraphicComponent() {
        return this;
    }

    /**
     * @return the element picked last, or, when active, the component itself
     */
    public ComponentElement getComponentElement() {
        // When active or nothing is picked, a fresh whole-component element replaces pickedItem,
        // and any atom picked before is forgotten.
        if (active || pickedItem == null) {
            pickedItem = new ComponentElement(this, ComponentElement.TYPE_COMPONENT, 0);
        }
        return pickedItem;
    }

    /**
     * Gives the usable object of an id: the component itself.
     * @param id the id
     * @return the object
     */
    public UsableObject getUsableObject(UOID id) {
        return this;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @param name the name */
    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /**
     * @param ce an element of the component
     * @return its description (the component's name)
     */
    public String getDescription(ComponentElement ce) {
        return name;
    }

    /**
     * Returns the elements to label.
     * @param type the label type: "atom", "residue", "molecule", "SecondaryStructure"
     * @return the elements, with their descriptions
     */
    public ComponentElement[] getLabelInformation(String type) {
        if (type.equalsIgnoreCase("molecule") && isVisible()) {
            ComponentElement ce = new ComponentElement(this, ComponentElement.TYPE_COMPONENT, 0);
            ce.setDescription(name);
            return new ComponentElement[] {ce};
        }
        return new ComponentElement[0];
    }

    /**
     * Gives the place of an element; for the component as a whole the center of its box.
     * @param ce the element
     * @param xyz receives x, y and z
     */
    public void getCoordinates(ComponentElement ce, float[] xyz) {
        getCoordinates(xyz);
    }

    /**
     * Gives the center of the bounding box.
     * @param xyz receives x, y and z
     */
    public void getCoordinates(float[] xyz) {
        // The center is valid only after boundingBox.ready() has run; until then it is whatever it
        // was last.
        float[] c = boundingBox.getBoundingCenter();
        xyz[0] = c[0];
        xyz[1] = c[1];
        xyz[2] = c[2];
    }

    /** @return the bounding box */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    // ------------------------------------------------------------ visibility

    /** @return whether it is shown */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param ce an element
     * @return whether the element is shown
     */
    public boolean isVisible(ComponentElement ce) {
        return visible;
    }

    /** @param v whether it is shown */
    public void setVisible(boolean v) {
        visible = v;
    }

    /** Shows its faded elements normally again. */
    public void showFaded() {
    }

    /** Hides its selected elements (or itself if selected). */
    public void hideSelected() {
        if (selected) {
            // Unselects before hiding so associated components hear of the unselection.
            unSelect();
            setVisible(false);
        }
    }

    /** Hides its unselected elements (or itself if not selected). */
    public void hideUnselected() {
        // A component with any selected element stays visible.
        if (!selected && !hasSelectedElements()) {
            setVisible(false);
        }
    }

    /** Fades its selected elements. */
    public void fadeSelected() {
    }

    /** Fades its unselected elements. */
    public void fadeUnselected() {
    }

    // ------------------------------------------------------------ selection

    /** @return whether it is selected as a whole */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param ce an element
     * @return whether the element is selected
     */
    public boolean isSelected(ComponentElement ce) {
        return isSelected();
    }

    /** Selects it. */
    public void select() {
        if (!selected) {
            selected = true;
            notifySelection();
        }
    }

    /** Unselects it and its elements. */
    public void unSelect() {
        if (selected) {
            selected = false;
            notifyUnSelection();
        }
    }

    /** @return whether any of its elements is selected */
    public boolean hasSelectedElements() {
        return selected;
    }

    /**
     * Selects its elements that lie in a box.
     * @param bb the box
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        // Only the center of the box is tested, so a component whose center lies inside is
        // selected even if it reaches outside.
        float[] c = new float[3];
        getCoordinates(c);
        if (bb.contains(c[0], c[1], c[2])) {
            select();
        }
    }

    /** Selects the element picked last only (or the component), the rest unselected. */
    public void exclusiveSelection() {
        // When already selected, this first tells the associations of an unselection and then of a
        // selection.
        unSelect();
        select();
        pickedItem = null;
    }

    /** Adds the element picked last to the selection. */
    public void extendSelection() {
        select();
        pickedItem = null;
    }

    /** Inverts the selection of the element picked last. */
    public void invertSelection() {
        if (selected) {
            unSelect();
        } else {
            select();
        }
        pickedItem = null;
    }

    /** Tells the associated components that it became selected. */
    protected void notifySelection() {
        // Iterates over a copy, so callbacks may add or remove associations without a
        // ConcurrentModificationException.
        for (GraphicComponent c : new ArrayList<GraphicComponent>(associated)) {
            c.associationSelected(this, true);
        }
    }

    /** Tells the associated components that it became unselected. */
    protected void notifyUnSelection() {
        for (GraphicComponent c : new ArrayList<GraphicComponent>(associated)) {
            c.associationSelected(this, false);
        }
    }

    /**
     * Tells that the coordinates of its atoms changed: the box is recomputed and the associated
     * components follow.
     */
    public void notifyCoordinateChange() {
        for (GraphicComponent c : new ArrayList<GraphicComponent>(associated)) {
            c.associationMoved(this);
        }
        // The cell is null until the component is added to one.
        if (cell != null) {
            cell.notifyZCoordinateChange();
        }
    }

    /**
     * Called when a component this one depends on became selected or unselected.
     * @param c the component
     * @param sel whether it is selected now
     */
    protected void associationSelected(GraphicComponent c, boolean sel) {
    }

    /**
     * Called when the atoms of a component this one depends on moved.
     * @param c the component
     */
    protected void associationMoved(GraphicComponent c) {
    }

    // ------------------------------------------------------------ associations

    /**
     * Associates a component (a monitor or label of its elements), which is removed with it.
     * @param c the component
     */
    public void addAssociation(GraphicComponent c) {
        // Duplicates are ignored, so each associated component is notified once per change.
        if (!associated.contains(c)) {
            associated.add(c);
        }
    }

    /**
     * Forgets an associated component.
     * @param c the component
     */
    public void removeAssociation(GraphicComponent c) {
        associated.remove(c);
    }

    /** @return the associated components */
    public Iterator getAssociatedComponents() {
        // The iterator runs over a copy; removing through it doesn't change the associations.
        return new ArrayList<GraphicComponent>(associated).iterator();
    }

    // ------------------------------------------------------------ control

    /**
     * Tells whether the component is the one moved by a control ("Shift", "Rotate", "Resize");
     * the components that can be moved say so.
     * @param control the control
     * @return whether it takes the control
     */
    public boolean isControllable(String control) {
        return false;
    }

    /**
     * Moves the component; called only on a component that takes the "Shift" control.
     * @param v the translation (x, y, z)
     */
    public void translate(float[] v) {
        // By default isControllable is false, so only components that take the control should get
        // this call.
        throw new UnsupportedOperationException(name + " can't be moved");
    }

    /**
     * Turns the component; called only on a component that takes the "Rotate" control.
     * @param angles the angles in degrees around the x, y and z axes
     * @param center the center of the rotation
     */
    public void rotate(float[] angles, float[] center) {
        throw new UnsupportedOperationException(name + " can't be turned");
    }

    /** @param motionMode the motion mode of the cell */
    public void setMotionMode(int motionMode) {
        this.motionMode = motionMode;
    }

    /**
     * Sets the rotation of the view; the inverse is kept for turning things to the viewer.
     * @param rotate the 4x4 matrix (column-major), shared with the cell
     */
    public void setRotateMatrix(float[] rotate) {
        // The array is kept by reference, so later changes by the cell are seen here, but irm
        // follows only at the next call.
        rotateMatrix = rotate;
        int m = GeomCalc.newMatrix(rotate);
        int inv = GeomCalc.invertMatrix(m);
        // irm keeps its handle and only its contents change; the two temporary handles are deleted
        // so none is leaked.
        GeomCalc.setMatrix(irm, GeomCalc.getMatrix(inv));
        GeomCalc.deleteMatrix(inv);
        GeomCalc.deleteMatrix(m);
    }

    // ------------------------------------------------------------ draw properties

    /**
     * Sets draw properties (those of the cell when the component is added).
     * @param props the properties
     */
    public void addDrawProperties(Properties props) {
        // propertyNames also lists the defaults of props, so those are set too.
        for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            setDrawProperty(key, props.getProperty(key));
        }
    }

    /**
     * Sets a draw property.
     * @param key the name, e.g. "Ligand.DrawType"
     * @param value the value
     */
    public void setDrawProperty(String key, String value) {
        storeDrawProperty(key, value);
    }

    /**
     * @param key the name
     * @return the value, or null
     */
    public String getDrawProperty(String key) {
        return drawProperties.getProperty(key);
    }

    /**
     * Stores a draw property without applying it.
     * @param key the name
     * @param value the value
     */
    protected void storeDrawProperty(String key, String value) {
        drawProperties.setProperty(key, value);
    }

    /**
     * Called by the cell when the removed component is dropped: its resources are released.
     */
    public void onRemoveGraphicComponent() {
        GeomCalc.deleteMatrix(irm);
        // A fresh handle replaces the deleted one, so irm never holds a deleted handle if the
        // component is used again.
        irm = GeomCalc.newMatrix();
        associated.clear();
    }
}
