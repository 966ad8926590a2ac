/*
 * Checks a bean property editor built from two parallel arrays, the allowed values and their
 * display labels, by setting it from text, by selecting a row with the mouse, and by writing its
 * value as Java source. Each test builds its own editor, and two of them keep the new value of
 * every property change event in a list, so they can assert both the value and how many events
 * were sent.
 */
package beldetia.beans.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The list editor of a bean property with a few allowed values.
 */
public class ListEditorTest {

    @Test
    public void editsAnIntegerPropertyByTextAndTellsListeners() {
        ListEditor ed = new ListEditor("implicitH", new int[] {0, 1, 2, 3},
                new String[] {"off", "hetero", "heteroterm", "all"});
        final List<Object> changes = new ArrayList<Object>();
        // Only each event's new value is kept, so the list's size is the number of change events
        // fired for the property.
        ed.addPropertyChangeListener("implicitH", e -> changes.add(e.getNewValue()));
        ed.setAsText("2");
        assertEquals(2, ed.getSelectedIndex());
        assertEquals(Integer.valueOf(2), ed.getValue());
        assertEquals("2", ed.getAsText());
        assertEquals(1, changes.size());
        // A number that is no allowed value is rejected, and the selection must stay at index 2,
        // where the previous call put it.
        try {
            ed.setAsText("7");
            fail("a value outside the list was taken");
        } catch (IllegalArgumentException e) {
            assertEquals(2, ed.getSelectedIndex());
        }
        try {
            ed.setAsText("many");
            fail("a text that is no number was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("many", e.getMessage());
        }
    }

    @Test
    public void tellsListenersOfARowThatTheUserSelects() {
        ListEditor ed = new ListEditor("implicitH", new int[] {0, 1, 2},
                new String[] {"off", "hetero", "all"});
        final List<Object> changes = new ArrayList<Object>();
        ed.addPropertyChangeListener("implicitH", e -> changes.add(e.getNewValue()));
        // The press and release land two pixels inside the bounds of row 1, so that row is
        // selected and its value 1 is the single event sent.
        Rectangle row = ed.getCellBounds(1, 1);
        ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON1));
        ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_RELEASED, 0, 0,
                row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON1));
        assertEquals(Integer.valueOf(1), ed.getValue());
        assertEquals(Arrays.asList(Integer.valueOf(1)), changes);
    }

    @Test
    public void givesJavaCodeOfTheValueOfItsType() {
        ListEditor ed = new ListEditor("implicitH", new int[] {0, 1, 2},
                new String[] {"off", "hetero", "all"});
        // Before any value is set, the initialization string is the literal null; an integer value
        // is then written bare and a string value in double quotes.
        assertEquals("null", ed.getJavaInitializationString());
        ed.setValue(Integer.valueOf(2));
        assertEquals("2", ed.getJavaInitializationString());
        ListEditor names = new ListEditor("scheme", new Object[] {"cpk", "mono"},
                new String[] {"CPK", "Mono"});
        names.setValue("mono");
        assertEquals("\"mono\"", names.getJavaInitializationString());
    }
}
