package beldetia.struc;

import java.io.Serializable;

/**
 * A property value of a molecule or document: a typed value that can be
 * cloned and written as text.
 */
public abstract class MProp implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Change counter of the graph the value was computed for, -1 if independent. */
    private long grinvCC = -1;

    /**
     * Marks the value as computed from the coordinates of a graph state.
     * @param cc the change counter of the graph ({@link MoleculeGraph#getGrinvCC()})
     */
    protected void setCoordDependent(long cc) {
        grinvCC = cc;
    }

    /**
     * Gets the change counter of the graph the value was computed for.
     * @return the counter, -1 if the value does not depend on coordinates
     */
    public long getGrinvCC() {
        return grinvCC;
    }

    /**
     * Checks whether the value depends on the coordinates.
     * @return true if it does
     */
    public boolean isCoordDependent() {
        return grinvCC >= 0;
    }

    /**
     * Gets the value of the property.
     * @return the value object
     */
    public abstract Object getPropValue();

    /**
     * Gets the type name of the property, e.g. "string" or "integer".
     * @return the type name
     */
    public abstract String getPropType();

    /**
     * Gets the XML schema type of the property.
     * @return the XSD type name
     */
    public String getPropXSDType() {
        return getPropType();
    }

    /**
     * Creates a copy of the property.
     * @return the copy
     */
    public abstract MProp cloneProp();

    /**
     * Gets the number of elements of an array property.
     * @return the element count, -1 for a scalar
     */
    public int getPropArraySize() {
        return -1;
    }

    /**
     * Converts the value to text for output.
     * @param name the name of the property
     * @param propVersion version of the property format
     * @return the text form
     * @throws beldetia.marvin.io.MolExportException if the value cannot be written
     */
    public String convertToString(String name, int propVersion)
            throws beldetia.marvin.io.MolExportException {
        Object o = getPropValue();
        return o == null ? "" : o.toString();
    }

    /**
     * Converts the value to text with the default format.
     * @return the text form, or the value's toString if it cannot be converted
     */
    public String convertToString() {
        try {
            return convertToString(null, 0);
        } catch (Exception e) {
            return String.valueOf(getPropValue());
        }
    }

    /**
     * Creates a copy of the property.
     * @return the copy
     */
    public Object clone() {
        return cloneProp();
    }

    /**
     * Compares the values of the properties.
     * @param o the other object
     * @return true if o is a property of the same class and value
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Object v1 = getPropValue();
        Object v2 = ((MProp) o).getPropValue();
        if (v1 instanceof int[] && v2 instanceof int[]) {
            return java.util.Arrays.equals((int[]) v1, (int[]) v2);
        }
        if (v1 instanceof double[] && v2 instanceof double[]) {
            return java.util.Arrays.equals((double[]) v1, (double[]) v2);
        }
        if (v1 instanceof byte[] && v2 instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) v1, (byte[]) v2);
        }
        return v1 == null ? v2 == null : v1.equals(v2);
    }

    /**
     * Hash code of the value.
     * @return the hash code
     */
    public int hashCode() {
        Object v = getPropValue();
        return v == null ? 0 : v.hashCode();
    }

    /**
     * Returns the text form of the value.
     * @return the value as text
     */
    public String toString() {
        return convertToString();
    }
}
