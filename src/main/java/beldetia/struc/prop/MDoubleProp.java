package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property holding one double value.
 */
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = 1L;

    private double value;

    /**
     * Creates the property.
     * @param v the value
     */
    public MDoubleProp(double v) {
        value = v;
    }

    /**
     * Parses the value from text.
     * @param s the decimal text
     * @throws NumberFormatException if the text is not a number
     */
    public MDoubleProp(String s) {
        // Accepts anything parseDouble does, including exponents such as "1e3" and "NaN".
        value = Double.parseDouble(s.trim());
    }

    /**
     * Gets the value.
     * @return the value
     */
    public double doubleValue() {
        return value;
    }

    /**
     * Gets the value as an object.
     * @return the boxed value
     */
    public Object getPropValue() {
        // The value is boxed on each call.
        return Double.valueOf(value);
    }

    /**
     * Gets the type name.
     * @return "double"
     */
    public String getPropType() {
        return "double";
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        return new MDoubleProp(value);
    }
}
