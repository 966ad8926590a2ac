package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Runs a list of structure checkers on a molecule, in the background or on the caller's thread,
 * and fixes the problems found with structure fixers.
 */
public interface CheckerRunner {

    /**
     * Sets the molecule to check and fix.
     * @param molecule the molecule
     */
    void setMolecule(Molecule molecule);

    /**
     * Starts checking the molecule in a background thread.
     */
    void check();

    /**
     * Checks the molecule on the calling thread.
     * @return the problems found
     */
    List<StructureCheckerResult> checkAndWait();

    /**
     * Stops a running check after the current checker.
     */
    void cancel();

    /**
     * @return true while a check runs
     */
    boolean isChecking();

    /**
     * @return the index of the checker running now
     */
    int getCurrent();

    /**
     * @return the name of the checker running now
     */
    String getCurrentCheckerName();

    /**
     * @return the number of checkers
     */
    int getProgessLength();

    /**
     * @return the problems found by the last check
     */
    List<StructureCheckerResult> getResultList();

    /**
     * Checks the molecule and fixes every problem found.
     * @return true if all problems were fixed
     */
    boolean fix();

    /**
     * Fixes the problems of one result.
     * @param checkResult the result
     * @return true if they were fixed
     */
    boolean fix(StructureCheckerResult checkResult);

    /**
     * @param checkResult a result
     * @return the fixers that can mend it
     */
    List<StructureFixer> getFixers(StructureCheckerResult checkResult);
}
