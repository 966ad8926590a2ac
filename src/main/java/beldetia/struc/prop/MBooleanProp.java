package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property holding one boolean value.
 */
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = 1L;

    private boolean value;

    /**
     * Creates the property.
     * @param v the value
     */
    public MBooleanProp(boolean v) {
        value = v;
    }

    /**
     * Parses the value from text: "true" (in any case) or "1" is true.
     * @param s the text
     */
    public MBooleanProp(String s) {
        String t = s.trim();
        // Any other text, such as "yes" or an empty string, gives false. This constructor never
        // throws on bad text.
        value = t.equalsIgnoreCase("true") || t.equals("1");
    }

    /**
     * Gets the value.
     * @return the value
     */
    public boolean booleanValue() {
        return value;
    }

    /**
     * Gets the value as an object.
     * @return the boxed value
     */
    public Object getPropValue() {
        return Boolean.valueOf(value);
    }

    /**
     * Gets the type name.
     * @return "boolean"
     */
    public String getPropType() {
        return "boolean";
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        return new MBooleanProp(value);
    }
}
