package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the editor of a checker item: one editor instance for each editor class that the items
 * name, created on first use.
 */
public class CheckerEditorInstanceProvider {
    /**
     * One editor per class name, shared by every item naming that class. The method's lock guards
     * the map.
     */
    private static final Map<String, CheckerEditor> EDITORS = new HashMap<String, CheckerEditor>();

    private CheckerEditorInstanceProvider() {
    }

    /**
     * Gets the editor of the item.
     * @param item the checker item
     * @return the editor, or null if the item names no editor class or it cannot be created
     */
    public static synchronized CheckerEditor getEditor(CheckerConfigurationItem item) {
        // A null item or a missing class name gives null.
        String className = item == null ? null : item.getEditorClassName();
        if (className == null) {
            return null;
        }
        CheckerEditor editor = EDITORS.get(className);
        if (editor == null) {
            try {
                // The class needs a public no-argument constructor. A failure is not stored, so
                // the next call tries again.
                editor = (CheckerEditor) Class.forName(className).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            EDITORS.put(className, editor);
        }
        return editor;
    }
}
