package beldetia.fixers;

/**
 * Base class of the structure fixers of this package. A fixer names the error types it mends
 * with its {@link Fixes} annotation, through which the checker registry offers it.
 */
public abstract class AbstractStructureFixer implements StructureFixer {
}
