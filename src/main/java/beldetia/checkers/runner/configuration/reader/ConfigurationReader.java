package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 * Reads which checkers a {@link beldetia.checkers.runner.CheckerRunner} runs, and which fixer
 * mends each error type by default.
 */
public interface ConfigurationReader {

    /**
     * @return the checkers of the configuration, in their order
     */
    List<StructureChecker> getCheckerList();

    /**
     * @return the default fixer of each error type that the configuration names
     */
    Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();
}
