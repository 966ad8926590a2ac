/*
 * Draws menu and toolbar items in both lists and tables using one panel that holds a label,
 * horizontal glue and an arrow label. setValue fills the label from the item's display properties,
 * or shows a dashed line for separators and nulls, and shows the arrow only for item groups.
 * prepareRenderer then copies selection colours, the enabled state and the font from the list or
 * table. Both renderer methods return the same panel for every cell, so every call must set all
 * visible state again.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.PropertiesProvider;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Custom list and table cell renderer for the model itself.
 */
public class ItemRenderer implements ListCellRenderer, TableCellRenderer {

    /**
     * One blank icon of menu-icon size shared by all cells, so items without an icon and
     * separators keep their text aligned with items that have one.
     */
    private static final NullIcon NULL_ICON = new NullIcon(GUIDefaults.getDefaultMenuIconSize());
    private static final String SEPARATOR_TEXT = "---------------------------";

    private final PropertiesProvider provider;

    /**
     * Built once in the constructor and reused for every cell.
     */
    private JPanel renderer;
    private JLabel menuLabel;
    private JLabel arrowLabel;


    public ItemRenderer(PropertiesProvider provider) {
        this.provider = provider;

        renderer = new JPanel();
        menuLabel = new JLabel();
        arrowLabel = new JLabel(new ArrowIcon());
        // The 4-pixel left gap keeps the arrow from touching the label when the cell is narrow.
        arrowLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

        renderer.setLayout(new BoxLayout(renderer, BoxLayout.X_AXIS));
        renderer.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        renderer.add(menuLabel);
        renderer.add(Box.createHorizontalGlue());
        renderer.add(arrowLabel);
    }


    private void prepareRenderer(JList list, boolean isSelected) {
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // The enabled state, font and opacity are copied to the panel only; the labels take their
        // colours from setForeground and setBackground.
        prepareRenderer(list, renderer);
    }


    private void prepareRenderer(JComponent source, JComponent target) {
        target.setEnabled(source.isEnabled());
        target.setFont(source.getFont());
        // The panel must be opaque, or the selection background set on it would not be painted.
        target.setOpaque(true);
    }


    private void prepareRenderer(JTable table, boolean isSelected) {
        if (isSelected) {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        } else {
            setBackground(table.getBackground());
            setForeground(table.getForeground());
        }

        prepareRenderer(table, renderer);
    }


    private void setForeground(Color color) {
        renderer.setForeground(color);
        menuLabel.setForeground(color);
        arrowLabel.setForeground(color);
    }


    private void setBackground(Color color) {
        renderer.setBackground(color);
        menuLabel.setBackground(color);
        arrowLabel.setBackground(color);
    }


    private void setValue(Object value) {
        Item i = ((Item)value);
        // A null value is drawn like a separator, so an empty cell never reaches
        // provider.getProperties.
        if (i == null || i.isSeparator()) {
            menuLabel.setText(SEPARATOR_TEXT);
            menuLabel.setIcon(NULL_ICON);
        } else {
            DisplayProperties dp = provider.getProperties(i);
            // The display name is run through LabelInfo.parse and only its name part is shown.
            LabelInfo labelInfo = LabelInfo.parse(dp.getDisplayName());

            menuLabel.setText(labelInfo.getName());
            menuLabel.setIcon(dp.getIcon() != null ? dp.getIcon() : NULL_ICON);
        }

        // The instanceof check is false for null, so null and separator cells never show the
        // arrow.
        arrowLabel.setVisible(i instanceof ItemGroup);
    }


    /**
     * The focus flag and the row and column are not used; only the value and the selection state
     * affect the result.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setValue(value);
        prepareRenderer(table, isSelected);
        return renderer;
    }


    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setValue(value);
        prepareRenderer(list, isSelected);
        return renderer;
    }


    private static class ArrowIcon implements Icon {

        public int getIconHeight() {
            return 8;
        }


        public int getIconWidth() {
            return 4;
        }


        /**
         * Draws a right-pointing triangle 4 pixels wide and 8 high as vertical lines: column 0
         * covers rows 0-7, column 1 rows 1-6, column 2 rows 2-5 and column 3 rows 3-4, in the
         * current Graphics colour. The translation is undone at the end so the caller's Graphics
         * origin is left as it was.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.translate(x, y);
            g.drawLine(0, 0, 0, 7);
            g.drawLine(1, 1, 1, 6);
            g.drawLine(2, 2, 2, 5);
            g.drawLine(3, 3, 3, 4);
            g.translate(-x, -y);
        }
    }
}
