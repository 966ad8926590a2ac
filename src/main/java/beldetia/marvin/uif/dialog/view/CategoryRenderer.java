/*
 * Shows a category in a JList by passing its display name to a DefaultListCellRenderer, which
 * handles colours, borders and selection.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.Category;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This list cell renderer is for categories.
 */
public class CategoryRenderer implements ListCellRenderer {

    private ListCellRenderer delegate = new DefaultListCellRenderer();


    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Category category = (Category) value;
        // A null cell value is passed on as null, which DefaultListCellRenderer shows as empty
        // text.
        return delegate.getListCellRendererComponent(list, category != null ? category.getDisplayName() : null,
                index, isSelected, cellHasFocus);

    }
}
