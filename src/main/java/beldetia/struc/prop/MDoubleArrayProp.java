package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property holding an array of double values.
 */
public class MDoubleArrayProp extends MProp {
    private static final long serialVersionUID = 1L;

    private double[] values;

    /**
     * Creates the property from a copy of the array.
     * @param v the values
     */
    public MDoubleArrayProp(double[] v) {
        // Copied so later changes to the caller's array do not reach the property.
        values = v.clone();
    }

    /**
     * Parses the values from text separated by spaces or commas.
     * @param s the text
     * @param index index of the property in its list (not used by the value)
     * @param propVersion version of the property format
     * @throws NumberFormatException if an element is not a number
     */
    public MDoubleArrayProp(String s, int index, int propVersion) {
        String t = s.trim();
        // Empty text gives no elements; splitting it would yield one empty part that parseDouble
        // rejects. A run of spaces and commas counts as one separator, so "1, 2  3" gives three
        // values.
        String[] parts = t.length() == 0 ? new String[0] : t.split("[\\s,]+");
        values = new double[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = Double.parseDouble(parts[i]);
        }
    }

    /**
     * Gets the number of elements.
     * @return the array length
     */
    public int getPropArraySize() {
        return values.length;
    }

    /**
     * Gets a copy of the array.
     * @return the values
     */
    public Object getPropValue() {
        // A copy, so callers cannot change the stored values.
        return values.clone();
    }

    /**
     * Gets the type name.
     * @return "double"
     */
    public String getPropType() {
        return "double";
    }

    /**
     * Writes the elements separated by spaces.
     * @param name the name of the property
     * @param propVersion version of the property format
     * @return the text
     */
    public String convertToString(String name, int propVersion) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            // Writes the form parseDouble reads back, such as 1.0, and joins with spaces, which
            // the parsing constructor accepts.
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        // The constructor clones again, so the two properties share no array.
        return new MDoubleArrayProp(values);
    }
}
