package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.JComponent;

/**
 * Editor of a checker configuration item: the component that shows and changes the item's
 * settings.
 */
public interface CheckerEditor {
    /**
     * Gets the editor component showing the given item.
     * @param item the item to edit
     * @return the editor component
     */
    JComponent getEditorComponent(CheckerConfigurationItem item);
}
