package beldetia.marvin.sketch.swing.checker.writer;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes a checker configuration: the checker items with their settings, in order.
 */
public interface CheckerConfigurationWriter {
    /**
     * Writes the checker items of a configuration.
     * @param checkers the checker items in their order
     * @param config the output of the configuration
     */
    void writeConfiguration(List<CheckerConfigurationItem> checkers, OutputStream config);
}
