package beldetia.marvin.modelling.util;

/**
 * A molecule that carries more than its structure (a mark of such molecules).
 */
public interface MoleculeEncapsulator {
}
