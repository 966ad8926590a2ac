package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Mends the problems that a structure checker reported, in the molecule of the result.
 */
public interface StructureFixer {

    /**
     * Fixes the problems of the result in its molecule.
     * @param result the checker result
     * @return true if the problems were fixed
     */
    boolean fix(StructureCheckerResult result);
}
