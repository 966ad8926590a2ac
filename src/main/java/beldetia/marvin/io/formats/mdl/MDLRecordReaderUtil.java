package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

/**
 * Helpers of the MDL record readers.
 */
final class MDLRecordReaderUtil {

    private static final String SCALAR = "MProp:scalar:";
    private static final String ARRAY = "MProp:array:";

    private MDLRecordReaderUtil() {
    }

    /**
     * Stores a data field of an SDfile or RDfile record. A value written by
     * the molfile export for a typed property (<code>MProp:scalar:TYPE:value</code>
     * or <code>MProp:array:LENGTH:TYPE: value</code>, escaped) becomes that
     * property again; other values are strings. A field whose name could not
     * be read (null) is dropped.
     * @param props the record's properties
     * @param name field name, may be null
     * @param value field value
     * @throws MolFormatException if a typed value cannot be read
     */
    static void setMProp(MPropertyContainer props, String name, String value)
            throws MolFormatException {
        // A null props or name drops the field quietly; a null value is not allowed, since the
        // startsWith call below throws on it.
        if (props == null || name == null) {
            return;
        }
        if (value.startsWith(SCALAR)) {
            // The search starts after the prefix, so ix is -1 or past it. "MProp:scalar:int:5"
            // gives type "int" and value "5". With no second colon the value is stored as a
            // string.
            int ix = value.indexOf(':', SCALAR.length());
            if (ix > 0) {
                String type = value.substring(SCALAR.length(), ix);
                props.set(name, MPropFactory.createScalar(type,
                        EncodingUtil.unescape(value.substring(ix + 1))));
                return;
            }
        } else if (value.startsWith(ARRAY)) {
            int ix1 = value.indexOf(':', ARRAY.length());
            // The second colon is only searched for when the first was found.
            int ix2 = ix1 > 0 ? value.indexOf(':', ix1 + 1) : -1;
            if (ix2 > 0) {
                try {
                    // "MProp:array:2:int: x" gives length 2, type "int" and text "x" once one
                    // leading space is dropped.
                    int len = Integer.parseInt(value.substring(ARRAY.length(), ix1));
                    String type = value.substring(ix1 + 1, ix2);
                    String s = value.substring(ix2 + 1);
                    // Only the single space written after the type is removed; further spaces
                    // belong to the value.
                    if (s.startsWith(" ")) {
                        s = s.substring(1);
                    }
                    props.set(name, MPropFactory.createArray(type, EncodingUtil.unescape(s),
                            len, 0));
                    return;
                } catch (NumberFormatException e) {
                    throw new MolFormatException("Invalid array property \"" + name + "\"", e);
                }
            }
        }
        // Plain values and typed prefixes lacking their colons end up here as strings.
        props.set(name, new MStringProp(value));
    }
}
