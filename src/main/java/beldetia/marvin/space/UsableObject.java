package beldetia.marvin.space;

/**
 * An object of the 3D scene that the user can pick: a component or a part of a component
 * (a molecule of a macromolecule).
 */
public interface UsableObject {

    /** @return the unique id of the object in the scene */
    UOID getId();

    /** @return whether the object is a component of a cell itself */
    boolean isGraphicComponent();

    /** @return the component of the object (itself, or the one it is a part of) */
    GraphicComponent getGraphicComponent();

    /** @return the element that stands for the object, for measuring and labelling */
    ComponentElement getComponentElement();
}
