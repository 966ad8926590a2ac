package beldetia.marvin.view.swing.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a text cell of a table of records, wrapped over the lines of the cell.
 */
public class TextCellRenderer extends JTextArea implements TableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final int alignment;
    private final Color background;

    /**
     * @param alignment 0 to start the text at the left, 1 to put it in the middle (record numbers)
     * @param font the font, or null for the table's
     * @param background the background, or null for the table's
     */
    public TextCellRenderer(int alignment, Font font, Color background) {
        this.alignment = alignment;
        this.background = background;
        setLineWrap(true);
        setWrapStyleWord(true);
        if (font != null) {
            setFont(font);
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        String s = value != null ? value.toString() : "";
        if (alignment == 1) {
            int width = table.getColumnModel().getColumn(column).getWidth();
            // Centers by padding with spaces: the column width in pixels over the width of '0'
            // gives the width in characters, and half of the rest is put before the text. For 80
            // px, 8 px per '0' and "123": (10 - 3) / 2 = 3 spaces. The max calls keep a zero
            // character width and a too long text from failing.
            int chars = Math.max(0, (width / Math.max(1, getFontMetrics(getFont()).charWidth('0')) - s.length()) / 2);
            s = " ".repeat(chars) + s;
        }
        setText(s);
        if (getFont() == null || getFont() == table.getFont()) {
            setFont(table.getFont());
        }
        // A selected cell always takes the table's selection colours, even when a fixed background
        // is given.
        setBackground(isSelected ? table.getSelectionBackground() : background != null ? background : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }
}
