package beldetia.struc;

import java.io.Serializable;
import java.util.Collection;

/**
 * A graphical object of a document (point, line, bracket, text...), defined
 * by its points.
 */
public abstract class MObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient boolean selected;

    /**
     * Creates an object.
     */
    protected MObject() {
    }

    /**
     * Copy constructor.
     * @param o the object to copy
     */
    protected MObject(MObject o) {
        selected = o.selected;
    }

    /**
     * Gets the number of points of the object.
     * @return the count
     */
    public int getPointCount() {
        return 0;
    }

    /**
     * Gets a point of the object.
     * @param i the point index
     * @return the point
     */
    public MPoint getPoint(int i) {
        throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * Checks whether the object is selected.
     * @return true if selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selects or deselects the object.
     * @param b true to select
     */
    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Checks whether the object refers to an atom.
     * @param a the atom
     * @return true if a point of the object is bound to the atom
     */
    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            if (p != this && p.containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces an atom reference by another.
     * @param oldAtom the atom referred to now
     * @param newAtom the new atom
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            if (p != this) {
                p.replaceAtom(oldAtom, newAtom);
            }
        }
    }

    /**
     * Transforms the object.
     * @param t the transformation
     * @param mode the kind of transformation (used by subclasses)
     * @param total the whole transformation of the document, or null
     */
    public void transform(CTransform3D t, int mode, CTransform3D total) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            if (p != this && p.isTransformable()) {
                p.transform(t, mode, total);
            }
        }
    }

    /**
     * Checks whether the coordinates of the object can be transformed.
     * @return true by default
     */
    public boolean isTransformable() {
        return true;
    }

    /**
     * Checks that the atoms the object refers to are in the document.
     * @param doc the document
     * @param missing collects the missing atoms if not null
     * @return true if nothing is missing
     */
    public boolean checkValidity(MDocument doc, Collection<MolAtom> missing) {
        return true;
    }

    /**
     * Points the atom references of a cloned object at the atoms of the cloned document.
     * @param from the original document
     * @param to the cloned document
     */
    public void finishCloning(MDocument from, MDocument to) {
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public abstract Object clone();
}
