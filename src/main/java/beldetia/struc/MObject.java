package beldetia.struc;

import java.io.Serializable;
import java.util.Collection;

/**
 * A graphical object of a document (point, line, bracket, text...), defined
 * by its points.
 */
public abstract class MObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so a deserialized object always starts out unselected; the copy constructor
     * still copies it.
     */
    private transient boolean selected;
    private java.awt.Color color;
    private java.awt.Color lineColor;
    private java.awt.Color background;
    private java.util.Map<String, String> attributes;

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
        color = o.color;
        lineColor = o.lineColor;
        background = o.background;
        // The copy gets its own map (insertion order kept), so setting an attribute on one object
        // never changes the other. No map stays null.
        attributes = o.attributes != null ? new java.util.LinkedHashMap<String, String>(o.attributes) : null;
    }

    /**
     * Gets the color of the object.
     * @return the color, or null for the default
     */
    public java.awt.Color getColor() {
        return color;
    }

    /**
     * Sets the color of the object.
     * @param c the color, or null for the default
     */
    public void setColor(java.awt.Color c) {
        color = c;
    }

    /**
     * Gets the line color of the object.
     * @return the color, or null for the object color
     */
    public java.awt.Color getLineColor() {
        return lineColor;
    }

    /**
     * Sets the line color of the object.
     * @param c the color, or null for the object color
     */
    public void setLineColor(java.awt.Color c) {
        lineColor = c;
    }

    /**
     * Gets the fill color of the object.
     * @return the color, or null for no fill
     */
    public java.awt.Color getBackground() {
        return background;
    }

    /**
     * Sets the fill color of the object.
     * @param c the color, or null for no fill
     */
    public void setBackground(java.awt.Color c) {
        background = c;
    }

    /**
     * Gets an attribute read from or written to a file (e.g. "tailLength").
     * @param name the attribute name
     * @return the value or null
     */
    public String getAttribute(String name) {
        return attributes != null ? attributes.get(name) : null;
    }

    /**
     * Sets an attribute; null removes it.
     * @param name the attribute name
     * @param value the value
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            if (attributes != null) {
                attributes.remove(name);
            }
            return;
        }
        if (attributes == null) {
            // The map is created only when the first non-null value is stored; removing with null
            // never creates it.
            attributes = new java.util.LinkedHashMap<String, String>();
        }
        attributes.put(name, value);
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
        // No points by default; getPointCount returns 0, so loops over the points never reach
        // this.
        throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * Checks whether this object is a part (a point) of another object.
     * @param parent the other object
     * @return true if it is one of the other object's points
     */
    public boolean isChildOf(MObject parent) {
        // An object is never its own child. MPoint lists itself as its only point, so without this
        // check a point would count as its own child.
        if (parent == null || parent == this) {
            return false;
        }
        for (int i = 0; i < parent.getPointCount(); ++i) {
            // Compares by identity. MPoint.equals compares locations, so equals would also match
            // other points at the same place.
            if (parent.getPoint(i) == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a part of the object (such as the text of a text box) can be selected.
     * @return false by default
     */
    public boolean isInternalSelectable() {
        return false;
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
            // Skips the object when it lists itself among its points. Calling back into it would
            // re-enter this loop without end.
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
            // Points marked not transformable keep their coordinates, and the object itself is
            // skipped for the same reason as in containsAtom.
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

    /**
     * Calculates the center of the object's points.
     * @param c the point that gets the center
     * @param t the transformation applied to the center, or null
     */
    public void calcCenter(DPoint3 c, CTransform3D t) {
        // c is used as the running sum, so it must start at the origin.
        c.x = c.y = c.z = 0;
        int n = getPointCount();
        for (int i = 0; i < n; ++i) {
            DPoint3 p = getPoint(i).getLocation();
            c.x += p.x;
            c.y += p.y;
            c.z += p.z;
        }
        // With no points, this avoids dividing by zero and leaves the origin (then transformed).
        // Example: (0,0,0) and (2,4,0) give (1,2,0).
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        // The transformation is applied to the averaged center, not to each point.
        if (t != null) {
            t.transform(c);
        }
    }
}
