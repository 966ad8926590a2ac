/*
 * Presents a Swing list as a JavaBeans property editor, where each row shows a display name and
 * stands for the value at the same index in a parallel value array. setValue and setAsText select
 * the matching row. The selection listener then fires a property change carrying the old and new
 * value, so a row chosen in code and a row the user clicks notify listeners the same way. getValue
 * reads the value back through the selected index, and the text methods render that value or the
 * full set of choices.
 */
package beldetia.beans.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

public class ListEditor extends JList implements PropertyEditor {
    private String propertyName;
    private Object[] propertyValues;
    /** The value last told to the listeners. */
    private Object lastValue;

    public ListEditor(String propertyName, Object[] values, String[] displayNames) {
        super(displayNames);
        this.propertyName = propertyName;
        this.propertyValues = values;
        addListSelectionListener(this::selectionChanged);
    }

    public ListEditor(String propertyName, int[] values, String[] displayNames) {
        super(displayNames);
        this.propertyName = propertyName;
        // The ints are boxed into Integers, so setAsText parses text as an Integer for this
        // constructor.
        this.propertyValues = new Integer[values.length];
        for (int i = 0; i < values.length; i++)
            this.propertyValues[i] = new Integer(values[i]);
        addListSelectionListener(this::selectionChanged);
    }

    // PropertyEditor implementation
    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        // The list is itself the editor component, so the displayed selection and getValue share
        // the same state.
        return this;
    }

    public void setValue(Object value) throws IllegalArgumentException {
        for (int i = 0; i < propertyValues.length; i++) {
            Object checkValue = propertyValues[i];
            // A null value matches a null entry and anything else matches by equals. With
            // duplicate entries, the first matching row wins.
            if ((checkValue == null && value == null) ||
                    (checkValue != null && value != null && checkValue.equals(value))) {
                // the selection change tells the listeners, as a row that the user selects does
                setSelectedIndex(i);
                return;
            }
        }
        // When no entry matches, the selection is left as it was.
        throw new IllegalArgumentException((value == null) ? "null" : value.toString());
    }

    /**
     * Tells the listeners of the value of a newly selected row, whether setValue or the user
     * selected it, once the selection stops adjusting.
     */
    private void selectionChanged(ListSelectionEvent e) {
        // Compares by reference, so reselecting the same row fires no change event.
        if (!e.getValueIsAdjusting() && lastValue != getValue()) {
            // Keeps the previous value so the event can report both the old and the new value.
            Object oldValue = lastValue;
            lastValue = getValue();
            firePropertyChange(propertyName, oldValue, lastValue);
        }
    }

    public Object getValue() {
        int selectedIndex = getSelectedIndex();
        // The row index is used directly into propertyValues, so the values array needs at least
        // as many entries as there are display names.
        return (selectedIndex >= 0) ? propertyValues[selectedIndex] : null;
    }

    public void setAsText(String text) throws IllegalArgumentException {
        // the type of the first non-null value decides how the text is parsed
        Object firstValue = null;
        if (propertyValues != null && propertyValues.length > 0) {
            firstValue = propertyValues[0];
            // Only the second entry is tried. With values {null, null, 3}, the text is rejected at
            // the null check below.
            if (firstValue == null && propertyValues.length > 1)
                firstValue = propertyValues[1];
        }
        Object newValue = null;
        if (firstValue == null) {
            throw new IllegalArgumentException("null");
        } else if (firstValue instanceof String) {
            // The text passes through unparsed. A null text then selects a null entry if there is
            // one.
            newValue = text;
        } else if (text == null) {
            throw new IllegalArgumentException("null");
        } else {
            try {
                if (firstValue instanceof Integer) {
                    newValue = Integer.valueOf(text);
                } else if (firstValue instanceof Byte) {
                    newValue = Byte.valueOf(text);
                } else if (firstValue instanceof Short) {
                    newValue = Short.valueOf(text);
                } else if (firstValue instanceof Long) {
                    newValue = Long.valueOf(text);
                } else if (firstValue instanceof Float) {
                    newValue = Float.valueOf(text);
                } else if (firstValue instanceof Double) {
                    newValue = Double.valueOf(text);
                } else {
                    // This is not a NumberFormatException, so it escapes the catch with its own
                    // message.
                    throw new IllegalArgumentException("unknown type");
                }
            } catch (NumberFormatException ex) {
                // For example, "abc" on an Integer list throws with the message "abc".
                throw new IllegalArgumentException(text);
            }
        }
        // A value that parses must still equal an entry. "7" on a list of 1, 2 and 3 throws.
        setValue(newValue);
    }

    public String getAsText() {
        Object value = getValue();
        // Returns null both when no row is selected and when the selected entry is null.
        return (value == null) ? null : value.toString();
    }

    public boolean isPaintable() {
        return false;
    }

    public void paintValue(Graphics gfx, Rectangle rectangle) {
    }

    public String getJavaInitializationString() {
        // Only a String value is quoted; a null value yields the literal null.
        Object value = getValue();
        // For example, Integer 5 gives 5 and "red" gives "red" in quotes.
        return (value instanceof String) ? "\"" + value + "\"" : String.valueOf(value);
    }

    public String[] getTags() {
        // Tags come from the values' own text, not from the display names, one per entry in row
        // order, and a null entry gives a null tag.
        String[] tags = new String[propertyValues.length];
        for (int i = 0; i < tags.length; i++) {
            Object value = propertyValues[i];
            tags[i] = value != null ? value.toString() : null;
        }
        return tags;
    }
}
