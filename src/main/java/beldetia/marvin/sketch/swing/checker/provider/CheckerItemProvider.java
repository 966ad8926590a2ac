package beldetia.marvin.sketch.swing.checker.provider;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.util.List;

/**
 * Gives the checker items that the user can add to a checker configuration.
 */
public interface CheckerItemProvider {
    /**
     * Gets the available checker items.
     * @return the items
     */
    List<CheckerConfigurationItem> getConfigurationItemList();
}
