package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

/**
 * A checker item that stands for a result of a check; the editor paints it highlighted when the
 * result is highlighted in the structure.
 */
public interface CheckerResultItem extends CheckerConfigurationItem {
    /**
     * Tells whether the result is highlighted.
     * @return true if highlighted
     */
    boolean isHiglighted();
}
