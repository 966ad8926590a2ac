package beldetia.marvin.uif.action;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The properties an action shows in one context (its face): name, mnemonic,
 * icons, tool tip, accelerator and help ID. The values are kept under the
 * {@link javax.swing.Action} keys; a change fires a property change under the
 * same key.
 */
public interface ActionProperties {

    /** The key of the name pattern, e.g. "Zoom ${zoom}". */
    String NAME_PATTERN_KEY = "NamePattern";
    /** The key of the help ID. */
    String HELP_ID_KEY = "helpID";

    /**
     * Returns the value stored under a key.
     *
     * @param key the key
     * @return the value or {@code null}
     */
    Object getValue(String key);

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Sets the name.
     *
     * @param name the name
     */
    void setName(String name);

    /**
     * Returns the mnemonic key code.
     *
     * @return the key code, 0 for none
     */
    int getMnemonic();

    /**
     * Sets the mnemonic key code.
     *
     * @param mnemonic the key code, 0 for none
     */
    void setMnemonic(int mnemonic);

    /**
     * Returns the index of the mnemonic in the name.
     *
     * @return the index, -1 for none
     */
    int getDisplayedMnemonicIndex();

    /**
     * Sets the index of the mnemonic in the name.
     *
     * @param index the index, -1 for none
     */
    void setDisplayedMnemonicIndex(int index);

    /**
     * Returns the small (menu) icon.
     *
     * @return the icon
     */
    Icon getSmallIcon();

    /**
     * Sets the small (menu) icon.
     *
     * @param icon the icon
     */
    void setSmallIcon(Icon icon);

    /**
     * Returns the large (tool bar) icon.
     *
     * @return the icon
     */
    Icon getLargeIcon();

    /**
     * Sets the large (tool bar) icon.
     *
     * @param icon the icon
     */
    void setLargeIcon(Icon icon);

    /**
     * Returns the tool tip text.
     *
     * @return the short description
     */
    String getShortDescription();

    /**
     * Sets the tool tip text.
     *
     * @param description the short description
     */
    void setShortDescription(String description);

    /**
     * Returns the accelerator.
     *
     * @return the accelerator key stroke
     */
    KeyStroke getAccelerator();

    /**
     * Sets the accelerator.
     *
     * @param accelerator the accelerator key stroke
     */
    void setAccelerator(KeyStroke accelerator);

    /**
     * Returns the help ID.
     *
     * @return the help ID
     */
    String getHelpID();

    /**
     * Sets the help ID.
     *
     * @param helpID the help ID
     */
    void setHelpID(String helpID);

    /**
     * Returns the name pattern, whose ${key} tokens are replaced by the action
     * values of the same keys.
     *
     * @return the pattern
     */
    String getNamePattern();

    /**
     * Sets the name pattern.
     *
     * @param pattern the pattern
     */
    void setNamePattern(String pattern);

    /**
     * Adds a property change listener.
     *
     * @param l the listener
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    /**
     * Removes a property change listener.
     *
     * @param l the listener
     */
    void removePropertyChangeListener(PropertyChangeListener l);
}
