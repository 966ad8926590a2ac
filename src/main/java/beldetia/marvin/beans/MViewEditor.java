package beldetia.marvin.beans;

import beldetia.struc.Molecule;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor using an MView component.  In MView, the cell value
 * is a {@link beldetia.struc.Molecule Molecule} object.
 *
 */
public class MViewEditor extends    AbstractCellEditor
                         implements TableCellEditor {

    /**
     * A single pane is reused for every edited cell, so only one cell can be edited at a time.
     */
    private MViewPane editorComponent;
    

    /**
     * Creates an MViewEditor.
     */
    public MViewEditor() {
        editorComponent = new MViewPane();
    }


    //
    // Access methods
    //

    /**
     * Returns the component that is handling the editing session.
     */
    public MViewPane getEditorComponent() {
        return editorComponent;
    }


    /**
     * Returns the editable mode of the editor component.
     */
    public int getEditable() {
        return getEditorComponent().getEditable();
    }
    
    
    /**
     * Sets the editable mode of the editor component.
     */
    public void setEditable(int b) {
        getEditorComponent().setEditable(b);
    }
    
    
    //
    // Implementing the CellEditor Interface
    //

    public Object getCellEditorValue() {
        // Only the first molecule of the pane is returned as the cell value.
        return getEditorComponent().getM(0);
    }
    

    //
    // Implementing the TableCellEditor Interface
    //

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        MViewPane c = this.getEditorComponent();

        setBackgroundColor(table, c, isSelected, row, column);
        setBorder(table, c, isSelected, row, column);

        // Value must be a Molecule or null; any other type throws ClassCastException.
        c.setM(0, (Molecule)value);
        
        return this.editorComponent;
    }
    
    
    //
    // Protected methods
    //

    /**
     * This method sets the background color for editor component
     */
    protected void setBackgroundColor(JTable table, MViewPane c,
                                      boolean isSelected, int row, int column) {
        // The molecule background always uses the table's selection color, whatever isSelected is.
        c.setMolbg(table.getSelectionBackground());
        c.setForeground(UIManager.getColor("Table.focusCellForeground"));
        c.setBackground(UIManager.getColor("Table.focusCellBackground"));
    }
    
    /**
     * This method sets the border for editor component
     */
    protected void setBorder(JTable table, MViewPane c,
                             boolean isSelected, int row, int column) {
        // The focus border is applied whatever the selection or position, since the editor pane
        // always holds focus while editing.
        c.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }
}
