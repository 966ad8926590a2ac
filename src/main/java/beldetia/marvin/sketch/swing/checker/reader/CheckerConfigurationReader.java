package beldetia.marvin.sketch.swing.checker.reader;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.io.InputStream;
import java.util.List;

/**
 * Reads a checker configuration: the checker items with their settings, in order.
 */
public interface CheckerConfigurationReader {
    /**
     * Reads the checker items of a configuration.
     * @param config the configuration
     * @return the checker items in their order
     */
    List<CheckerConfigurationItem> readConfiguration(InputStream config);
}
