package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property holding one String value.
 */
public class MStringProp extends MProp {
    private static final long serialVersionUID = 1L;

    private String value;

    /**
     * Creates the property.
     * @param v the value
     */
    public MStringProp(String v) {
        // Strings are immutable, so no copy is taken. The value may be null.
        value = v;
    }

    /**
     * Gets the value.
     * @return the value
     */
    public String stringValue() {
        return value;
    }

    /**
     * Gets the value as an object.
     * @return the boxed value
     */
    public Object getPropValue() {
        return value;
    }

    /**
     * Gets the type name.
     * @return "string"
     */
    public String getPropType() {
        return "string";
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        return new MStringProp(value);
    }
}
