package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property holding one int value.
 */
public class MIntegerProp extends MProp {
    private static final long serialVersionUID = 1L;

    private int value;

    /**
     * Creates the property.
     * @param v the value
     */
    public MIntegerProp(int v) {
        value = v;
    }

    /**
     * Parses the value from text.
     * @param s the decimal text
     * @throws NumberFormatException if the text is not an integer
     */
    public MIntegerProp(String s) {
        // trim is needed because parseInt rejects surrounding whitespace. Decimals and values
        // outside the int range throw.
        value = Integer.parseInt(s.trim());
    }

    /**
     * Gets the value.
     * @return the value
     */
    public int intValue() {
        return value;
    }

    /**
     * Gets the value as an object.
     * @return the boxed value
     */
    public Object getPropValue() {
        // The value is boxed on each call.
        return Integer.valueOf(value);
    }

    /**
     * Gets the type name.
     * @return "integer"
     */
    public String getPropType() {
        return "integer";
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        return new MIntegerProp(value);
    }
}
