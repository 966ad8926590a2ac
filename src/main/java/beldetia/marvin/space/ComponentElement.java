package beldetia.marvin.space;

import java.awt.Color;

/**
 * An element of a component of the 3D scene: the component as a whole, a part of it, or an atom,
 * bond or residue of it. A label may give it a description, a color and a place of its own.
 */
public class ComponentElement {
    /** Element type: the component as a whole. */
    public static final int TYPE_COMPONENT = 1;
    /** Element type: an atom. */
    public static final int TYPE_ATOM = 2;

    private final GraphicComponent component;
    private final int componentPartId;
    private final int elementType;
    private final int elementIndex;
    private String description;
    private Color color;
    /**
     * Null means the place comes from the component; a set array is kept by reference, not copied.
     */
    private float[] coordinates;

    /**
     * Creates an element of a part of a component.
     * @param component the component
     * @param componentPartId the part of the component
     * @param elementType the element type (TYPE_ATOM, ...)
     * @param elementIndex the index of the element (e.g. the atom index) in the part
     */
    public ComponentElement(GraphicComponent component, int componentPartId, int elementType,
                            int elementIndex) {
        this.component = component;
        this.componentPartId = componentPartId;
        this.elementType = elementType;
        this.elementIndex = elementIndex;
    }

    /**
     * Creates an element of a component itself.
     * @param component the component
     * @param elementType the element type (TYPE_COMPONENT, TYPE_ATOM, ...)
     * @param elementIndex the index of the element in the component
     */
    public ComponentElement(GraphicComponent component, int elementType, int elementIndex) {
        // A part id of -1 marks the component itself; isComponentPart tests for 0 or more.
        this(component, -1, elementType, elementIndex);
    }

    /** @return the component */
    public GraphicComponent getComponent() {
        return component;
    }

    /** @return the part of the component, -1 if the element is of the component itself */
    public int getComponentPartId() {
        return componentPartId;
    }

    /** @return whether the element belongs to a part of the component */
    public boolean isComponentPart() {
        return componentPartId >= 0;
    }

    /** @return the element type */
    public int getElementType() {
        return elementType;
    }

    /** @return the element index */
    public int getElementIndex() {
        return elementIndex;
    }

    /** @return the description given to the element, or the component's description of it */
    public String getDescription() {
        // The component is asked on every call, so the description follows it until one is set
        // here.
        return description != null ? description : component.getDescription(this);
    }

    /** @param description the description shown for the element */
    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the color given to the element, or null */
    public Color getColor() {
        return color;
    }

    /** @param color the color of its label */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Gives the place of the element: the one set, or the one of the component.
     * @param xyz the array receiving x, y and z
     */
    public void getCoordinates(float[] xyz) {
        if (coordinates != null) {
            // Only the first three values are copied, so both arrays need at least three.
            System.arraycopy(coordinates, 0, xyz, 0, 3);
        } else {
            component.getCoordinates(this, xyz);
        }
    }

    /** @param coordinates the place of the element (x, y, z) */
    public void setCoordinates(float[] coordinates) {
        this.coordinates = coordinates;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ComponentElement)) {
            return false;
        }
        ComponentElement e = (ComponentElement) o;
        // Equality is the same component object plus part, type and index. Description, color and
        // coordinates don't count, so two labels of one atom are equal.
        return e.component == component && e.componentPartId == componentPartId
                && e.elementType == elementType && e.elementIndex == elementIndex;
    }

    public int hashCode() {
        // Uses the identity hash to match the == test on the component in equals.
        return System.identityHashCode(component) * 31 + (componentPartId * 31 + elementType) * 31
                + elementIndex;
    }
}
