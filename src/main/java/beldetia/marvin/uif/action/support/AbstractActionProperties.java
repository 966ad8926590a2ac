/*
 * Maps each typed property of an action face onto getValue and the subclass's putValue, using the
 * javax.swing.Action keys or the interface's own help ID and name pattern keys. The subclass
 * supplies the storage and fires the change events through putValue. The mnemonic and mnemonic
 * index setters store null for their "none" value, so the key is cleared instead of holding 0 or
 * -1. Their getters turn a missing or non-Integer value back into that none value.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Implements the typed accessors of {@link ActionProperties} on top of a
 * key-value store given by the subclass.
 */
public abstract class AbstractActionProperties implements ActionProperties {

    /**
     * Stores a value and notifies the listeners.
     *
     * @param key the key
     * @param value the value, {@code null} to clear
     */
    protected abstract void putValue(String key, Object value);

    /** {@inheritDoc} */
    public String getName() {
        return (String) getValue(Action.NAME);
    }

    /** {@inheritDoc} */
    public void setName(String name) {
        putValue(Action.NAME, name);
    }

    /** {@inheritDoc} */
    public int getMnemonic() {
        Object value = getValue(Action.MNEMONIC_KEY);
        // A missing or non-Integer value reads as 0, so a face that never had a mnemonic looks the
        // same as one whose mnemonic was cleared.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** {@inheritDoc} */
    public void setMnemonic(int mnemonic) {
        // Zero clears the key instead of storing 0; setMnemonic(0) followed by getMnemonic()
        // yields 0 through the null branch above.
        putValue(Action.MNEMONIC_KEY, mnemonic != 0 ? Integer.valueOf(mnemonic) : null);
    }

    /** {@inheritDoc} */
    public int getDisplayedMnemonicIndex() {
        Object value = getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
        // An absent value means -1, the same index that marks no displayed mnemonic.
        return value instanceof Integer ? (Integer) value : -1;
    }

    /** {@inheritDoc} */
    public void setDisplayedMnemonicIndex(int index) {
        // Any negative index clears the key, not only -1: setDisplayedMnemonicIndex(-5) then reads
        // back as -1.
        putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index >= 0 ? Integer.valueOf(index) : null);
    }

    /** {@inheritDoc} */
    public Icon getSmallIcon() {
        return (Icon) getValue(Action.SMALL_ICON);
    }

    /** {@inheritDoc} */
    public void setSmallIcon(Icon icon) {
        putValue(Action.SMALL_ICON, icon);
    }

    /** {@inheritDoc} */
    public Icon getLargeIcon() {
        return (Icon) getValue(Action.LARGE_ICON_KEY);
    }

    /** {@inheritDoc} */
    public void setLargeIcon(Icon icon) {
        putValue(Action.LARGE_ICON_KEY, icon);
    }

    /** {@inheritDoc} */
    public String getShortDescription() {
        return (String) getValue(Action.SHORT_DESCRIPTION);
    }

    /** {@inheritDoc} */
    public void setShortDescription(String description) {
        putValue(Action.SHORT_DESCRIPTION, description);
    }

    /** {@inheritDoc} */
    public KeyStroke getAccelerator() {
        return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
    }

    /** {@inheritDoc} */
    public void setAccelerator(KeyStroke accelerator) {
        putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    /** {@inheritDoc} */
    public String getHelpID() {
        return (String) getValue(HELP_ID_KEY);
    }

    /** {@inheritDoc} */
    public void setHelpID(String helpID) {
        putValue(HELP_ID_KEY, helpID);
    }

    /** {@inheritDoc} */
    public String getNamePattern() {
        // The pattern lives under its own key, apart from NAME, so setName leaves the pattern
        // unchanged and the reverse.
        return (String) getValue(NAME_PATTERN_KEY);
    }

    /** {@inheritDoc} */
    public void setNamePattern(String pattern) {
        putValue(NAME_PATTERN_KEY, pattern);
    }
}
