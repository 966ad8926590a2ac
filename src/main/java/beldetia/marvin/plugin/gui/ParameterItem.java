package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Abstract base class of plugin parameters displayed on the parameter panel.
 * Subclass it to define your own panel item.
 * 
 */
public abstract class ParameterItem implements ActionListener {

    /**
     * Default tooltip line length in characters
     */
    protected static int TOOLTIP_LINE_LENGTH = 80;

    /**
     * Identifier used in {@link java.util.Properties} to store and refer to the
     * parameter values.
     */
    protected String key = null;

    /**
     * The tooltip text associated with the item on the panel, returned by
     * {@link #getTolTipText()} in multi-line HTML format.
     */
    protected String tooltip = null;

    /**
     * Indentation level
     */
    private int indentation = 0;

    /**
     * Set of components the panel item contains. If a component is disabled all
     * other components disabled too.
     */
    Component[] components = null;

    /**
     * Properties which set the dependency on this item.
     */
    Properties dependencies = null;

    /**
     * List of {@link ActionListener}s who listen to the changes of this item.
     */
    ArrayList listeners = null;

    /**
     * The item whose value disabled this item, or <code>null</code> if this
     * item is not disabled by a dependency.
     */
    ParameterItem disabledBy = null;

    /**
     * 
     * Beware of <code>key</code> == <code>null</code>, in this case the
     * instance of the class won't get stored in the
     * {@link java.util.Properties} object.
     * 
     * @param key
     *            the key of the item in the
     *            {@link java.util.Properties} object passed to the
     *            current active plugin
     */
    public ParameterItem(String key) {
        this.key = key;
    }

    /**
     * Items with higher indentation value are located more right on the plugins
     * parameter panel.
     * 
     * @param indentation
     *            indentation level; <code>0</code> or higher
     */
    public final void setIndentation(int indentation) {
        this.indentation = indentation;
    }

    public final int getIndentation() {
        return indentation;
    }

    /**
     * Gets the properties key associated with the item. This value is used by
     * the plugin to store and refer its parameters.
     */
    public final String getKey() {
        return key;
    }

    /**
     * Returns the components associated with the item on the parameter panel.
     * 
     * @return the components of the item; could be <code>null</code> if they
     *         are not initialized yet
     */
    public final Component[] getComponents() {
        return components;
    }

    /**
     * Gets the currently set or default value of the panel item
     */
    public abstract String getValue();

    /**
     * Provides the tooltip text for the whole panel item. The {@link #tooltip}
     * text is broken to multiple lines in HTML format, unless it is already
     * enclosed in &lt;html&gt; tags.
     * 
     * @see javax.swing.JComponent#setToolTipText(String)
     */
    public String getTolTipText() {
        return ParameterItemUtil.convertToMultiLineHtmlString(tooltip);
    }

    /**
     * Store the current value into the {@link java.util.Properties} of the
     * parameter panel.
     */
    public abstract void save();

    /**
     * Reloads the current value form the {@link java.util.Properties} of the
     * parameter panel.
     */
    public abstract void reload();

    /**
     * Set the component to its default value.
     */
    public abstract void restoreDefault();

    /**
     * Verifies the value of the item. If the value is not acceptable return an
     * error message, otherwise return <code>null</code>. If all items have
     * valid value, no error dialog box will be generated, if verification is
     * attempted.
     * <p>
     * <code>verify</code> is called for the enabled items by the
     * {@link ParameterPanel#verifyParameters()} method. If any verification
     * fails, the collected error messages are shown in an error dialog.
     */
    public String verify() {
        return null;
    }

    /**
     * This method is called by the items depending on this item to test the
     * value of this item.
     * 
     * @param value
     *            The value set as dependency on this item
     */
    public boolean isValueInRange(String value) {
        // Throws NullPointerException if value is null; an item whose getValue() returns null is
        // never in range, so its dependents get disabled.
        return value.equals(getValue());
    }

    /**
     * Sets the item dependent on the value of another item. If the value of the
     * other item is not in range of the given value, the item being set its
     * dependency now is disabled.
     * <p>
     * If the current value of the item changes, it must notify its listeners
     * about the changes by calling {@link #notifyListeners()} method.
     * 
     * @param key
     *            The key of the item which is the source of the actions
     * @param value
     *            The value of the source item which keeps this item enabled.
     */
    public void setDependency(String key, String value) {
        if (dependencies == null) {
            dependencies = new Properties();
        }
        // Each source key holds one required value; calling again with the same key replaces the
        // earlier value instead of adding an alternative.
        dependencies.setProperty(key, value);
    }

    /**
     * Enables or disables the component of this item on the parameter panel.
     * 
     * @param enabled
     *            <code>true</code> if the component should be enabled,
     *            <code>false</code> otherwise
     */
    public void setEnabled(boolean enabled) {
        // Requires components to be set; with components still null this throws
        // NullPointerException.
        for (int i = 0; i < components.length; i++) {
            components[i].setEnabled(enabled);
        }
    }

    /**
     * Verify if the item is enabled.
     * 
     * @return <code>true</code> if the item is not disabled by a dependency
     */
    public boolean isEnabled() {
        return disabledBy == null;
    }

    /**
     * This method is called when the value of another item changes to which the
     * current item depends on to be reflected by its own panel item.
     * 
     * @see #setDependency(String, String)
     */
    public void actionPerformed(ActionEvent event) {

        Object src = event.getSource();

        if (src instanceof ParameterItem) {
            ParameterItem item = (ParameterItem) src;
            // Any item that registered this one as a listener must have called setDependency
            // first, otherwise dependencies is null and this line throws.
            String test = dependencies.getProperty(item.getKey());
            if (test != null) {
                if (item.isValueInRange(test)) {
                    // Only the item that disabled this one may re-enable it. With two dependencies
                    // A and B, if A disabled it, B coming back into range does nothing.
                    if (disabledBy == item) {
                        // enable it
                        setEnabled(true);
                        disabledBy = null;
                    }
                } else {
                    // The first failing source wins and is remembered; later failures from other
                    // sources are ignored until that source is back in range. If A re-enables the
                    // item while B is still out of range, the item stays enabled until B fires
                    // again.
                    if (disabledBy == null) {
                        setEnabled(false);
                        disabledBy = item;
                    }
                }
            }

        }

    }

    /**
     * Registers an {@link ActionListener} on this item. The added listener's
     * {@link ActionListener#actionPerformed(ActionEvent)} method will be called
     * with the source of {@link ActionEvent} the current item, whenever the
     * value of the item changed.
     * <p>
     * The {@link ParameterItem} class uses its
     * {@link #actionPerformed(ActionEvent)} method in the same way to
     * synchronize the state of its components with the set dependencies.
     * 
     * @param listener
     *            the listener to be added
     * @see #setDependency(String, String)
     */
    public void addActionListener(ActionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * Tells to the listeners of this item that the value of the item was
     * changed.
     * <p>
     * This method must be called whenever the value of the item changes, and
     * could be called only after the {@link ParameterPanel} has finished its
     * creation process (this item is initialized with all its components).
     */
    protected final void notifyListeners() {
        if (listeners != null) {
            // The event source is this item, which lets the receiving actionPerformed look up its
            // dependency by getKey(). The id 0 and null command are not read by the listeners
            // here.
            ActionEvent ev = new ActionEvent(this, 0, null);
            // Listeners are called synchronously in registration order, so a dependent item's
            // state is updated before this method returns.
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                ((ActionListener) it.next()).actionPerformed(ev);
            }
        }
    }

}
