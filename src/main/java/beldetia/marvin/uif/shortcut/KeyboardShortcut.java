package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Shortcuts can be defined as a combination or a single key. Each such keystrokes have a 
 * string identifier (e.g. ctrl+shift+k) and a corresponding Object implementation:
 * <code>KeyboardShortcut Shortcut</code>.
 * 
 */
public class KeyboardShortcut implements Shortcut {

    /**
     * Equality, hashing and the display name all come from this keystroke, so two shortcuts with
     * the same keystroke are the same map key.
     */
    private final KeyStroke keyStroke;

    /**
     * Create a KeyboardShortcut.
     * @param keyStroke a KeyStroke object (cannot be null)
     * @throws NullPointerException if the given param is null
     * 
     */
    public KeyboardShortcut(KeyStroke keyStroke) {
        if (keyStroke == null) {
            throw new NullPointerException("Keystroke cannot be null!");
        }
        this.keyStroke = keyStroke;
    }

    /**
     * Return the keystroke associated with this shortcut
     * @return the keystroke
     */
    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    /**
     * Return shortcut in string presentation.
     * @return the name of the keystroke
     */
    @Override
    public String getName() {
        // Builds text such as "Ctrl+Shift+K". The plus sign only joins two non-empty parts, so a
        // bare key gives just "K" and no trailing plus appears.
        final String modifiersText = KeyEvent.getKeyModifiersText(keyStroke.getModifiers());
        final String keyText = KeyEvent.getKeyText(keyStroke.getKeyCode());
        final StringBuffer sb = new StringBuffer();
        sb.append(modifiersText);
        if ((sb.length() > 0) && (keyText.length() > 0)) {
            sb.append("+");
        }
        sb.append(keyText);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return keyStroke.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // This also returns false for null, so equals never throws on a null argument.
        if (!(o instanceof KeyboardShortcut)) {
            return false;
        }
        final KeyboardShortcut other = (KeyboardShortcut) o;
        return keyStroke.equals(other.keyStroke);
    }

    @Override
    public String toString() {
        return getName();
    }
}
