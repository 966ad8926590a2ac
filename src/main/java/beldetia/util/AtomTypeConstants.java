package beldetia.util;

/**
 * Atom type codes of query and special atoms.
 */
public interface AtomTypeConstants {
}
