/*
 * Checks a checker-configuration item: how it matches checker instances against its class and its
 * expanded setting, the property events it fires, and what its copies keep. It also checks how the
 * editor provider turns an item's editor class name into an editor instance, or into null when
 * none can be made.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.AbbreviatedGroupChecker;
import beldetia.checkers.BondLengthChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.editors.AbbreviatedGroupCheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.DefaultCheckerItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Checker items of the sketcher's checker configuration: which checker an item stands for, its
 * copies, its change events, and the editor the configuration table opens for it.
 */
public class CheckerItemsTest {

    /**
     * The item names its checker class and its editor class by their fully qualified names. The
     * two nulls fill the parameters between the group name and those class names.
     */
    private static AbbreviatedGroupCheckerItem abbrevItem() {
        return new AbbreviatedGroupCheckerItem("Abbreviated group", "Groups", null, null,
                AbbreviatedGroupChecker.class.getName(), AbbreviatedGroupCheckerEditor.class.getName());
    }

    @Test
    public void itemMatchesTheCheckerOfItsClassAndSettings() {
        AbbreviatedGroupCheckerItem item = abbrevItem();
        final List<String> changed = new ArrayList<String>();
        // Records every property name the item fires, so the test can check that exactly one event
        // is sent.
        item.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                changed.add(evt.getPropertyName());
            }
        });
        assertTrue(item.isMatching(new AbbreviatedGroupChecker()));
        assertFalse(item.isMatching(new BondLengthChecker()));

        // Setting expanded to false fires a single "expanded" event. After it, the item matches
        // only a checker whose contracted property is "true".
        item.setExpanded(false);
        assertEquals("[expanded]", changed.toString());
        assertFalse(item.isMatching(new AbbreviatedGroupChecker()));
        Map<String, String> props = new HashMap<String, String>();
        props.put(AbbreviatedGroupChecker.PROPERTY_KEY_CONTRACTED, "true");
        assertTrue(item.isMatching(new AbbreviatedGroupChecker(props)));

        // A copy keeps the settings, so the copy added to the table checks the same way.
        AbbreviatedGroupCheckerItem copy = (AbbreviatedGroupCheckerItem) item.cloneItem();
        assertFalse(copy.isExpanded());
        assertTrue(copy.isContracted());
    }

    @Test
    public void editorComesFromTheClassTheItemNames() {
        CheckerConfigurationItem withEditor = abbrevItem();
        // The editor is instantiated from the item's editor class name. assertSame shows that two
        // separate items naming the same class get the same instance.
        assertTrue(CheckerEditorInstanceProvider.getEditor(withEditor) instanceof AbbreviatedGroupCheckerEditor);
        assertSame(CheckerEditorInstanceProvider.getEditor(withEditor),
                CheckerEditorInstanceProvider.getEditor(abbrevItem()));

        // An item without an editor class gets null, and so does one whose editor class cannot be
        // found; neither throws.
        assertNull(CheckerEditorInstanceProvider.getEditor(
                new DefaultCheckerItem("valence", "Valence", "beldetia.checkers.ValenceErrorChecker")));
        assertNull(CheckerEditorInstanceProvider.getEditor(new DefaultCheckerItem("x", "X", "Nothing",
                null, null, "x.NoSuchEditor")));
    }
}
