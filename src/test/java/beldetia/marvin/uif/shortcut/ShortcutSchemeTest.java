/*
 * Checks that a child scheme which removes a shortcut inherited from its parent and then adds it
 * back maps the key to its command again.
 */
package beldetia.marvin.uif.shortcut;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * Shortcuts a scheme inherits from its parent.
 */
public class ShortcutSchemeTest {

    @Test
    public void aRemovedInheritedShortcutAddedBackRunsItsCommandAgain() {
        // Ctrl+S, the one key stroke the parent binds to "save".
        Shortcut save = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        ShortcutScheme parent = new ShortcutScheme("default", "Default");
        parent.addShortcut("save", save);
        ShortcutScheme mine = new ShortcutScheme(parent, "mine", "Mine");
        // The child hides the inherited binding; the parent still holds it.
        mine.removeShortcut(save);
        mine.addShortcut("save", save);
        // After the re-add, the child's lookup must find "save" again.
        assertEquals("save", mine.getCommandID(save));
    }
}
