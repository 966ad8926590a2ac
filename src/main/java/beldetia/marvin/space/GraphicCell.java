package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.render.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
  * An instance of this class represents a cell of drawable components.
  *
  */
public class GraphicCell {

    protected static final int MAX_NUMBER_OF_COMPONENTS_PER_CELL = 256;
    protected static final int DEFAULT_NEAR_EDGE = 30; // distance in pixels to near the edge of the panel
    protected static final int MODE_NORMAL = 1;
    protected static final int MODE_PICK = 2;

    private ArrayList components = null; // the panel's elements that can be drawn

    private ArrayList componentsToRemove = new ArrayList(); // stores removed components,
    // there are certain components
    // that need to know when they were
    // removed and this way we can
    // call its method at the next draw
    private boolean activeCell = false; // indicates if the cell is activated or not

    private boolean componentBecameSelected = false; // indicates that a former unselected
    // component has been selected by this cell

    private boolean componentBecameUnselected = false; // indicates that a former selected
    // component has been unselected by this cell

    private boolean zOrderChanged = true;

    private int inRow = 0;
    private int inColumn = 0;

    private UOID id = new UOID(0, -1); // this cell's id

    private GL gl = null;
    private GLU glu = null;

    private double boundingSphereRadius = 1.0; // every cell indicates the size of the current bounding sphere
    private boolean drawSphere = false; // for drawing a bounding sphere

    private boolean smoothBackground = false;

    private byte[] backgroundColor = new byte[4];
    private byte[] backgroundColor2 = new byte[4];

    private Properties cellDrawProperties = new Properties();

    private int nearEdgeTolerance = DEFAULT_NEAR_EDGE;

    ViewPort viewport;

    private int mode = MODE_NORMAL;
    private int motionmode = 1;
    private int mousex, mousey;

    private int verboseLevel = 0;

    public GraphicCell(GL gl, GLU glu) {
        if (gl != null && glu != null) {
            components = new ArrayList();
            this.gl = gl;
            this.glu = glu;
            viewport = new ViewPort(gl, glu, this);
        } else {
            System.out.println("OpenGL interfaces are not initialized properly.");
            throw new RuntimeException();
        }
    }

    public GraphicCell() {
        components = new ArrayList();
        viewport = new ViewPort(this);
    }

    /**
     * Returns the verbosity level.
     * True if the verbosity level is not 0, false otherwise.
     * @return the verbosity level
     */
    public boolean isVerbose() {
        return verboseLevel != 0;
    }

    /**
     * Returns the verbosity level.
     * @return the verbosity level
     */
    public int getVerboseLevel() {
        return verboseLevel;
    }

    /**
     * Sets the verbosity level.
     */
    public void setVerbose(boolean b) {
        this.verboseLevel = b ? 1 : 0;
    }

    public void setVerbose(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    /**
     * Returns the cell's index.
     * @return the cell's index
     */
    public int getIndex() {
        return id.getCellIndex();
    }

    public UOID getId() {
        return id;
    }

    /**
     * Sets the cell's index.
     * @param index the new index
     */
    public void setIndex(int index) {
        // Every component's id carries the cell index, so the components are kept in step with the
        // cell. removeComponent and containsComponent compare against this value.
        id.setCellIndex(index);
        GraphicComponent comp;
        for (Iterator it = components.iterator(); it.hasNext();) {
            comp = (GraphicComponent) it.next();
            comp.getId().setCellIndex(index);
        }
    }

    /**
     * Sets viewport's size.
     */
    public void setSize(int width, int height) {
        viewport.setSize(width, height);
    }

    public double getShiftX() {
        return viewport.getShiftX();
    }

    public double getShiftY() {
        return viewport.getShiftY();
    }

    public float getNearClip() {
        return viewport.getNearClip();
    }

    public float getFarClip() {
        return viewport.getFarClip();
    }

    public float getFovY() {
        return viewport.getFovY();
    }

    public double getCameraZ() {
        return viewport.getCameraZ();
    }

    /**
     * Adds a component to this cell.
     * @param currentGraphicComponent the component to add to the cell
     * @return the cell's component's index in this cell
     */
    public int addComponent(GraphicComponent currentGraphicComponent) throws Exception {
        components.add(currentGraphicComponent);
        // The component gets the current draw properties and the shared rotation matrix when it is
        // added, so it renders like the components already in the cell.
        currentGraphicComponent.setCell(this);
        currentGraphicComponent.addDrawProperties(cellDrawProperties);
        currentGraphicComponent.setRotateMatrix(viewport.getRotatationMatrix());
        // Only components that modify the origin take part in the bounding box, so only they move
        // the camera distance.
        if (currentGraphicComponent.modifiesOrigin) {
            viewport.resetCameraZ(getBoundingBoxAndSetSphereRadius());
        }
        // The returned index is the list position. It stays valid only until a component before it
        // is removed and the indices are corrected.
        return components.size() - 1;
    }

    /**
     * Deletes all selected components from the cell.
     */
    public void removeSelectedComponents() {
        GraphicComponent component;
        for (int i = 0; i < components.size(); i++) {
            component = (GraphicComponent) components.get(i);
            if (component.isSelected()) {
                removeComponent(component);
                // Removing a component can also remove its associated components and shift the
                // indices of the rest, so the scan restarts from index 0 after every removal.
                // Incrementing from -1 makes the next pass begin at 0. An empty list never enters
                // the loop.
                i = -1;
            }
        }
    }

    /**
     * Deletes all unselected components from the cell.
     */
    public void removeUnselectedComponents() {
        GraphicComponent component;
        for (int i = 0; i < components.size(); i++) {
            component = (GraphicComponent) components.get(i);
            if (!component.isSelected()) {
                removeComponent(component);
                // Restarts the scan from the beginning because the removal may have shifted or
                // dropped later entries, including associated components.
                i = -1;
            }
        }
    }

    /**
     * Deletes all unselected Monitor components from the cell.
     */
    public void removeUnselectedMonitors() {
        GraphicComponent component;
        for (int i = 0; i < components.size(); i++) {
            component = (GraphicComponent) components.get(i);
            if (component instanceof Monitor && !component.isSelected()) {
                removeComponent(component);
                // Restarts the scan after each removal so no component is skipped when the list
                // shrinks.
                i = -1;
            }
        }
    }

    /**
     * Removes the specified component from the cell, indexes components again.
     * @param removable the component to be removed from the cell
     */
    public boolean removeComponent(GraphicComponent removable) {
        // Membership is judged only by the cell index stored in the component's id, not by
        // searching the list. A component whose id names this cell passes even if it is no longer
        // in the list.
        if (removable.getId().getCellIndex() != this.id.getCellIndex()) {
            System.err.println("Cell does not contain removable component.");
            return false;
        }
        // The component is queued so that its onRemoveGraphicComponent callback runs at the next
        // draw(), not immediately.
        componentsToRemove.add(removable);
        components.remove(removable);
        // Every remaining component drops its link to the removed one before the removed
        // component's own associates are removed in turn.
        for (GraphicComponent component : (ArrayList<GraphicComponent>) components) {
            component.removeAssociation(removable);
        }
        // This recurses through removeComponent, so chains of associations are all removed. A
        // component already removed fails no check here, because its cell index still matches.
        removeAssociatedComponents(removable);
        // Component indices must equal list positions. containsComponent and the picking code rely
        // on getComponentIndex() being the list index.
        correctComponentIndices();
        return true;
    }

    /**
     * Removes all components of the given class.
     */
    public void removeComponent(Class componentClass) {
        GraphicComponent component;
        for (int i = 0; i < components.size(); i++) {
            component = (GraphicComponent) components.get(i);
            if (component.getClass() == componentClass) {
                removeComponent(component);
                // Only exact class matches are removed, not subclasses. The scan restarts after
                // each removal because associated components may also have left the list.
                i = -1;
            }
        }
    }

    /**
     * removes the component on the specified index from the cell
     * @param index the index of the component to be removed
     */
    public void removeComponent(int index) {
        removeComponent(getComponent(index));
    }

    /** removes all components from the cell */
    public void removeAllComponents() {
        // Unlike removeComponent, this does not clear associations or re-index. Every removed
        // component is only queued for its removal callback at the next draw().
        componentsToRemove.addAll(components);
        components.clear();
    }

    private void correctComponentIndices() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            // This re-indexes in place, so each id's component index matches the list position
            // again after a removal. indexOf gives the first occurrence, so a component added
            // twice gets the index of its first entry.
            if (graphicComponent.getId().getComponentIndex() != components.indexOf(graphicComponent)) {
                graphicComponent.getId().setComponentIndex(components.indexOf(graphicComponent));
            }
        }
    }

    private void removeAssociatedComponents(GraphicComponent currentComponent) {
        for (Iterator assocIt = currentComponent.getAssociatedComponents(); assocIt.hasNext();) {
            removeComponent((GraphicComponent) assocIt.next());
        }
    }

    public int getComponentCount() {
        return components.size();
    }

    /**
     * Returns true if there is at least one selected component in this cell.
     * @return true if there is at least one selected component in this cell
     */
    public boolean hasSelectedComponent() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            if (graphicComponent.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any component of this cell has selected element.
     * @return true if any component of this cell has selected element
     */
    public boolean hasSelectedComponentElement() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            if (graphicComponent.hasSelectedElements()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if this cell contains the given GraphicComponent.
     * @param component the given GraphicComponent
     * @return true if this cell contains the given GraphicComponent
     */
    public boolean containsComponent(GraphicComponent component) {
        // Checks the stored indices rather than searching the list. The bounds check keeps
        // getComponent from throwing when the id points past the end of the list.
        if (component.getId() == null) {
            return false;
        }
        return component.getId().getCellIndex() == this.id.getCellIndex() &&
                component.getId().getComponentIndex() < components.size() &&
                getComponent(component.getId().getComponentIndex()) == component;
    }

    /**
     * Returns the component on the given index.
     * @return the component on the given index
     */
    public GraphicComponent getComponent(int index) {
        return (GraphicComponent) components.get(index);
    }

    public Iterator getComponentIterator() {
        return components.iterator();
    }

    /**
     * Return true if the given component is selected.
     * @param index the index of the component that can be selected
     * @return true if the given component is selected
     */
    public boolean isSelectedComponent(int index) {
        return getComponent(index).isSelected();
    }

    /**
     * Return true if this cell is selected to be active.
     * @return true if this cell is selected to be active
     */
    public boolean isActive() {
        return activeCell;
    }

    /** Sets this cell to be active. */
    public void setActive() {
        activeCell = true;
    }

    /** Sets this cell to be inactive. */
    public void setInactive() {
        activeCell = false;
    }

    /**
     * Hides all selected components in this Cell.
     */
    public void hideSelectedComponents() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.hideSelected();
        }
    }

    /**
     * Hides all unselected components in this Cell.
     */
    public void hideUnselectedComponents() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.hideUnselected();
        }
    }

    /**
     * Fades all selected components in this cell.
     */
    public void fadeSelectedComponents() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.fadeSelected();
        }
    }

    /**
     * Fades all unselected components in this cell.
     */
    public void fadeUnselectedComponents() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.fadeUnselected();
        }
    }

    /**
     * Makes all components visible in the cell.
     */
    public void showAllComponents() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.setVisible(true);
        }
    }

    /**
     * Shows all the components of the given class.
     */
    public void showAllComponents(Class cl) {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
             if (graphicComponent.getClass().equals(cl)) {
                 graphicComponent.setVisible(true);
             }
        }
    }

    /**
     * Hides all the components of the given class.
     */
    public void hideAllComponents(Class cl) {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
             if (graphicComponent.getClass().equals(cl)) {
                 graphicComponent.setVisible(false);
             }
        }
    }

    /**
     * Shows all the faded components.
     */
    public void showFaded() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.showFaded();
        }
    }

    /**
     * Unselects and hides all monitor components.
     */
    public void hideAllMonitors() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            if (graphicComponent instanceof Monitor) {
                graphicComponent.unSelect();
                graphicComponent.setVisible(false);
            }
        }
    }

    /**
     * Shows all monitor components.
     */
    public void showAllMonitors() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            if (graphicComponent instanceof Monitor) {
                graphicComponent.setVisible(true);
            }
        }
    }

    /**
     * Sets the starting position of the cell's viewport.
     * @param x x value of the starting position
     * @param y y value of the starting position
     */
    public void setOrigin (int x, int y) {
        viewport.setOrigin(x, y);
    }

    /**
     * Sets cell indices for identifying its place in the panel's grid.
     * @param inRow the row index of the cell
     * @param inColumn the column index of the cell
     */
    public void setIndices(int inRow, int inColumn) {
        this.inRow = inRow;
        this.inColumn = inColumn;
    }

    /**
     * Sets the parameter of tolerance in detecting the 2 sides of the slit between cells.
     * @param nearEdgeTolerance the tolerance
     */
    public void setNearEdgeTolerance(int nearEdgeTolerance) {
        this.nearEdgeTolerance = nearEdgeTolerance;
    }

    /**
     * Sets the given OpenGL interfaces and indices for future usage, throws an exception
     * if either of the OpenGL interfaces are equal to null.
     * @param inRow  the row index of the cell
     * @param inColumn  the column index of the cell
     * @param cellIndex  the index of the cell
     * @param left  the left position of the cell's viewport
     * @param bottom  the bottom position of the cell's viewport
     * @param gl  OpenGL context
     * @param glu OpenGL utilities
     * @throws RuntimeException if either of the OpenGL interfaces are equal to null
     */
    public void setContexts(int inRow, int inColumn, int cellIndex, int left, int bottom, GL gl, GLU glu) {
        if (gl != null && glu != null) {
            this.inRow = inRow;
            this.inColumn = inColumn;
            viewport.setLeft(left);
            viewport.setBottom(bottom);
            setIndex(cellIndex);
            viewport.setGL(this.gl = gl);
            viewport.setGLU(this.glu = glu);
            for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
                graphicComponent.setGL(gl, glu);
            }
        } else {
            System.out.println("OpenGL interfaces are not initialized properly.");
            throw new RuntimeException();
        }
    }

    public String getCellDrawProperty(String key) {
        return (String) cellDrawProperties.get(key);
    }

    /**
     * Sets all the given draw properties.
     * @throws Exception if setting a draw property fails
     */
    public void setCellDrawProperties(Properties cellProps) throws Exception {
        for (Enumeration en = cellProps.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            setDrawProperty(key, cellProps.getProperty(key));
        }
    }

    public void setDrawProperty(String key, String value) throws Exception {
        cellDrawProperties.setProperty(key, value);
        // Property keys RotateRC map to column-major positions in a 4x4 matrix, index = C*4 + R.
        // For example, Rotate12 maps to 6 and Rotate21 maps to 9.
        if (key.equals("Rotate00")) {
            viewport.getRotatationMatrix()[0] = Float.parseFloat(value);
        } else if (key.equals("Rotate01")) {
            viewport.getRotatationMatrix()[1] = Float.parseFloat(value);
        } else if (key.equals("Rotate02")) {
            viewport.getRotatationMatrix()[2] = Float.parseFloat(value);
        } else if (key.equals("Rotate11")) {
            viewport.getRotatationMatrix()[5] = Float.parseFloat(value);
        } else if (key.equals("Rotate12")) {
            viewport.getRotatationMatrix()[6] = Float.parseFloat(value);
        } else if (key.equals("Rotate22")) {
            viewport.getRotatationMatrix()[10] = Float.parseFloat(value);
        } else if (key.equals("Rotate10")) {
            viewport.getRotatationMatrix()[4] = Float.parseFloat(value);
        } else if (key.equals("Rotate20")) {
            viewport.getRotatationMatrix()[8] = Float.parseFloat(value);
        } else if (key.equals("Rotate21")) {
            viewport.getRotatationMatrix()[9] = Float.parseFloat(value);
        } else if (key.equals("CenterX")) {
            setTransformationCenterX(Float.parseFloat(value));
        } else if (key.equals("CenterY")) {
            setTransformationCenterY(Float.parseFloat(value));
        } else if (key.equals("CenterZ")) {
            setTransformationCenterZ(Float.parseFloat(value));
        } else if (key.equals("Zoom")) {
            viewport.setCameraZ(Double.parseDouble(value));
        } else if (key.equals("Depthcue")) {
            viewport.enableFog(Boolean.valueOf(value));
            return;
        } else if (key.equals("DrawSphere")) {
            setDrawSphere(Boolean.valueOf(value));
        } else if (key.equals("Fog")) {
            // The same value is passed to both fog arguments.
            viewport.setFog(Integer.parseInt(value), Integer.parseInt(value));
            return;
        } else if (key.equals("Depthcue.Near")) {
            viewport.setDepthCueNear(Integer.parseInt(value));
            return;
        } else if (key.equals("Depthcue.Far")) {
            viewport.setDepthCueFar(Integer.parseInt(value));
            return;
        } else if (key.equals("Clipping.Near")) {
            viewport.setClippingPlane(Float.parseFloat(value));
            return;
        } else if (key.equals("Clipping.Far")) {
            viewport.setFarClippingPlane(Float.parseFloat(value));
            return;
        }

        // Rotation, center, zoom and DrawSphere keys fall through to here, so every component also
        // receives them. A NumberFormatException from parsing is thrown before this loop, but the
        // property has already been stored.
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.setDrawProperty(key, value);
        }
    }

    public void setAntialias(boolean antiAlias) {
        viewport.setAntialias(antiAlias);
    }

    public void setMotionMode(int motionMode) {
        this.motionmode = motionMode;
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.setMotionMode(motionMode);
        }
    }

    /**
     * Draws all indexed components one by one to a mapping buffer and returns the one under the location.
     * @return the unique id of object under the specified location
     */
    public UOID locateObject(int xPos, int yPos) {
        // Pick mode makes drawCell draw nothing and makes setPickMatrix narrow the projection
        // around the mouse. The mode is reset at the end of the method, but an exception in
        // between would leave the cell in pick mode.
        mode = MODE_PICK;

        mousex = xPos;
        mousey = yPos;
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        viewport.setMatrices();
        double minimum = -1.0;
        UOID uniqueID = new UOID(id.getCellIndex(), -1);

        double intersect;

        for (GraphicComponent component : (ArrayList<GraphicComponent>) components) {
            if (!component.isVisible()) {
                continue;
            }
            gl.glPushMatrix();
            viewport.setModelviewMatrix();
            intersect = component.locateObject(xPos, yPos);
            // Hits are reported as values below -1.0. The hit with the greatest value wins. For
            // example, between -3.0 and -1.5 the second one is chosen. If nothing is hit, the
            // component index stays -1.
            if ((intersect < -1.0) && (uniqueID.getComponentIndex() == -1 || intersect > minimum)) {
                minimum = intersect;
                uniqueID.setComponentIndex(component.getId().getComponentIndex());
            }
            gl.glPopMatrix();
        }
        mode = MODE_NORMAL;
        return (uniqueID);
    }

    /**
     * Draws all GraphicComponent components with the given class to a mapping buffer and returns the one under the location.
     * @param componentClass the given class of the components that can be picked
     * @return the unique id of object under the specified location
     */
    public UOID locateObject(int xPos, int yPos, Class componentClass) {
        mode = MODE_PICK;

        mousex = xPos;
        mousey = yPos;
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        viewport.setMatrices();
        double minimum = -1.0;
        UOID uniqueID = new UOID(id.getCellIndex(), -1);

        double intersect;

        for (GraphicComponent component : (ArrayList<GraphicComponent>) components) {
            // Only exact class matches take part in picking. Subclasses are skipped.
            if (component.isVisible() && (component.getClass() == componentClass)) {
                gl.glPushMatrix();
                viewport.setModelviewMatrix();
                intersect = component.locateObject(xPos, yPos);
                if ((intersect < -1.0) && (uniqueID.getComponentIndex() == -1 || intersect > minimum)) {
                    minimum = intersect;
                    uniqueID.setComponentIndex(component.getId().getComponentIndex());
                }
                gl.glPopMatrix();
            }
        }
        mode = MODE_NORMAL;
        return (uniqueID);
    }

    /**
     * Returns true if the given position is located within a reasonable distance of the cell's
     * drawing position's top or bottom side, depending on the inRow value.
     * @return true if location is near cell's top or bottom edge
     */
    public boolean locationNearEdgeX(int x, int y) {
        // The edge is computed from the row index times the cell height, not from the viewport
        // bottom. For example, with height 200 and row 1, the band runs from 200 to 400, and with
        // the default tolerance of 30, y from 370 to 400 or from 200 to 230 counts as near.
        int minX = inRow * viewport.getHeight();
        int maxX = (inRow + 1) * viewport.getHeight();
        return (maxX - y <= nearEdgeTolerance && y <= maxX || y <=  minX + nearEdgeTolerance && y >= minX);
    }

    /**
     * Returns true if the location is near the cell's drawing position's right or left side.
     * @return true if location is near cell's right or left edge
     */
    public boolean locationNearEdgeY(int x, int y) {
        int seam = getRight();
        // The left band includes the edge itself (difference 0). The right band excludes the seam
        // pixel (it needs a difference greater than 0).
        return ( x - viewport.getLeft() < nearEdgeTolerance &&
                ( x - viewport.getLeft()) >= 0 || (seam - x < nearEdgeTolerance && (seam - x) > 0));
    }

    /**
     * Returns the width of the cell's drawing position.
     * @return the width of the cell's drawing position
     */
    public int getWidth() {
        return viewport.getWidth();
    }

    /**
     * Returns the height of the cell's drawing position.
     * @return the height of the cell's drawing position
     */
    public int getHeight() {
        return viewport.getHeight();
    }

    /**
     * Returns the top of the cell's drawing position.
     * @return the top of the cell's drawing position
     */
    public int getTop() {
        return viewport.getTop();
    }

    public int getBottom() {
        return viewport.getBottom();
    }

    public int getLeft() {
        return viewport.getLeft();
    }

    public int getRight() {
        return viewport.getRight();
    }

    /** Clears all selections in all components. */
    public void clearSelections() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            if (graphicComponent.isSelected()) {
                // The flag is raised only for components that were selected before this call.
                // Element-level selections are cleared without setting it.
                componentBecameUnselected = true;
            }
            graphicComponent.unSelect();
        }
    }

    /**
     * Selects component elements inside a given bounding box.
     * Signals if a former unselected component became selected.
     * @param selectionBox the bounding box to use as selection area
     */
    public void selectComponentElementsInside(BoundingBox selectionBox) {
        boolean isThisSelected;
        for (GraphicComponent graphicComponent2 : (ArrayList<GraphicComponent>) components) {
            isThisSelected = graphicComponent2.isSelected();
            graphicComponent2.selectComponentElementsInside(selectionBox);
            if (!isThisSelected && graphicComponent2.isSelected()) {
                componentBecameSelected = true;
            }
        }
    }

    /**
     * Selects the component on the specified index, and unselects all others.
     * Signals if a component became unselected or if a new selection was made.
     * @param index the index of the component that needs to be selected
     */
    public void exclusiveSelection(int index) {
        boolean wasPreviouslySelected;
        for (int i = 0; i < components.size(); i++) {
            if (i == index) {
                // The selected flags are compared before and after the call, so the signals fire
                // only on real changes. An index outside the list leaves every component
                // unselected and raises no selected signal.
                wasPreviouslySelected = getComponent(index).isSelected();
                getComponent(index).exclusiveSelection();
                if (wasPreviouslySelected && !getComponent(index).isSelected()) {
                    componentBecameUnselected = true;
                }
                if (!wasPreviouslySelected && getComponent(index).isSelected()) {
                    componentBecameSelected = true;
                }
            } else {
                wasPreviouslySelected = getComponent(i).isSelected();
                getComponent(i).unSelect();
                if (wasPreviouslySelected && !getComponent(i).isSelected()) {
                    componentBecameUnselected = true;
                }
            }
        }
    }

    /**
     * Extends the selection of the component on the specified index.
     * Signals if a new selection was made.
     * @param index the index of the component that needs to be selected
     */
    public void extendSelection(int index) {
        boolean wasPreviouslySelected;
        wasPreviouslySelected = getComponent(index).isSelected();
        getComponent(index).extendSelection();
        if (!wasPreviouslySelected && getComponent(index).isSelected()) {
            componentBecameSelected = true;
        }
    }

    /**
     * Negates the component selection for the component on the given index.
     * Signals if the component became unselected or if a new selection was made.
     * @param index the index of the component
     */
    public void invertSelection(int index) {
        boolean wasPreviouslySelected;
        wasPreviouslySelected = getComponent(index).isSelected();
        getComponent(index).invertSelection();
        if (!wasPreviouslySelected && getComponent(index).isSelected()) {
            componentBecameSelected = true;
        }
        if (wasPreviouslySelected && !getComponent(index).isSelected()) {
            componentBecameUnselected = true;
        }
    }

    /**
     * Returns true if a new selection was made while performing an extend, negative or exclusive selection,
     * or while performing a selectComponentElementsInside.
     * Clears the signal upon read, so it will only return true once until the next selection is made.
     * @return true if a new selection was made, false otherwise.
     */
    public boolean componentBecameSelected() {
        // Read-and-clear: a second call returns false until another selection change sets the flag
        // again.
        boolean returnValue = componentBecameSelected;
        componentBecameSelected = false;
        return returnValue;
    }

    /**
     * Read-and-clear, in the same way as componentBecameSelected().
     */
    public boolean componentBecameUnselected() {
        boolean returnValue = componentBecameUnselected;
        componentBecameUnselected = false;
        return returnValue;
    }

    /**
     * Sets the origin of GL transformation matrices to be in the given coordinates's place.
     * @param value new x value of origin
     */
    public void setTransformationCenterX(float value) {
        // The origin array is modified in place, so the viewport sees the change immediately.
        viewport.getOrigin()[0] = value;
    }

    /**
     * Sets the origin of GL transformation matrices to be in the given coordinates's place.
     * @param value new y value of origin
     */
    public void setTransformationCenterY(float value) {
        viewport.getOrigin()[1] = value;
    }

    /**
     * Sets the origin of GL transformation matrices to be in the given coordinates's place.
     * @param value new z value of origin
     */
    public void setTransformationCenterZ(float value) {
        viewport.getOrigin()[2] = value;
    }

    /**
     * Returns rotation center coordinates.
     * @return rotation center coordinates
     */
    public float[] getTransformationCenter() {
        return viewport.getOrigin();
    }

    /**
     * Sets the origin of GL transformation matrices to be in the given component's place.
     * @param uniqueID the unique id of the component
     */
    public void setTransformationCenter(UOID uniqueID) {
        // The component writes its coordinates straight into the viewport's origin array. The
        // shifts are then reset so the new center appears in the middle of the view.
        getComponent(uniqueID.getComponentIndex()).getCoordinates(viewport.getOrigin());
        viewport.setShiftX(0);
        viewport.setShiftY(0);
    }

    /**
     * Sets the origin of GL transformation matrices to be in the given coordinates's place.
     * @param newX new x value of origin
     * @param newY new y value of origin
     * @param newZ new z value of origin
     */
    public void setTransformationCenter(float newX, float newY, float newZ) {
        viewport.setShiftX(0);
        viewport.setShiftY(0);
        viewport.getOrigin()[0] = newX;
        viewport.getOrigin()[1] = newY;
        viewport.getOrigin()[2] = newZ;
    }

    public GraphicComponent getControllableObject(String name) {
        for (GraphicComponent component : (ArrayList<GraphicComponent>) components) {
            if (component.isControllable(name)) {
                return component;
            }
        }
        return null;
    }

    /**
     * Draws all components, then their transparent parts, then their 2D parts.
     */
    void drawComponents() {
        // There are three passes: opaque parts, then transparent parts, then 2D parts. All opaque
        // geometry is drawn before any blending, and 2D overlays are drawn last on top. Each
        // component gets a fresh modelview between push and pop.
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();

            viewport.setFog();
            viewport.setModelviewMatrix();
            ((GraphicComponent) components.get(i)).draw();
            gl.glPopMatrix();
        }

        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();

            viewport.setFog();
            viewport.setModelviewMatrix();
            GraphicComponent component = (GraphicComponent) components.get(i);
            if (component.hasTransparentPart()) {
                component.drawTransparentPart();
            }
            gl.glPopMatrix();
        }

        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();

            viewport.setFog();
            viewport.setModelviewMatrix();
            GraphicComponent component = (GraphicComponent) components.get(i);
            if (component.has2DPart()) {
                component.draw2DPart();
            }
            gl.glPopMatrix();
        }

    }

    public void notifyZCoordinateChange() {
        zOrderChanged = true;
    }

    /**
     * Notifies the removed components, then draws the cell's viewport.
     */

    public void draw() {
        // Removal callbacks run here, where the GL context is current during drawing, and each
        // removed component is notified only once.
        if (!componentsToRemove.isEmpty()) {
            for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) componentsToRemove) {
                graphicComponent.onRemoveGraphicComponent();
            }
            componentsToRemove.clear();
        }
        viewport.draw();
    }

    public void drawCell() {
        // In pick mode nothing is drawn from here, so picking relies only on each component's
        // locateObject.
        if (mode == MODE_NORMAL) {
            drawComponents();
            if (drawSphere) {
                drawSphere();
            }
        }
    }

    public void setBackgroundColor(Color c) {
        // The two background colours are halved before they are stored as bytes. The byte type is
        // signed, so halving keeps every value between 0 and 127. For example, red 255 becomes
        // 127.
        backgroundColor[0] = (byte) (c.getRed() / 2);
        backgroundColor[1] = (byte) (c.getGreen() / 2);
        backgroundColor[2] = (byte) (c.getBlue() / 2);
        // The second colour is a lighter version of the first and is used at the bottom of the
        // gradient.
        backgroundColor2 = Colors.brighter(backgroundColor, (byte)65);
    }

    public void setSmoothBackgroud(boolean s) {
        smoothBackground = s;
    }

    public void drawSmoothBackground() {
        if (!smoothBackground) {
            return;
        }

        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection is reset without being pushed, so whoever draws after this must set up
        // their own matrices again.
        gl.glOrtho(0, viewport.getWidth()-1, 0, viewport.getHeight()-1, -1, 1);

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glDisable(GL.GL_LIGHTING);
        // Depth testing is turned off so the quad does not hide geometry drawn afterwards. It is
        // turned back on once the quad is done.
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glBegin(GL.GL_QUADS);

        // The lighter colour is used for the bottom two vertices and the base colour for the top
        // two, which gives a vertical gradient.
        gl.glColor3bv(backgroundColor2, 0);
        gl.glVertex2i(0, 0);
        gl.glVertex2i(viewport.getWidth()-1, 0);
        gl.glColor3bv(backgroundColor, 0);
        gl.glVertex2i(viewport.getWidth()-1, viewport.getHeight()-1);
        gl.glVertex2i(0, viewport.getHeight()-1);

        gl.glEnd();
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }

    public void setDrawSphere(boolean drawSphere) {
        this.drawSphere = drawSphere;
    }

    private void drawBoundingSphere() {
        // A new sphere mesh is built on every call.
        Sphere boundingSphere = new Sphere(30);
        boundingSphere.setRadius(boundingSphereRadius);
        boundingSphere.setCenter(viewport.getOrigin());
        boundingSphere.create();
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        boundingSphere.getNormals().rewind();
        boundingSphere.getVertices().rewind();
        gl.glColor3bv(Colors.gray, 0);
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        // Each vertex reads three normal values and three position values in turn from buffers
        // that were rewound first. The buffers must hold at least three values per vertex.
        for (int i = 0; i < boundingSphere.getVertexCount(); i++) {
            gl.glNormal3d(
                    boundingSphere.getNormals().get(),
                    boundingSphere.getNormals().get(),
                    boundingSphere.getNormals().get());
            gl.glVertex3d(
                    boundingSphere.getVertices().get(),
                    boundingSphere.getVertices().get(),
                    boundingSphere.getVertices().get());
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_BLEND);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }

    /**
     * Draws borders around the canvas' drawing position.
     */
    public void drawBorders() {
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());
        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());

        gl.glDisable(GL.GL_LIGHTING);

        // The modelview is pushed and loaded with the identity before switching to the projection,
        // and both are popped in reverse order at the end.
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport.getWidth(), 0, viewport.getHeight(), -1, 1);

        gl.glPolygonMode(GL.GL_FRONT, GL.GL_LINE);

        if (activeCell) {
            gl.glColor3bv(Colors.red, 0);
        } else {
            gl.glColor3bv(Colors.lightgray, 0);
        }

        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex3d(1, 1, 1);
        gl.glVertex3d(viewport.getWidth() - 1, 1, 1);
        gl.glVertex3d(viewport.getWidth() - 1, viewport.getHeight() - 1, 1);
        gl.glVertex3d(1, viewport.getHeight() - 1, 1);
        gl.glVertex3d(1, 1, 1);
        gl.glEnd();

        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Draws a circle in the middle of the cell.
     */
    public void drawSphere() {
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3f(0, 0, 0);
        gl.glEnd();
        double theta;
        // The circle's diameter is 80% of the cell height. For example, a height of 500 gives a
        // radius of 200.
        double radius = viewport.getHeight()*0.8/2;
        int i;
        gl.glScissor(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());
        gl.glViewport(viewport.getLeft(), viewport.getBottom(), viewport.getWidth(), viewport.getHeight());
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport.getWidth(), 0, viewport.getHeight(), -1, 1);
        gl.glColor3bv(Colors.lightgray, 0);
        theta = 0;
        gl.glBegin(GL.GL_LINE_LOOP);
        for(i=0; i < 100; i++) {
            theta = 2.0 * Math.PI * i / 100;
            gl.glVertex2d(viewport.getWidth()/2 + radius * Math.cos(theta), viewport.getHeight()/2 + radius * Math.sin(theta));
        }
        gl.glEnd();
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    public void resetZoom() {
        // Zoom depends on the bounding box and on the GL context, so it is skipped until the
        // contexts are set.
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetZoom, will not be executed.");
            return;
        }
        viewport.resetZoom(getBoundingBoxAndSetSphereRadius());
    }

    /**
     * Zooms the view angle by the given scale.
     */
    public void zoom(double scaleFactor) {
        viewport.zoom(scaleFactor);
    }

    /**
     * Rotates the view angle of the cell by the given angles around three axes.
     */
    public void rotate(double angleInX, double angleInY, double angleInZ) {
        viewport.rotate(angleInX, angleInY, angleInZ);
    }

    public void shift( double x, double y) {
        viewport.shift(x, y);
    }

    /**
     * Resets the view angle of the cell to the default values.
     */
    public void resetView() {
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetView, will not be executed.");
            return;
        }
        viewport.resetView(getBoundingBoxAndSetSphereRadius());
    }

    private void mapGlobalVector(int matrix) {
        float[] rotMat = viewport.getRotatationMatrix();
        // The rotation matrix is inverted and applied to the given vector handle, which maps it
        // back into global coordinates. Both temporary matrices are deleted so the handles are not
        // leaked.
        int matrix1 = GeomCalc.newMatrix(rotMat);
        int matrix2 = GeomCalc.invertMatrix(matrix1);
        GeomCalc.multVectorWithMatrix(matrix, matrix2);
        GeomCalc.deleteMatrix(matrix2);
        GeomCalc.deleteMatrix(matrix1);
    }

    public void updateRotationMatrix() {
        for (GraphicComponent graphicComponent : (ArrayList<GraphicComponent>) components) {
            graphicComponent.setRotateMatrix(viewport.getRotatationMatrix());
        }
    }

    public float[] getRotateMatrix() {
        return viewport.getRotatationMatrix();
    }

    public void setRotateMatrix(float[] rotate) {
        // The matrix is copied into the viewport's array, so the components that share that array
        // see the new values. The source array must have at least 16 elements.
        System.arraycopy(rotate, 0, viewport.getRotatationMatrix(), 0, 16);
    }

    public BoundingBox getBoundingBoxAndSetSphereRadius() {
        // For an empty cell this returns null and leaves the radius unchanged, so callers must
        // accept null.
        if (components.isEmpty()) {
            return null;
        }
        BoundingBox boundingBox = new BoundingBox();
        GraphicComponent graphicComponent;
        for (int j = 0; j < components.size(); j++) {
            graphicComponent = (GraphicComponent) components.get(j);
            // Only components that are both visible and modify the origin make up the box. If none
            // qualify, an empty box is still made ready and its radius is used.
            if (graphicComponent.modifiesOrigin && graphicComponent.isVisible()) {
                boundingBox.setWithCondition(graphicComponent.boundingBox);
            }
        }
        boundingBox.ready();
        boundingSphereRadius = boundingBox.getBoundingRadius();
        return (boundingBox);
    }

    public boolean setPickMatrix() {
        boolean pick_mode;
        // This both assigns and tests: pick_mode becomes true only in pick mode. In that case a 5
        // by 5 pixel pick region is centred on the stored mouse position.
        if (pick_mode = mode == MODE_PICK) {
            int[] viewport = new int[4];
            gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
            glu.gluPickMatrix(mousex, mousey, 5.0, 5.0, viewport, 0);
        }
        return pick_mode;
    }

}
