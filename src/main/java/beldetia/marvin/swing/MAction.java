package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * An action of the windows: a name (its action command), a label whose
 * <code>&amp;</code> marks the mnemonic, an optional accelerator, and listeners
 * that it tells when it runs. Subclasses put their work in
 * {@link #doAction(ActionEvent)}.
 */
public class MAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /** Icon policy bit: menu items show the action's icon. */
    public static final int MENU_ICON = 4;

    /** Icon policy bit: tool bar buttons show the label beside the icon. */
    public static final int TOOLBAR_TEXT = 8;

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Creates an action.
     * @param name the action command
     * @param label the label, <code>&amp;</code> before the mnemonic letter
     */
    public MAction(String name, String label) {
        this(name, label, null);
    }

    /**
     * Creates an action with an accelerator.
     * @param name the action command
     * @param label the label, <code>&amp;</code> before the mnemonic letter
     * @param accelerator the key stroke, or null
     */
    public MAction(String name, String label, KeyStroke accelerator) {
        putValue(ACTION_COMMAND_KEY, name);
        // A null label falls back to the name.
        setLabel(label != null ? label : name);
        if (accelerator != null) {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    /**
     * Sets the label; a <code>&amp;</code> marks the next letter as mnemonic.
     * @param label the label
     */
    public void setLabel(String label) {
        // Only the first '&' counts, and a trailing '&' stays as text: "&File" gives mnemonic F
        // and label "File".
        int i = label.indexOf('&');
        if (i >= 0 && i + 1 < label.length()) {
            // Upper case because the key codes of letters equal their upper case characters, e.g.
            // 'f' becomes VK_F (70).
            putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(label.charAt(i + 1))));
            label = label.substring(0, i) + label.substring(i + 1);
        }
        putValue(NAME, label);
    }

    /**
     * Sets the label and its mnemonic, as {@link #setLabel(String)}.
     * @param label the label, <code>&amp;</code> before the mnemonic letter
     */
    public void setNameAndMnemonic(String label) {
        setLabel(label);
    }

    /**
     * Sets the action command the listeners get.
     * @param command the command
     */
    public void setActionCommand(String command) {
        putValue(ACTION_COMMAND_KEY, command);
    }

    /**
     * Returns the action command.
     * @return the name given at creation
     */
    public String getActionCommand() {
        return (String) getValue(ACTION_COMMAND_KEY);
    }

    /**
     * Adds a listener told each time the action runs.
     * @param l the listener
     */
    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    /**
     * Removes a listener.
     * @param l the listener
     */
    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    /**
     * Runs the action: {@link #doAction(ActionEvent)}, then the listeners, with
     * this action as source and its name as command.
     * @param e the event of the menu item or button
     */
    public void actionPerformed(ActionEvent e) {
        // The work runs first, so listeners see its result.
        doAction(e);
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                getActionCommand(), e != null ? e.getModifiers() : 0);
        Object[] l = listeners.getListenerList();
        // The list holds class and listener pairs; walking it backwards tells the last added
        // listener first.
        for (int i = l.length - 2; i >= 0; i -= 2) {
            if (l[i] == ActionListener.class) {
                ((ActionListener) l[i + 1]).actionPerformed(ev);
            }
        }
    }

    /**
     * The work of the action; subclasses override it. The listeners are told
     * after it.
     * @param e the event
     */
    protected void doAction(ActionEvent e) {
    }

    /**
     * Adds a menu item or a button without icon for this action.
     * @param c the container
     * @return the new component
     */
    public JComponent addTo(Container c) {
        return addTo(c, 0, null);
    }

    /**
     * Adds a menu item (to a menu or pop-up) or a button (to a tool bar or
     * other container) for this action.
     * @param c the container
     * @param iconPolicy bits of {@link #MENU_ICON} and {@link #TOOLBAR_TEXT}
     * @return the new component
     */
    public JComponent addTo(Container c, int iconPolicy) {
        return addTo(c, iconPolicy, null);
    }

    /**
     * Adds a menu item or a button for this action.
     * @param c the container
     * @param iconPolicy bits of {@link #MENU_ICON} and {@link #TOOLBAR_TEXT}
     * @param clientValue a value stored with the component (e.g. the view it acts on), or null
     * @return the new component
     */
    public JComponent addTo(Container c, int iconPolicy, Object clientValue) {
        AbstractButton b;
        if (c instanceof JMenu || c instanceof JPopupMenu) {
            b = new ActionMenuItem(this);
            // The item's icon is cleared unless MENU_ICON is set.
            if ((iconPolicy & MENU_ICON) == 0) {
                b.setIcon(null);
            }
        } else {
            b = new ActionButton(this);
            // Text is hidden only on tool bars and only when there is an icon, so a button is
            // never left blank.
            if (c instanceof JToolBar && getValue(SMALL_ICON) != null
                    && (iconPolicy & TOOLBAR_TEXT) == 0) {
                b.setText(null);
            }
        }
        // The client value is stored even when it is null.
        b.putClientProperty("clientValue", clientValue);
        c.add(b);
        return b;
    }
}
