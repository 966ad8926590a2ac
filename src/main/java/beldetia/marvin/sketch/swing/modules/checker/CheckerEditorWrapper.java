/*
 * Adapts a per-item CheckerEditor into a Swing table cell editor. When a cell holding a
 * CheckerConfigurationItem starts editing, the item is remembered, its editor component is looked
 * up and placed in one shared panel, and that same item is later returned as the edited value.
 * Callers can read the panel's preferred height to size rows.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * This class is wrapping the real editor provided by {@link CheckerEditor}
 * implementations.
 * 
 */
public class CheckerEditorWrapper extends AbstractCellEditor implements TableCellEditor {
    
    private static final long serialVersionUID = -4443426384598163772L;
    
    /**
     * One panel is reused for every edited cell; its child is replaced each time editing starts.
     */
    protected final JPanel component = new JPanel();
    protected CheckerConfigurationItem item = null;
    
    public CheckerEditorWrapper() {
        component.setLayout(new BorderLayout());
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        if (value instanceof CheckerConfigurationItem) {
            item = (CheckerConfigurationItem) value;
            CheckerEditor editor = CheckerEditorInstanceProvider
                    .getEditor(item);
            // Clearing first keeps the previous cell's editor out of the panel; with no editor
            // found, the panel stays empty.
            component.removeAll();
            if (editor != null) {
                component.add(editor.getEditorComponent(item), BorderLayout.CENTER);
            }
            return component;
        }
        // Values that are not CheckerConfigurationItem get no editor component.
        return null;
    }
    
    /**
     * Hands back the same item object that was passed in.
     */
    public Object getCellEditorValue() {
        return item;
    }
    
    /**
     * Gets the preferred height of the editor component.
     * 
     * @return The preferred height of the editor component.
     */
    public int getPreferredHeight() {
        Dimension preferredSize = component.getPreferredSize();
        if (preferredSize != null) {
            return preferredSize.height;
        }
        // Fallback height, used only when no preferred size is available.
        return 120;
    }
}
