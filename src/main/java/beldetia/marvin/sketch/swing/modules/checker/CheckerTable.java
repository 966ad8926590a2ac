/*
 * Shows checker configuration items in a single-column, headerless table inside a scroll pane
 * whose viewport paints a centered placeholder message while the model is empty. Selecting a row
 * opens that item's editor in place, enlarges the row to fit the editor and shrinks the previously
 * selected row back; clearing the selection ends editing. While an item is being edited, its
 * property changes are re-fired through this panel's own PropertyChangeSupport, so callers can
 * listen on the panel instead of on each item. The remaining public methods delegate to the lazily
 * built table, model and scroll pane.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.PropertyChangeNotificationSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Table component with a single column for showing checker items.
 */
public class CheckerTable extends JPanel {

	private static final long serialVersionUID = -9205064658562395057L;

	/**
	 * HTML fragments appended to each item's tooltip, chosen by whether the item names an editor
	 * class; both can be replaced through the setters.
	 */
	private static final String DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT = "<i>Click to configure this item.</i>";
	private static final String DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT = "<i>This checker does not have any special configuration.</i>";

	static final int CHECKER_COLUMN_INDEX = 0;
	/**
	 * Collapsed row height; the editing row grows to the editor's preferred height, or to 120 when
	 * the editor is not a CheckerEditorWrapper or editing could not start.
	 */
	static final int DEFAULT_ROW_HEIGHT = 55;
	static final int DEFAULT_EDITOR_ROW_HEIGHT = 120;

	private JTable table = null;
	private JScrollPane scrollPane = null;
	private DefaultTableModel tableModel = null;
	/**
	 * Row currently expanded for editing, or -1 when there is none; the selection listener uses it
	 * to restore that row's height.
	 */
	private int lastSelectedRow = -1;
	private final String COLUMN_HEADER;
	private final String EMPTY_MESSAGE;

	private String tooltipExtraForEditorSupport = DEFAULT_TOOLTIP_EXTRA_FOR_EDITOR_SUPPORT;
	private String tooltipExtraForNoEditorSupport = DEFAULT_TOOLTIP_EXTRA_FOR_NO_EDITOR_SUPPORT;

	/**
	 * Receives, through itemChangeListener, every property change of the item being edited;
	 * outside code subscribes via getPropertyChangeSupport().
	 */
	private PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);

	/**
	 * Constructor.
	 *
	 * @param columnHeader column name of the single column for checker items
	 * @param emptyMessage message to be shown when the table does not have any items
	 */
	public CheckerTable(final String columnHeader, final String emptyMessage) {
		COLUMN_HEADER = columnHeader;
		EMPTY_MESSAGE = emptyMessage;
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			JViewport vp = new JViewport() {
				private static final long serialVersionUID = 511201830030055204L;

				@Override
				protected void paintComponent(final Graphics g) {
					super.paintComponent(g);

					// Painted only while the model has no rows, after the normal background.
					if (CheckerTable.this.getModel().getRowCount() == 0) {
						String[] messages = CheckerTable.this.EMPTY_MESSAGE.split("\n");
						// Drawing happens on a copy so the color change does not affect the
						// caller's Graphics; the copy is disposed below.
						Graphics2D g2d = (Graphics2D) g.create();
						g2d.setColor(Color.LIGHT_GRAY);

						// Every line advances by the height of the whole message plus 5 px; e.g. a
						// viewport 200 high with two lines of height 15 gives a step of 20, a
						// first baseline at (200 - 40) / 2 = 80 and a second at 100.
						float lineHeight = getFontMetrics(getFont())
								.getLineMetrics(CheckerTable.this.EMPTY_MESSAGE, g2d).getHeight();
						float spacing = 5.0f;
						lineHeight += spacing;

						float y = (getHeight() - messages.length * lineHeight) / 2.0f;
						for (int i = 0; i < messages.length; i++) {
							// Integer division centers each line horizontally: a width of 301 and
							// a 100-wide line give x = 100.
							float x = (getWidth() - getFontMetrics(this.getFont()).stringWidth(messages[i])) / 2;
							g2d.drawString(messages[i], x, y + i * lineHeight);
						}

						g2d.dispose();
					}
				}
			};
			vp.setBackground(Color.WHITE);
			scrollPane.setViewport(vp);
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	private JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());
			// Both are registered by column class, which getColumnClass maps to
			// CheckerConfigurationItem for column 0.
			table.setDefaultEditor(CheckerConfigurationItem.class, new CheckerEditorWrapper());
			table.setDefaultRenderer(CheckerConfigurationItem.class, new CheckerConfigurationItemRenderer() {
				private static final long serialVersionUID = 8802905545457122885L;

				@Override
				protected String getToolTipForItem(final CheckerConfigurationItem item) {
					// The extra text depends on whether the item names an editor class, not on
					// whether the provider can actually supply an editor.
					return getToolTip(item, item.getEditorClassName() == null ? getTooltipExtraForNoEditorSupport() : getTooltipExtraForEditorSupport());
				}
			});
			table.setRowHeight(DEFAULT_ROW_HEIGHT);
			table.setRowMargin(5);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(final ListSelectionEvent e) {
					// Shrinks the row being left before the new selection is read.
					if (lastSelectedRow != -1) {
						table.setRowHeight(lastSelectedRow, DEFAULT_ROW_HEIGHT);
					}

					// Detaches the listener from the item being left, so that it is attached at
					// most once to the item that is edited next.
					if (table.getCellEditor() != null
							&& table.getCellEditor().getCellEditorValue() instanceof PropertyChangeNotificationSupport) {
						((PropertyChangeNotificationSupport) table.getCellEditor().getCellEditorValue())
								.getPropertyChangeSupport()
								.removePropertyChangeListener(itemChangeListener);
					}

					lastSelectedRow = table.getSelectedRow();

					// Editing starts only for rows whose item has an editor; if editCellAt still
					// refuses, the row just gets the fixed editor height.
					if (lastSelectedRow != -1 && getModel().isCellEditable(lastSelectedRow, CHECKER_COLUMN_INDEX)) {
						if (table.editCellAt(lastSelectedRow, CHECKER_COLUMN_INDEX)) {
							if ((table.getCellEditor().getCellEditorValue() instanceof PropertyChangeNotificationSupport)) {
								((PropertyChangeNotificationSupport) table.getCellEditor().getCellEditorValue())
										.getPropertyChangeSupport()
										.addPropertyChangeListener(itemChangeListener);
							}

							// The wrapper reports how tall its current editor wants to be;
							// returning here skips the fixed height below.
							if (table.getCellEditor() instanceof CheckerEditorWrapper) {
								table.setRowHeight(lastSelectedRow, ((CheckerEditorWrapper) table.getCellEditor()).getPreferredHeight());
								return;
							}
						}

						table.setRowHeight(lastSelectedRow, DEFAULT_EDITOR_ROW_HEIGHT);
					} else {
						// When the selection is cleared or the item has no editor, the listener is
						// detached from the old value and the edit is ended so its value is
						// committed.
						if (table.getCellEditor() != null) {
							if (table.getCellEditor().getCellEditorValue() instanceof PropertyChangeNotificationSupport) {
								((PropertyChangeNotificationSupport) table.getCellEditor().getCellEditorValue())
										.getPropertyChangeSupport()
										.removePropertyChangeListener(itemChangeListener);
							}
							table.getCellEditor().stopCellEditing();
						}
					}
				}
			});

			table.getTableHeader().setReorderingAllowed(false);
			// With the header removed, the column name passed in only labels the model column and
			// is never displayed.
			table.setTableHeader(null);
		}
		return table;
	}

	public DefaultTableModel getModel() {
		if (tableModel == null) {
			tableModel = new DefaultTableModel(new String[] { this.COLUMN_HEADER }, 0) {
				private static final long serialVersionUID = 2914834289530696795L;

				@Override
				public Class<?> getColumnClass(final int column) {
					// Reporting CheckerConfigurationItem for column 0 selects the editor and
					// renderer registered for that class; any other column is reported as Boolean.
					if (column == CHECKER_COLUMN_INDEX) {
						return CheckerConfigurationItem.class;
					}
					return Boolean.class;
				}

				@Override
				public boolean isCellEditable(final int row, final int column) {
					// Reads the value through the table, where view and model indices match
					// because no sorter is set and column reordering is off; a cell holding any
					// other value counts as editable.
					if (column == CheckerTable.this.CHECKER_COLUMN_INDEX && table.getValueAt(row, column) instanceof CheckerConfigurationItem) {
						return CheckerEditorInstanceProvider.getEditor((CheckerConfigurationItem) table.getValueAt(row, column)) != null;
					}
					return true;
				}
			};
		}
		return tableModel;
	}

	public TableCellEditor getCellEditor() {
		return getTable().getCellEditor();
	}

	public TableCellEditor getCellEditor(final int row, final int column) {
		return getTable().getCellEditor(row, column);
	}

	public int getSelectedRow() {
		return getTable().getSelectedRow();
	}

	public void setSelectedRow(final int row) {
		// Goes through the selection model, so the listener above expands the row and starts
		// editing just as a user click would.
		getTable().getSelectionModel().setValueIsAdjusting(true);
		getTable().getSelectionModel().setSelectionInterval(row, row);
		getTable().getSelectionModel().setValueIsAdjusting(false);
	}

	public void scrollToRow(final int row) {
		// The cell rectangle includes its spacing, so the whole row area is scrolled into view.
		getTable().scrollRectToVisible(getTable().getCellRect(row, CHECKER_COLUMN_INDEX, true));
	}

	public ListSelectionModel getSelectionModel() {
		return getTable().getSelectionModel();
	}

	public int getRowCount() {
		return getTable().getRowCount();
	}

	public JViewport getViewport() {
		return getScrollPane().getViewport();
	}

	public void clear() {
		// An editor that rejects its value in stopCellEditing is canceled instead, so no edit
		// stays open on a row that setRowCount(0) removes.
		if (getTable().getCellEditor() != null && !getTable().getCellEditor().stopCellEditing()) {
			getTable().getCellEditor().cancelCellEditing();
		}
		getModel().setRowCount(0);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return this.propertyChangeSupport;
	}

	// we should re-fire the event generated by a property change handler
	private PropertyChangeListener itemChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			propertyChangeSupport.firePropertyChange(evt);
		}
	};

	/**
	 * Setters take effect on the next tooltip request, because the renderer reads the getters each
	 * time.
	 */
	public void setTooltipExtraForEditorSupport(String tooltipExtraForEditorSupport) {
		this.tooltipExtraForEditorSupport = tooltipExtraForEditorSupport;
	}

	public void setTooltipExtraForNoEditorSupport(String tooltipExtraForNoEditorSupport) {
		this.tooltipExtraForNoEditorSupport = tooltipExtraForNoEditorSupport;
	}

	public String getTooltipExtraForEditorSupport() {
		return tooltipExtraForEditorSupport;
	}

	public String getTooltipExtraForNoEditorSupport() {
		return tooltipExtraForNoEditorSupport;
	}

}
