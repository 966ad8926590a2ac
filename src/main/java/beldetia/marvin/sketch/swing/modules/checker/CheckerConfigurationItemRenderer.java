package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a checker item in a table or list: its icon and name, and, if asked, its description
 * below; the tool tip gives the name, the help text and an extra line.
 */
public class CheckerConfigurationItemRenderer extends JPanel implements TableCellRenderer, ListCellRenderer {
    private static final long serialVersionUID = 1L;

    private final JLabel nameLabel = new JLabel();
    private final JLabel descriptionLabel = new JLabel();
    private final boolean descriptionShown;

    /**
     * Creates a renderer that shows the descriptions.
     */
    public CheckerConfigurationItemRenderer() {
        this(true);
    }

    /**
     * Creates a renderer.
     * @param descriptionShown whether the description is shown under the name
     */
    public CheckerConfigurationItemRenderer(boolean descriptionShown) {
        // The description label is added only when descriptions are shown.
        super(new BorderLayout());
        this.descriptionShown = descriptionShown;
        add(nameLabel, BorderLayout.NORTH);
        if (descriptionShown) {
            add(descriptionLabel, BorderLayout.CENTER);
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Selected cells take the table's selection colors, others its normal colors.
        setItem(value, isSelected,
                isSelected ? table.getSelectionBackground() : table.getBackground(),
                isSelected ? table.getSelectionForeground() : table.getForeground());
        // One panel is reused for every cell, so setItem must reset every property each time.
        return this;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        setItem(value, isSelected,
                isSelected ? list.getSelectionBackground() : list.getBackground(),
                isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }

    private void setItem(Object value, boolean isSelected, java.awt.Color bg, java.awt.Color fg) {
        setBackground(bg);
        nameLabel.setForeground(fg);
        // Set even when hidden, so the label is ready if the same renderer shows it.
        descriptionLabel.setForeground(fg);
        if (value instanceof CheckerConfigurationItem) {
            CheckerConfigurationItem item = (CheckerConfigurationItem) value;
            nameLabel.setIcon(item.getIcon());
            nameLabel.setText(item.getName());
            // Cleared when descriptions are off, so no text from an earlier item stays.
            descriptionLabel.setText(descriptionShown ? item.getDescription() : null);
            setToolTipText(getToolTipForItem(item));
        } else {
            // Values that are not checker items show only their text, or nothing for null, with no
            // icon or tool tip.
            nameLabel.setIcon(null);
            nameLabel.setText(value == null ? "" : value.toString());
            descriptionLabel.setText(null);
            setToolTipText(null);
        }
    }

    /**
     * Gets the tool tip of the item.
     * @param item the checker item
     * @return the tool tip text
     */
    protected String getToolTipForItem(CheckerConfigurationItem item) {
        // Subclasses can override this to pass an extra line.
        return getToolTip(item, null);
    }

    /**
     * Gets the tool tip of the item as HTML: its name, its help text and the extra line.
     * @param item the checker item
     * @param extra the extra line, or null
     * @return the tool tip text
     */
    protected String getToolTip(CheckerConfigurationItem item, String extra) {
        StringBuilder sb = new StringBuilder("<html><b>").append(item.getName()).append("</b>");
        // The help text falls back to the description. With neither, the tool tip is the name
        // alone.
        String help = item.getHelpText() != null ? item.getHelpText() : item.getDescription();
        if (help != null) {
            sb.append("<br>").append(help);
        }
        if (extra != null) {
            sb.append("<br><i>").append(extra).append("</i>");
        }
        return sb.append("</html>").toString();
    }
}
