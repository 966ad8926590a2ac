package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table whose columns are split in two parts: the first columns stay in place (e.g. the record
 * number and the structure) while the others scroll sideways. Both parts show the rows of one
 * model and share the row selection; each part is a {@link JTable} of its own columns, numbered
 * from 0.
 */
public class SplittedTable extends JPanel {
    private static final long serialVersionUID = 1L;

    private final TableModel model;
    private final int split;
    private final JTable[] parts;
    private final JScrollPane scrollPane;

    /**
     * @param model the model of all columns
     * @param split the number of columns of the fixed part (0 for none)
     */
    public SplittedTable(TableModel model, int split) {
        super(new BorderLayout());
        this.model = model;
        // The split is clamped into 0..column count. For example, a split of 5 with 3 columns
        // gives 3, so every column is fixed and the moving part is empty; a negative split gives
        // 0.
        this.split = Math.max(0, Math.min(split, model.getColumnCount()));
        JTable fixed = new JTable(new PartModel(0, this.split));
        JTable moving = new JTable(new PartModel(this.split, model.getColumnCount()));
        parts = new JTable[] {fixed, moving};
        // Both tables use the moving part's selection model, so selecting a row in either part
        // selects it in both.
        ListSelectionModel sel = moving.getSelectionModel();
        fixed.setSelectionModel(sel);
        for (JTable t : parts) {
            // Auto resize is off so that set widths are kept and the moving part scrolls sideways
            // instead of squeezing its columns. Reordering is off so that view column c stays
            // model column from + c, which PartModel and getStartColumn rely on.
            t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            t.getTableHeader().setReorderingAllowed(false);
        }
        scrollPane = new JScrollPane(moving);
        // With no fixed columns the row header is left unset, so no empty strip appears at the
        // left.
        if (this.split > 0) {
            scrollPane.setRowHeaderView(fixed);
            // The fixed part's header goes in the upper left corner so it lines up with the moving
            // part's header.
            scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, fixed.getTableHeader());
        }
        add(scrollPane, BorderLayout.CENTER);
    }

    /** The columns from..to of the model. */
    private final class PartModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * from is inclusive and to is exclusive. For example, a split of 2 over 5 columns gives
         * parts 0..2 and 2..5, and column 1 of the second part is model column 3.
         */
        private final int from, to;

        PartModel(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getRowCount() {
            return model.getRowCount();
        }

        public int getColumnCount() {
            return to - from;
        }

        public String getColumnName(int c) {
            return model.getColumnName(from + c);
        }

        public Class<?> getColumnClass(int c) {
            return model.getColumnClass(from + c);
        }

        public Object getValueAt(int r, int c) {
            return model.getValueAt(r, from + c);
        }

        public boolean isCellEditable(int r, int c) {
            return model.isCellEditable(r, from + c);
        }

        public void setValueAt(Object v, int r, int c) {
            model.setValueAt(v, r, from + c);
        }
    }

    /** @return the number of parts (2) */
    public int getPartCount() {
        return parts.length;
    }

    /**
     * @param i the part
     * @return its table
     */
    public JTable getPart(int i) {
        return parts[i];
    }

    /**
     * @param t a table
     * @return the part it is, or -1
     */
    public int getPartIndex(JTable t) {
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] == t) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param part the part
     * @return the model column of its first column
     */
    public int getStartColumn(int part) {
        // Every part other than 0 starts at the split.
        return part == 0 ? 0 : split;
    }

    /** @return the number of columns of both parts */
    public int getColumnCount() {
        return model.getColumnCount();
    }

    /** Tells both parts that the rows changed. */
    public void fireTableDataChanged() {
        // The cast holds as long as each part keeps the PartModel it was built with.
        for (JTable t : parts) {
            ((AbstractTableModel) t.getModel()).fireTableDataChanged();
        }
        // Only the width counts here: the row header becomes as wide as the fixed columns are
        // after the change.
        parts[0].setPreferredScrollableViewportSize(new Dimension(parts[0].getPreferredSize().width, 0));
        scrollPane.revalidate();
    }

    /** @return the scroll pane of the moving part */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }
}
