package beldetia.struc;

import java.util.List;

/**
 * A structure that holds graphical objects ({@link MObject}s).
 */
public interface MObjectContainer {
    /**
     * Removes all objects.
     */
    void clearObjects();

    /**
     * Gets the number of objects.
     * @return the count
     */
    int getObjectCount();

    /**
     * Removes an object.
     * @param o the object
     */
    void removeObject(MObject o);

    /**
     * Selects or deselects all objects.
     * @param b true to select
     */
    void selectAllObjects(boolean b);

    /**
     * Gets all objects.
     * @return the objects
     */
    List<MObject> getAllObjects();
}
