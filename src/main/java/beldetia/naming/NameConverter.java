package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * Converts a chemical name (or an identifier such as a CAS number) to a structure.
 * Converters are registered with a priority in {@link NameConverters} and are tried in turn.
 */
public interface NameConverter {

    /**
     * Converts a name to a structure.
     * @param name the name
     * @return the structure, or null if this converter does not know the name
     * @throws NameFormatException if the name is recognized but cannot be converted
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * Switches prefix (data mining) mode: in it a failure reports the longest prefix of the name
     * that was understood, as a {@link NamePrefixException}.
     * @param prefixMode true to switch it on
     * @return true if the converter supports the mode
     */
    boolean setPrefixMode(boolean prefixMode);
}
