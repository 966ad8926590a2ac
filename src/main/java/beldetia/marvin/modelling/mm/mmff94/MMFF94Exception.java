package beldetia.marvin.modelling.mm.mmff94;

/**
 * Thrown when the MMFF94 force field can't be set up, for example when its parameters can't be
 * read or an atom has no MMFF94 type.
 */
public class MMFF94Exception extends Exception {

    /**
     * MMFF94.init prints the message alone, so it should read on its own.
     */
    public MMFF94Exception(String message) {
        super(message);
    }
}
